/*
 * Chooses one of two web view back ends at runtime and forwards init and initFromOtherProcess to
 * it: the tbs package when com.tencent.smtt.sdk.QbSdk can be loaded, otherwise the embed package.
 */
package com.tencent.grobot.webview;

import android.content.Context;

/**
 * 对外包装
 */
public class WebViews {

    /**
     * Boxed so that null means not yet found; it is set only when the class loads.
     */
    private static Boolean isSupportTbs = null;

    public static void init(Context context, boolean isChannelApp) {
        if (supportTbs()) {
            com.tencent.grobot.tbs.webview.WebViews.init(context, isChannelApp);
        } else {
            com.tencent.grobot.embed.webview.WebViews.init(context, isChannelApp);
        }
    }

    public static void initFromOtherProcess(Context context) {
        if (supportTbs()) {
            com.tencent.grobot.tbs.webview.WebViews.initFromOtherProcess(context);
        } else {
            com.tencent.grobot.embed.webview.WebViews.initFromOtherProcess(context);
        }
    }

    public static boolean supportTbs() {
        if (isSupportTbs != null) {
            return isSupportTbs;
        }
        boolean supported = false;
        try {
            ClassLoader loader = WebViews.class.getClassLoader();
            // A null class loader leaves supported false.
            if (loader != null) {
                Class clazz = loader.loadClass("com.tencent.smtt.sdk.QbSdk");
                // A ClassNotFoundException leaves the cache null, so a missing class is probed
                // again on every call and false is returned each time.
                isSupportTbs = (clazz != null);
                supported = isSupportTbs;
            }
        } catch (ClassNotFoundException notFoundException) {
            // ignore
        }
        return supported;
    }
}
