/*
 * Shows a session's page in one of three ways, chosen from the session's flags: as a fragment
 * inside a separate activity, as a container view laid over the host activity's decor view, or as
 * a fallback web view or web activity. jump() checks that the package exists, then starts the core
 * activity or posts show() to the main thread. showInternal() adds the view, registers this object
 * for lifecycle callbacks and installs a soft-keyboard layout listener. closeSession(),
 * onBackPressed() and closeWebview() remove the views and call cleanSession(), which tears down
 * native services and sets the static sessionCleaned flag that initNBCore() clears. A downloaded
 * host list, refreshed at most once a day, decides whether checkSecurityValid() accepts a URL's
 * host.
 */
package com.tencent.grobot.biz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tencent.grobot.CoreActivityImpl;
import com.tencent.grobot.IsolateWebViewActivityImpl;
import com.tencent.grobot.Logger;
import com.tencent.grobot.WebViewComponent;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.api.system.LifeCycle;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.biz.xy.XYBaseSession;
import com.tencent.grobot.common.FuncUtils;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.log.LogImpl;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.nb.engine.XYExtendPackages;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyAPIProvider;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;
import com.tencent.up.nb.core.NBCoreInit;
import com.tencent.up.nb.core.NBCoreListener;
import com.tencent.up.nb.core.NBStartupInfo;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply tag() to identify their view or fragment, and request(); T fixes the session
 * type that session() returns.
 */
public abstract class SessionBusiness<T extends Session> implements LifeCycle.Listener, NBCoreListener {
    /**
     * Guards the replacement of the saved host list inside the download callback of
     * checkSecurityAgreementFromRemote.
     */
    protected final Object lock = new Object();
    private static final String TAG = "SessionBusiness";
    private static final String DIR_INNER = "settings";
    private static final String FILE_SECURITY = "security.txt";
    private static final String FILE_SECURITY_TEMP = "security.temp";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; the product fits in an int before it widens to
     * long.
     */
    private static final long CHECK_TIME_INTERVAL = 24 * 60 * 60 * 1000;
    protected final T session;
    /**
     * Kept free of duplicates by addListener, which compares entries with equals.
     */
    private final List<BusinessListener<T>> listeners = new ArrayList<>();
    /**
     * Holds the layout listener that monitorKeyboard registered last, so closeSession can remove
     * it from the decor view's observer; each new registration overwrites the reference.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardListener;
    /**
     * Shared by every instance: set to true at the end of cleanSession and reset to false by
     * initNBCore.
     */
    protected static boolean sessionCleaned;

    /**
     * Tears down the running session in a fixed order: close report, native close for XY sessions
     * only, voice service, keyboard hiding and its listener, manager, then FFI. It runs on every
     * close path, so it can run more than once per session.
     */
    public static void cleanSession(Session session) {
        JNIManager.reportClose();
        if (session instanceof XYBaseSession) {
            JNIManager.onGRobotClose();
        }
        VoiceService.onDestroy();
        FuncUtils.hideSoftkeyboard();
        NativeManager.getInstance().releaseKeyBoardListener();
        GRobotManager.onDestroy();
        FFI.release();
        sessionCleaned = true;
    }

    /**
     * Must run before a package is shown: it stores the application context, sets the partition id
     * so Files paths resolve, loads fonts, then initialises the SDK. Preset mode is 2 when the
     * package is preset on the SD card, otherwise 1, and the log prefix is the module id plus "-".
     */
    protected static void initNBCore(Context ctx, Session session, String partitionId, boolean presetOnSdCard, String packageSDDir) {
        sessionCleaned = false;
        AppContexts.put(AppContexts.TYPE_APP, ctx.getApplicationContext());
        List<HippyAPIProvider> packages = new ArrayList<>();
        packages.add(new XYExtendPackages());

        // 初始化路径信息.
        Files.setPatitionId(partitionId);
        Fonts.LoadExtraFonts(ctx);

        // 配置NBCore
        NBCoreInit.initSDK(ctx, Files.getNBPath(), session.moduleId(), session.debugNB(),
                presetOnSdCard ? 2 : 1, packageSDDir, packages, session.moduleId() + "-", new LogImpl());
    }

