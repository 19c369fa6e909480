package com.tencent.grobot.embed.nb.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/**
 * The system web view with JavaScript and DOM storage on, as the pages need.
 */
public class TxWebView extends WebView {
    @SuppressLint("SetJavaScriptEnabled")
    public TxWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }
}
