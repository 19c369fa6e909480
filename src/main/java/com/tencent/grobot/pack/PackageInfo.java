package com.tencent.grobot.pack;

import android.text.TextUtils;

/**
 * A bundle as the pack server names it.
 */
public class PackageInfo {
    public String downloadUrl;
    public String fileMD5;
    public String versionNo;
    public String fileName;
    public String urlMD5;

    /**
     * The same bundle: same URL md5, version and file name (what the local pack records).
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PackageInfo)) {
            return false;
        }
        PackageInfo other = (PackageInfo) o;
        return TextUtils.equals(urlMD5, other.urlMD5) && TextUtils.equals(versionNo, other.versionNo)
                && TextUtils.equals(fileName, other.fileName);
    }

    @Override
    public int hashCode() {
        return (urlMD5 + "|" + versionNo + "|" + fileName).hashCode();
    }
}
