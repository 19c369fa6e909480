package com.tencent.grobot.webview;

import android.content.Context;

import com.tencent.grobot.embed.nb.component.NBWebView;

/**
 * Makes the page's web view: the X5 one when its SDK is in the app, else the system one.
 */
public final class WebViewFactory {
    private WebViewFactory() {
    }

    public static NBWebViewBase createInstance(Context context) {
        if (WebViews.supportTbs()) {
            try {
                // The X5 side is only compiled into apps that ship its SDK.
                return (NBWebViewBase) Class.forName("com.tencent.grobot.tbs.nb.component.NBWebView")
                        .getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return new NBWebView(context);
    }
}
