/*
 * Opens a module view from a session string and keeps its resource pack current. open parses the
 * session and prepares the core with a preload directory. It then reads the cached pack URL and
 * MD5 from shared preferences and jumps at once if both are present. Next it either downloads
 * directly or first requests pack info, whose callback then downloads. Download results arrive
 * through the ResManager listener, which is added before each download and removed once this
 * session's own result is handled. Each outcome is reported to native code through JNIManager
 * callbacks with numeric codes.
 */
package com.tencent.grobot.biz.other;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.biz.SessionBusiness;
import com.tencent.grobot.biz.SessionsException;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.pack.IPackLoader;
import com.tencent.grobot.pack.PackListener;
import com.tencent.grobot.pack.PackLoaderNB;
import com.tencent.grobot.pack.PackageInfo;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class OtherBusiness extends SessionBusiness<OtherSession>
        implements IResDealResultListener, PackListener {
    private static final String TAG = "OtherEnterManager";
    private final static String TAG_FG = "TAG_OTHER_FG";
    /**
     * Process-wide flag shared by every instance; initOtherSDK flips it to true on the first call
     * and leaves it set after that.
     */
    private final static AtomicBoolean sOtherSDKInited = new AtomicBoolean(false);
    /**
     * Per instance; holds whether super.jump() has succeeded, and once true every later jump()
     * returns false.
     */
    private final AtomicBoolean hasJump = new AtomicBoolean(false);

    /**
     * Reports 1102 for an empty or unparsable session and 1105 when no host context exists; a
     * successful open is reported later by show().
     */
    public static void open(String session) {
        TLog.d(TAG, "open called");
        if (TextUtils.isEmpty(session)) {
            JNIManager.nbOpenCallback(1102, "moduleId/moduleName is empty");
            return;
        }
        Context context = AppContexts.host();
        if (context == null) {
            TLog.d(TAG, "open no context");
            JNIManager.nbOpenCallback(1105, "sdk init failed");
            return;
        }

        try {
            OtherSession ses = OtherSession.parse(session);

            // Resources are staged under the inner files directory at grobot/preload.
            initNBCore(context, ses, ses.moduleName(), true,
                    Files.getInnerFilesDir("grobot" + File.separator + "preload"));

            OtherBusiness other = new OtherBusiness(ses);
            other.initOtherSDK();
            TLog.d(TAG, session);

            other.checkSecurityAgreementFromRemote();

            // Must run before the cache check below, because it is what fills cacheUrl and
            // cacheMd5 from preferences.
            other.loadExistPack();
            // 已有缓存资源时先跳转
            if (!TextUtils.isEmpty(ses.cacheUrl()) && !TextUtils.isEmpty(ses.cacheMd5())) {
                other.jump();
            }
            // 启动资源下载
            if (ses.type() == 0) {
                // Type 0 downloads the URL already in the session; any other type asks for pack
                // info first, and onReceivePackInfo then calls download().
                other.download();
            } else {
                other.request();
            }
        } catch (SessionsException ex) {
            TLog.d(TAG, "open failed, ex=" + ex);
            JNIManager.nbOpenCallback(1102, "moduleId/moduleName is empty");
        }
    }

    public OtherBusiness(OtherSession session) {
        super(session);
    }

    public static void close(String moduleName) {
        // Replies 0 when closeSession finds and closes the view for this module, otherwise 1201.
        if (closeSession(null, moduleName, TAG_FG)) {
            JNIManager.nbCloseCallback(0, "");
        } else {
            JNIManager.nbCloseCallback(1201, "NBView not exist");
        }
    }

    @Override
    public boolean jump() {
        // The URL check comes before the hasJump check, so a rejected URL never marks the session
        // as jumped.
        if (!checkSecurityValid(session.url())) {
            TLog.d(TAG, "invalid url to jump.");
            return false;
        }
        if (hasJump.get()) {
            TLog.d(TAG, "jump at second time, ignore");
            return false;
        }
        boolean done = super.jump();
        // Stores the outcome rather than true, so a failed jump reports 1105 and leaves a later
        // call free to try again.
        hasJump.set(done);
        if (!done) {
            JNIManager.nbOpenCallback(1105, "sdk init failed");
        }
        return done;
    }

    // 获取资源包信息
    @Override
    public void request() {
        // A fresh loader per call; its answer comes back through onReceivePackInfo.
        PackLoaderNB packLoader = new PackLoaderNB(session.requestUrl());
        packLoader.listener(this);
        packLoader.request();
    }

    // 下载资源包
    @Override
    public boolean download() {
        // The listener is added before the download starts. onResDownloadFinish removes it again
        // on this session's own result, and a pack already local removes it at once.
        ResManager.getInstance().addListener(this);
        boolean result = super.download();
        if (result) {
            // The pack is local: no result of this session's own will come.
            ResManager.getInstance().removeListener(this);
            jump();
        }
        return result;
    }

    @Override
    public boolean show(Context context) {
        // Shows the cached pack, not session.url(), which is why onResDownloadFinish copies the
        // new URL and MD5 into the cache fields before jumping.
        boolean done = showInternal(context, session.cacheUrl(), session.cacheMd5());
        if (done) {
            JNIManager.nbOpenCallback(0, "");
        } else {
            JNIManager.nbOpenCallback(1105, "sdk init failed");
        }
        return done;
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
        // 判断一下是不是自己请求了资源
        // Another session's result leaves this listener waiting for its own.
        if (!url.equals(session.url())) {
            return;
        }
        // Both 1 (new) and 0 (same) count as success.
        if (resultCode >= 0) {
            // 下载成功，缓存资源包url和md5信息
            Context context = AppContexts.host();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }
            // Same preference file and keys that loadExistPack reads on the next open.
            SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("url_module_" + session.moduleId(), session.url());
            editor.putString("md5_module_" + session.moduleId(), session.md5());
            editor.apply();
            // Only when open had no cache to jump with. For example, on a first launch the cache
            // is empty, so open skips the early jump; when the download finishes, the new URL
            // becomes the cache and the view is shown.
            if (needJump()) {
                session.cacheUrl(session.url());
                session.cacheMd5(session.md5());
                jump();
            }
        } else {
            // A failed download of this session's own URL is reported as 1104.
            JNIManager.nbOpenCallback(1104, "fetch url parse respone");
        }
        ResManager.getInstance().removeListener(this);
    }

    @Override
    public void onResDownloadProgress(String url, long currentLength, long totalLength) {
    }


    @Override
    public void onReceivePackInfo(IPackLoader loader, int nCode, PackageInfo pi, boolean isForce) {
        // On success the remote URL, MD5 and force flag replace the session's values before
        // downloading; any other code reports 1103.
        if (nCode == 0) {
            // 请求成功
            // 当前没做具体的更新策略，业务传递过来什么就用什么就行
            session.url(pi.downloadUrl);
            session.md5(pi.fileMD5);
            session.isForce(isForce);
            download();
        } else {
            JNIManager.nbOpenCallback(1103, "fetch url parse respone");
        }


    }

    @Override
    protected void loadExistPack() {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        if (TextUtils.isEmpty(session.moduleId())) {
            session.cacheUrl("");
            session.cacheMd5("");
        } else {
            SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
            String url = preferences.getString("url_module_" + session.moduleId(), "");
            String md5 = preferences.getString("md5_module_" + session.moduleId(), "");
            if (TextUtils.isEmpty(url) || TextUtils.isEmpty(md5)) {
                url = preferences.getString("default_url_module_" + session.moduleId(), "");
                md5 = preferences.getString("default_md5_module_" + session.moduleId(), "");
            }
            session.cacheUrl(url);
            session.cacheMd5(md5);
        }
    }

    /**
     * Throws IllegalStateException without a host context; open only catches SessionsException, so
     * this would propagate to open's caller.
     */
    private void initOtherSDK() {
        Context context = AppContexts.host();
        if (context == null) {
            throw new IllegalStateException("context is null.");
        }
        if (!sOtherSDKInited.get()) {
            sOtherSDKInited.set(true);
        }
    }

    /**
     * True when either cached value is empty, meaning open could not jump early.
     */
    private boolean needJump() {
        return TextUtils.isEmpty(session.cacheUrl()) || TextUtils.isEmpty(session.cacheMd5());
    }


    @Override
    public String tag() {
        return TAG_FG;
    }
}
