/*
 * Builds a self-contained view that holds a web view and a close button, which the caller attaches
 * through getRootView and follows through OnWebViewListener. The constructor sets up web view
 * support for this process and then inflates one of two layouts, chosen by whether there is a
 * navigation bar. It then swaps a ViewStub for one of two web view layouts. The component is
 * exposed to page script through GalateaJsInterface as an IWebViewController, so pages can show or
 * hide the close icon, close the view or run script. A tap on the close button and closeWebView
 * both end in listener.onCloseClicked. The button is moved once for display cutouts, on the first
 * insets pass.
 */
package com.tencent.grobot;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.widget.ImageView;

import com.tencent.grobot.common.GalateaJsInterface;
import com.tencent.grobot.common.IWebViewController;
import com.tencent.grobot.common.PatchUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.system.Screens;
import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.grobot.webview.WebViews;
import com.tencent.up.nb.core.utils.TLog;

public class WebViewComponent implements View.OnSystemUiVisibilityChangeListener, IWebViewController {
    private static final String TAG = "IsolateWebViewComponent";
    /**
     * Fixed at construction; it only picks the layout in initView.
     */
    private final boolean hasNavigationBar;
    private View rootView;
    private NBWebViewBase webView;
    private Context context;
    private OnWebViewListener listener;
    private ImageView ivClose;

    public interface OnWebViewListener {
        void onWebViewCreated(WebViewComponent webViewComponent);
        void onWebViewLoaded();
        void onCloseClicked();
    }

    /**
     * @param hasNavigationBar 是否有导航栏
     */
    public WebViewComponent(Context context, boolean hasNavigationBar) {
        this.context = context;
        this.hasNavigationBar = hasNavigationBar;
        // Runs before initView, so web view setup is done before any web view layout is inflated.
        WebViews.initFromOtherProcess(context);
        initView();
    }

    private void initView() {
        // 根据是否有导航栏选择加载不同的布局文件
        int layoutResId = hasNavigationBar ? 
            R.layout.act_isolate_webview : 
            R.layout.act_isolate_webview_no_navigation;
            
        // Inflated with no parent, so the root has no parent layout params until the caller adds
        // it somewhere.
        rootView = LayoutInflater.from(context).inflate(layoutResId, null);
        ViewStub vs = rootView.findViewById(R.id.wb);
        // The stub inflates through the inflater from PatchUtils rather than the context's default
        // one.
        vs.setLayoutInflater(PatchUtils.getPatchClassLayoutInflater(context));
        // The web view layout is chosen by WebViews.supportTbs(); the cast below needs both
        // layouts to have an NBWebViewBase root.
        vs.setLayoutResource(WebViews.supportTbs() ? R.layout.tbs_webview : R.layout.embed_webview);
        webView = (NBWebViewBase) vs.inflate();

        // 初始化关闭按钮
        ivClose = rootView.findViewById(R.id.iv_close);
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseClicked();
                }
            }
        });
        // The bridge holds this component, so script calls come back into showCloseIcon,
        // closeWebView and callJs.
        webView.addJavascriptInterface(new GalateaJsInterface(this), GalateaJsInterface.getName());

        // 首次应用窗口insets时调整关闭按钮位置
        rootView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                relayoutCloseView();
                // The listener removes itself, so the close button is repositioned only on the
                // first insets dispatch; the insets still get the default handling.
                rootView.setOnApplyWindowInsetsListener(null);
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    /**
     * load web url
     */
    public void loadUrl(final String url) {
        // Null or empty URLs are logged and ignored, and no listener callback fires.
        if (TextUtils.isEmpty(url)) {
            TLog.d(TAG, "loadUrl: url is empty");
            return;
        }
        
        String finalUrl = url.startsWith("http") ? url : "http://" + url;
        webView.loadUrl(finalUrl);
        if (listener != null) {
            // Fires right after the load is requested, not when the page has finished loading.
            listener.onWebViewLoaded();
        }
    }

    public View getRootView() {
        return rootView;
    }

    public NBWebViewBase getWebView() {
        return webView;
    }

    public void setOnWebViewListener(OnWebViewListener listener) {
        this.listener = listener;
        // Each non-null listener gets onWebViewCreated at once, even though the view was built in
        // the constructor.
        if (this.listener!=null) this.listener.onWebViewCreated(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {

    }

    @Override
    public void showCloseIcon(boolean isShow) {
        if( ivClose != null ){
            // INVISIBLE hides the button but keeps its space in the layout.
            ivClose.setVisibility( isShow ? View.VISIBLE : View.INVISIBLE );
        }
    }

    private void relayoutCloseView() {
        // Without a notch the layout's own margin is left as it is.
        if (!Screens.isNotch()) {
            return;
        }

        int[] notchSize = Screens.notchSizeCompat();
        // Only entries 0 and 2 of the notch array are used. For example, notchSize[0]=30 gives a
        // left margin of dip2px(40); if entry 0 is 0 and entry 2 is 24, it gives dip2px(34).
        if (ivClose != null && (notchSize[0] != 0 || notchSize[2] != 0)) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) ivClose.getLayoutParams();
            if (notchSize[0] != 0) {
                mlp.leftMargin = ViewUtils.dip2px(context, 10 + notchSize[0]);
            } else {
                mlp.leftMargin = ViewUtils.dip2px(context, 10 + notchSize[2]);
            }
            ivClose.setLayoutParams(mlp);
            ivClose.requestLayout();
        }
    }

    @Override
    public void closeWebView() {
        // Uses the same listener path as the close button, so script-driven closes and taps behave
        // alike.
        if (listener != null) {
            listener.onCloseClicked();
        }
    }

    @Override
    public void callJs(String jsCode) {
        // Null guard; webView is set in initView, so it is non-null after construction unless
        // inflation failed.
        if( webView != null ){
            webView.callJs(jsCode);
        }
    }

}
