/*
 * Fetches a per-user log configuration from a server at most about once an hour and passes it to
 * GRobot when it names a logging window. Preload needs a host context and opens the
 * "settings_grobot" preferences into the static pref field, which allowFetch and the response
 * callback both read. It builds the request URL from the SDK init parameters and issues an
 * asynchronous GET. The callback stores the fetch time only for a zero response code, then
 * parseLogConfig checks the JSON and forwards its data object.
 */
package com.tencent.grobot.api.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.HTTPS;

import org.json.JSONObject;

public class LogConfigPreloader {
    private static final String TAG = "LogConfigPreloader";
    
    private static final String API_LOG_CONFIG = "native/pack/config";
    private static final String SERVER_DOMAIN = "https://api.preload.example/";
    private static final String TEST_SERVER_DOMAIN = "https://staging.api.preload.example/";
    /**
     * One hour in milliseconds (60 × 60 × 1000), the minimum gap between recorded fetches.
     */
    private static final long FREQUENCY_CONTROL_INTERVAL = 3600000;
    /**
     * Assigned in Preload before allowFetch runs; allowFetch and the response callback both
     * dereference it, so they depend on Preload having set it first.
     */
    private static SharedPreferences pref;
    private static String getServerUrl(boolean isDebugEnv) {return isDebugEnv ? TEST_SERVER_DOMAIN : SERVER_DOMAIN;}

    public static void Preload() {
        Context context = AppContexts.host();
        if (context == null) {
            ApiLog.e(TAG, "preload context is null!");
            return;
        }
        pref = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        if (!allowFetch()) {
            return;
        }
        GRobot.SdkInitExParams params = GRobot.getSdkInitExParams();
        if (params.gameId.isEmpty()) {
            ApiLog.w(TAG, "preload gameId is empty!");
            return;
        }
        if (params.openId.isEmpty()) {
            ApiLog.w(TAG, "preload openId is empty!");
            return;
        }
        // For a release build the result is SERVER_DOMAIN plus "native/pack/config", followed by
        // the appKey, gameId, openId and system query parameters, each value encoded by
        // Uri.Builder.
        Uri.Builder url = Uri.parse(getServerUrl(params.isDebugEnv)).buildUpon();
        url.appendEncodedPath(API_LOG_CONFIG);
        url.appendQueryParameter("appKey", "YOUR_APP_KEY");
        url.appendQueryParameter("gameId", params.gameId);
        url.appendQueryParameter("openId", params.openId);
        url.appendQueryParameter("system", "Android");
        
        HTTPS.get(url.build().toString(), new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String content) {
                if (code != 0) {
                    ApiLog.e(TAG, "failed to get log config, code:%d, msg:%s", code, content);
                    return;
                }
                ApiLog.d(TAG, "fetched log config:%s", content);
                // The time is saved before parsing, so a reply with a nonzero errCode or unusable
                // JSON still starts the one-hour window, while a nonzero response code does not.
                pref.edit()
                    .putLong("last_fetch_log_config_time", System.currentTimeMillis())
                    .apply();
                parseLogConfig(content, params.isDebugEnv);
            }
        });
    }
    
    private static boolean allowFetch() {
        long now = System.currentTimeMillis();
        long last = pref.getLong("last_fetch_log_config_time", 0);
        // A never-fetched install reads 0, so the gap is far above the interval and the fetch goes
        // ahead. With last = 5,000,000 and now = 6,800,000 the gap is 1,800,000 ms, below
        // 3,600,000, so the request is skipped. The now > last test lets a fetch through when the
        // stored time is not earlier than now, as after the clock is set back.
        if (now > last && now - last < FREQUENCY_CONTROL_INTERVAL) {
            ApiLog.d(TAG,
                "frequency control: last fetch time %d, current time %d, interval %d ms, skip request",
                last, now, FREQUENCY_CONTROL_INTERVAL
            );
            return false;
        }
        return true;
    }

    private static void parseLogConfig(String jsonStr, boolean isDebugEnv) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            int errCode = json.optInt("errCode", -1);
            if (errCode != 0) {
                ApiLog.e(TAG, "parseLogConfig failed, errCode: %d, errMsg: %s", errCode, json.optString("errMsg", ""));
                return;
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                ApiLog.e(TAG, "parseLogConfig failed, data is null");
                return;
            }
            JSONObject userLogConfig = data.optJSONObject("user_log_config");
            if (userLogConfig == null) {
                ApiLog.e(TAG, "parseLogConfig failed, user_log_config is null");
                return;
            }
            String start_time = userLogConfig.optString("start_time", "");
            String end_time = userLogConfig.optString("end_time", "");
            ApiLog.d(TAG, "parseLogConfig - start_time: %s, end_time: %s", start_time, end_time);
            // Both ends of the window must be non-empty; otherwise the config is only logged and
            // nothing is passed on.
            if (start_time.isEmpty() || end_time.isEmpty()) {
                return;
            }
            GRobot.initFFI();
            // The whole data object, not just user_log_config, is serialised and handed over,
            // after GRobot.initFFI.
            GRobot.prefetchLogConfig(data.toString());
        } catch (Exception e) {
            ApiLog.e(TAG, "parseLogConfig failed!", e);
        }
    }

}
