package com.tencent.grobot.api.system;

import com.tencent.up.nb.core.utils.MD5Util;

public class Encrypt {

    /**
     * md5 of the string's UTF-8 bytes, lower-case hex.
     */
    public static String md5(String text) {
        return MD5Util.getMD5(text);
    }

    private Encrypt() {
    }
}
