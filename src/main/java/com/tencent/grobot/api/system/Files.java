/*
 * Builds storage paths for this library under the host Context's app directories. getInnerFilesDir
 * resolves under internal files and makes sure the directory exists. getNBPath chooses external or
 * internal storage by mount state and inserts the partition id. It only builds the string and
 * creates nothing.
 */
package com.tencent.grobot.api.system;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.grobot.api.common.ApiLog;

import java.io.File;

public class Files {

    private static final String TAG = "Files";
    /**
     * Partition segment inserted by getPathRootDir; it starts as "game" and can be replaced only
     * while it is still empty or "game".
     */
    private static String mPatitionId = "game";

    /**
     * 获取私有目录
     *
     */
    public static String getInnerFilesDir(String path) {
        Context context = AppContexts.host();
        if (null == context) {
            ApiLog.e(TAG, "getInnerFilesDir, context is null");
            return null;
        }

        String dir = context.getFilesDir().getAbsolutePath() + File.separator + path;
        // ensureDir
        File file = new File(dir);
        // A plain file occupying the path is deleted and replaced by a directory; the path is
        // returned whatever mkdirs reports.
        if (file.exists()) {
            if (!file.isDirectory()) {
                deleteRecursive(file);
                file.mkdirs();
            }
        } else {
            file.mkdirs();
        }
        return dir;
    }

    /**
     * get grobot path
     *
     */
    public static String getNBPath() {
        return getPathRootDir("/nb/");
    }

    /**
     * get root path
     *
     */
    private static String getPathRootDir(String path) {
        String dir = null;
        Context hostActivity = AppContexts.host();
        if (null == hostActivity) {
            return null;
        }

        // With storage mounted, a null getExternalFilesDir yields null instead of falling back to
        // internal storage; for example, getNBPath gives <externalFilesDir>/game/nb/.
        if (isSDCardExistAndCanWrite()) {
            File externaldir = hostActivity.getExternalFilesDir(null);
            if (null != externaldir) {
                dir = externaldir.getAbsolutePath() + File.separator + mPatitionId + path;
            }
        } else {
            dir = hostActivity.getFilesDir().getAbsolutePath() + File.separator + mPatitionId + path;
        }

        return dir;
    }

    /**
     * check sdcard valid
     */
    public static boolean isSDCardExistAndCanWrite() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * 设置游戏分区ID
     *
     * @param partionId 分区ID
     */
    public static void setPatitionId(String partionId) {
        // The first meaningful id wins: after setPatitionId("s1"), a later setPatitionId("s2") is
        // ignored.
        if (TextUtils.isEmpty(mPatitionId) || "game".equals(mPatitionId)) {
            mPatitionId = partionId;
        }
    }

    /**
     * delete file
     *
     */
    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File child : files) {
                    deleteRecursive(child);
                }
            }
        }
        file.delete();
    }

    private Files() {

    }
}
