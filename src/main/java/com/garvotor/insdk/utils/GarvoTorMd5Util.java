/*
 * Computes MD5 digests of a file's bytes, or of a string encoded in Config.CHARSET, as 32
 * lower-case hex digits, returning null on any failure.
 */
package com.garvotor.insdk.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex.
 */
public class GarvoTorMd5Util {

    /**
     * Returns null when the file cannot be read.
     */
    public static String getFileMD5(String path) {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[4096];
            int length;
            // Reads in 4 KB chunks, so a large file is hashed without loading it whole.
            while ((length = is.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            return null;
        } finally {
            // Closes the stream on every path, including failures before or during reading.
            Utils.closeQuietly(is);
        }
    }

    public static String md5LowerCase(String text) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(text.getBytes(Config.CHARSET)));
        } catch (Exception e) {
            return null;
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff rather than
            // a sign-extended value; %02x pads, so 10 becomes 0a.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
