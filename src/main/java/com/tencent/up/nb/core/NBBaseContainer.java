/*
 * Hosts a Hippy JavaScript page inside a FrameLayout. On first attach it resolves the page bundle
 * through ResManager, either from a ready local copy or by waiting for onResDownloadFinish, then
 * creates and initialises a HippyEngine. In onInitialized it loads the module and adds its root
 * view. configBean carries the bundle config between these steps, and failures go through
 * goBackUrl, which reports a numeric code to the optional HippyMonitorListener. On detach the
 * module and engine are torn down, and a later attach loads the page again.
 */
package com.tencent.up.nb.core;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tencent.grobot.utils.FeedbackUtil;
import com.tencent.grobot.utils.ShakeDetector;
import com.tencent.mtt.hippy.HippyEngine;
import com.tencent.mtt.hippy.common.Callback;
import com.tencent.mtt.hippy.common.HippyJsException;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.NBExceptionHandler;
import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResDownloadTask;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NBBaseContainer extends FrameLayout implements IResDealResultListener, HippyEngine.EngineListener, HippyEngine.BackPressHandler, NBExceptionHandler.NBExceptionListener {

    private static final String TAG = "NBBaseContainer";

    /**
     * Set from configBean.webUrl outside debug mode and passed to coreListener once the module
     * load completes.
     */
    public String backUrl;
    public ViewGroup hippyRootView;
    /**
     * Null until initNBRes creates it, and null again after the detach teardown callback runs.
     * NBBaseFragment reads this field directly.
     */
    public HippyEngine mHippyEngine;
    private HippyMonitorListener monitorListener;
    /**
     * The last download result seen, used together with lastPath to drop repeated callbacks.
     * Because it starts at 0 and lastPath at "", a first callback with state 0 and an empty path
     * is dropped too.
     */
    private int lastState;
    private ShakeDetector shakeDetector;
    public Object userData = null;


    private NBStartupInfo startupInfo;

    /**
     * Starts empty. It is replaced by the ready local config, by the config parsed from a finished
     * download, or by a fresh one in debug mode.
     */
    private ConfigBean configBean = new ConfigBean();

    public NBCoreListener coreListener = null;

    // 首次显示的标志
    private boolean firstAttach = true;
    private String lastPath = "";

    /**
     * Setting even an empty click listener makes the view clickable, so taps on it are consumed
     * here instead of reaching views behind it.
     */
    private NBBaseContainer(Context context) {
        super(context);
        setOnClickListener(v -> {
        });

    }

    /**
     * Only an Activity is accepted because later code casts getContext() to Activity for the
     * feedback dialog, the application and back handling.
     */
    public static NBBaseContainer newInstance(Context context, NBStartupInfo startupInfo) {

        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Context must be activity.");
        }

        NBBaseContainer container = new NBBaseContainer(context);
        container.startupInfo = startupInfo;
        return container;
    }

    private void handleShakeEvent() {
        if (startupInfo != null && startupInfo.enableShakeReport) {
            FeedbackUtil.ShowFeedbackDialog((Activity) getContext());
        }
    }

    /**
     * The shake detector is created once and restarted on every attach, and detach stops it. On
     * the first attach, a web URL with no download URL reports 1001, and initialisation still
     * continues.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (startupInfo != null && startupInfo.enableShakeReport) {
            if (shakeDetector == null) {
                shakeDetector = new ShakeDetector(getContext());
                shakeDetector.setOnShakeListener(this::handleShakeEvent);
            }
            shakeDetector.start();
        }

        // 首次显示加载资源，之后显示不用每次都加载，只要资源ok就行
        if (firstAttach) {

            if (TextUtils.isEmpty(startupInfo.downloadUrl) && !TextUtils.isEmpty(startupInfo.webUrl)) {
                goBackUrl(1001);
            }

            // 初始化View
            initViews();

            // 初始化数据
            initData();

            // After the first attach only data loading can repeat, so the debug label is added
            // once.
            firstAttach = false;
        } else if (mHippyEngine == null) {
            // The engine was destroyed on detach: load the page again.
            initData();
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (shakeDetector != null) {
            shakeDetector.stop();
        }

        // The fields are cleared only inside the destroyModule callback. Until that runs,
        // mHippyEngine is still set, and onAttachedToWindow does not reload.
        if (mHippyEngine != null) {
            mHippyEngine.onEnginePause();
            // destroyModule一定要在反初始化引擎之前调用
            mHippyEngine.destroyModule(hippyRootView, new Callback<Boolean>() {
                @Override
                public void callback(Boolean aBoolean, Throwable throwable) {
                    mHippyEngine.destroyEngine();
                    mHippyEngine = null;
                    hippyRootView = null;
                }
            });
        }

        // Stops download callbacks while off screen; getPageData registers the listener again when
        // needed.
        ResManager.getInstance().removeListener(this);

    }

    private boolean isDebugNB() {
        // Debug mode is on only when debugNB is exactly "1"; null or any other value means normal
        // mode.
        return "1".equals(startupInfo.debugNB);
    }

    /**
     * In debug mode nothing is reported. Otherwise, while the config still asks for a download, a
     * fresh download starts without being waited on. Codes passed here include 1000 (SDK version
     * too new), 1001 (no download URL), 1004 (download failed), 1005 (no module id), 1006 (engine
     * or module failure), 1007 (other download failure), and an errorCode taken from the parsed
     * config.
     */
    private void goBackUrl(int errorCode) {
        if (isDebugNB()) {
            return;
        }


        if (configBean.requireDownload) {
            ResManager.getInstance().downloadJsBundle(startupInfo.downloadUrl, startupInfo.md5, startupInfo.moduleName, false);
        }


        TLog.e(TAG, "goBackUrl: errorCode =  " + errorCode);
        if (monitorListener != null) {
            // The note here is the md5, unlike the direct onMonitor calls, which pass a message.
            monitorListener.onMonitor(errorCode, startupInfo.md5);

        }


    }

    /**
     * Adds the label in the bottom-left corner with 20-pixel margins. When debugEnv is 0, nothing
     * is added.
     */
    protected void initViews() {
        // release环境，如果要显示debug标签，需要传个debugEnv
        if (startupInfo.debugEnv != 0) {
            LayoutParams flp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            flp.gravity = Gravity.START | Gravity.BOTTOM;
            flp.topMargin = 20;
            flp.rightMargin = 20;
            flp.leftMargin = 20;
            flp.bottomMargin = 20;
            addView(new DebugLabel(getContext(), startupInfo), flp);
        }
    }

    /**
     * Debug mode skips the resource lookup and starts the engine with the default module id and a
     * null path.
     */
    protected void initData() {
        if (isDebugNB()) {
            configBean = new ConfigBean();
            configBean.moduleId = GlobalUtil.getInstance().defaultModuleID();
            initNBRes(null);
        } else {
            getPageData();
        }

    }

    /**
     * Returns true only when the engine exists and consumed the back press; otherwise the caller
     * handles it.
     */
    public boolean onBackPressed() {
        if (mHippyEngine != null && mHippyEngine.onBackPressed(this)) {
            return true;
        }
        return false;
    }

    private void getPageData() {

        // 显示loading
        showLoading();

        // A non-null config with a path means the bundle is usable now, so initialisation runs
        // immediately. Otherwise this view waits as a listener. The last argument is true when
        // GlobalUtil is not in debug.
        ConfigBean config = ResManager.getInstance().checkAndDownloadRes(
                startupInfo.downloadUrl, startupInfo.md5, startupInfo.moduleName,
                !GlobalUtil.getInstance().isDebug());

        if (config != null && !TextUtils.isEmpty(config.path)) {
            configBean = config;
            initNBRes(config.path);
            return;
        }

        ResManager.getInstance().addListener(this);
    }

    /**
     * Outside debug mode, a config whose miniSdkVersion is above 1 is rejected with 1000; for
     * example, 2 is rejected and 1 passes.
     */
    private void initNBRes(String path) {

        if (!isDebugNB()) {
            backUrl = configBean.webUrl;
            // 当前SDK版本为1
            if (configBean.miniSdkVersion > 1) {
                TLog.e(TAG, "initNBRes: miniSdkVersion > NBConstant.VERSION, miniSdkVersion = " + configBean.miniSdkVersion + ", NBConstant.VERSION = 1");
                goBackUrl(1000);
                return;
            }
        }

        try {
            TLog.d(TAG, "initNBRes: path = " + path);
            HippyEngine.EngineInitParams params = new HippyEngine.EngineInitParams();
            params.context = ((Activity) getContext()).getApplication();
            params.logAdapter = TLog.sHippyLogAdapter;
            params.fontScaleAdapter = new NBFontAdapter();
            params.debugMode = isDebugNB(); // 是否使用jsdev chrome debug调试，正式版本必须关闭
            params.enableLog = isDebugNB(); // 是否使用代码中日志，正式版本作用不大


            // The file name is path and baseEntry joined with no separator, so "/res/" and
            // "core.js" give "/res/core.js". A null path, as in debug mode, starts the name with
            // "null". Whenever the file is missing, baseEntry is used as an assets path instead.
            File coreJsFile = new File(path + configBean.baseEntry);
            if (!coreJsFile.exists()) {
                params.coreJSAssetsPath = configBean.baseEntry;
                TLog.d(TAG, "coreJSAssetsPath");
            } else {
                params.coreJSFilePath = coreJsFile.getPath();
                TLog.d(TAG, "coreJSFilePath");
            }

            params.exceptionHandler = new NBExceptionHandler(this);


            // ExtendPackages comes first, followed by the app's own packages from GlobalUtil.
            List providers = new ArrayList<>();

            providers.add(new ExtendPackages());
            // 添加App自定义HippyPackage

            providers.addAll(GlobalUtil.getInstance().getHippyPackages());
            params.providers = providers;
            // 对于同一个 moudule，只用create一次engine，后续所有的操作可直接用 mHippyEngine 对象进行
            mHippyEngine = HippyEngine.create(params);
            // Passes this view as the listener, so the init result arrives in onInitialized.
            mHippyEngine.initEngine(this);

        } catch (Exception e) {
            // An exception here reports 1006 through goBackUrl with the md5, and again directly
            // with the exception text as the note.
            goBackUrl(1006);
            TLog.e(TAG, "initNBRes fail: " + e);

            if (monitorListener != null) {
                monitorListener.onMonitor(1006, e.toString());
            }
        }
    }

    private void hideLoading() {
    }

    private void showLoading() {
    }

    @Override
    public void onResDownloadProgress(String oldUrl, long progress, long total) {
    }

    /**
     * Callbacks are de-duplicated before the URL check, so results for other URLs still update
     * lastState and lastPath; only this page's URL goes further. A state of 0 or above parses the
     * config from the downloaded folder and reports any non-zero errorCode, or else starts the
     * engine. A negative state reports 1004 for STATE_FILE_DOWNLOAD_FAILED and 1007 for any other
     * value.
     */
    @Override
    public void onResDownloadFinish(String url, int state, String path) {

        TLog.d(TAG, "onResDownloadFinish: " + url + " " + state + " " + getClass().getSimpleName() + "，downloadUrl=" + startupInfo.downloadUrl);
        // 同一结果重复回调时直接忽略
        if (this.lastState == state && TextUtils.equals(this.lastPath, path)) {
            return;
        }
        this.lastState = state;

        // An empty path keeps the previous one, so (-1, "") after (0, "/a") records state -1 with
        // path "/a".
        if (!TextUtils.isEmpty(path)) {
            this.lastPath = path;
        }

        if (TextUtils.isEmpty(url) || !url.equals(startupInfo.downloadUrl)) {
            return;
        }
        if (state >= 0) {
            configBean = ResFileManager.getConfig(path);
            if (configBean.errorCode != 0) {
                goBackUrl(configBean.errorCode);
                return;
            }
            configBean.path = path;
            // Clearing this flag stops goBackUrl and onLoadCompleted from starting another
            // download.
            configBean.requireDownload = false;
            initNBRes(path);
        } else {
            TLog.e(TAG, "onResDownloadFinish: " + url + " " + state + " ，downloadUrl=" + startupInfo.downloadUrl);
            goBackUrl(state == ResDownloadTask.STATE_FILE_DOWNLOAD_FAILED ? 1004 : 1007);

        }
    }

    /**
     * With STATUS_OK and a module id, loads the module named by the trimmed id from
     * configBean.path plus businessEntry, passing startupInfo.params under "params" when set. An
     * empty id reports 1005. A null root view, a failed status or an exception reports 1006.
     * Success reports 2000 with the engine message.
     */
    @Override
    public void onInitialized(HippyEngine.EngineInitStatus statusCode, String msg) {
        try {
            HippyEngine.ModuleLoadParams loadParams = new HippyEngine.ModuleLoadParams();
            String moduleID = configBean.moduleId;
            if (statusCode == HippyEngine.EngineInitStatus.STATUS_OK) {
                TLog.i(TAG, "onInitialized：" + " statusCode = " + statusCode + " msg = " + msg + "   configBean.moduleId = " + moduleID);
                if (!TextUtils.isEmpty(moduleID)) {
                    loadParams.context = getContext();
                    loadParams.componentName = moduleID.trim();
                    loadParams.jsFilePath = configBean.path + configBean.businessEntry;
                    if (loadParams.jsParams == null) {
                        loadParams.jsParams = new HippyMap();
                    }
                    if (!TextUtils.isEmpty(startupInfo.params)) {
                        loadParams.jsParams.pushString("params", startupInfo.params);
                    }
                    hippyRootView = mHippyEngine.loadModule(loadParams, moduleListener);
                    if (hippyRootView != null) {
                        ViewGroup finalHippyRootView = hippyRootView;
                        // The view is added later through the view's message queue, at index 0 so
                        // it sits beneath existing children such as the debug label.
                        post(() -> {

                            LayoutParams flp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

                            // ARGB 0x01000000 is black with alpha 1 of 255, which is almost fully
                            // transparent.
                            finalHippyRootView.setBackgroundColor(0x01000000);
                            addView(finalHippyRootView, 0, flp);
                            TLog.i(TAG, "onInitialized: addView success");
                        });
                    } else {
                        TLog.e(TAG, "onInitialized: hippyRootView is null");
                        goBackUrl(1006);
                        return;
                    }

                } else {
                    goBackUrl(1005);
                    return;
                }

                hideLoading();
                TLog.d(TAG, "onModuleInitialized: hippy engine loadModule statusCode code:" + statusCode + ", msg=" + msg + " ");
                if (monitorListener != null) {
                    monitorListener.onMonitor(2000, msg);
                }

            } else {
                TLog.e(TAG, "onInitialized: statusCode = " + statusCode + " msg = " + msg);
                goBackUrl(1006);
            }
        } catch (Exception e) {
            goBackUrl(1006);

            hideLoading();

            TLog.e(TAG, startupInfo.moduleName + " onInitialized fail: " + e.toString());

        }
    }

    /**
     * Module Load Callback
     */
    public HippyEngine.ModuleListener moduleListener = new HippyEngine.ModuleListener() {
        /**
         * JavaScript 执行异常
         *
         * @param e JS异常信息
         */
        @Override
        public boolean onJsException(HippyJsException e) {
            // Reports 1008 with the exception text, or with an empty note when the exception is
            // null.
            if (monitorListener != null) {
                monitorListener.onMonitor(1008, e != null ? e.toString() : "");
            }

            //返回true表示已自行处理，否则由SDK处理
            return false;
        }

        /**
         * Module Load Complete
         */
        @Override
        public void onLoadCompleted(HippyEngine.ModuleLoadStatus statusCode, String msg) {
            TLog.d(TAG, "onHippyRootViewLoadComplete");
            // While the config still asks for a download, one is started after loading, whatever
            // the load status.
            if (configBean.requireDownload) {
                ResManager.getInstance().downloadJsBundle(startupInfo.downloadUrl, startupInfo.md5, startupInfo.moduleName, false);
            }
            // Failure reports 1006 and success 2001, and coreListener is told in both cases.
            if (statusCode != HippyEngine.ModuleLoadStatus.STATUS_OK) {
                goBackUrl(1006);
            } else if (monitorListener != null) {
                monitorListener.onMonitor(2001, "");
            }

            if (coreListener != null) {
                // Signals whether the module loaded and passes backUrl.
                coreListener.afterLoaded(statusCode == HippyEngine.ModuleLoadStatus.STATUS_OK, backUrl);
            }
        }

        @Override
        public void onFirstContentfulPaint() {
        }

        @Override
        public void onFirstViewAdded() {

        }
    };

    /**
     * Called with this view as the handler given to mHippyEngine.onBackPressed, and it hands the
     * back press to the activity.
     */
    @Override
    public void handleBackPress() {
        ((Activity) getContext()).onBackPressed();
    }

    /**
     * Called by the NBExceptionHandler built in initNBRes. It logs the page context and reports
     * 1006.
     */
    @Override
    public void exception(String type, String exceptionMessage) {
        TLog.e(TAG, "type =  " + type + "\n" +
                "exception = " + exceptionMessage + "\n" +
                "moudleId = " + configBean.moduleId + "\n" +
                "downloadUrl = " + startupInfo.downloadUrl + "\n" +
                "data = " + startupInfo.params);

        goBackUrl(1006);
    }

    public void setMonitorListener(HippyMonitorListener listener) {
        this.monitorListener = listener;
    }

    /**
     * Gets each result code with a note, which is either the md5 from goBackUrl, an engine
     * message, or exception text.
     */
    public interface HippyMonitorListener {
        void onMonitor(int resultCode, String note);
    }
}
