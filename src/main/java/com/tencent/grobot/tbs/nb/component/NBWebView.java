/*
 * Embeds an X5 web view in a Hippy view and reports page loads to the Hippy side as
 * onStartNavigation, onFinishNavigation and onNavigationError events. The WebViewClient keeps a
 * bit-flag loadState so that each started load reports at most one finish or error. URLs that
 * match a registered scheme prefix are opened with an ACTION_VIEW intent instead of being loaded,
 * and other non-http URLs are dropped. The chrome client shows fullscreen video as a separate
 * window through the activity's WindowManager. The constructor chooses the context from the
 * current session before creating the inner web view.
 */
package com.tencent.grobot.tbs.nb.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.tbs.nb.component.webview.TxWebView;
import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.NativeGestureDispatcher;
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.tencent.up.nb.core.utils.TLog;

import java.util.HashMap;
import java.util.Map;

public class NBWebView extends NBWebViewBase {

  private static final String TAG = "NBWebView";


  /**
   * The only child view; every load, JavaScript call and teardown goes through it.
   */
  private final WebView mWebView;
  /**
   * 各种状态
   */
  private static final int STATE_LOADING_START = 1;   // 开始加载处于 onPageStarted
  private static final int STATE_LOADING_FAIL = 2;    // 加载错误处于 onReceivedError
  private static final int STATE_LOADING_END = 4;    // 加载完成处于 onPageFinished

  /**
   * START is set by onPageStarted and, when the load is reported, replaced by END or FAIL. For
   * example, a state of 1 becomes 4 on finish and 2 on error.
   */
  private int loadState = 0;

  /**
   * Maps a URL prefix to a fallback URL that is loaded if no activity can open the intent; an
   * empty value means there is no fallback.
   */
  private Map<String, String> schemas = new HashMap<>();

  /**
   * A single map instance is filled on every error and sent with the error event, rather than a
   * new map being created each time.
   */
  private HippyMap  loadErrorMaps = new HippyMap();

  private NativeGestureDispatcher mGestureDispatcher;

  /**
   * Stays null when the chosen context is not an Activity, in which case fullscreen video is
   * refused.
   */
  private WindowManager windowManager;

  public NBWebView(Context context) {
    this(context, null);
  }

