/*
 * Downloads, checks and unpacks a zipped resource bundle on a background thread, then reports a
 * result code to ResManager. doInBackground takes five strings: URL, MD5, relative unzip path,
 * cache flag and version. It waits out any download of the same URL already in progress, may reuse
 * a cached or preloaded zip, and otherwise downloads synchronously. unzipFile is the common last
 * step: it checks the MD5, records version and time in SharedPreferences keyed by the relative
 * path, extracts the zip and deletes older sibling folders. The static helpers let ResManager
 * reuse the cache logic without running a task.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.grobot.api.system.HTTPS;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.up.nb.core.utils.GZipUtil;
import com.tencent.up.nb.core.utils.GlobalUtil;
import com.tencent.up.nb.core.utils.MD5Util;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

public class ResDownloadTask extends AsyncTask<String, Integer, Integer> {
    private static final String TAG = "ResDownloadTask";

    /**
     * Result codes passed to ResManager.onResStateChanged: 0 means the bundle was verified and
     * unpacked, and each negative value names the step that failed.
     */
    public static final int     STATE_FILE_DOWNLOAD_FAILED = -1;
    public static final int     STATE_FILE_DOWNLOAD_CHECKED = 0;
    public static final int     STATE_FILE_EXISTS_CHECKED  = 1;
    public static final int     STATE_FILE_CHECK_FAILED    = -2;
    public static final int     STATE_FILE_CREATE_FAILED   = -3;

    private String              downloadUrl;
    private String              md5;
    private String              unzipRelativePath;
    private String              unzipAbsPath;
    private Boolean             useCache;
    private String              version;
    private SharedPreferences   mSharedPreferences;

    /**
     * Gives the task its cache root, preferences, context and resource type.
     */
    private ResSetting          resSetting;

    public ResDownloadTask(ResSetting setting) {
        resSetting = setting;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Builds the bundle folder by plain string joining, so the cache path must end with a
     * separator; for example cache "/c/" and relative path "bid/abc" give "/c/bid/abc/".
     */
    private static String getUnzipAbsPath(ResSetting setting, String unzipRelativePath) {
        return setting.getCachePath() + unzipRelativePath + "/";
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Preferences are fetched from the setting on first use.
        if (mSharedPreferences == null) {
            mSharedPreferences = resSetting.getSharedPreferences();
        }

        // Indices follow ResManager.startFileDownloadTask: 0 URL, 1 MD5, 2 relative path, 3 cache
        // flag, 4 version; only the exact string "1" at index 3 turns caching on.
        downloadUrl = params[0];
        md5 = params[1];
        useCache = "1".equals(params[3]);
        unzipRelativePath = params[2];
        version = params[4];

        unzipAbsPath = getUnzipAbsPath(resSetting, unzipRelativePath);

        TLog.d(TAG, "path: " + unzipRelativePath + " " + unzipAbsPath);
        File dir = new File(unzipAbsPath);
        try {
            // Only a thrown exception here ends the task with STATE_FILE_CREATE_FAILED.
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground mkdirs" + e);
            return STATE_FILE_CREATE_FAILED;
        }

        // The zip is kept inside its own unzip folder as <version>.zip, for example
        // "/c/bid/abc/1.zip".
        String fileName = getBundleZipFullPath(resSetting, unzipRelativePath, version);

        // If HTTPS already has a transfer for this URL, this worker blocks until that transfer
        // answers and still forwards its progress; after that it goes on to the cache check and
        // its own download below.
        if (HTTPS.has(downloadUrl)) {
            TLog.i(TAG, "doInBackground downloadUrl already exists: " + downloadUrl + ", wait for download result");
            final CountDownLatch countDown = new CountDownLatch(1);
            HTTPS.addDownloadListener(downloadUrl, new HTTPS.Listener() {
                @Override
                public void onHttpResponse(int state, String data) {
                    countDown.countDown();
                }

                @Override
                public void onDownloadProgress(long current, long total) {
                    ResManager.getInstance().onResProgressChanged(downloadUrl, current, total);
                }
            });
            try {
                // There is no timeout; an interrupt is only logged, and the task carries on.
                countDown.await();
                TLog.i(TAG, "doInBackground downloadUrl wait done: " + downloadUrl);
            } catch (InterruptedException e) {
                TLog.e(TAG, "doInBackground countDown await failed", e);
            }
        }

        File file = new File(fileName);
        // With caching on, a verified cached or preloaded bundle ends the task early; any other
        // result falls through to a fresh download.
        if (useCache) {
            if (tryUseCacheBundle(resSetting, unzipRelativePath, version, md5) == STATE_FILE_DOWNLOAD_CHECKED) {
                return STATE_FILE_DOWNLOAD_CHECKED;
            }
        }

        TLog.d(TAG, "start download: " + downloadUrl);
        // The flag is held in an AtomicReference so the anonymous listener can set it, and it is
        // read after downloadSync returns; only response state 0 counts as success.
        final AtomicReference<Boolean> downloadSuccess = new AtomicReference<>(false);
        HTTPS.downloadSync(downloadUrl, file.getPath(), new HTTPS.Listener() {
            @Override
            public void onHttpResponse(int state, String data) {
                if (state == 0) {
                    downloadSuccess.set(true);
                }
            }

            @Override
            public void onDownloadProgress(long current, long total) {
                ResManager.getInstance().onResProgressChanged(downloadUrl, current, total);
            }
        });
        if (!downloadSuccess.get()) {
            return STATE_FILE_DOWNLOAD_FAILED;
        }

        // Any exception from verification or extraction is reported as STATE_FILE_DOWNLOAD_FAILED.
        try {
            return unzipFile(resSetting, unzipAbsPath, file, unzipRelativePath, md5, version);
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground Exception " + e);
            return STATE_FILE_DOWNLOAD_FAILED;
        }
    }

    /**
     * Absolute path of the zip for one version, for example "/c/bid/abc/1.zip" for version "1".
     */
    public static String getBundleZipFullPath(ResSetting setting, String unzipRelativePath, String version) {
        String unzipAbsPath = getUnzipAbsPath(setting, unzipRelativePath);
        File file = new File(unzipAbsPath, version + ".zip");
        return file.getAbsolutePath();
    }

    /**
     * First tries the stored zip, but only when the requested version is not newer than the stored
     * one; it then tries a preloaded copy. If the stored version is "1" and the request is "1", an
     * existing 1.zip is reused; a request for "2" goes straight to the preloaded copy. Whatever
     * unzipFile returns is passed back as is, and the result is STATE_FILE_CHECK_FAILED when no
     * candidate is found.
     */
    public static int tryUseCacheBundle(ResSetting setting, String unzipRelativePath, String version, String md5) {
        String zipFullPath = getBundleZipFullPath(setting, unzipRelativePath, version);
        File file = new File(zipFullPath);
        String unzipAbsPath = getUnzipAbsPath(setting, unzipRelativePath);
        // A missing key reads as "0", so any version of 1 or more skips the stored zip on first
        // use.
        final String versionCode = setting.getSharedPreferences().getString(ResManager.KEY_VERSION + unzipRelativePath, "0");
        try {
            // Non-numeric versions throw here; the exception is logged and treated like a cache
            // miss.
            if (Integer.parseInt(version) <= Integer.parseInt(versionCode)) {
                if (file.exists()) {
                    return unzipFile(setting, unzipAbsPath, file, unzipRelativePath, md5, version);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "doInBackground version " + version + ", " + versionCode, e);

        }
        TLog.d(TAG, "doInBackground no file cache " + unzipRelativePath);

        try {
            File assetFile;
            // Package type 2 copies <SD dir>/<relative>.zip, and any other type copies the asset
            // <resType>/<relative>.zip; both are copied to the zip's cache path.
            if (GlobalUtil.getInstance().defaultPackageType() == 2) {
                assetFile = FileUtil.copyFiles2SD(setting.getContext(),
                        GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + unzipRelativePath + ".zip",
                        zipFullPath);
            } else {
                assetFile = FileUtil.copyAssetesFiles2SD(setting.getContext(),
                        setting.getResType() + File.separator + unzipRelativePath + ".zip", zipFullPath);
            }
            if (assetFile != null && assetFile.exists()) {
                // A missing or empty copy is not unpacked and ends with STATE_FILE_CHECK_FAILED.
                if (assetFile.length() != 0) {
                    TLog.d(TAG, "copyAssetsFiles: " + unzipRelativePath);
                    return unzipFile(setting, unzipAbsPath, assetFile, unzipRelativePath, md5, version);
                }
            }
        } catch (Exception e) {
            TLog.e(TAG, "assetesFile " + e);
        }
        return STATE_FILE_CHECK_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Integer state) {
        // Runs on the main thread; ResManager clears the URL's in-progress mark and passes the
        // code and unzip folder to listeners.
        super.onPostExecute(state);
        TLog.d(TAG, "onPostExecute result");
        ResManager.getInstance().onResStateChanged(downloadUrl, state, unzipAbsPath);
    }

    /**
     * True only when <SD dir>/<bid>/<MD5 of URL>.zip exists on disk.
     */
    public static boolean isBundlePackagePreloaded(ResSetting setting, String downloadUrl, String md5, String bid) {
        String urlMd5 = MD5Util.getMD5(downloadUrl);
        String shortUrlPath = bid + File.separator + urlMd5;
        String absZipFilePath = GlobalUtil.getInstance().defaultPackageSDDir() + File.separator + shortUrlPath + ".zip";
        File file = new File(absZipFilePath);
        return file.exists();
    }

    /**
     * Common verify-and-install step. A null file, or an MD5 that does not match, removes the
     * version and time keys so the bundle no longer counts as installed; a file that fails the
     * check is also deleted. The MD5 check is skipped in debug mode or when no MD5 is given.
     */
    private static int unzipFile(ResSetting setting, String path, File file,
            String unzipRelativePath, String md5, String version) throws IOException {
        Log.d(TAG, "unZipFile() called with: path = [" + path + "], file = [" + file + "], bid = [" + unzipRelativePath + "], md5 = [" + md5 + "], version = [" + version + "]");
        SharedPreferences sharedPreferences = setting.getSharedPreferences();
        if (file == null) {
            sharedPreferences.edit().remove(ResManager.KEY_VERSION + unzipRelativePath).commit();
            sharedPreferences.edit().remove(ResManager.KEY_TIME + unzipRelativePath).commit();
            TLog.e(TAG, "onPostExecute file == null");
            return STATE_FILE_DOWNLOAD_FAILED;
        } else if (!GlobalUtil.getInstance().isDebug() && !TextUtils.isEmpty(md5)) {
            String fMD5 = MD5Util.getFileMD5(file.getAbsolutePath());
            if (!TextUtils.equals(fMD5, md5)) {
                sharedPreferences.edit().remove(ResManager.KEY_VERSION + unzipRelativePath).commit();
                sharedPreferences.edit().remove(ResManager.KEY_TIME + unzipRelativePath).commit();
                file.delete();
                TLog.d(TAG, fMD5 + "--+" + file.getAbsolutePath() + "-md5===" + md5);
                return STATE_FILE_CHECK_FAILED;
            }
        }
        // The version and time stored here are what tryUseCacheBundle and
        // ResManager.getAllResVersion read back later.
        sharedPreferences.edit().putString(ResManager.KEY_VERSION + unzipRelativePath, version).commit();
        sharedPreferences.edit().putLong(ResManager.KEY_TIME + unzipRelativePath, System.currentTimeMillis()).commit();
        upZipH5Cache(file, path);

        // Remove sibling url folders other than the previous and the current one
        String[] bidArr = unzipRelativePath.split("/");
        // Pruning needs a two-part path such as "bid/abc". Every folder under "bid" except the
        // previously recorded URL folder and "abc" is deleted, so at most the last two URL folders
        // stay.
        if (bidArr != null && bidArr.length > 1) {
            String bidPathName = bidArr[0];
            String urlMD5CodePathName = bidArr[1];
            // Reads the KEY_URL entry written at the end of the previous install for this bid.
            String oldUrlMD5CodePathName = ResManager.getInstance().getLoaclResMD5(setting.getResType(), bidPathName);

            File bidPathDir = new File(ResManager.getInstance().getLoaclResPath(setting.getResType(), bidPathName));
            TLog.d(TAG, "unZipFile localUrl" + oldUrlMD5CodePathName + ", dir: " + bidPathDir);

            String[] md5CodePathNames = bidPathDir.list();
            for (int j = 0; j < md5CodePathNames.length; j++) {
                if (md5CodePathNames[j] != null && !md5CodePathNames[j].equals(oldUrlMD5CodePathName)
                        && !md5CodePathNames[j].equals(urlMD5CodePathName)) {
                    File deleteDir = new File(ResManager.getInstance()
                            .getLoaclResPath(setting.getResType(), bidPathName + "/" + md5CodePathNames[j]));
                    if (deleteDir.exists()) {
                        TLog.d(TAG, "upZipFile deleteDir " + deleteDir.getAbsolutePath());
                        FileUtil.deleteDir(deleteDir);
                    }
                }
            }

            // Records "abc" as the current URL folder for this bid, for the next install's
            // pruning.
            sharedPreferences.edit().putString(ResManager.KEY_URL + bidPathName, urlMD5CodePathName).commit();
        }

        return STATE_FILE_DOWNLOAD_CHECKED;
    }

    /**
     * Tries to rename a file that has no .zip suffix, then extracts into folderPath through
     * GZipUtil and returns its result.
     */
    private static ArrayList<String> upZipH5Cache(File file, String folderPath) throws IOException {
        if (file != null && !file.getName().endsWith(".zip")) {
            File zipFile = new File(file.getAbsoluteFile() + ".zip");
            try {
                file.renameTo(zipFile);
            } catch (Exception e) {
                TLog.e("GZipUtil", "upZipH5Cache" + e);
            }
        }
        return GZipUtil.upZipFile(file, folderPath);
    }
}
