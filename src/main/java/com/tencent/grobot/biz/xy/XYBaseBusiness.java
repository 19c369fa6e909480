/*
 * Base for sessions that fetch pack info from a v2 loader, with fallback to a v1 loader and a
 * timeout. It decides whether to show a loading dialog or jump to the local pack, downloads newer
 * packs and saves their URL and MD5 in shared preferences. loadExistPack seeds the session URL,
 * MD5 and open mode from preferences or the subclass's default pack. request() then races the
 * loaders against timeOutRunnable, and onReceivePackInfo, onResDownloadFinish and
 * onNBPackageDownloadSucc lead to a single jump guarded by hasJump. Subclasses provide
 * loadDefaultPack and the two loaders and set businessType. The loading dialog is only touched on
 * the main thread.
 */
package com.tencent.grobot.biz.xy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.tencent.grobot.Logger;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.api.system.Threads;
import com.tencent.grobot.biz.Session;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.Sessions;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderV1;
import com.tencent.grobot.pack.PackLoaderV2;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.ui.dialog.NBLoadingDialog;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class XYBaseBusiness<T extends XYBaseSession> extends SessionBusiness<T>
        implements IResDealResultListener, PackListener {
    private static final String TAG = "XYBaseBusiness";
    public static final String TAG_FG = "TAG_XY_FG";
    /**
     * Static, so a value read by any constructor applies to every instance; it starts at 500 ms.
     */
    private static int fetchTimeOutMs = 500;
    /**
     * Created, shown and dismissed only on the main thread; it is null whenever no dialog is up.
     */
    protected NBLoadingDialog loadingDialog;

    // 处理资源类型，0表示预加载，1表示打开界面
    protected static final int TYPE_BUSINESS_PRELOAD = 0;
    protected static final int TYPE_BUSINESS_SHOW = 1;
    /**
     * SHOW jumps after fetch or download; PRELOAD only saves the pack URL and MD5.
     */
    protected int businessType = TYPE_BUSINESS_SHOW;

    /**
     * Both are expected to be set by the subclass: request() starts v2, and v1 is the fallback.
     * onReceivePackInfo tells them apart by identity.
     */
    protected PackLoaderV1 v1Loader;
    protected PackLoaderV2 v2Loader;

    protected final AtomicBoolean hasJump = new AtomicBoolean(false);

    /**
     * Reset by request() and set once pack info arrives or v1 fails; the timeout jumps only while
     * it is still false.
     */
    private boolean packageInfoFetched = false;

    /**
     * Index 0 is the URL and index 1 the MD5; used when preferences lack either.
     */
    protected abstract String[] loadDefaultPack();

    public static void close() {
        // Acts only when the registered current session is an XY session; the close result is just
        // logged.
        Session cur = Sessions.get("current_session");
        if (cur instanceof XYBaseSession) {
            String moduleName = cur.moduleName();
            TLog.d(TAG, "close, module=" + moduleName + ", done=" + closeSession(cur, moduleName, TAG_FG));
        }
    }

    public XYBaseBusiness(T session) {
        super(session);
        // A remote value of "800" sets the timeout to 800 ms. "0", a negative number or any parse
        // failure, null included, keeps the previous value.
        try {
            String timeout = GRobot.getStringFromRemote("XYApiTimeout");
            int timeoutMs = Integer.parseInt(timeout);
            if (timeoutMs > 0) {
                fetchTimeOutMs = timeoutMs;
                TLog.i(TAG, "update time out to " + fetchTimeOutMs);
            }
        } catch (Throwable e) {
            TLog.e(TAG, "parse time out fail!");
        }
    }

    @Override
    public void request() {
        // The second argument is false here and true in loadExistPack.
        FFI.fetchLogConfig(session.debug() == 1, false);
        packageInfoFetched = false;
        v2Loader.request();
        // If no pack info arrives within fetchTimeOutMs, timeOutRunnable falls back to the local
        // pack on the background thread.
        Threads.bgThread().postDelayed(timeOutRunnable, fetchTimeOutMs);
    }


    @Override
    public String tag() {
        return TAG_FG;
    }

    @Override
    public boolean download() {
        // Added before the download starts so this session's own result is not missed.
        ResManager.getInstance().addListener(this);
        boolean result = super.download();
        if (result) {
            // The pack is local: no result of this session's own will come.
            ResManager.getInstance().removeListener(this);
            // Saves the URL and MD5, and in SHOW mode jumps.
            onNBPackageDownloadSucc();
        }
        return result;
    }

    protected void showLoadingDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Reposts itself so that the dialog is always created and shown on the main thread.
            Threads.mainThread().post(this::showLoadingDialog);
            return;
        }

        TLog.i(TAG, "show loading dialog: " + loadingDialog);
        if (loadingDialog == null) {
            loadingDialog = new NBLoadingDialog(AppContexts.host());
            loadingDialog.setOnBackClickListener((dialog, which) -> {
                TLog.i(TAG, "loading dialog back pressed, close now");
                dismissLoadingDialog();
                // Backing out of the loading dialog abandons the whole session, and jump() then
                // refuses because the session has been cleaned.
                cleanSession(session);
            });
        }
        loadingDialog.show();
    }

    protected void dismissLoadingDialogSync() {
        TLog.i(TAG, "dismissLoadingDialog, dialog is " + loadingDialog);
        if (loadingDialog == null) {
            return;
        }
        loadingDialog.dismiss();
        // Cleared so the next showLoadingDialog builds a fresh dialog.
        loadingDialog = null;
    }

    protected void dismissLoadingDialog() {
        Threads.mainThread().post(this::dismissLoadingDialogSync);
    }

    @Override
    public boolean jump() {
        // The session is cleaned by the back handlers, which lets a late download or timeout skip
        // the jump.
        if (sessionCleaned) {
            // 当会话已经被清除时，终止跳转
            TLog.w(TAG, "jump cancelled, the session has been cleaned");
            return false;
        }
        if (hasJump.get()) {
            // 防止第二次调用jump
            TLog.w(TAG, "jump at second time, ignore");
            return false;
        }

        boolean done = super.jump();
        if (done) {
            dismissLoadingDialog();
            hasJump.set(true);
        } else {
            // A failed jump leaves the loading dialog up, waiting for a later call such as the one
            // after a download.
            showLoadingDialog();
        }
        return done;
    }

    /**
     * 无法获取下载链接之后，根据openMode和本地缓存判断是跳转到本地或者显示错误
     */
    private void jumpToLocalPackage() {
        // && binds tighter than ||. It jumps when both url and md5 are set, or whenever the open
        // mode is not Default, even with no cache. A preload neither jumps nor reports.
        if (businessType == TYPE_BUSINESS_PRELOAD) {
            return;
        }
        if (!TextUtils.isEmpty(session.url()) && !TextUtils.isEmpty(session.md5()) || session.openMode() != Logger.GalateaOpenMode.Default.ordinal()) {
            jump();
        } else {
            TLog.e(TAG, "No exist pack.");
            showLoadingDialog();
            // Reports 1003 and keeps the loading dialog visible.
            JNIManager.globalCallback(1003, "No exist pack.");
        }
    }

    /**
     * 获取url和md5的回调
     *
     * @param loader
     * @param nCode
     * @param pi
     * @param isForce
     */
    @Override
    public void onReceivePackInfo(IPackLoader loader, int nCode, PackageInfo pi, boolean isForce) {
        // Example: SHOW, not forced, package changed — waitingForDownload is false, so it jumps to
        // the local pack and downloads in the background, and the later jump is ignored by
        // hasJump. Example: SHOW, forced, changed and not preloaded — it shows the loading dialog
        // and jumps once the download finishes.
        if (nCode == 0) {
            // 请求成功
            packageInfoFetched = true;
            TLog.d(TAG, "onReceivePackInfo md5 " + pi.fileMD5 + " version: " + pi.versionNo + " fileName " + pi.fileName + " forced " + isForce);
            // 强更或打开界面时检查更新
            boolean checkUpdates = businessType == TYPE_BUSINESS_SHOW || isForce;
            // When this is false (an empty URL, or a non-forced preload), nothing further happens,
            // and because packageInfoFetched is already true the timeout does not jump either.
            if (!TextUtils.isEmpty(pi.downloadUrl) && checkUpdates) {
                // 本地没有最新包，先显示Loading界面等下载完成再跳转
                boolean pkgChange = packageChanged(pi);
                boolean needDownload = !ResManager.getInstance().isBundlePackagePreloaded(pi.downloadUrl, pi.fileMD5,
                        session.moduleId());
                // 只有强更才阻塞Loading，新包更新优先显示本地的
                boolean waitingForDownload = pkgChange && needDownload && isForce;
                if (waitingForDownload && businessType == TYPE_BUSINESS_SHOW) {
                    showLoadingDialog();
                } else {
                    // 直接跳转到本地页面
                    TLog.i(TAG, String.format("pkgChanged: %b, needDownload: %b, isForced: %b, use local package",
                            pkgChange, needDownload, isForce));
                    jumpToLocalPackage();
                }
                // Set after jumpToLocalPackage, so that check still sees the values loadExistPack
                // stored.
                session.url(pi.downloadUrl);
                session.md5(pi.fileMD5);

                // 开始下载资源包
                if (pkgChange) {
                    download();
                } else {
                    // The pack is unchanged, so it goes straight to saving and, in SHOW mode,
                    // jumping.
                    onNBPackageDownloadSucc();
                }
            }
        } else {
            // v2失败降级到v1，v1失败则使用本地包
            if (loader == v2Loader) {
                TLog.e(TAG, "v2 download error, try v1 loader, code=" + nCode);
                v1Loader.request();
            }
            if (loader == v1Loader) {
                packageInfoFetched = true;
                TLog.e(TAG, "v1 loader failed, use local package");
                jumpToLocalPackage();
                // When the local jump did not happen, the dialog is dismissed even if
                // jumpToLocalPackage just posted a show.
                if (!hasJump.get()) {
                    dismissLoadingDialog();
                }
            }
        }
    }

    /**
     * @param url
     * @param resultCode（1：新<br>
     *                    0：相同<br>
     *                    -1：失败）
     * @param filePath
     */
    @Override
    public void onResDownloadFinish(String url, int resultCode, String filePath) {
        TLog.d(TAG, "onResDownloadFinish state = " + resultCode);
        // Only a successful result for this session's URL saves and jumps; failures are only
        // logged.
        if (resultCode >= 0) {
            TLog.i(TAG, "onResDownloadFinish url = " + url + " done!");
            // 判断一下是不是自己请求了资源
            if (url.equals(session.url())) {
                // 下载成功，缓存资源包url和md5信息
                onNBPackageDownloadSucc();
            }
        } else {
            TLog.e(TAG, "onResDownloadFinish fail, url:" + url + ",path:" + filePath + ", state:" + resultCode);
        }
        // Another session's result leaves this listener waiting for its own.
        if (url.equals(session.url())) {
            ResManager.getInstance().removeListener(this);
        }
    }

    /**
     * 500 gives "500B", 1536 gives "1.50KB" and 3145728 gives "3.00MB"; Locale.US keeps '.' as the
     * decimal separator.
     */
    private String formatFileSize(long v) {
        if (v < 1024) return v + "B";
        if (v < 1024 * 1024) return String.format(Locale.US, "%.2fKB", v / 1024.0);
        return String.format(Locale.US, "%.2fMB", v / (1024.0 * 1024.0));
    }

    @Override
    public void onResDownloadProgress(String url, long currentLength, long totalLength) {
        // Runs on the main thread, where loadingDialog is checked, because progress can arrive
        // from another thread.
        Runnable action = () -> {
            if (loadingDialog != null) {
                // Long arithmetic before the cast: 512 of 2048 bytes gives 51200 / 2048 = 25.
                int progress = (int) (currentLength * 100 / totalLength);
                loadingDialog.setProgress(progress);
                String message = "组件更新中...[已下载 " + formatFileSize(currentLength) + " / " + formatFileSize(totalLength) + "]";
                loadingDialog.setMessage(message);
            }
        };
        Threads.mainThread().post(action);
    }

    @Override
    public boolean onBackPressed(FragmentActivity activity) {
        TLog.d(TAG, "onBackPressed=" + session);
        // Cleans the session and returns false.
        cleanSession(session);
        return false;
    }

    // 检查是否有新包
    private boolean packageChanged(PackageInfo pi) {
        // True when the local cache fails validation or its info is not equal to the remote info.
        PackageInfo localPi = getLocalPackageInfo();
        if (checkCacheFileValid(localPi)) {
            return !localPi.equals(pi);
        }
        return true;
    }

    // 获取本地缓存中最新的资源包信息
    private PackageInfo getLocalPackageInfo() {
        if (AppContexts.host() == null) {
            throw new IllegalStateException("context is null.");
        }

        PackageInfo pi = new PackageInfo();
        // The same lookup fills both the file name and urlMD5.
        String fileName = ResManager.getInstance().getLoaclResMD5("jsbundle", session.moduleId());
        // The version is looked up under the path moduleId/fileName.
        String resPath = session.moduleId() + File.separator + fileName;
        pi.versionNo = ResManager.getInstance().getLoaclResVersion("jsbundle", resPath);
        pi.urlMD5 = ResManager.getInstance().getLoaclResMD5("jsbundle", session.moduleId());
        pi.fileName = fileName;

        TLog.d(TAG, "getLocalPackageInfo md5 " + pi.urlMD5 + " version " + pi.versionNo + " fileName " + pi.fileName);

        return pi;
    }

    // 检查缓存
    private boolean checkCacheFileValid(PackageInfo pkgInfo) {
        TLog.d(TAG, "checkCacheFileValid");
        if (pkgInfo == null) return false;
        String file = FileUtil.getLocalFilePath(session.moduleId(), pkgInfo.fileName);
        if (!(new File(file)).exists()) {
            TLog.d(TAG, "file no exist, file=" + file);
            return false;
        }
        if (TextUtils.isEmpty(pkgInfo.fileMD5)) {
            return true;
        }
        try {
            String md5 = MD5Util.getFileMD5(file);
            TLog.d(TAG, "checkCacheFileValid md5=" + md5);
            if (TextUtils.isEmpty(md5)) {
                return false;
            }
            if (md5.equals(pkgInfo.fileMD5)) {
                TLog.d(TAG, "checkCacheFileValid ok.");
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            TLog.d(TAG, "checkCacheFileValid, ex=" + ex);
            return false;
        }
    }

    // 组件下载成功后更新url & md5 缓存
    private void onNBPackageDownloadSucc() {
        TLog.d(TAG, "onNBPackageDownloadSucc, url=" + session.url() + ", md5=" + session.md5());

        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }

        // 下载成功，缓存资源包url和md5信息
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url_module_" + session.moduleId(), session.url());
        editor.putString("md5_module_" + session.moduleId(), session.md5());
        editor.apply();

        // 预加载时存储完URL就直接退出
        if (businessType == TYPE_BUSINESS_SHOW) {
            jump();
        }
    }

    // 获取FFI打开模式
    private void updateOpenModeFromFFICache() {
        Logger.GalateaOpenMode openMode = FFI.GetCurOpenMode();
        boolean isNewActivityMode = session.isNewActivity();
        // A new-activity session cannot use WebLayer, so it is switched to WebPage; the ordinal is
        // stored for jumpToLocalPackage's comparison with Default.
        if (isNewActivityMode && openMode == Logger.GalateaOpenMode.WebLayer) {
            openMode = Logger.GalateaOpenMode.WebPage;
            TLog.w(TAG, "activity mode is NewActivity, open mode is WebLayer, force to WebPage");
        }
        session.openMode(openMode.ordinal());
        session.fallbackUrl(FFI.GetCurFallbackH5Url());
    }

    // 优先使用已缓存的内容，没有则使用默认包
    @Override
    protected void loadExistPack() {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String url = preferences.getString("url_module_" + session.moduleId(), "");
        String md5 = preferences.getString("md5_module_" + session.moduleId(), "");
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
            String[] res = loadDefaultPack();
            url = res[0];
            md5 = res[1];
        }
        session.url(url);
        session.md5(md5);

        FFI.fetchLogConfig(session.debug() == 1, true);
        updateOpenModeFromFFICache();
        TLog.i(TAG, "load exist pack url: " + url + " || md5: " + md5 + " || openMode: " + session.openMode() + " || fallbackUrl: " + session.fallbackUrl());
    }

    @Override
    public void afterLoaded(boolean success, String bundleId) {
        // 加载成功后上报
        if (!success) {
            return;
        }
        Context context = AppContexts.host();
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String downloadUrl = preferences.getString("url_module_" + session.moduleId(), "");
        String openId = session.openid();
        String game_id = session.gameId();
        if (TextUtils.isEmpty(downloadUrl) || TextUtils.isEmpty(openId) || TextUtils.isEmpty(game_id)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(bundleId)) {
                jsonObject.put("bundleId", bundleId);
            }
            jsonObject.put("downloadUrl", downloadUrl);
            jsonObject.put("game_id", game_id);
            jsonObject.put("open_id", openId);
            jsonObject.put("report_type", 1005);
            jsonObject.put("status", "success");
            jsonObject.put("os", "Android");
        } catch (JSONException e) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        if (session.debug() == 1) {
            builder.append("https://test.report.example");
        } else {
            builder.append("https://report.example");
        }
        builder.append("/native/sdk/log/report");
        String logurl = builder.toString();
        // The response code is only logged.
        HTTPS.post(logurl, jsonObject, new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String resp) {
                TLog.d(TAG, "report updater, code:" + code);
            }
        });
    }

    /**
     * 超时获取不到url，开始跳转页面
     */
    private final Runnable timeOutRunnable = () -> {
        if (!packageInfoFetched) {
            TLog.i(TAG, "Fetch timed out, jump now");
            jumpToLocalPackage();
        }
    };
}
