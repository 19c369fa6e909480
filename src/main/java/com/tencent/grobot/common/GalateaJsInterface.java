/*
 * JS bridge whose name getName gives as "galatea". Each method the page calls posts the matching
 * controller call to the main thread, because JavascriptInterface methods run on a WebView
 * background thread.
 */
package com.tencent.grobot.common;

import android.webkit.JavascriptInterface;

import com.tencent.grobot.api.system.Threads;

/**
 * The web page's JS bridge: the page's calls reach the controller on the main thread.
 */
public class GalateaJsInterface {
    private final IWebViewController controller;

    public static String getName() {
        return "galatea";
    }

    public GalateaJsInterface(IWebViewController controller) {
        this.controller = controller;
    }

    @JavascriptInterface
    public void showCloseIcon(final boolean isShow) {
        // The call is posted, not made directly, so the view work runs on the main thread; JS gets
        // control back before the controller runs.
        Threads.mainThread().post(() -> controller.showCloseIcon(isShow));
    }

    @JavascriptInterface
    public void closeWebView() {
        Threads.mainThread().post(controller::closeWebView);
    }

    @JavascriptInterface
    public void callJs(final String jsCode) {
        Threads.mainThread().post(() -> controller.callJs(jsCode));
    }
}
