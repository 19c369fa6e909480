package com.tencent.grobot.common;

/**
 * What a web page may do to the screen that shows it.
 */
public interface IWebViewController {
    void showCloseIcon(boolean isShow);

    void closeWebView();

    void callJs(String jsCode);
}
