/*
 * Helpers for bundle storage. They copy an asset or a file into a folder under its own name,
 * delete a folder tree, and build the path of the default module's unpacked bundle and of a bundle
 * zip from ResManager's JS bundle settings.
 */
package com.tencent.up.nb.core.utils;

import android.content.Context;

import com.tencent.up.nb.core.resdownload.ResDownloadTask;
import com.tencent.up.nb.core.resdownload.ResManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    private static final String TAG = "FileUtil";

    /**
     * Copies an asset into destDir under its own name; null when it can't be read.
     */
    public static File copyAssetesFiles2SD(Context context, String assetPath, String destDir) {
        try (InputStream in = context.getAssets().open(assetPath)) {
            // Only the last path segment is kept, so asset "nb/base.zip" lands at destDir/base.zip
            // and replaces any file already there.
            return copy(in, new File(destDir, new File(assetPath).getName()));
        } catch (IOException e) {
            TLog.d(TAG, "copyAssetesFiles2SD " + assetPath + ": " + e);
            return null;
        }
    }

    /**
     * Copies a file into destDir under its own name; null when it can't be read.
     */
    public static File copyFiles2SD(Context context, String srcPath, String destDir) {
        try (InputStream in = new FileInputStream(srcPath)) {
            return copy(in, new File(destDir, new File(srcPath).getName()));
        } catch (IOException e) {
            TLog.d(TAG, "copyFiles2SD " + srcPath + ": " + e);
            return null;
        }
    }

    private static File copy(InputStream in, File dest) throws IOException {
        // The mkdirs result is not checked. A folder that can't be made shows up as an IOException
        // from FileOutputStream, which the callers turn into null.
        dest.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return dest;
    }

    public static boolean deleteDir(File dir) {
        // listFiles is null for a plain file or an unreadable folder. Recursion stops there and
        // the entry itself is deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        // Only the top entry's result is returned. If a child could not be deleted, dir stays
        // non-empty and this returns false.
        return dir.delete();
    }

    /**
     * Unpacked folder of the default module's current bundle.
     */
    public static String getLocalNBPackagePath() {
        String moduleId = GlobalUtil.getInstance().defaultModuleID();
        // The bundle folder is keyed by module and the md5 stored for it: module "main" with md5
        // "abc" resolves "main/abc" under the JS bundle type.
        String urlMD5 = ResManager.getInstance().getLoaclResMD5(ResManager.TYPE_JSBUNDLE, moduleId);
        return ResManager.getInstance().getLoaclResPath(ResManager.TYPE_JSBUNDLE, moduleId + File.separator + urlMD5);
    }

    /**
     * Bundle zip of a module's url folder (fileName: the url's md5).
     */
    public static String getLocalFilePath(String moduleId, String fileName) {
        // The zip path always uses ResManager.DEFAULT_VERSION rather than a stored version.
        return ResDownloadTask.getBundleZipFullPath(ResManager.getInstance().getResSetting(ResManager.TYPE_JSBUNDLE),
                moduleId + File.separator + fileName, ResManager.DEFAULT_VERSION);
    }
}
