/*
 * Converts between pixel, dp and sp units with the display density, reads screen, window and
 * container sizes, and probes the host activity for a notch, status bar and navigation bar. Notch
 * checks match the upper-cased device brand against fixed strings and route to a brand-specific
 * probe: reflection into a vendor class, a system feature, a system property or a framework
 * resource. Each probe that catches errors logs them and answers false or 0. Several methods take
 * the current activity from AppContexts rather than a parameter, so they answer false or 0 when
 * none is available. No mutable state is kept; all members are static.
 */
package com.tencent.grobot.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.system.Devices;
import com.tencent.grobot.system.SysEnv;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.utils.TLog;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Stateless helper; every member is static and the pixel results depend on the density of the
 * Context passed in.
 */
public class ViewUtils {
    /**
     * Feature code passed to the reflective feature-support query in hasNotchInScreenAtVivo.
     */
    public static final int NOTCH_IN_SCREEN_VOIO = 32;
    public static final int ROUNDED_IN_SCREEN_VOIO = 8;
    public static final String TAG = "ViewUtils";

    /**
     * Adds 0.5 before the int cast so non-negative results round half up, e.g. 100 px at density
     * 2.75 gives 36.36 + 0.5 = 36.86, truncated to 36; negative inputs truncate toward zero
     * instead.
     */
    public static int px2dip(Context context, float pxValue) {
        return (int) ((pxValue / context.getResources().getDisplayMetrics().density) + 0.5f);
    }

