/*
 * Part of the backend stand-in (see Backend): uploads (9001 and an OSS-compatible bucket).
 */
package com.lorvotor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.security.MessageDigest;

/**
 * 9001 hands the session user upload credentials: EndPoint is this server (the OSS SDK PUTs to
 * it itself, path style: /BUCKET/KEY), ResRows one new object key per file (getnum), OssUrl the
 * public prefix of the stored files. The bucket route stores what is PUT and serves it back.
 */
public final class UploadArea implements Backend.Area {

    public static final String BUCKET = "trial-oss";

    @Override
    public void register(Backend backend) {
        backend.action(9001, request -> {
            JsonObject user = request.requireUser();
            int count = Math.max(1, Math.min(9, request.intParam("getnum", 1)));
            String type = request.param("gettype", "0");
            JsonArray keys = new JsonArray();
            long now = System.currentTimeMillis();
            for (int i = 0; i < count; i++) {
                keys.add("upload/" + type + "/" + Store.text(user, "UID") + "/" + now + "-" + i);
            }
            JsonObject out = new JsonObject();
            out.addProperty("AccessKeyId", "STS.local");
            out.addProperty("AccessKeySecret", "local-secret");
            out.addProperty("SecurityToken", request.store().token(8));
            String endPoint = request.backend().localUrl("");
            out.addProperty("EndPoint", endPoint.substring(0, endPoint.length() - 1));
            out.addProperty("BucketName", BUCKET);
            out.addProperty("OssUrl", request.backend().publicUrl(BUCKET + "/"));
            out.add("ResRows", keys);
            return out;
        });
        backend.route("/" + BUCKET + "/", request -> object(request, request.path.substring(BUCKET.length() + 2)));
        // A client that leaves the bucket out of the path (the keys all start with "upload/").
        backend.route("/upload/", request -> object(request, request.path.substring(1)));
    }

    private static Backend.Reply object(Request request, String key) {
        // Any PUT or POST is stored without checking its signature, unlike OSS, which rejects
        // requests whose signature doesn't match; a POST keeps the raw body rather than a form
        // upload's file part.
        if ("PUT".equals(request.method) || "POST".equals(request.method)) {
            request.store().putObject(key, request.body);
            Backend.log("stored " + key + " (" + request.body.length + " bytes)");
            return new Backend.Reply(200, null, new byte[0])
                    .header("ETag", "\"" + md5(request.body) + "\"")
                    .header("x-oss-request-id", request.store().token(8));
        }
        byte[] data = request.store().getObject(key);
        if (data == null) {
            return null;
        }
        return new Backend.Reply(200, contentType(key), data);
    }

    /**
     * The type comes only from the key's extension, whereas OSS serves back the Content-Type given
     * at upload.
     */
    private static String contentType(String key) {
        String k = key.toLowerCase();
        if (k.endsWith(".png")) {
            return "image/png";
        }
        if (k.endsWith(".jpg") || k.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
