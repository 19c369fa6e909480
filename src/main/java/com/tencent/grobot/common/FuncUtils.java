/*
 * Collects static helpers the SDK uses around its host or core activity: choosing a context,
 * hiding the keyboard and navigation bar, resolving screen orientation, forwarding log text to the
 * JavaScript side of a Hippy engine, turning off autofill, opening the SDK preferences file and
 * parsing query parameters from a URL. Several helpers branch on the session stored under
 * current_session. In new-activity mode they use the context registered as AppContexts.TYPE_CORE;
 * otherwise they use the host activity. None of the helpers keep state of their own.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.system.Devices;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.utils.TLog;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 功能工具类<br>
 * 包含大部分的功能工具函数<br>
 */
public class FuncUtils {
    private final static String TAG = "FuncUtils";

    /**
     * Uses the TYPE_CORE context only while the current session is in new-activity mode. Otherwise it
     * uses the host activity.
     */
    public static Context getContext() {
        // Without a current session, the host activity is returned.
        Session currentSession = Sessions.get("current_session");
        if (currentSession != null && currentSession.isNewActivity()) {
            return AppContexts.get(AppContexts.TYPE_CORE);
        } else {
            return AppContexts.hostActivity();
        }
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftkeyboard() {
        TLog.d(TAG, "hideSoftkeyboard");
        // Prefers a CoreActivity stored as TYPE_CORE and falls back to the host context only
        // if that is an Activity. Otherwise nothing is done.
        Context context = AppContexts.get(AppContexts.TYPE_CORE);
        if (!(context instanceof CoreActivity)) {
            TLog.d(TAG, "hideSoftkeyboard no coreactivity");
            context = AppContexts.host();
            if (!(context instanceof Activity)) {
                TLog.d(TAG, "hideSoftkeyboard no activity");
                return;
            }
        }
        // Both branches above leave an Activity here: a CoreActivity from TYPE_CORE or the host
        // Activity.
        final Activity activity = (Activity) context;
        if (Devices.isRunningOnCloudSystem(context)) {
            // 云系统上不调用隐藏软键盘接口
            return;
        }
        // Without a focused view there is no window token to give the input method manager, so
        // neither the keyboard nor the navigation bar is touched.
        if (activity.getCurrentFocus() == null || activity.getCurrentFocus().getWindowToken() == null) {
            TLog.d(TAG, "hideSoftkeyboard getCurrentFocus null");
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        // The navigation bar is hidden only after the keyboard call, and only when the earlier
        // checks passed.
        hideVirtualNavigation(activity);
    }

    public static void hideVirtualNavigation(final Activity activity) {
        // Posting to the main looper lets callers on any thread use this, since window and view
        // changes run on the UI thread; the work happens after this method returns.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TLog.d(TAG, "hideVirtualNavigation");
                if (activity.getWindow() == null || activity.getWindow().getDecorView() == null) {
                    TLog.d(TAG, "hideVirtualNavigation getWindow null");
                } else {
                    activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    // The combined flags hide the navigation bar and lay content out behind it,
                    // and IMMERSIVE_STICKY lets a swipe show the bars briefly before they hide
                    // again.
                    activity.getWindow().getDecorView()
                            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
        });
    }

    /**
     * 获取当前屏幕方向，返回{@link ActivityInfo}中定义的SCREEN_ORIENTATION_*值
     */
    public static int getOrientation(final Activity activity) {
        int requestedOrientation = activity.getRequestedOrientation();
        // If the user fixed the device on portrait or landscape,
        // return what the user wants directly
        if (isRequestOrientationRecognized(requestedOrientation)) {
            return requestedOrientation;
        }
        // Reached only when the requested orientation is unspecified, sensor-based or another
        // unrecognized value.
        int phoneSystemOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        // Example: a portrait configuration with ROTATION_0 gives PORTRAIT and with ROTATION_180
        // gives REVERSE_PORTRAIT; otherwise ROTATION_90 gives LANDSCAPE and ROTATION_270 gives
        // REVERSE_LANDSCAPE. Any non-portrait configuration takes the landscape branch.
        if (phoneSystemOrientation == Configuration.ORIENTATION_PORTRAIT) {
            if (rotation == Surface.ROTATION_0) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }
        if (rotation == Surface.ROTATION_90) {
            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }

    /**
     * 上报日志到JS<br>
     * 
     * @param text
     *            日志的文本描述
     */
    public static void reportLog(String text) {
        Session currentSession = Sessions.get("current_session");
        // Only XYBaseSession sessions report; for any other session, or when no engine is found,
        // the text is dropped without notice.
        if (currentSession instanceof XYBaseSession) {
            if (((XYBaseSession)currentSession).isNewActivity()) {
                HippyMap params = new HippyMap();
                params.pushString("result", text);
                Context context = AppContexts.get(AppContexts.TYPE_CORE);
                HippyEngine engine = null;
                if (context instanceof CoreActivity) {
                    // The first NBBaseFragment in the core activity supplies the engine, and later
                    // fragments are not checked.
                    List<Fragment> fragments = ((CoreActivity) context).getSupportFragmentManager().getFragments();
                    for (Fragment f : fragments) {
                        if (f instanceof NBBaseFragment) {
                            engine = ((NBBaseFragment) f).getHippyEngine();
                            break;
                        }
                    }
                }
                if (engine != null) {
                    EventDispatcher eventDispatcher = engine.getEngineContext().getModuleManager().getJavaScriptModule(EventDispatcher.class);
                    // Delivers a reportLog event whose params carry the text under the key result.
                    eventDispatcher.receiveNativeEvent("reportLog", params);
                }
            } else {
                HippyMap params = new HippyMap();
                params.pushString("result", text);
                Context context = AppContexts.hostActivity();
                HippyEngine engine = null;
                if (context instanceof Activity) {
                    ViewGroup root = (ViewGroup) ((Activity) context).getWindow().getDecorView();
                    if (root != null) {
                        // Outside new-activity mode, the engine comes from the NBBaseContainer
                        // view tagged TAG_XY_FG on the host activity's decor view.
                        View child = root.findViewWithTag("TAG_XY_FG");
                        if (child instanceof NBBaseContainer) {
                            engine = ((NBBaseContainer) child).mHippyEngine;
                        }
                    }
                }
                if (engine != null) {
                    EventDispatcher eventDispatcher = engine.getEngineContext().getModuleManager().getJavaScriptModule(EventDispatcher.class);
                    eventDispatcher.receiveNativeEvent("reportLog", params);
                }
            }
        }
    }

    /**
     * 禁用自动填充
     */
    public static void noFocus(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            // Excludes the decor view and all of its descendants from autofill.
            window.getDecorView().setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        // Always goes through the application context, so callers passing any context share the
        // one private preferences file.
        return context.getApplicationContext().getSharedPreferences("sharepefs_nb_GRobotSDK", Context.MODE_PRIVATE);
    }

    /**
     * 从协议url中获取业务所需数据。
     *
     * @param url
     *            协议url
     * @return 业务所需数据的JSON表述，null代表参数错误
     */
    public static JSONObject parseUrlData(String url) {
        JSONObject result = new JSONObject();
        // Null or empty input returns null as the parameter-error signal; any other input yields
        // at least sdkType and url.
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        url = url.trim();
        try {
            result.put("sdkType", "1");
            result.put("url", url);
            String[] parts = url.split("\\?");
            if (parts.length == 1) {
                return result;
            }
            parts = parts[1].split("&");
            for (String data : parts) {
                String[] kv = data.split("=");
                // A pair without '=' throws ArrayIndexOutOfBoundsException, which is caught below,
                // so the result keeps the pairs read before it.
                result.put(kv[0], kv[1]);
            }
        } catch (Exception e) {
            TLog.e("parseUrlData", e + " " + url);
            return result;
        }
        return result;
    }

    public static Map<String, String> getParameter(String url) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            // The whole URL is decoded before splitting, so an encoded & or = inside a value acts
            // as a separator afterwards.
            url = URLDecoder.decode(url, "utf-8");
            if (url.indexOf('?') != -1) {
                String contents = url.substring(url.indexOf('?') + 1);
                String[] keyValues = contents.split("&");
                for (int i = 0; i < keyValues.length; i++) {
                    // The key is the text before the first '=' and the value is everything after
                    // it, so a=b=c maps a to b=c. A pair with no '=' throws, and the returned map
                    // holds only the pairs before it. A repeated key keeps its last value.
                    String key = keyValues[i].substring(0, keyValues[i].indexOf("="));
                    String value = keyValues[i].substring(keyValues[i].indexOf("=") + 1);
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * 确定给出的 requestedOrientation 是否有效，如果不是{@link ActivityInfo}中定义的竖屏或横屏值，无效
     *
     * @return true if {@code requestedOrientation} is recognized, false otherwise
     */
    private static boolean isRequestOrientationRecognized(int requestedOrientation) {
        // Only the four fixed portrait and landscape constants count; sensor or unspecified
        // requests make getOrientation derive the answer from the display.
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
    }
}
