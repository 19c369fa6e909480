/*
 * Hosts a WebView inside a Hippy view and turns its page callbacks into onStartNavigation,
 * onFinishNavigation and onNavigationError events. A bit set in loadState makes each navigation
 * send one start event and at most one finish or error event. URLs that begin with a registered
 * prefix are kept out of the WebView and handed to an ACTION_VIEW intent, with an optional
 * fallback URL loaded if that fails. The chrome client shows full-screen video through the
 * activity's window manager, and detaching from the window tears the WebView down. Touch events
 * are also passed to an optional Hippy gesture dispatcher.
 */
package com.tencent.grobot.embed.nb.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.embed.nb.component.webview.TxWebView;
import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

public class NBWebView extends NBWebViewBase {

    private static final String TAG = "NBWebView";
    /**
     * Built once in the constructor on the context chosen there; the public methods delegate to
     * it.
     */
    private final WebView mWebView;
    /**
     * Set only when the chosen context is an Activity; otherwise it stays null.
     */
    private WindowManager windowManager;
    private NativeGestureDispatcher mGestureDispatcher;

    /**
     * 响应页面跳转需要使用
     */
    private int loadState = 0;
    /**
     * loadState holds at most one of these bits after each transition: START while a page loads,
     * END after it finished, FAIL after an error. For example, 0 goes to 1 on onPageStarted, then
     * onPageFinished gives (1 ^ 1) | 4 = 4.
     */
    private static final int STATE_LOADING_START = 1 << 0;// if state: 0001 then start navigation
    private static final int STATE_LOADING_FAIL = 1 << 1;// if state: 0010 then fail navigation
    private static final int STATE_LOADING_END = 1 << 2;// if state: 0100 then end navigation

    // 存储schema
    private Map<String, String> schemas = new HashMap<>();

    // 错误信息，在必要的时候send即可
    private HippyMap loadErrorMaps = new HippyMap();

    public NBWebView(Context context) {
        this(context, null);
    }

    public NBWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NBWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With a current session, the WebView is built on the core context when the session uses a
        // new activity, and on the host activity otherwise. Without a session, the context passed
        // in is used.
        Session session = Sessions.get("current_session");
        Context ctx = context;
        if (session != null) {
            if (session.isNewActivity()) {
                ctx = AppContexts.get(AppContexts.TYPE_CORE);
            } else {
                ctx = AppContexts.hostActivity();
            }
        }

        if (ctx instanceof Activity) {
            this.windowManager = ((Activity) ctx).getWindowManager();
        }
        this.mWebView = new TxWebView(ctx);

        addView(mWebView);

        // init webview
        initWebView();