  public NBWebView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public NBWebView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // With a session, the context is the core context for new-activity sessions and the host
    // activity otherwise; without one, the passed context is used. The inner web view and its
    // startActivity calls use this context.
    Session session = Sessions.get("current_session");
    if (session != null) {
      if (session.isNewActivity()) {
        context = AppContexts.get(AppContexts.TYPE_CORE);
      } else {
        context = AppContexts.hostActivity();
      }
    }
    if (context instanceof Activity) {
      windowManager = ((Activity)context).getWindowManager();
    }
    mWebView = new TxWebView(context);
    addView(mWebView);
    initWebView();
    schemas.put("mailto:", "");
    schemas.put("mqqapi:", "");
    schemas.put("weixin:", "");
  }

  private void initWebView() {
    mWebView.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // HashMap order is unspecified, so if two registered prefixes match one URL, which
        // fallback applies is not fixed.
        for (Map.Entry<String, String> entry : schemas.entrySet()) {
          if (url.startsWith(entry.getKey())) {
            TLog.d(TAG, "shouldOverrideUrlLoading, state=" + loadState);
            // 已经上报onError或onFinish的，不再上报
            if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL
                && (loadState & STATE_LOADING_END) != STATE_LOADING_END
                && (loadState & STATE_LOADING_START) == STATE_LOADING_START) {
              new HippyViewEvent("onFinishNavigation").send(NBWebView.this, new HippyMap());
              // ^ binds tighter than |, so this is (state ^ START) | END, which clears START and
              // sets END: 1 becomes 0, then 4.
              loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_END;
            }

            try {
              Uri jumpUri = Uri.parse(url);
              TLog.i(TAG, "jump to schema:" + jumpUri);
              webView.getContext().startActivity(
                  new Intent(Intent.ACTION_VIEW, jumpUri));
            } catch (Exception e) {
              TLog.e(TAG, "start act error, ex=" + e.getMessage());
              if (!TextUtils.isEmpty(entry.getValue())) {
                webView.loadUrl(entry.getValue());
              }
            }
            // Returns true even when startActivity failed, so the web view never tries to load the
            // scheme itself.
            return true;
          }
        }
        if (url.startsWith("http:") || url.startsWith("https:")) {
          return false;
        } else {
          // 未适配的schema则没有必要再调用系统webview进行处理，直接返回即可
          TLog.i(TAG, "skip unsupported url:" + url);
          return true;
        }
      }

      @Override
      public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        TLog.d(TAG, "onPageStarted, url=" + url);
        // Only the first onPageStarted of a load emits an event. A repeat while START is still
        // set, such as on a redirect, sends nothing.
        if ((loadState & STATE_LOADING_START) == 0) {
          if ((loadState & STATE_LOADING_FAIL) == STATE_LOADING_FAIL) {
            // cancel error state
            loadState = loadState ^ STATE_LOADING_FAIL;
          }
          if ((loadState & STATE_LOADING_END) == STATE_LOADING_END) {
            // cancel end state
            loadState = loadState ^ STATE_LOADING_END;
          }
          new HippyViewEvent("onStartNavigation").send(NBWebView.this, new HippyMap());
          loadState = loadState | STATE_LOADING_START;
        }
      }

      @Override
      public void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        TLog.d(TAG, "onPageFinished, state=" + loadState + ", url=" + url);
        // A finish is reported only after a start and before any end or error, so an
        // onPageFinished that follows an error sends nothing.
        if ((loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL
            && (loadState & STATE_LOADING_END) != STATE_LOADING_END
            && (loadState & STATE_LOADING_START) == STATE_LOADING_START) {
          //success
          new HippyViewEvent("onFinishNavigation").send(NBWebView.this, new HippyMap());
          loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_END;
        }
      }

      @Override
      public void onReceivedError (WebView webView, int errorCode, String description, String failUrl) {
        super.onReceivedError(webView, errorCode, description, failUrl);
        TLog.e(TAG, "onReceivedError, error = " + description);
        // The error details are recorded even when the state check below suppresses the event.
        loadErrorMaps.pushString("url", TextUtils.isEmpty(failUrl) ? "" : failUrl);
        loadErrorMaps.pushString("desc", TextUtils.isEmpty(description) ? "" : description);
        loadErrorMaps.pushInt("code", errorCode);
        // For example, state 1 becomes 2 on the first error, and a second error or a later finish
        // for the same load is ignored.
        if ((loadState & STATE_LOADING_END) != STATE_LOADING_END
            && (loadState & STATE_LOADING_FAIL) != STATE_LOADING_FAIL
            && (loadState & STATE_LOADING_START) == STATE_LOADING_START) {
          // onError
          new HippyViewEvent("onNavigationError").send(NBWebView.this, loadErrorMaps);
          loadState = loadState ^ STATE_LOADING_START | STATE_LOADING_FAIL;
        }
      }

    });

    mWebView.setWebChromeClient(new WebChromeClient() {

      @Override
      public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message) {
        // Hands the requesting web view back as the target of the new window, so a page that asks
        // for a new window gets this same view.
        WebView.WebViewTransport transport = (WebView.WebViewTransport)message.obj;
        transport.setWebView(webView);
        message.sendToTarget();
        return true;
      }

      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(null, url, message, result);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        super.onReceivedTitle(view, title);
      }

      @Override
      public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        return super.onJsConfirm(webView, url, message, result);
      }

      @Override
      public void onShowCustomView(View view, IX5WebChromeClient.CustomViewCallback customViewCallback) {
        // Shows the player view as an application-type window over the activity and switches it to
        // immersive fullscreen. Without a window manager, it tells the callback at once that the
        // view is hidden.
        super.onShowCustomView(view, customViewCallback);
        if (windowManager != null) {
          WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION);
          windowManager.addView(view, param);
          playerView = view;
          fullScreen(view);
          playController = customViewCallback;
        } else {
          customViewCallback.onCustomViewHidden();
        }
      }

      // Set only in onShowCustomView and cleared by onHideCustomView; playController is stored but
      // nothing here calls it.
      View playerView;
      IX5WebChromeClient.CustomViewCallback playController;

      @Override
      public void onHideCustomView() {
        if (playerView != null) {
          // windowManager is non-null here, because playerView is assigned only in the branch that
          // checked it.
          windowManager.removeViewImmediate(playerView);
          playerView = null;
        }
      }
    });

    // Download requests are received and ignored.
    mWebView.setDownloadListener(new DownloadListener() {

      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
      }
    });
    configWebView(mWebView);
  }

  private void configWebView(WebView webView) {
    if (webView != null) {
      webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
      webView.setHorizontalScrollBarEnabled(false);
      webView.setVerticalScrollBarEnabled(false);
      webView.getSettings().setSupportMultipleWindows(false);
      //配置全屏播放条
      if (webView.getX5WebViewExtension() != null) {
        Bundle data = new Bundle();
        data.putBoolean("standardFullScreen", true);// true表示标准全屏，false表示X5全屏

        data.putBoolean("supportLiteWnd", false);// false：关闭小窗；true：开启小窗

        data.putInt("DefaultVideoScreen", 1);// 1：以页面内开始播放，2：以全屏开始播放
        webView.getX5WebViewExtension().invokeMiscMethod("setVideoParams", data);
        //自动显示横竖滚动条
        webView.getX5WebViewExtension().setScrollBarFadingEnabled(false);
      }
    }
  }

  private void fullScreen(View video) {
    // Hides the status and navigation bars, and the sticky immersive flag lets a swipe show them
    // briefly before they hide again.
    video.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
  }

  @Override
  public void addJavascriptInterface(Object object, String name) {
    if (mWebView != null) {
      mWebView.addJavascriptInterface(object, name);
    }
  }

  @Override
  public void callJs(final String script) {
    // Posting runs the script on the web view's thread, so callers on any thread can use callJs;
    // the script's result is discarded.
    mWebView.post(new Runnable() {
      @Override
      public void run() {
        mWebView.evaluateJavascript(script, null);
      }
    });
  }


  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean result = super.onTouchEvent(event);
    if (mGestureDispatcher != null) {
      // The touch counts as handled if either the view itself or the Hippy gesture dispatcher
      // consumes it.
      result |= mGestureDispatcher.handleTouchEvent(event);
    }
    return result;
  }

  public NativeGestureDispatcher getGestureDispatcher() {
    return mGestureDispatcher;
  }

  public void setGestureDispatcher(NativeGestureDispatcher dispatcher) {
    mGestureDispatcher = dispatcher;
  }

  @Override
  public void loadUrl(String url) {
    mWebView.loadUrl(url);
  }

  @Override
  public void bgColor(int color) {
    mWebView.setBackgroundColor(color);
  }

  @Override
  public void addJumpItem(String schema, String url) {
    // Adds a scheme prefix to intercept, or replaces its fallback URL if the prefix is already
    // registered.
    schemas.put(schema, url);
  }

  @Override
  protected void onDetachedFromWindow() {
    if (mWebView != null) {
      // Loads an empty page and clears history before destroy; after this the inner web view is
      // destroyed, while later loadUrl and callJs calls still reach it.
      mWebView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
      mWebView.clearHistory();
      mWebView.destroy();
    }
    super.onDetachedFromWindow();
  }
}
