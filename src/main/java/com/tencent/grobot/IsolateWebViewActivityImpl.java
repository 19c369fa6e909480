/*
 * Shows a single URL in a WebViewComponent that fills a full-screen host activity. getOpenIntent
 * packs the URL, orientation and navigation-bar flag into the intent. onCreate finishes at once
 * when the URL is empty; otherwise it stores the application and host contexts, creates the
 * MultiProcessHelper singleton, applies window and orientation settings and loads the URL. The
 * component reports back through OnWebViewListener, where only the close click acts, by finishing
 * the activity. onDestroy drops the component and destroys the helper.
 */
package com.tencent.grobot;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.api.IsolateWebViewActivity;
import com.tencent.grobot.api.proxy.ActivityProxyBase;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.system.MultiProcessHelper;
import com.tencent.up.nb.core.utils.TLog;

public class IsolateWebViewActivityImpl extends ActivityProxyBase implements WebViewComponent.OnWebViewListener {
    private static final String TAG = "IsolateWebViewActivity";
    private static final String ARGS_URL = "args_url";
    private static final String ARGS_HAS_NAVIGATION_BAR = "args_has_navigation_bar";
    private static final String ARGS_IS_LANDSCAPE = "args_landscape";

    private final FragmentActivity activity;

    @Nullable
    private WebViewComponent webViewComponent;

    public static Intent getOpenIntent(Context context, String url, boolean isLandscape, boolean hasNavigationBar) {
        Intent intent = new Intent(context, IsolateWebViewActivity.class);
        intent.putExtra(ARGS_URL, url);
        intent.putExtra(ARGS_IS_LANDSCAPE, isLandscape);
        intent.putExtra(ARGS_HAS_NAVIGATION_BAR, hasNavigationBar);
        return intent;
    }

    /**
     * The helper singleton, created in onCreate once the contexts are stored, is paired with
     * destroyInstance in onDestroy.
     */
    public IsolateWebViewActivityImpl(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        TLog.i(TAG, "create webview, classloader:" + activity.getClassLoader());

        Intent intent = activity.getIntent();
        String url = intent.getStringExtra(ARGS_URL);
        // TextUtils.isEmpty covers both a missing extra (null) and an empty string; either way
        // nothing is stored or created.
        if (TextUtils.isEmpty(url)) {
            TLog.d(TAG, "onCreate no url");
            activity.finish();
            return;
        }

        AppContexts.put(AppContexts.TYPE_APP, activity.getApplicationContext());
        AppContexts.put(AppContexts.TYPE_HOST, activity);
        // 显式初始化MultiProcessHelper单例
        MultiProcessHelper.getInstance();

        setupWindowProperties();
        setupOrientation(intent);

        // Defaults to showing the navigation bar when the extra is absent.
        boolean hasNavigationBar = intent.getBooleanExtra(ARGS_HAS_NAVIGATION_BAR, true);
        webViewComponent = new WebViewComponent(activity, hasNavigationBar);
        webViewComponent.setOnWebViewListener(this);

        // The component's root view becomes the whole content before the URL starts loading.
        activity.setContentView(webViewComponent.getRootView());
        webViewComponent.loadUrl(url);
    }

    private void setupWindowProperties() {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        // Short-edges mode lets the content extend into a display cutout on the short edges,
        // together with the translucent status bar set above.
        attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attrs);
        FuncUtils.hideVirtualNavigation(activity);
    }

    private void setupOrientation(Intent intent) {
        // A missing extra defaults to landscape. An exact LANDSCAPE or PORTRAIT request is kept,
        // and any other value becomes the matching sensor variant.
        if (intent.getBooleanExtra(ARGS_IS_LANDSCAPE, true)) {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        } else {
            if (activity.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Only the reference is dropped; the component itself gets no teardown call here.
        if (webViewComponent != null) {
            webViewComponent = null;
        }
        
        // 清理MultiProcessHelper资源
        MultiProcessHelper.destroyInstance();
    }

    @Override
    public void onCloseClicked() {
        activity.finish();
    }

    @Override
    public void onWebViewCreated(WebViewComponent component) {
        // WebView创建完成
    }

    @Override
    public void onWebViewLoaded() {
        // WebView加载完成
    }
}