        // init schemas
        schemas.put("mailto:", "");
        // The built-in prefixes map to an empty value, so the isEmpty check below skips any
        // fallback load for them.
        schemas.put("mqqapi:", "");
        schemas.put("weixin:", "");
    }

    private void initWebView() {
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // HashMap order is not fixed, so if two registered prefixes both match a URL,
                // which entry is used first is not defined.
                for (Map.Entry<String, String> schema : schemas.entrySet()) {

                    if (url.startsWith(schema.getKey())) {

                        TLog.d(TAG, "shouldOverrideUrlLoading, state=" + loadState);
                        // 如果已结束或者已崩溃了直接返回
                        if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL && (loadState & STATE_LOADING_END) != STATE_LOADING_END
                                && (loadState & STATE_LOADING_START) == STATE_LOADING_START) {
                            // A matched prefix closes the current navigation here with the same
                            // START-to-END step as onPageFinished (1 becomes 4), so a later
                            // onPageFinished sends nothing.
                            new HippyViewEvent("onFinishNavigation").send(NBWebView.this, new HippyMap());
                            loadState = (loadState ^ STATE_LOADING_START) | STATE_LOADING_END;
                        }

                        try {
                            Uri uri = Uri.parse(url);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            // startActivity throws when no activity handles the URI. The catch
                            // then falls through to the fallback URL.
                            view.getContext().startActivity(intent);
                            return true;
                        } catch (Exception ex) {
                            TLog.d(TAG, "start act error, ex=" + ex.getMessage());
                        }
                        if (!TextUtils.isEmpty(schema.getValue())) {
                            view.loadUrl(schema.getValue());
                        }
                        // True is returned even when nothing was opened, so the WebView never
                        // loads a matched URL itself.
                        return true;
                    }
                }

                // URLs that match no prefix are left for the WebView to load.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                TLog.d(TAG, "onPageStarted, url=" + url);


                // Only the first start of a navigation counts; further onPageStarted calls while
                // START is set send nothing.
                if ((loadState & STATE_LOADING_START) == 0) {
                    // Clears a leftover END or FAIL so the state holds just START afterwards, e.g.
                    // 4 becomes 0 and then 1.
                    if ((loadState & STATE_LOADING_FAIL) == STATE_LOADING_FAIL) loadState ^= STATE_LOADING_FAIL;
                    if ((loadState & STATE_LOADING_END) == STATE_LOADING_END) loadState ^= STATE_LOADING_END;

                    new HippyViewEvent("onStartNavigation").send(NBWebView.this, new HippyMap());
                    loadState |= STATE_LOADING_START;
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                TLog.d(TAG, "onPageFinished, state=" + loadState + ", url=" + url);
                // 如果已结束或者已崩溃了直接返回
                if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL && (loadState & STATE_LOADING_END) != STATE_LOADING_END
                        && (loadState & STATE_LOADING_START) == STATE_LOADING_START) {
                    new HippyViewEvent("onFinishNavigation").send(NBWebView.this, new HippyMap());
                    // XOR drops START, which the check above proved is set, and END is added: 1
                    // becomes 4.
                    loadState = (loadState ^ STATE_LOADING_START) | STATE_LOADING_END;
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                TLog.e(TAG, "onReceivedError, error = " + description);

                // 记录errorMsg
                loadErrorMaps.pushString("url", TextUtils.isEmpty(failingUrl) ? "" : failingUrl);
                loadErrorMaps.pushString("desc", TextUtils.isEmpty(description) ? "" : description);
                loadErrorMaps.pushInt("code", errorCode);

                // 如果已结束或者已崩溃了或者还没开始 直接返回
                if ((loadState & STATE_LOADING_END) == STATE_LOADING_END || (loadState & STATE_LOADING_FAIL) == STATE_LOADING_FAIL
                        || (loadState & STATE_LOADING_START) != STATE_LOADING_START) {
                    // An error before any start, or after the navigation already finished or
                    // failed, sends no event. Its details are still written into loadErrorMaps
                    // above, and the same map is reused for each error.
                    return;
                }
                new HippyViewEvent("onNavigationError").send(NBWebView.this, loadErrorMaps);
                // START becomes FAIL (1 becomes 2), so the onPageFinished that follows a failed
                // load sends no finish event.
                loadState = (loadState ^ STATE_LOADING_START) | STATE_LOADING_FAIL;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            // The full-screen player view and its callback, kept while a custom view is shown.
            View playerView;

            WebChromeClient.CustomViewCallback playController;

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                // The view passed in is handed back as the new window's WebView, so content aimed
                // at a new window loads into this same WebView.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(view);
                resultMsg.sendToTarget();
                return true;
            }

            @Override
            public void onReceivedTitle(WebView webView, String title) {
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onJsAlert(final WebView view, String url, String message,
                                     final JsResult result) {
                return super.onJsAlert(null, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // Without an Activity context windowManager is null. The custom view is then not
                // added, and its callback is told at once that it is hidden.
                if (windowManager != null) {
                    windowManager.addView(view, new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION));
                    playerView = view;

                    fullScreen(view);

                    playController = callback;
                } else {
                    callback.onCustomViewHidden();
                }
            }

            @Override
            public void onHideCustomView() {
                if (playerView != null) {
                    // playerView is set only in the branch where windowManager was non-null, and
                    // windowManager is never reassigned, so a manager is present here.
                    windowManager.removeViewImmediate(playerView);
                    playerView = null;
                }
            }
        });

        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {}
        });

        configWebView(mWebView);
    }

    private void configWebView(WebView webView) {
        if (webView != null) {
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            //去掉滚动条
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);

            WebSettings setting = webView.getSettings();
            setting.setSupportMultipleWindows(false);
        }
    }

    @Override
    public void addJavascriptInterface(Object object, String key) {
        if (mWebView != null) {
            mWebView.addJavascriptInterface(object, key);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eventResult = super.onTouchEvent(ev);
        // 重写该方法，使得跨平台手势监听正常
        if (this.mGestureDispatcher != null) {
            // OR-ing means the event counts as handled if either the view or the dispatcher
            // consumed it.
            eventResult |= mGestureDispatcher.handleTouchEvent(ev);
        }
        return eventResult;
    }

    /**
     * NBWebView 手势事件派发
     */
    public NativeGestureDispatcher getGestureDispatcher() {
        return mGestureDispatcher;
    }

    public void setGestureDispatcher(NativeGestureDispatcher mGestureDispatcher) {
        this.mGestureDispatcher = mGestureDispatcher;
    }

    @Override
    public void loadUrl(String url) {
        this.mWebView.loadUrl(url);
    }

    @Override
    public void bgColor(int color) {
        this.mWebView.setBackgroundColor(color);
    }

    @Override
    public void addJumpItem(String url, String toUrl) {
        // Registers a prefix for shouldOverrideUrlLoading, with toUrl as its fallback. Registering
        // an existing prefix replaces its fallback.
        this.schemas.put(url, toUrl);
    }

    @Override
    public void callJs(final String script) {
        // Posting queues the script on the WebView's thread, so callers on other threads can use
        // this. The null callback discards the script's result.
        this.mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mWebView != null) {
            // A full-screen video view leaves the window first. The page is blanked and history
            // cleared before destroy. The WebView must not be used after this.
            mWebView.getWebChromeClient().onHideCustomView();
            mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            mWebView.clearHistory();
            mWebView.destroy();
        }
        super.onDetachedFromWindow();
    }

    // 沉浸式全屏，隐藏状态栏和导航栏
    private void fullScreen(View v) {
        v.setSystemUiVisibility(5895);
    }

}
