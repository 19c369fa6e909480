/*
 * Holds the context and type of one kind of downloaded resource. From them it derives the cache
 * folder, resPath/resType/ with a trailing slash, and a private preferences file named nb_res_
 * plus the type.
 */
package com.tencent.up.nb.core.resdownload;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

/**
 * Where the resources of one type are kept: resPath/resType/, with their versions in preferences.
 */
public class ResSetting {
    private final Context context;
    private final String resType;
    private final String cachePath;

    public ResSetting(Context context, String resType, String resPath) {
        this.context = context;
        this.resType = resType;
        // The trailing slash lets callers append a file name directly: resPath "/data/nb" with
        // type "jsbundle" gives "/data/nb/jsbundle/".
        this.cachePath = new File(resPath, resType).getAbsolutePath() + "/";
    }

    public String getCachePath() {
        return cachePath;
    }

    public SharedPreferences getSharedPreferences() {
        // Each type gets its own preferences file, so different types never share keys.
        return context.getSharedPreferences("nb_res_" + resType, Context.MODE_PRIVATE);
    }

    public Context getContext() {
        return context;
    }

    public String getResType() {
        return resType;
    }
}
