/*
 * request sends one GET to requestUrl with this object as the listener. onHttpResponse turns the
 * reply into a PackageInfo or an error code for the base class's listener. The base class gets
 * empty game and open ids and false for debug; this loader uses only the URL.
 */
package com.tencent.grobot.pack;

import android.text.TextUtils;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks another module's own server (the session's requestUrl) for its bundle:
 * {"url", "pack_md5", "version_no", "forced": 1 to update before showing}.
 */
public final class PackLoaderNB extends IPackLoader implements HTTPS.Listener {
    private static final String TAG = "PackLoaderNB";
    private final String requestUrl;

    public PackLoaderNB(String requestUrl) {
        super("", "", false);
        this.requestUrl = requestUrl;
    }

    @Override
    public void request() {
        HTTPS.get(requestUrl, this);
    }

    @Override
    public void onHttpResponse(int result, String params) {
        // A non-zero status is passed on as the code. A zero status with an empty body becomes -1,
        // as does a body that is not JSON or lacks url or pack_md5.
        if (result != 0 || TextUtils.isEmpty(params)) {
            TLog.e(TAG, "onHttpResponse:" + result);
            callListener(result != 0 ? result : -1, null, false);
            return;
        }
        try {
            JSONObject obj = new JSONObject(params);
            String url = obj.getString("url");
            PackageInfo info = new PackageInfo();
            info.downloadUrl = url;
            info.fileMD5 = obj.getString("pack_md5");
            info.versionNo = obj.optString("version_no");
            // The file name is derived from the URL's md5, so one URL always maps to one zip name;
            // an md5 of abc gives abc.zip.
            info.urlMD5 = MD5Util.getMD5(url);
            info.fileName = info.urlMD5 + ".zip";
            // The update counts as forced only when forced is exactly 1; an absent field reads as
            // 0.
            callListener(0, info, obj.optInt("forced") == 1);
        } catch (JSONException ex) {
            TLog.e(TAG, "onHttpResponse " + ex);
            callListener(-1, null, false);
        }
    }

    @Override
    public void onDownloadProgress(long progress, long total) {
    }
}
