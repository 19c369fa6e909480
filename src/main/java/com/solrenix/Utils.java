package com.solrenix;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Utils {
    /**
     * The directory dir under the app's files directory, created when missing.
     */
    static String getDataDir(Context context, String dir) {
        File file = new File(context.getFilesDir(), dir);
        file.mkdirs();
        return file.getAbsolutePath();
    }

    /**
     * Copies an asset to destPath. Returns null when the asset can't be read or the file written.
     */
    static File copyAssetsFiles2SD(Context context, String assetPath, String destPath) {
        File dest = new File(destPath);
        try (InputStream in = context.getAssets().open(assetPath); OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return dest;
        } catch (IOException e) {
            TLog.d("Utils", "copy " + assetPath + " failed, ex=" + e);
            return null;
        }
    }
}
