/*
 * Computes MD5 digests of a UTF-8 string or of a file's bytes and renders them as 32 lower-case
 * hex characters; both paths share newDigest and hex.
 */
package com.tencent.up.nb.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * md5 as lower-case hex.
 */
public class MD5Util {

    public static String getMD5(String text) {
        MessageDigest digest = newDigest();
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        return hex(digest.digest());
    }

    public static String getFileMD5(String path) throws IOException {
        MessageDigest digest = newDigest();
        // The file is streamed in 8 KB chunks rather than loaded whole; an empty file yields the
        // digest of no input, and a file that can't be opened throws here.
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return hex(digest.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Formatting a byte with %02x treats negatives as unsigned, so -1 becomes ff and 10
            // becomes 0a, always two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
