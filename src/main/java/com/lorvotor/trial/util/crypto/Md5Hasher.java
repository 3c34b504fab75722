/*
 * Computes MD5 hashes of strings, files and streams as 32-character lowercase hex. Each entry
 * point funnels into hashStream, which feeds the one MessageDigest held by the instance; digest()
 * resets it for the next call. Failures are logged and give null or an empty string instead of an
 * exception.
 */
package com.lorvotor.trial.util.crypto;

import android.text.TextUtils;

import com.solmevo.trial.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    private MessageDigest digest = null;
    private char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * If MD5 is unavailable, digest stays null and hashStream returns "" for every input.
     */
    public Md5Hasher() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Logger.error(e);
        }
    }

    public String hash(String str) {
        return hashText(str);
    }

    public String hashText(String str) {
        String res = null;
        try {
            // Bytes use the default charset; a null string throws here and null is returned.
            ByteArrayInputStream is = new ByteArrayInputStream(str.getBytes());
            res = hashStream(is);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Gives "" for an empty or missing path or a directory; hashStream closes the file stream.
     */
    public String hashFile(String path) {
        String hash = "";
        try {
            if (!TextUtils.isEmpty(path)) {
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    FileInputStream fin = new FileInputStream(f);
                    hash = hashStream(fin);
                }
            }
        } catch (Exception ex) {
            Logger.error(ex);
        }
        return hash;
    }

    public String hashStream(InputStream is) {
        if (digest == null)
            return "";

        BufferedInputStream buff_in = null;


        try {
            byte[] buff = new byte[8192];
            int count = 0;

            buff_in = new BufferedInputStream(is);

            // read returns -1 at end of stream, which ends the loop.
            while ((count = buff_in.read(buff))  > 0)
                digest.update(buff, 0, count);

            String res = bytesToHex(digest.digest());

            return res;
        } catch (Exception ex) {
            Logger.error(ex);
        } finally {
            try {
                if (buff_in != null)
                    buff_in.close();
            } catch (Exception ex) {
                Logger.verbose(ex);
            }
        }

        return null;
    }

    private String bytesToHex(byte[] b) {
        StringBuilder buf = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            // Masking and the unsigned shift keep the sign bit out: byte -1 (0xFF) gives 15 and
            // 15, so "ff".
            buf.append(hexDigits[(b[i] & 0xf0) >>> 4]);
            buf.append(hexDigits[b[i] & 0x0f]);
        }
        return buf.toString();
    }

}
