/*
 * Downloads a list of zip packages one at a time into app-internal storage, skips any already
 * present whose MD5 matches, and records each finished package's URL and MD5 in the
 * "settings_grobot" preferences. preload reads the "packageConfig" remote string, parses it into a
 * PreLoadInfo and calls download, which posts the first module to a background thread. Each module
 * ends in onHttpResponse, called either by HTTPS.download with this object as listener or directly
 * for cached or invalid modules. That callback commits a success, advances pregressIndex and
 * starts the next module. The static IS_RUNNING flag is set when a non-empty list starts and
 * cleared once the index passes the end.
 */
package com.tencent.grobot.api.preload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.grobot.api.system.Fonts;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.api.system.Threads;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class NBPreloader implements HTTPS.Listener {
    private static final String TAG = "NBPreloader";
    private static final String SUFFIX_TEMP = ".temp";
    private static final String SUFFIX_ZIP = ".zip";
    private static final String SUFFIX_VERIFIED = ".verified";
    /**
     * Shared by all instances; a second preload call returns early while a run is in progress.
     */
    private static final AtomicBoolean IS_RUNNING = new AtomicBoolean(false);
    /**
     * Position in preloadInfo.bizList of the module being handled; each onHttpResponse call
     * advances it by one.
     */
    private final AtomicInteger pregressIndex = new AtomicInteger(0);

    public static void preload(){
        if (AppContexts.host() == null) {
            ApiLog.d(TAG, "open no context");
            return;
        }
        if (IS_RUNNING.get()) {
            ApiLog.d(TAG, "preload is still running.");
            return;
        }

        String packageConfigs = GRobot.getStringFromRemote("packageConfig");
        ApiLog.i(TAG, "get remote string packageConfig:%s", packageConfigs);
        try {
            PreLoadInfo info = PreLoadInfo.parse(packageConfigs);
            new NBPreloader(info).download();
        } catch (IllegalArgumentException ex) {
            // A malformed packageConfig reaches the caller as this exception; IS_RUNNING is left
            // unchanged because download never ran.
            throw new IllegalStateException("Preload Failed.");
        }
    }

    protected final PreLoadInfo preloadInfo;
    public NBPreloader(PreLoadInfo info) {
        preloadInfo = info;
    }

    public boolean download() {
        // Lists built by PreLoadInfo.parse hold at least the default entry added by its
        // constructor, so this branch is the one parse results take.
        if (!preloadInfo.bizList.isEmpty()) {
            IS_RUNNING.set(true);
            Threads.bgThread().post(new Runnable() {
                @Override
                public void run() {
                    // Reset to 0 on the background thread before the first module, so this
                    // instance starts from the head of its list.
                    pregressIndex.set(0);
                    downloadBiz(preloadInfo.bizList.get(pregressIndex.get()));
                }
            });
        } else {
            IS_RUNNING.set(false);
        }
        return false;
    }

    /**
     * 下载结束
     *
     * @param code 0 ：success，否则失败
     * @param path 文件路径
     */
    @Override
    public void onHttpResponse(int code, String path) {
        ApiLog.d(TAG, "download finish, code=" + code);
        if (code == 0) {
            int index = pregressIndex.get();
            if (index < preloadInfo.bizList.size()) {
                PreLoadInfo.Biz biz = preloadInfo.bizList.get(index);
                Context context = AppContexts.host();
                if (context == null) {
                    throw new IllegalStateException("context is null.");
                }
                boolean isOriented = !TextUtils.isEmpty(biz.oriented);
                // Module id "GRobotSDK" with no oriented value maps to grobot/preload/GRobotSDK,
                // and with oriented "land" to grobot/preload/GRobotSDK_land. downloadBiz builds
                // the same path, and both must agree for the path comparison below to match.
                String dir;
                if (!isOriented) {
                    dir = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.id);
                } else {
                    dir = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.id + "_" + biz.oriented);
                }

                String md5 = Encrypt.md5(biz.url);
                File file = new File(dir, md5 + SUFFIX_ZIP);
                File temp = new File(dir, md5 + SUFFIX_TEMP);
                // A path equal to the zip means downloadBiz found a verified file. A path equal to
                // the temp file means a fresh network download, which is renamed to the zip name
                // before committing, and nothing is committed if the rename fails. A fresh file is
                // not hashed here; its MD5 check and .verified marker come when a later
                // downloadBiz finds the zip present.
                if (file.getAbsolutePath().equals(path)) {
                    commitDownloaded(context, biz, isOriented);
                } else if (temp.getAbsolutePath().equals(path)) {
                    if (temp.renameTo(file)) {
                        commitDownloaded(context, biz, isOriented);
                    }
                }
            }

        }

        // Runs for failures too, so one bad module does not stop the rest. When downloadBiz
        // answers synchronously the calls nest, with onHttpResponse calling downloadBiz, which
        // calls onHttpResponse again for the next module.
        int index = pregressIndex.incrementAndGet();
        if (index < preloadInfo.bizList.size()) {
            downloadBiz(preloadInfo.bizList.get(index));
        } else {
            IS_RUNNING.set(false);
        }
    }
    private void commitDownloaded(Context context, PreLoadInfo.Biz biz, boolean isOriented) {
        SharedPreferences preferences = context
                .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // With id "GRobotSDK" and oriented "land" the keys are "default_url_module_GRobotSDK_land"
        // and "default_md5_module_GRobotSDK_land"; without an oriented value the suffix is just
        // the id.
        String key = "default_url_module_";
        String keyMd5 = "default_md5_module_";
        String urlKey;
        String md5Key;
        if (isOriented) {
            urlKey = key + biz.id + "_" + biz.oriented;
            md5Key = keyMd5 + biz.id + "_" + biz.oriented;
        } else {
            urlKey = key + biz.id;
            md5Key = keyMd5 + biz.id;
        }
        editor.putString(urlKey, biz.url);
        editor.putString(md5Key, biz.md5);
        editor.apply();
    }

    @SuppressWarnings("unused")
    @Override
    public void onDownloadProgress(long progress, long total) {
        // do nothing
    }

    private boolean isDownloadedFileValid(File file, File verified, PreLoadInfo.Biz biz) {
        boolean isValid = false;
        if (file.exists() && file.isFile()) {
            // The .verified marker lets later runs skip re-hashing. It is created only after the
            // hash matched biz.md5; if it cannot be created, or reading throws IOException, the
            // method returns false and the module is downloaded again.
            if (verified.exists()) {
                isValid = true;
                ApiLog.i(TAG, "file:%s is already verified, no need to download again.", file.getAbsolutePath());
            } else {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    String md5 = Encrypt.md5(inputStream);
                    if (md5 != null && md5.equals(biz.md5)) {
                        isValid = verified.createNewFile();
                        if (isValid) {
                            ApiLog.i(TAG, "file:%s md5:%s verified.", file.getAbsolutePath(), biz.md5);
                        }
                    } else {
                        ApiLog.e(TAG, "file:%s md5:%s not match expected md5:%s", file.getAbsolutePath(), md5, biz.md5);
                    }
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
        return isValid;
    }

    /**
     * Biz 对象只读
     *
     * @param biz 需要下载的 Biz
     */
    private void downloadBiz(PreLoadInfo.Biz biz) {
        // A module missing its id, url or md5 is reported as failed with -1, which moves on to the
        // next module before this method returns, and its font is not fetched.
        if (TextUtils.isEmpty(biz.id)
                || TextUtils.isEmpty(biz.url)
                || TextUtils.isEmpty(biz.md5)) {
            onHttpResponse(-1, "");
            ApiLog.e(TAG, "biz is invalid, id:%s, url:%s, md5:%s", biz.id, biz.url, biz.md5);
            return;
        }

        ApiLog.i(TAG, "downloadBiz, id:%s, url:%s, md5:%s", biz.id, biz.url, biz.md5);

        String dir;
        if (TextUtils.isEmpty(biz.oriented)) {
            dir = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.id);
        } else {
            dir = Files.getInnerFilesDir("grobot" + File.separator + "preload" + File.separator + biz.id + "_" + biz.oriented);
        }
        // Files are named by the MD5 of the URL, so a changed package URL gets new file names in
        // the same directory.
        String md5 = Encrypt.md5(biz.url);
        File file = new File(dir, md5 + SUFFIX_ZIP);
        File temp = new File(dir, md5 + SUFFIX_TEMP);
        File verified = new File(dir, md5 + SUFFIX_VERIFIED);
        if (file.exists()) {
            if (isDownloadedFileValid(file, verified, biz)) {
                ApiLog.i(TAG, "already downloaded");
                onHttpResponse(0, file.getAbsolutePath());
            } else {
                ApiLog.i(TAG, "invalid, download again");
                // The temp file is cleared before the new download writes into it.
                Files.deleteRecursive(temp);
                HTTPS.download(biz.url, temp.getAbsolutePath(), this);
            }
        } else {
            if (temp.exists()) {
                Files.deleteRecursive(temp);
            }
            ApiLog.i(TAG, "downloadBiz, id:%s, url:%s, md5:%s, start download", biz.id, biz.url, biz.md5);
            HTTPS.download(biz.url, temp.getAbsolutePath(), this);
        }

        // 在检测biz的时候顺带下载一下字体
        if (!TextUtils.isEmpty(biz.fontName) && !TextUtils.isEmpty(biz.fontUrl)) {
            // The font request starts only after the package request has been issued. For a cached
            // package the following modules have already been handled by the time this runs, and
            // only the default entry from PreLoadInfo carries font fields.
            Context context = AppContexts.host();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }
            ApiLog.i(TAG, "downloadBiz, id:%s, url:%s, md5:%s, start download font", biz.id, biz.url, biz.md5);
            Fonts.findAndDownloadFont(context, biz.fontName, biz.fontUrl);
        }
    }
}
