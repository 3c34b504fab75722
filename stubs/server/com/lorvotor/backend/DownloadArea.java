/*
 * Part of the backend stand-in (see Backend): app packages sent slowly, for the tests of a download
 * in progress (progress, pause and resume with Range, cancel, the download queue).
 */
package com.lorvotor.backend;

/**
 * /download/slow/NAME.apk: a package of {@code kb} KB (default 64) made from its name, sent in 1 KB
 * chunks with {@code ms} milliseconds (default 20) after each; a "Range: bytes=N-" request gets the
 * rest from N (206).
 */
public final class DownloadArea implements Backend.Area {

    @Override
    public void register(Backend backend) {
        backend.route("/download/slow/", this::slowApk);
    }

    private Backend.Reply slowApk(Request request) {
        String name = request.path.substring("/download/slow/".length());
        if (!name.endsWith(".apk")) {
            return null;
        }
        return apk(name, Math.max(1, Math.min(4096, request.intParam("kb", 64))) * 1024, request,
                Math.max(0, Math.min(1000, request.intParam("ms", 20))));
    }

    /**
     * A package of size bytes made from its name, sent whole or from the start of a
     * "Range: bytes=N-" request (206), with ms milliseconds after each 1 KB chunk.
     */
    static Backend.Reply apk(String name, int size, Request request, int ms) {
        byte[] data = new byte[size];
        int seed = name.hashCode();
        for (int i = 0; i < data.length; i++) {
            seed = seed * 1103515245 + 12345;
            data[i] = (byte) (seed >>> 16);
        }
        String range = request.headers.get("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                return new Backend.Reply(416, null, new byte[0]);
            }
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            return new Backend.Reply(206, "application/vnd.android.package-archive", rest)
                    .header("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length)
                    .slow(ms);
        }
        return new Backend.Reply(200, "application/vnd.android.package-archive", data)
                .header("Content-Disposition", "attachment; filename=\"" + name + "\"")
                .slow(ms);
    }
}
