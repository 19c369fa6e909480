// Stand-in for the X5 web view's set-up (its SDK is not in this app, so supportTbs() is false and these are never reached).
package com.tencent.grobot.tbs.webview;

import android.content.Context;

public final class WebViews {
    private WebViews() {
    }

    public static void init(Context context, boolean isChannelApp) {
        throw new UnsupportedOperationException("X5 web view not in this app");
    }

    public static void initFromOtherProcess(Context context) {
        throw new UnsupportedOperationException("X5 web view not in this app");
    }
}
