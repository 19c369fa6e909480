/*
 * Hippy native module XYDeviceModule that reports device and display facts to JavaScript and lets
 * it tint the area behind the soft keyboard. Its query methods read metrics from the host context
 * and helper classes, then resolve the Promise with a HippyMap; the module keeps no state between
 * calls. Where the foreground context matters, the current session decides: a session in its own
 * activity uses the core context, otherwise the host app's activity is used.
 */
package com.tencent.grobot.nb.modules;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot.system.Screens;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.utils.TLog;

@HippyNativeModule(
    name = "XYDeviceModule"
)
public class XYDeviceModule extends HippyNativeModuleBase {
    static final String TAG = "XYDeviceModule";
    static final String CLASSNAME = "XYDeviceModule";

    public XYDeviceModule(HippyEngineContext context) {
        super(context);
    }

    @HippyMethod(
        name = "getAndroidDensity"
    )
    public void getAndroidDensity(Promise promise) {
        // density is the display scale factor; at 2.0, 1 dp equals 2 px.
        if (promise != null) {
            DisplayMetrics dm =
                AppContexts.host().getResources().getDisplayMetrics();
           HippyMap res = new HippyMap();
            res.pushDouble("density", dm.density);
            promise.resolve(res);
        }
    }

    @HippyMethod(
        name = "getScreenInfo"
    )
    public void getScreenInfo(Promise promise) {
        if (promise != null) {
            try {
                DisplayMetrics dm =
                    AppContexts.host().getResources().getDisplayMetrics();
                HippyMap res = new HippyMap();
                // The brand is trimmed and upper-cased, so " Xiaomi" is reported as "XIAOMI".
                res.pushString("brand", Devices.deviceBrand().trim().toUpperCase());
                res.pushString("model", Devices.model());
                res.pushBoolean("isNotchScreen", Screens.isNotch());
                res.pushBoolean("isFullScreen", ViewUtils.isFullScreen());
                res.pushInt("notchSize", Screens.notchSize());
                HippyArray notchSizeArr = new HippyArray();
                // notchSizeCompat is copied as exactly four ints, in the order returned.
                int[] notchSizes = Screens.notchSizeCompat();
                notchSizeArr.pushInt(notchSizes[0]);
                notchSizeArr.pushInt(notchSizes[1]);
                notchSizeArr.pushInt(notchSizes[2]);
                notchSizeArr.pushInt(notchSizes[3]);
                res.pushArray("notchSizeCompat", notchSizeArr);
                res.pushInt("totalWidth", ViewUtils.getScreenSize(AppContexts.host()).x);
                res.pushInt("totalHeight", ViewUtils.getScreenSize(AppContexts.host()).y);
                // Container size is measured against the foreground context; with no session the
                // host activity is used.
                Session session = Sessions.get("current_session");
                Context fgContext = null;
                if (session != null && session.isNewActivity()) {
                    fgContext = AppContexts.get(AppContexts.TYPE_CORE);
                } else {
                    fgContext = AppContexts.hostActivity();
                }
                res.pushDouble("containerWidth", ViewUtils.getContainerWidthDP(fgContext));
                res.pushDouble("containerHeight", ViewUtils.getContainerHeightDP(fgContext));
                res.pushDouble("density", dm.density);
                res.pushBoolean("hasNav", ViewUtils.checkHasNavigationBar());
                res.pushBoolean("navShowing", ViewUtils.isNavigationBarShowing());
                res.pushInt("navHeight", ViewUtils.getNavHeight());

                promise.resolve(res);
            } catch (Throwable t) {
                // Errors are logged and rethrown, so the caller still fails.
                TLog.e(TAG, "getScreenInfo error:", t);
                throw t;
            }
        }
    }

    @HippyMethod(
        name = "getSystemType"
    )
    public void getSystemType(Promise promise) {
        HippyMap res = new HippyMap();
        Context ctx = AppContexts.host();
        if (ctx != null) {
            // type is 2 on a cloud system, 1 otherwise, and 0 when there is no host context to
            // check.
            int type = Devices.isRunningOnCloudSystem(ctx) ? 2 : 1;
            res.pushInt("type", type);
        } else {
            res.pushInt("type", 0);
        }
        promise.resolve(res);
    }

    @HippyMethod(
        name = "setKeyboardAreaBackground"
    )
    public void setSoftKeyboardAreaBackground(String color) {
        int parsedColor = 0;
        try {
            // A string that Color.parseColor cannot read ends the call here with no change made.
            parsedColor = Color.parseColor(color);
        } catch (IllegalArgumentException exception) {
            return;
        }

        Session session = Sessions.get("current_session");
        // In the core activity the whole decor view is tinted. In the host activity only the view
        // tagged TAG_XY_FG is tinted, and only when it is an NBBaseContainer, so the host's window
        // background is left alone.
        if (session != null && session.isNewActivity()) {
            Context ctx = AppContexts.get(AppContexts.TYPE_CORE);
            if (ctx instanceof CoreActivity) {
                Window window = ((CoreActivity) ctx).getWindow();
                View decorView = window.getDecorView();
                decorView.setBackgroundColor(parsedColor);
            }
        } else {
            Context ctx = AppContexts.hostActivity();
            if (ctx instanceof Activity) {
                Window window = ((Activity) ctx).getWindow();
                ViewGroup decorView = (ViewGroup)window.getDecorView();
                if (decorView != null) {
                    View fgView = decorView.findViewWithTag("TAG_XY_FG");
                    if (fgView instanceof NBBaseContainer) {
                        fgView.setBackgroundColor(parsedColor);
                    }
                }
            }
        }
    }
}
