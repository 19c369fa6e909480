/*
 * Process-wide singleton that keeps one ResSetting per resource type, starts ResDownloadTask runs
 * for JS bundles, and passes their progress and results to registered listeners. Call init for a
 * type first; most methods look up that type's setting and throw a NullPointerException if it is
 * missing. In-progress URLs are tracked so that repeat requests are dropped until
 * onResStateChanged clears them. Installed bundle data lives in each type's SharedPreferences
 * under the version_, time_ and version_URLMD5 prefixes, written by ResDownloadTask.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tencent.up.nb.core.manager.ConfigBean;
import com.tencent.up.nb.core.manager.ResFileManager;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class ResManager {
    private static final String TAG = "ResManager";

    public static final String  TYPE_JSBUNDLE = "jsbundle";

    public static final String  DEFAULT_VERSION = "1";

    /**
     * Each prefix is followed by the relative path, for example "version_bid/abc"; KEY_URL is
     * followed by the bid alone. Because KEY_URL also starts with KEY_VERSION, getAllResVersion
     * has to filter it out.
     */
    public static final String  KEY_VERSION = "version_";
    public static final String  KEY_TIME = "time_";
    public static final String  KEY_URL = "version_URLMD5";

    private static ResManager   mInstance;
    private HashMap<String, ResSetting> settingHashMap = new HashMap<>();

    /**
     * Created on first use; the class lock keeps concurrent first calls from making two instances.
     */
    public static synchronized ResManager getInstance() {
        if (mInstance == null) {
            mInstance = new ResManager();
        }
        return mInstance;
    }

    /**
     * Changed only under the instance lock; the notify methods loop over a copy, so a listener can
     * remove itself during a callback.
     */
    protected final ArrayList<IResDealResultListener> mListeners = new ArrayList<>();

    /**
     * URLs with a running task, added in startFileDownloadTask and removed in onResStateChanged.
     */
    private HashSet<String>     downloadingUrl = new HashSet<>();

    /**
     * Only the first init for a type takes effect; later calls with a different context or path
     * are ignored.
     */
    public void init(Context context, String resType, String resPath) {
        ResSetting setting = settingHashMap.get(resType);
        if (setting == null) {
            setting = new ResSetting(context, resType, resPath);
            settingHashMap.put(resType, setting);
        }
    }

    public ResSetting getResSetting(String resType) {
        return settingHashMap.get(resType);
    }

    /**
     * Looks in the folder <bid>/<MD5 of URL>, where bid defaults to the URL's MD5. Any errorCode
     * other than 1003 counts as present.
     */
    public boolean checkResExists(String downloadUrl, String md5, String bid) {
        if (TextUtils.isEmpty(bid)) {
            bid = MD5Util.getMD5(downloadUrl);
        }
        String shortUrlPath = bid + File.separator + MD5Util.getMD5(downloadUrl);
        String path = getInstance().getLoaclResPath(TYPE_JSBUNDLE, shortUrlPath);
        ConfigBean configBean = ResFileManager.getConfig(path);

        TLog.i(TAG, "checkResExists() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5 + "], moduleId = [" + bid + "], code = " + configBean.errorCode);
        if (configBean.errorCode != 1003) {
            return true;
        }
        return false;
    }

    /**
     * Check whether a preloaded sdcard package of this url exists.
     */
    public boolean isBundlePackagePreloaded(String downloadUrl, String md5, String bid) {
        ResSetting setting = getResSetting(ResManager.TYPE_JSBUNDLE);
        return ResDownloadTask.isBundlePackagePreloaded(setting, downloadUrl, md5, bid);
    }

    /**
     * Use the cached, assets or sdcard resource package when it's possible.
     */
    public boolean usePreloadBundleIfPossible(String downloadUrl, String md5, String bid) {
        // Always asks for DEFAULT_VERSION "1". With no stored version (read as "0"), the stored
        // zip is skipped and only the preloaded copy is tried. The work, including copying and
        // unzipping, runs on the calling thread.
        String unzipRelativePath = getUrlUnzipRelativePath(downloadUrl, bid);
        ResSetting setting = getResSetting(ResManager.TYPE_JSBUNDLE);
        return ResDownloadTask.tryUseCacheBundle(setting, unzipRelativePath, ResManager.DEFAULT_VERSION, md5) == ResDownloadTask.STATE_FILE_DOWNLOAD_CHECKED;
    }

    /**
     * When caching is allowed and the stored config has a module id, returns that config with its
     * path set and requireDownload false. Otherwise it starts an asynchronous download and returns
     * null, and the result arrives through the listeners.
     */
    public ConfigBean checkAndDownloadRes(String downloadUrl, String md5, String bid, boolean useCache) {
        TLog.i(TAG, "checkAndDownloadRes() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5 + "], moduleId = [" + bid + "], useCache = [" + useCache + "]");
        if (TextUtils.isEmpty(bid)) {
            bid = MD5Util.getMD5(downloadUrl);
        }
        String shortUrlPath = bid + File.separator + MD5Util.getMD5(downloadUrl);
        String path = getInstance().getLoaclResPath(TYPE_JSBUNDLE, shortUrlPath);
        ConfigBean configBean = ResFileManager.getConfig(path);

        if (useCache && !TextUtils.isEmpty(configBean.moduleId) && !TextUtils.isEmpty(downloadUrl)) {
            configBean.path = path;
            configBean.requireDownload = false;
            TLog.d(TAG, "本地有downloadUrl缓存: " + configBean.moduleId + " " + downloadUrl);
            return configBean;
        }

        downloadJsBundle(downloadUrl, md5, bid, useCache);

        return null;
    }

    private String getUrlUnzipRelativePath(String downloadUrl, String moduleId) {
        String urlMd5 = MD5Util.getMD5(downloadUrl);
        // Module "m" gives "m/<md5>", and an empty module gives "<md5>/<md5>", the same folder
        // that checkAndDownloadRes reads.
        return (TextUtils.isEmpty(moduleId) ? urlMd5 : moduleId) + File.separator + urlMd5;
    }

    public void downloadJsBundle(String downloadUrl, String md5, String bid, boolean useCache) {
        TLog.w(TAG, "downloadJsBundle() called with: downloadUrl = [" + downloadUrl + "], fileMd5 = [" + md5 + "], moduleId = [" + bid + "], useCache = [" + useCache + "]");
        startFileDownloadTask(TYPE_JSBUNDLE, downloadUrl, md5, getUrlUnzipRelativePath(downloadUrl, bid), DEFAULT_VERSION, useCache ? "1" : "0");
    }

    private void startFileDownloadTask(String resType, String downloadUrl, String fileMd5, String path, String version, String useCache) {
        // A URL that is already downloading is not started again; the caller gets the running
        // task's result through the listener callbacks.
        if (downloadingUrl.contains(downloadUrl)) {
            TLog.w(TAG, "startDownloadTask downloadUrl = [" + downloadUrl + "], isdownloading,do not need start");
            return;
        }
        ResSetting setting = getResSetting(resType);
        downloadingUrl.add(downloadUrl);
        ResDownloadTask resDownloadTask = new ResDownloadTask(setting);
        // Argument order must match the indices in doInBackground: relative path at 2, cache flag
        // at 3, version at 4. Tasks run in parallel on the shared thread pool.
        resDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                downloadUrl, fileMd5, path, useCache, version);
    }

    /**
     * A missing or non-numeric stored version gives 0.
     */
    public long getResVersion(String resType, String bid) {
        ResSetting resSetting = getResSetting(resType);
        final String versionCode = resSetting.getSharedPreferences().getString(KEY_VERSION + bid, "0");
        try {
            return Long.parseLong(versionCode);
        } catch (Exception e) {
            TLog.e(TAG, "checkH5Zip " + e);
        }
        return 0;
    }

    public String getLoaclResPath(String resType, String unzipRelativePath) {
        ResSetting setting = getResSetting(resType);
        return setting.getCachePath() + unzipRelativePath + "/";
    }

    public long getLoaclResCreatTime(String resType, String bid) {
        SharedPreferences preferences = getInstance().getResSetting(resType).getSharedPreferences();
        return preferences.getLong(KEY_TIME + bid, 0);
    }

    public String getLoaclResVersion(String resType, String bid) {
        SharedPreferences preferences = getInstance().getResSetting(resType).getSharedPreferences();
        return preferences.getString(KEY_VERSION + bid, "");
    }

    public String getLoaclResMD5(String resType, String bid) {
        SharedPreferences preferences = getInstance().getResSetting(resType).getSharedPreferences();
        return preferences.getString(KEY_URL + bid, "");
    }

    /**
     * Returns relative path to version for each version_<path> entry whose zip exists. For
     * example, "version_bid/abc" = "1" is kept only if <cache>bid/abc/1.zip exists; otherwise its
     * version and time keys are removed. Keys starting with version_URLMD5 are skipped.
     */
    public Map<String, String> getAllResVersion(String resType) {
        Map<String, ?> versionMap = getResSetting(resType).getSharedPreferences().getAll();
        Map<String, String> versions = new HashMap<>();
        if (versionMap != null) {
            for (String key : versionMap.keySet()) {
                String cachePath = getResSetting(resType).getCachePath();
                String version = "" + versionMap.get(key);
                if (!TextUtils.isEmpty(key) && key.contains(KEY_VERSION) && !key.startsWith(KEY_URL)) {
                    String unzipRelativePath = key.replace(KEY_VERSION, "");
                    if (!TextUtils.isEmpty(key)) {
                        key = key.replaceAll(KEY_VERSION, "").replaceAll(KEY_TIME, "");
                    }
                    String path = cachePath + key + "/" + version;
                    try {
                        File file = new File(path + ".zip");
                        if (!file.exists()) {
                            getResSetting(resType).getSharedPreferences().edit().remove(KEY_VERSION + key).commit();
                            getResSetting(resType).getSharedPreferences().edit().remove(KEY_TIME + key).commit();
                            continue;
                        }
                        versions.put(unzipRelativePath, version);
                    } catch (Exception e) {
                        TLog.e(TAG, "versionMaptoJson " + path + ", " + e);
                    }
                }
            }
        }
        return versions;
    }

    /**
     * Deletes <path><version>.zip and the folder <path><version>/, so path must end with a
     * separator; any failure is only logged.
     */
    public void deleteResFile(String path, String version) {
        String fileName = path + version + ".zip";
        String fileDir = path + version + "/";
        TLog.d("ResManager", "fileName="+fileName);
        File zipFile = new File(fileName);
        try {
            if (zipFile.exists()) {
                TLog.d("ResManager", "file " + zipFile.getName() + " deleted");
                zipFile.delete();
            }
            FileUtil.deleteDir(new File(fileDir));
        } catch (Exception e) {
            TLog.e("ResManager", "delete old file  failed ");
        }
    }

    public synchronized void addListener(IResDealResultListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(IResDealResultListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Clears the in-progress mark before notifying, so a listener can request the same URL again
     * from inside its callback.
     */
    protected synchronized void onResStateChanged(String fileUrl, int iResultCode, String path) {
        if (downloadingUrl.contains(fileUrl)) {
            downloadingUrl.remove(fileUrl);
        }
        Iterator<IResDealResultListener> it = new ArrayList<>(mListeners).iterator();
        while (it.hasNext()) {
            it.next().onResDownloadFinish(fileUrl, iResultCode, path);
        }
    }

    /**
     * Called from ResDownloadTask's download listeners; listeners are notified from a copy of the
     * list while the instance lock is held.
     */
    protected synchronized void onResProgressChanged(String fileUrl, long current, long total) {
        Iterator<IResDealResultListener> it = new ArrayList<>(mListeners).iterator();
        while (it.hasNext()) {
            it.next().onResDownloadProgress(fileUrl, current, total);
        }
    }
}