    /**
     * A null session or a separate-activity session is closed by a broadcast to the core activity.
     * An embedded session is closed by removing its view from the host decor view. True means the
     * close was started; view removal happens later, on the main thread.
     */
    protected static boolean closeSession(Session session, String moduleName, String tag) {
        if (session == null || session.isNewActivity()) {
            Context host = AppContexts.host();
            if (host == null) {
                TLog.d(TAG, "close no context");
                return false;
            }
            host.sendBroadcast(CoreActivityImpl.getCloseIntent(host, moduleName));
        } else {
            Context ctx = AppContexts.hostActivity();
            if (!(ctx instanceof Activity)) {
                TLog.d(TAG, "close no act");
                return false;
            }

            Activity act = (Activity)ctx;
            // The decor view is changed only on the main thread, so removal is posted there and
            // the method returns before it runs.
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
                    if (decor == null) {
                        return;
                    }
                    View view = decor.findViewWithTag(tag);
                    if (view instanceof NBBaseContainer) {
                        decor.removeView(view);
                        NBBaseContainer container = (NBBaseContainer)view;
                        // userData points to the instance that added the container in
                        // showInternal; unregistering its lifecycle and keyboard listeners stops
                        // callbacks to a removed view, and clearing userData drops the reference.
                        if (container.userData instanceof SessionBusiness) {
                            LifeCycle.remove((SessionBusiness) container.userData);
                            decor.getViewTreeObserver().removeOnGlobalLayoutListener(((SessionBusiness) container.userData).keyboardListener);
                            container.userData = null;
                        }
                        cleanSession(session);
                    }
                    // Uses the literal default web view tag because this static method has no
                    // instance on which to call webviewTag(); a removed web view also triggers
                    // cleanSession.
                    View web = decor.findViewWithTag("TAG_FALLBACK_WEBVIEW");
                    if (web != null) {
                        decor.removeView(web);
                        cleanSession(session);
                    }
                }
            });
        }
        return true;
    }

    public SessionBusiness(T session) {
        this.session = session;
    }

    protected String webviewTag() {
        return "TAG_FALLBACK_WEBVIEW";
    }

    /**
     * Callbacks are forwarded only when galatea differs from isNewActivity(). An embedded session
     * (isNewActivity false) acts only when galatea is true, and a separate-activity session only
     * when it is false.
     */
    @Override
    public void onResume(boolean galatea) {
        if (galatea == session.isNewActivity()) {
            return;
        }
        List<HippyAPIProvider> pkgs = GlobalUtil.getInstance().getHippyPackages();
        for (HippyAPIProvider pkg : pkgs) {
            if (pkg instanceof XYExtendPackages) {
                ((XYExtendPackages)pkg).onResume();
            }
        }
    }

    @Override
    public void onPause(boolean galatea) {
        if (galatea == session.isNewActivity()) {
            return;
        }
        List<HippyAPIProvider> pkgs = GlobalUtil.getInstance().getHippyPackages();
        for (HippyAPIProvider pkg : pkgs) {
            if (pkg instanceof XYExtendPackages) {
                ((XYExtendPackages)pkg).onPause();
            }
        }
    }

    /**
     * Blocks on the resource manager; passing !isForce() lets a non-forced session reuse what is
     * already present. Returns true only when a config came back and it needs no further download.
     */
    public boolean download() {
        TLog.d(TAG, "downloadNBPackage");
        // 下载NB包.
        ConfigBean bean = ResManager.getInstance().checkAndDownloadRes(session.url(), session.md5(), session.moduleId(), !session.isForce());
        TLog.d(TAG, "downloadNBPackage " + bean);
        return bean != null && !bean.requireDownload;
    }

    public boolean show(Context ctx) {
        return showInternal(ctx, session.url(), session.md5());
    }

    /**
     * Fails when there is no host activity. In Default open mode without NB debugging, the package
     * must already exist or a preloaded bundle must be usable, otherwise it returns false.
     */
    public boolean jump() {
        final Context ctx = AppContexts.hostActivity();
        if (ctx == null) {
            TLog.e(TAG, "jump no context");
            return false;
        }
        TLog.i(TAG, "jump, context=" + ctx + ", url:" + session.url() + ", md5:" + session.md5() + ", newActivity:" + session.isNewActivity());
        if (!session.debugNB() && session.openMode() == Logger.GalateaOpenMode.Default.ordinal()) {
            if (!ResManager.getInstance().checkResExists(session.url(), session.md5(), session.moduleId())) {
                if (ResManager.getInstance().usePreloadBundleIfPossible(session.url(), session.md5(), session.moduleId())) {
                    TLog.i(TAG, "use preload bundle success");
                } else {
                    TLog.e(TAG, "jump fail, file not exist");
                    return false;
                }
            }
        }
        // A separate-activity session opens through an intent; an embedded one is shown by posting
        // show(), because showInternal adds views and must run on the main thread.
        if (session.isNewActivity()){
            ctx.startActivity(CoreActivityImpl.getOpenIntent(ctx, session));
            TLog.i(TAG, "jump start new activity");
        } else {
            TLog.i(TAG, "jump, post task to show");
            Threads.mainThread().post(new Runnable() {
                @Override
                public void run() {
                    show(ctx);
                }
            });
        }
        return true;
    }

    /**
     * In a separate activity the fragment decides whether it consumes back. Embedded, only an open
     * web view consumes back, by closing it. If nothing consumed it, the session is cleaned and
     * false lets the host handle back.
     */
    public boolean onBackPressed(FragmentActivity act) {
        TLog.d(TAG, "onBackPressed=" + session);
        boolean ret = false;
        if (session.isNewActivity()) {
            Fragment fragment = act.getSupportFragmentManager().findFragmentByTag(tag());
            if (fragment instanceof NBBaseFragment) {
                ret = ((NBBaseFragment) fragment).onBackPressed();
            }
        } else {
            View view = act.getWindow().getDecorView().findViewWithTag(webviewTag());
            if (view != null) {
                closeWebview(act);
                ret = true;
            }
        }
        if (!ret) {
            cleanSession(session);
        }
        return ret;
    }

    /**
     * Picks the display path: a non-default open mode with a non-empty fallback URL uses a web
     * layer or web activity, isNewActivity() adds a fragment, and otherwise a container goes onto
     * the decor view. Returns false only when the context or decor view is unusable; an
     * already-present view still returns true.
     */
    public boolean showInternal(Context ctx, final String url, String md5) {
        TLog.i(TAG, "showInternal session=" + session);
        int debugEnv = 0;
        // Only XY sessions carry a debug environment; other sessions pass 0.
        if (session instanceof XYBaseSession) {
            debugEnv = ((XYBaseSession)session).debug();
        }

        if (session.openMode() != Logger.GalateaOpenMode.Default.ordinal() && !session.fallbackUrl().isEmpty()) {
            // WebLayer overlays a web view in the current window. Every other non-default mode
            // starts the isolated web activity with request code 10001, so ctx must be an Activity
            // there.
            if (session.openMode() == Logger.GalateaOpenMode.WebLayer.ordinal()) {
                return addWebview(ctx, session.fallbackUrl(), false);
            }
            Intent intent = IsolateWebViewActivityImpl.getOpenIntent(ctx, session.fallbackUrl(), session.isLandscape(), false);
            ((Activity) ctx).startActivityForResult(intent, 10001);
        } else if (session.isNewActivity()) {
            if (!(ctx instanceof FragmentActivity)) {
                TLog.d(TAG, "showInternal no ctx");
                return false;
            }
            FragmentActivity activity = (FragmentActivity) ctx;
            FragmentManager manager = activity.getSupportFragmentManager();
            // Looking the fragment up by tag() first stops a repeated show from adding a second
            // copy.
            Fragment fragment = manager.findFragmentByTag(tag());
            if (fragment == null) {
                TLog.d(TAG, "showInternal create fragment.");
                // The NB debug flag is passed as the string "1" or "0".
                NBStartupInfo info = new NBStartupInfo(url, md5, "", session.debugNB() ?"1":"0",
                        debugEnv, session.moduleId(), session.params(), session.enableShakeReport());
                fragment = NBBaseFragment.newInstance(info);
                ((NBBaseFragment) fragment).coreListener = this;
                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(android.R.id.content, fragment, tag());
                transaction.commit();
                // 添加软键盘监听.
                monitorKeyboard(activity);
            } else {
                TLog.d(TAG, "showInternal already add.");
            }
        } else {
            if (!(ctx instanceof Activity)) {
                TLog.d(TAG, "showInternal no ctx");
                return false;
            }
            TLog.d(TAG, "showInternal add view.");
            Activity act = (Activity) ctx;
            ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
            if (decor == null) {
                TLog.e(TAG, "showInternal no decor view.");
                return false;
            }
            // Anything under tag() that is not a container is treated as absent, and a new
            // container is added.
            View view = decor.findViewWithTag(tag());
            if (!(view instanceof NBBaseContainer)) {
                TLog.d(TAG, "showInternal create NBBaseContainer.");
                NBStartupInfo info = new NBStartupInfo(url, md5, "", session.debugNB() ?"1":"0",
                        debugEnv, session.moduleId(), session.params(), session.enableShakeReport());
                NBBaseContainer container = NBBaseContainer.newInstance(act, info);
                container.setMonitorListener(new NBBaseContainer.HippyMonitorListener() {
                    @Override
                    public void onMonitor(int type, String data) {
                        handleMonitorEvent(type, data);
                    }
                });
                container.setBackgroundDrawable(null);
                container.setTag(tag());
                // Lets closeSession find this instance from the view and unregister its listeners.
                container.userData = this;
                container.coreListener = this;
                ViewGroup.MarginLayoutParams layoutParams = new ViewGroup.MarginLayoutParams(
                        ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
                decor.addView(container, layoutParams);
                // 通知GRobot开始服务
                JNIManager.onGRobotShow();
                // 注册窗口大小监听
                LifeCycle.put(this);
                // 添加软键盘监听.
                monitorKeyboard(act);
            } else {
                TLog.e(TAG, "showInternal already add.");
            }
        }
        return true;
    }

    /**
     * Adds a full-screen web view once, keyed by webviewTag(), and registers the same
     * notifications as the container path; a second call while it is shown only logs.
     */
    private boolean addWebview(Context ctx, String url, boolean hasNavigationBar) {
        if (!(ctx instanceof Activity)) {
            TLog.d(TAG, "showInternal no ctx");
            return false;
        }

        Activity act = (Activity) ctx;
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        if (decor == null) {
            TLog.d(TAG, "showInternal no decor view.");
            return false;
        }
        View view = decor.findViewWithTag(webviewTag());
        if (view == null) {
            WebViewComponent webViewComponent = getWebViewComponent(ctx, hasNavigationBar);
            view = webViewComponent.getRootView();
            webViewComponent.loadUrl(url);
            view.setTag(webviewTag());
            // A clickable full-screen view takes touches that would otherwise reach the host views
            // beneath the overlay.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 拦截.
                }
            });
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(
                    ViewGroup.MarginLayoutParams.MATCH_PARENT, ViewGroup.MarginLayoutParams.MATCH_PARENT);
            decor.addView(view, params);
            // 通知GRobot开始服务
            JNIManager.onGRobotShow();
            // 注册窗口大小监听
            LifeCycle.put(this);
            // Removes the lifecycle registration whenever the view leaves the window, whichever
            // path removed it.
            view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    LifeCycle.remove(SessionBusiness.this);
                }
            });
        } else {
            TLog.d(TAG, "showInternal already add.");
        }
        return true;
    }

    /**
     * Of the web view callbacks, only the close button acts, by removing the overlay through
     * closeWebview.
     */
    private WebViewComponent getWebViewComponent(Context ctx, boolean hasNavigationBar) {
        WebViewComponent webViewComponent = new WebViewComponent(ctx, hasNavigationBar);
        webViewComponent.setOnWebViewListener(new WebViewComponent.OnWebViewListener() {
            @Override
            public void onWebViewCreated(WebViewComponent webViewComponent) {
            }
            @Override
            public void onWebViewLoaded() {

            }
            @Override
            public void onCloseClicked() {
                closeWebview(ctx);
            }
        });
        return webViewComponent;
    }

    /**
     * Removes the overlay found by webviewTag(), and cleans the session only if one was present.
     */
    private void closeWebview(Context ctx) {
        if (!(ctx instanceof Activity)) {
            TLog.d(TAG, "showInternal no ctx");
            return;
        }

        Activity act = (Activity) ctx;
        ViewGroup decor = (ViewGroup) act.getWindow().getDecorView();
        if (decor == null) {
            return;
        }
        View view = decor.findViewWithTag(webviewTag());
        if (view != null) {
            decor.removeView(view);
            cleanSession(session);
        }
    }

    /**
     * Installs the listener only when the window's soft input mode contains the adjust-resize
     * bits, so in other modes no keyboard events reach the native side.
     */
    private void monitorKeyboard(Activity act) {
        if (act == null) {
            return;
        }

        Window window = act.getWindow();
        if (window == null) {
            return;
        }

        int softInputMode = window.getAttributes().softInputMode;
        if ((softInputMode & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) != WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) {
            return;
        }

        View decorView = window.getDecorView();
        if (decorView == null) {
            return;
        }

        decorView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // The Rect is reused on every layout pass; the two flags keep state between passes so
            // each show or hide is reported only once.
            final Rect r = new Rect();
            boolean keyboardToggle = false; // 是否处于键盘弹出状态
            boolean hasChangeBottom = false;


            @Override
            public void onGlobalLayout() {
                // 当前可见区域
                decorView.getWindowVisibleDisplayFrame(r);

                // The root view's height serves as the screen height against which the visible
                // frame's bottom is compared.
                int screenH = decorView.getRootView().getHeight();
                int visibleH = r.bottom;

                // IME可见, 或可见区域比根视图高度小100px以上, 则认为软键盘弹出
                boolean keyboardShow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? decorView.getRootWindowInsets().isVisible(WindowInsets.Type.ime()) : (screenH - visibleH > 100);
                if (keyboardShow) {
                    // 面板的bottom.
                    int bottom = 0;
                    boolean valid = true;
                    // On API 30+ a frame counts as settled only when the visible bottom plus the
                    // IME inset equals the root height, e.g. 1500 + 900 = 2400; the reported
                    // height is then the inset. Before API 30 the status bar height is reported
                    // and every frame counts as settled.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        Insets insets = decorView.getRootWindowInsets().getInsets(WindowInsets.Type.ime());
                        valid = screenH == r.bottom + insets.bottom;
                        bottom = insets.bottom;
                    } else {
                        bottom = ViewUtils.getStatusBarHeight(act);
                    }

                    // The first settled frame reports a show with the height in dp. An unsettled
                    // frame after a reported show sends a hide with type 1 and clears both flags,
                    // so the next settled frame reports again with its new height.
                    if (valid) {
                        if (!keyboardToggle) {// 处理重复多次的事件
                            keyboardToggle = true;
                            // 键盘从隐藏到显示.
                            NativeManager.getInstance().onKeyBoardShow(true, 0, ViewUtils.px2dip(act, bottom));
                            hasChangeBottom = true;
                        }
                    } else {
                        if (hasChangeBottom) {
                            keyboardToggle = false;
                            NativeManager.getInstance().onKeyBoardShow(false, 1, 0);
                            hasChangeBottom = false;
                        }
                    }
                } else {
                    // A hide is reported only if a show was reported before, which drops repeated
                    // layout passes.
                    if (keyboardToggle) { // 处理重复多次的事件
                        keyboardToggle = false;
                        // 键盘从显示到隐藏.
                        NativeManager.getInstance().onKeyBoardShow(false, 0, 0);
                    }
                }
            }
        });
    }

    /**
     * Only monitor types from 1000 through 1999 reach the native callback, so 1999 passes and 2000
     * is dropped; null data is sent as an empty string.
     */
    private void handleMonitorEvent(int type, String data) {
        // 处理Hippy监控通知事件.
        if (type < 2000 && type >= 1000) {
            JNIManager.globalCallback(type, data != null ? data : "");
        }
    }

    /**
     * The fragment or view tag that lookups in show, back and close depend on; it must stay stable
     * for a session type.
     */
    protected abstract String tag();

    @Override
    public void afterLoaded(boolean success, String msg) {
        // empty.
    }

    public abstract void request();

    public T session() {
        return session;
    }

    // region

    public void addListener(BusinessListener<T> listener) {
        if (listeners.contains(listener)) {
            return;
        }
        listeners.add(listener);
    }

    public void removeListener(BusinessListener<T> listener) {
        listeners.remove(listener);
    }
    // endregion

    /**
     * 加载exist的包.
     */
    protected void loadExistPack() {
    }

    /**
     * 开启域名检测
     */
    protected void checkSecurityAgreementFromRemote() {
        Context context = AppContexts.host();
        if (context == null) {
            TLog.d(TAG, "checkSecurityAgreementFromRemote, context is null.");
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        long time = sp.getLong("check_security", 0);
        if (time + CHECK_TIME_INTERVAL > System.currentTimeMillis()) {
            TLog.d(TAG, "checkSecurityAgreementFromRemote, no expire.");
            return;
        }

        String folder = "grobot" + File.separator + DIR_INNER;
        final String dir = Files.getInnerFilesDir(folder);
        final File file = new File(dir, FILE_SECURITY_TEMP);
        String url = "https://config.example/sdk/setting/whitelist_v2";
        HTTPS.download(url, file.getAbsolutePath(), new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String filePath) {
                TLog.d(TAG, "checkSecurityAgreementFromRemote, code=" + code);
                if (code == 0) {
                    File tmp = new File(filePath);
                    if (tmp.exists() && tmp.isFile()) {
                        synchronized (lock) {
                            // save.
                            File sf = new File(dir, FILE_SECURITY);
                            if (sf.exists()) {
                                // A directory at the target path is deleted first, since renameTo
                                // does not replace a directory with a file.
                                if (!sf.isFile()) { // delete then move file.
                                    Files.deleteRecursive(sf);
                                }
                            }
                            boolean done = tmp.renameTo(sf.getAbsoluteFile());
                            sp.edit().putLong("check_security", System.currentTimeMillis()).apply();
                            TLog.d(TAG, "checkSecurityAgreementFromRemote, done=" + done);
                        }
                    }
                }
            }
        });
    }

    /**
     * 检测安全域名
     *
     * @return 检测不对:false
     */
    protected boolean checkSecurityValid(String urlStr) {
        URL url = null;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException e) {
            // 检测算法出现异常.
            TLog.d(TAG, "checkSecurityValid failed, urlStr=" + urlStr + ", ex=" + e);
            return false;
        }
        String folder = "grobot" + File.separator + DIR_INNER;
        String dir = Files.getInnerFilesDir(folder);
        File file = new File(dir, FILE_SECURITY);
        if (!file.exists() || !file.isFile()) {
            TLog.d(TAG, "checkSecurityValid failed, file error");
            return true;
        }
        String hostMd5 = Encrypt.md5(url.getHost() + "_nbValidHost");
        boolean valid = true;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = reader.readLine();
            while (line != null) {
                if (hostMd5.equals(line)) {
                    break;
                }
                line = reader.readLine();
            }
            // 读完仍未匹配则不合法
            valid = line != null;
        } catch (FileNotFoundException ex) {
            // ignore this.
        } catch (IOException ex) {
            // ignore this.
            TLog.d(TAG, "checkSecurityValid read failed, ex=" + ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ex) {
                    TLog.d(TAG, "checkSecurityValid failed, ex=" + ex);
                }
            }
        }
        return valid;
    }
}
