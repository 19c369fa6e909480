/*
 * Computes MD5 digests as hex: a string's digest comes from MD5Util, and a stream's comes from
 * reading it to the end in 8 KB blocks.
 */
package com.tencent.grobot.api.system;

import com.tencent.up.nb.core.utils.MD5Util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Encrypt {

    /**
     * md5 of the string's UTF-8 bytes, lower-case hex.
     */
    public static String md5(String text) {
        return MD5Util.getMD5(text);
    }

    /**
     * md5 of the stream's bytes, lower-case hex; the caller closes the stream.
     */
    public static String md5(InputStream in) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int n;
            // The loop stops when read returns -1 at the end of the stream, or 0.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // %02x keeps each byte's leading zero and prints negative bytes unsigned: 0x0a
                // gives "0a" and -1 gives "ff", so the result is always 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    private Encrypt() {
    }
}