    public static float px2dipByFloat(Context context, float pxValue) {
        return pxValue / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Same rounding as px2dip in the other direction, e.g. 16 dp at density 2.75 gives 44.0 + 0.5,
     * truncated to 44.
     */
    public static int dip2px(Context context, float dipValue) {
        return (int) ((context.getResources().getDisplayMetrics().density * dipValue) + 0.5f);
    }

    public static float dip2pxByFloat(Context context, float dipValue) {
        return dipValue * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses scaledDensity rather than density, so the result follows the user's font-size setting
     * as well as screen density.
     */
    public static int sp2px(Context context, float spValue) {
        return (int) ((context.getResources().getDisplayMetrics().scaledDensity * spValue) + 0.5f);
    }

    @Deprecated
    public static int getScreenWithPixels(Context context) {
        // getMetrics on the default display reports the area available to the app, which can be
        // smaller than the physical screen; getScreenSize uses getRealSize for the full size.
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    public static int getScreenHeightPixels(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static Point getScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getRealSize fills the point with the full display size in pixels, system bars included.
        windowManager.getDefaultDisplay().getRealSize(point);
        return point;
    }

    /**
     * Returns 0.0 for any context that is not an Activity, and for every lookup that misses, so
     * callers cannot tell "no container" from a zero-height container.
     */
    public static double getContainerHeightDP(Context context) {
        if (!(context instanceof Activity)) {
            return 0.0d;
        }
        // A CoreActivity holds the container as a fragment found by tag; any other activity must
        // hold it as a view with the same tag somewhere under its decor view.
        if (context instanceof CoreActivity) {
            FragmentActivity hostAct = (FragmentActivity) context;
            Fragment containerFragment = hostAct.getSupportFragmentManager().findFragmentByTag("TAG_XY_FG");
            if (containerFragment == null) {
                return 0.0d;
            }
            View containerView = containerFragment.getView();
            if (containerView == null) {
                return 0.0d;
            }
            // getHeight is 0 until the view has been laid out, so calling this before layout also
            // yields 0.0.
            return px2dipByFloat(hostAct, containerView.getHeight());
        }
        Activity hostAct = (Activity) context;
        ViewGroup decorView = (ViewGroup) hostAct.getWindow().getDecorView();
        if (decorView == null) {
            return 0.0d;
        }
        View containerView = decorView.findViewWithTag("TAG_XY_FG");
        // The tagged view must also be an NBBaseContainer; a view of another type with the same
        // tag is ignored.
        if (!(containerView instanceof NBBaseContainer)) {
            return 0.0d;
        }
        return px2dipByFloat(hostAct, containerView.getHeight());
    }

    /**
     * Mirrors getContainerHeightDP step for step but reads the container's width.
     */
    public static double getContainerWidthDP(Context context) {
        if (!(context instanceof Activity)) {
            return 0.0d;
        }
        if (context instanceof CoreActivity) {
            FragmentActivity hostAct = (FragmentActivity) context;
            Fragment containerFragment = hostAct.getSupportFragmentManager().findFragmentByTag("TAG_XY_FG");
            if (containerFragment == null) {
                return 0.0d;
            }
            View containerView = containerFragment.getView();
            if (containerView == null) {
                return 0.0d;
            }
            return px2dipByFloat(hostAct, containerView.getWidth());
        }
        Activity hostAct = (Activity) context;
        ViewGroup decorView = (ViewGroup) hostAct.getWindow().getDecorView();
        if (decorView == null) {
            return 0.0d;
        }
        View containerView = decorView.findViewWithTag("TAG_XY_FG");
        if (!(containerView instanceof NBBaseContainer)) {
            return 0.0d;
        }
        return px2dipByFloat(hostAct, containerView.getWidth());
    }

    /**
     * Brand checks run in a fixed order and the first substring match wins; a brand matching none
     * of them means no notch.
     */
    public static boolean isNotchScreen() {
        Context context = AppContexts.host();
        String brand = Devices.deviceBrand().trim().toUpperCase();
        if (brand.contains("HUAWEI") || brand.contains("HONOR")) {
            Log.d(TAG, "HUAWEI phone");
            return hasNotchInScreenAtHuawei(context);
        } else if (brand.contains("OPPO")) {
            Log.d(TAG, "oppo phone");
            return hasNotchInScreenAtOppo(context);
        } else if (brand.contains("VIVO")) {
            Log.d(TAG, "vivo phone");
            return hasNotchInScreenAtVivo(context);
        } else if (brand.contains("XIAOMI")) {
            return hasNotchInScreenAtXiaoMi(context);
        } else {
            if (brand.contains("SAMSUNG")) {
                return hasNotchInScreenSAMSUNG(context);
            }
            return false;
        }
    }

    /**
     * Each branch needs both a brand match and a positive probe; the chosen pixel size is
     * converted to dp on return, while any miss returns 0 directly.
     */
    public static int getNotchSize() {
        int notchSize;
        Context context = AppContexts.host();
        String brand = Devices.deviceBrand().trim().toUpperCase();
        if ((brand.contains("HUAWEI") || brand.contains("HONOR")) && hasNotchInScreenAtHuawei(context)) {
            Log.d(TAG, "HUAWEI phone");
            notchSize = getNotchSizeAtHuawei(context);
        } else if (brand.contains("OPPO") && hasNotchInScreenAtOppo(context)) {
            Log.d(TAG, "oppo phone");
            notchSize = getNotchSizeAtOppo(context);
        } else if (brand.contains("VIVO") && hasNotchInScreenAtVivo(context)) {
            Log.d(TAG, "vivo phone");
            // This branch takes the status bar height as the notch size instead of a dedicated
            // query.
            notchSize = getStatusBarHeight(context);
        } else if (brand.contains("XIAOMI") && hasNotchInScreenAtXiaoMi(context)) {
            notchSize = getNotchSizeAtXiaoMi(context);
        } else if (!brand.contains("SAMSUNG") || !hasNotchInScreenSAMSUNG(context)) {
            return 0;
        } else {
            notchSize = getNotchSizeAtSamSung(context);
        }
        return px2dip(context, notchSize);
    }

    private static boolean hasNotchInScreenAtHuawei(Context context) {
        boolean ret = false;
        try {
            // The class is loaded through the context's class loader, so on devices without it
            // this throws ClassNotFoundException and the method returns false.
            ClassLoader cl = context.getClassLoader();
            Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("hasNotchInScreen", new Class[0]);
            // The result is unboxed from the reflective call; any failure after lookup lands in
            // the generic catch and leaves ret false.
            ret = ((Boolean) get.invoke(notchSizeUtil, new Object[0])).booleanValue();
            Log.d(TAG, "this Huawei device has notch in screen？" + ret);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "hasNotchInScreen ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "hasNotchInScreen NoSuchMethodException", e);
        } catch (Exception e) {
            Log.e(TAG, "hasNotchInScreen Exception", e);
        }
        return ret;
    }

    private static int getNotchSizeAtHuawei(Context context) {
        // Starts as a two-element zero array so that any reflection failure still leaves index 1
        // readable and the method returns 0.
        int[] ret = {0, 0};
        try {
            ClassLoader cl = context.getClassLoader();
            Class notchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = notchSizeUtil.getMethod("getNotchSize", new Class[0]);
            ret = (int[]) get.invoke(notchSizeUtil, new Object[0]);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "getNotchSize ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "getNotchSize NoSuchMethodException");
        } catch (Exception e) {
            Log.e(TAG, "getNotchSize Exception");
        }
        // Only the second element of the returned array is used as the notch size in pixels.
        return ret[1];
    }

    private static int getNotchSizeAtVivo() {
        return 84;
    }

    private static boolean hasNotchInScreenAtVivo(Context context) {
        boolean ret = false;
        try {
            ClassLoader cl = context.getClassLoader();
            Class ftFeature = cl.loadClass("android.util.FtFeature");
            Method get = ftFeature.getMethod("isFeatureSupport", Integer.TYPE);
            // A missing class or method is logged and yields false.
            ret = ((Boolean) get.invoke(ftFeature, NOTCH_IN_SCREEN_VOIO)).booleanValue();
            Log.d("NotchScreenUtil", "this VIVO device has notch in screen？" + ret);
        } catch (ClassNotFoundException e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen ClassNotFoundException", e);
        } catch (NoSuchMethodException e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen NoSuchMethodException", e);
        } catch (Exception e) {
            Log.e("NotchScreenUtil", "hasNotchInScreen Exception", e);
        }
        return ret;
    }

    /**
     * Returns a pixel height, trying the public framework dimen first and the internal class only
     * when that lookup gives nothing.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = -1;
        // getIdentifier returns 0 when no resource of that name exists, leaving statusBarHeight at
        // -1 so the fallback below runs.
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        if (statusBarHeight < 0) {
            statusBarHeight = 0;
            try {
                // Reflection reads the resource id stored in the static field of the internal
                // dimen class; any failure keeps the height at 0.
                Class<?> c = Class.forName("com.android.internal.R$dimen");
                Object o = c.newInstance();
                int dimenId = Integer.parseInt(c.getField("status_bar_height").get(o).toString());
                statusBarHeight = context.getResources().getDimensionPixelSize(dimenId);
            } catch (Exception e) {
                // internal resource not reachable; keep 0
            }
        }
        if (statusBarHeight < 0) {
            return dip2px(context, 27.0f);
        }
        return statusBarHeight;
    }

    private static boolean hasNotchInScreenAtXiaoMi(Context context) {
        // True only when the value read for that key is exactly 1; the default 0 used when the key
        // is absent means no notch.
        return SysEnv.getInt(context, "ro.miui.notch", 0).intValue() == 1;
    }

    /**
     * A cutout is assumed whenever the framework defines a non-empty cutout spec string; the spec
     * itself is not parsed.
     */
    private static boolean hasNotchInScreenSAMSUNG(Context context) {
        try {
            boolean hasDisplayCutout = false;
            Resources res = context.getResources();
            int resId = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
            String spec = null;
            if (resId > 0) {
                spec = res.getString(resId);
            }
            if (spec != null && !TextUtils.isEmpty(spec)) {
                hasDisplayCutout = true;
            }
            return hasDisplayCutout;
        } catch (Exception e) {
            Log.e("NotchScreenUtil", "Can not update hasDisplayCutout. " + e.toString());
            return false;
        }
    }

    private static boolean hasNotchInScreenAtOppo(Context context) {
        // Pure capability check through PackageManager; no size information is read here.
        boolean ret = context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
        Log.d(TAG, "this OPPO device has notch in screen？" + ret);
        return ret;
    }

    private static int getNotchSizeAtOppo(Context context) {
        return px2dip(context, 80.0f);
    }

    /**
     * Returns the status bar height in pixels as the notch size, or 0 when the framework dimen is
     * absent.
     */
    private static int getNotchSizeAtXiaoMi(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private static int getNotchSizeAtSamSung(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        TLog.d(TAG, "statusBarHeight : " + result);
        // Unlike the other size helpers this one returns dp, and getNotchSize passes its result
        // through px2dip again.
        return px2dip(context, result);
    }

    /**
     * Casts the context to Activity, so any other context throws ClassCastException; setting the
     * listener replaces any listener already on the decor view.
     */
    public static int getAndroidPNotchSize(Context context) {
        ((Activity) context).getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                DisplayCutout cutout = insets.getDisplayCutout();
                if (cutout == null) {
                    Log.e(ViewUtils.TAG, "非刘海屏手机");
                } else {
                    List<Rect> rects = cutout.getBoundingRects();
                    if (rects == null || rects.size() == 0) {
                        Log.e(ViewUtils.TAG, "非刘海屏手机");
                    } else {
                        Log.e(ViewUtils.TAG, "rect size:" + rects.size());
                        for (Rect rect : rects) {
                            Log.e(ViewUtils.TAG, "cutout.getSafeInsetTop():" + cutout.getSafeInsetTop() + ", cutout.getSafeInsetBottom():" + cutout.getSafeInsetBottom() + ", cutout.getSafeInsetLeft():" + cutout.getSafeInsetLeft() + ", cutout.getSafeInsetRight():" + cutout.getSafeInsetRight() + ", cutout.rects:" + rect);
                        }
                    }
                }
                // Returning the insets unchanged leaves the view's own inset handling to the
                // caller of the listener.
                return insets;
            }
        });
        return 0;
    }

    public static boolean isFullScreen() {
        // Any non-Activity value, including null, is logged and reported as not full screen.
        Context context = AppContexts.hostActivity();
        if (!(context instanceof Activity)) {
            TLog.e(TAG, "isFullScreen: invalid context:" + context);
            return false;
        }
        Activity activity = (Activity) context;
        boolean result = false;
        Rect frame = new Rect();
        // The visible frame excludes areas covered by system bars, so an edge of the frame that is
        // offset from the screen edge means a bar is showing.
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(dm);
        int orientation = FuncUtils.getOrientation(activity);
        // Orientation decides which frame edge must meet the screen edge; any value other than
        // the four fixed orientations leaves the result false.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            if (orientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                if (orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                    if (orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
                        // In reverse portrait the frame must span the whole real height, e.g.
                        // heightPixels 2400 with top 0 requires bottom 2400.
                        result = frame.bottom == dm.heightPixels + frame.top;
                    }
                } else {
                    // In reverse landscape the frame must span the whole real width measured from
                    // its left edge.
                    result = frame.right == dm.widthPixels + frame.left;
                }
            } else {
                result = frame.top == 0;
            }
        } else {
            result = frame.left == 0;
        }
        TLog.d(TAG, "isFullScreen: " + result);
        return result;
    }

    public static boolean checkHasNavigationBar() {
        // API 30 and above read window insets; older versions compare real and app-visible display
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return checkHasNavigationBarAfterAndroid11();
        }
        return checkHasNavigationBarBeforeAndroid11();
    }

    private static boolean checkHasNavigationBarBeforeAndroid11() {
        Activity curActivity = (Activity) AppContexts.hostActivity();
        boolean result = false;
        if (curActivity == null) {
            return false;
        }
        Display display = curActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        display.getRealMetrics(realDisplayMetrics);
        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        // Any shortfall of app size against the real size counts, e.g. real 1080x2400 against
        // 1080x2280 leaves 120 px of height and yields true.
        if ((realWidth - displayWidth > 0) || (realHeight - displayHeight > 0)) {
            result = true;
        }
        return result;
    }

    private static boolean checkHasNavigationBarAfterAndroid11() {
        Activity activity = (Activity) AppContexts.hostActivity();
        boolean result = false;
        if (activity == null) {
            return false;
        }
        WindowManager windowManager = activity.getWindowManager();
        if (windowManager == null) {
            return false;
        }
        WindowMetrics windowMetrics = windowManager.getCurrentWindowMetrics();
        WindowInsets windowInsets = windowMetrics.getWindowInsets();
        // Navigation-bar and display-cutout insets are combined and read regardless of visibility,
        // so a cutout alone also makes the result true.
        Insets insets = windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() | WindowInsets.Type.displayCutout());
        int insetsWidth = insets.right + insets.left;
        int insetsHeight = insets.top + insets.bottom;
        if (insetsWidth > 0 || insetsHeight > 0) {
            result = true;
        }
        return result;
    }

    public static boolean isNavigationBarShowing() {
        Activity activity = (Activity) AppContexts.hostActivity();
        if (activity == null) {
            return false;
        }
        // A navigation bar must first be detected; the settings lookup below then decides whether
        // it is actually shown.
        if (checkHasNavigationBar()) {
            String key = "navigationbar_is_min";
            String brand = Devices.deviceBrand();
            // Brand matching here is an exact case-insensitive comparison, unlike the substring
            // matching used by the notch methods.
            if (brand.equalsIgnoreCase("HUAWEI")) {
                key = "navigationbar_is_min";
            } else if (brand.equalsIgnoreCase("XIAOMI")) {
                key = "force_fsg_nav_bar";
            } else if (brand.equalsIgnoreCase("VIVO") || brand.equalsIgnoreCase("OPPO")) {
                key = "navigation_gesture_on";
            }
            // Reads a global setting whose key depends on the brand; a value of 0, or a missing
            // key through the default 0, counts as the bar showing.
            if (Settings.Global.getInt(activity.getContentResolver(), key, 0) == 0) {
                return true;
            }
        }
        return false;
    }

    public static int getNavHeight() {
        Activity activity = (Activity) AppContexts.hostActivity();
        if (activity == null) {
            return 0;
        }
        Resources res = activity.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // The resource lookup runs first, so isNavigationBarShowing is consulted only when the
        // framework defines a navigation bar height.
        if (id <= 0 || !isNavigationBarShowing()) {
            return 0;
        }
        // Returns pixels, not dp, unlike getNotchSize.
        return res.getDimensionPixelSize(id);
    }

    public static boolean isVivoSomePhones() {
        // The model is trimmed and upper-cased, the brand only upper-cased; true only when the
        // brand string matches and the model contains one of the two listed codes.
        String model = Devices.model().trim().toUpperCase();
        String brand = Devices.deviceBrand().toUpperCase();
        return brand.contains("VIVO") && (model.contains("Y85") || model.contains("V1813"));
    }
}
