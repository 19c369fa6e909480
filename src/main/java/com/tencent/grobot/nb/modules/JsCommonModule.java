/*
 * Exposes general host actions to Hippy JavaScript: event reporting through JNIManager, opening a
 * URL or an isolated web view, forwarding native action strings, closing a page, logging and
 * installing fonts. Several methods depend on the session stored in Sessions under
 * "current_session" or on the Context from AppContexts.host(), and return early without them.
 * Methods that take a Promise send their result through it; the others give JavaScript no result
 * or failure signal.
 */
package com.tencent.grobot.nb.modules;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.grobot.IsolateWebViewActivityImpl;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.other.OtherBusiness;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@HippyNativeModule(name = JsCommonModule.CLASSNAME)
public class JsCommonModule extends HippyNativeModuleBase
{
    private final String TAG = JsCommonModule.class.getSimpleName();

    static final String CLASSNAME = "JsCommonModule";
    public JsCommonModule(HippyEngineContext context)
    {
        super(context);
    }

    @HippyMethod(name = "reportLog")
    public void reportLog(String param)
    {
        try
        {
            // Malformed JSON throws JSONException, which the catch below logs, so nothing is
            // reported.
            JSONObject json = new JSONObject(param);
            String certificate = json.optString("certificate", "");
            String sessionId = json.optString("sessionId", "");
            JSONObject logData = json.optJSONObject("event");
            // Without an "event" object there is nothing to report, so the call ends silently.
            if (null == logData)
            {
                return;
            }
            // An object extension is serialized to JSON text and a string is kept as is; a missing
            // value or any other type leaves content empty.
            Object extension = logData.opt("extension");
            String content = "";
            if (extension instanceof JSONObject)
            {
                content = ((JSONObject) extension).toString();
            }
            else if (extension instanceof String)
            {
                content = (String) extension;
            }
            // optInt yields 0 when the key is missing or not numeric, so such events report module
            // 0 and click 0.
            int moduleId = logData.optInt("moduleId");
            int clickId = logData.optInt("clickId");

            JSONObject event = new JSONObject();
            event.put("module_id", moduleId);
            event.put("click_id", clickId);
            event.put("content", "xiaoyue-sdk");
            event.put("extension", content);

            // Formatted with the device's default time zone and locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String time = format.format(new Date());
            event.put("date_time", time);

            Session session = Sessions.get("current_session");
            // Also covers a null session, since instanceof is false for null; the event built so
            // far is discarded.
            if (!(session instanceof XYBaseSession))
            {
                return;
            }
            XYBaseSession xySession = (XYBaseSession) session;

            event.put("log_id", xySession.openid());
            event.put("user_id", xySession.openid());
            event.put("system_id", 1);
            // Only loginType 1 maps to "1"; every other value, including 0 or 2, becomes "0".
            event.put("user_type", xySession.loginType() == 1 ? "1" : "0");
            event.put("source_id", 1);
            event.put("game_id", xySession.gameId());
            event.put("level_id", 2);
            // Two separate clock reads divided by 1000, so start and end are equal unless a second
            // boundary falls between them.
            event.put("start_time", System.currentTimeMillis() / 1000);
            event.put("end_time", System.currentTimeMillis() / 1000);
            event.put("client_ip", "");
            event.put("err_code", 0);
            event.put("err_msg", "");
            event.put("url", "");
            event.put("session_id", sessionId);

            // The certificate is passed as read, which is an empty string when the key was absent.
            JNIManager.reportEvent(certificate, event.toString());
        }
        catch (JSONException e)
        {
            TLog.e(TAG, "reportLog error,", e);
        }
    }

    @HippyMethod(name = "getParameters")
    public void getParameters(Promise promise)
    {
        if (null == promise)
        {
            return;
        }
        // Always empty, so JavaScript receives an empty object.
        HippyMap parameters = new HippyMap();
        if (null != promise)
        {
            promise.resolve(parameters);
        }
        TLog.d("getParameters", "getParameters = " + parameters.toString());
    }

    @HippyMethod(name = "getNativeVersion")
    public void getNativeVersion(Promise promise)
    {
        if (null != promise)
        {
            // Resolves with the string "1", not a number.
            promise.resolve(String.valueOf(1));
        }
    }

    @HippyMethod(name = "log")
    public void log(HippyMap map)
    {
        String msg = map.getString("msg");
        TLog.d("Weblog", msg);
    }
    
    @HippyMethod(name = "webReport")
    public void webReport(String param)
    {
    }
    
    @HippyMethod(name = "openURL")
    public void openURL(String url)
    {
        try
        {
            // Any exception from parsing or starting the activity is caught and only logged, so
            // the JavaScript caller never learns of a failure.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            AppContexts.host().startActivity(intent);
        }
        catch (Exception e)
        {
            TLog.e(TAG, "openUrl failed, ex=", e);
        }
    }
    
    @HippyMethod(name = "openIsolateWebView")
    public void openIsolateWebView(String param)
    {
        Session session = Sessions.get("current_session");
        if (null != session)
        {
            // The session's orientation is passed through so the web view opens in landscape when
            // the session is; nothing opens without a current session.
            Intent intent = IsolateWebViewActivityImpl.getOpenIntent(AppContexts.host(), param, session.isLandscape(), true);
            AppContexts.host().startActivity(intent);
        }
    }

    @HippyMethod(name = "callNativeAction")
    public void callNativeAction(final String param)
    {
        TLog.d("callNativeAction", param);

        // The callback runs later on the main thread, after this method has already returned to
        // the bridge.
        Threads.mainThread().post(new Runnable() {
            @Override
            public void run() {
                JNIManager.urlCallback(param);
            }
        });
    }
    
    @HippyMethod(name = "closePage")
    public void closePage(String param)
    {
        OtherBusiness.close(param);
    }

    @HippyMethod(name = "setBizFont")
    public void setBizFont(HippyArray fonts, Promise promise){
        // Returning here leaves the promise neither resolved nor rejected.
        Context host = AppContexts.host();
        if (null == host) {
            return;
        }
        try {
            // Starts true and is cleared by any font not found, so an empty array resolves true;
            // with two fonts where one is missing it resolves false. The loop keeps going after a
            // miss, so every font is still looked up.
            boolean isInstalled = true;
            int size = fonts.size();
            for (int i = 0; i < size; i++) {
                HippyMap fontMap = fonts.getMap(i);
                String name = fontMap.getString("name");
                String url = fontMap.getString("fontUrl");
                boolean isFound = Fonts.findAndDownloadFont(host, name, url);
                if (!isFound) {
                    isInstalled = false;
                }
            }
            if (isInstalled) {
                promise.resolve(true);
            } else {
                promise.resolve(false);
            }
        }catch (Throwable ex) {
            TLog.e(TAG, "setBizFont error,", ex);
            throw ex;
        }

    }

}
