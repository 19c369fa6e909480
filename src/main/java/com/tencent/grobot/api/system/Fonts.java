/*
 * Tracks extra fonts by name in the "settings_grobot" preferences: one key per font maps its name
 * to a file name in the internal grobot/font directory, and a set holds all recorded names.
 * findAndDownloadFont reports whether a font file is already present, and otherwise downloads into
 * a temporary file. The download callback renames that file and records it. LoadExtraFonts turns
 * recorded entries into FontInfo objects in the in-memory loadedFonts list, which addLocalFonts
 * also appends to.
 */
package com.tencent.grobot.api.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.grobot.api.common.ApiLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class Fonts {

    private static final String TAG = "Fonts";
    private static final String SUFFIX_TEMP = ".temp";
    public static class FontInfo {
        public String name = "";
        public String path = "";
        public int typeface = 0;
        public FontInfo(String name, String path, int typeface) {
            this.name = name;
            this.path = path;
            this.typeface = typeface;
        }
    }

    private final static ArrayList<FontInfo> loadedFonts = new ArrayList<>();

    /**
     * Returns the live static list rather than a copy, so callers see and can change the shared
     * state.
     */
    public static ArrayList<FontInfo> getLoadedFonts() {
        return loadedFonts;
    }


    /**
     * Writes both the per-name file key and the name set; the set is copied because the one
     * getStringSet returns must not be modified in place.
     */
    private static void saveFontInfo(Context context, FontInfo fontInfo) {
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("grobot_extra_font_" + fontInfo.name, fontInfo.path);

        Set<String> cachedFonts = preferences.getStringSet("grobot_extra_fonts", new HashSet<String>());
        Set<String> extraFonts = new HashSet<>(cachedFonts);
        extraFonts.add(fontInfo.name);
        editor.putStringSet("grobot_extra_fonts", extraFonts);
        editor.apply();
    }

    private static void onDownloadFontResponse(String name, String fontUrl, int code, String tempPath) {
        ApiLog.d(TAG, "donwload finish, code=" + code);
        if (0 == code) {
            Context context = AppContexts.host();
            if (context == null) {
                throw new IllegalStateException("context is null.");
            }

            String path = Files.getInnerFilesDir("grobot" + File.separator + "font");
            String hash = Encrypt.md5(fontUrl);
            File fontFile = new File(path, hash);
            File tempFile = new File(path, hash + SUFFIX_TEMP);
            // A callback whose reported path is not this font's temporary file is ignored, as is
            // any nonzero code; if the rename fails, nothing is recorded.
            if (tempFile.getAbsolutePath().equals(tempPath)) {
                if (tempFile.renameTo(fontFile)) {
                    FontInfo fontInfo = new FontInfo(name, hash, 0);
                    saveFontInfo(context, fontInfo);
                }
            }
        }
    }

    /**
     * Returns true only when the font file is already on disk; false means an input was empty,
     * HTTPS.has(fontUrl) returned true, or a download was started whose result shows up only later
     * in preferences.
     */
    public static boolean findAndDownloadFont(final Context context, final String name, final String fontUrl) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(fontUrl)) {
            return false;
        }

        if (HTTPS.has(fontUrl)) {
            return false;
        }

        // find the font
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        String savePath = preferences.getString("grobot_extra_font_" + name, "");
        String path = Files.getInnerFilesDir("grobot" + File.separator + "font");
        if (!TextUtils.isEmpty(savePath)) {
            File f = new File(path, savePath);
            if (f != null) {
                // already exist
                if (f.exists()) {
                    if (f.isFile()) {
                        return true;
                    }
                }
            }
        }

        // The file name derives from the URL alone, so a second font name pointing at an already
        // downloaded URL is simply recorded under the new name here.
        String hash = Encrypt.md5(fontUrl);
        File fontFile = new File(path, hash);
        File tempFile = new File(path, hash + SUFFIX_TEMP);
        if (fontFile.exists()) {
            if (fontFile.isFile()) {
                saveFontInfo(context, new FontInfo(name, hash, 0));
                return true;
            } else {
                Files.deleteRecursive(fontFile);
            }
        }

        // A leftover temporary file is removed so the download writes into a fresh path.
        if (tempFile.exists()) {
            Files.deleteRecursive(tempFile);
        }

        HTTPS.download(fontUrl, tempFile.getAbsolutePath(), new HTTPS.BaseListener() {
            @Override
            public void onHttpResponse(int code, String savePath) {
                Fonts.onDownloadFontResponse(name, fontUrl, code, savePath);
            }
        });

        // Example: the first call for name N and URL U finds no record and no file, starts the
        // download and returns false; after a successful response, the same call returns true at
        // the saved-path check.
        return false;
    }

    public static void addLocalFonts(Context context, FontInfo fontInfo) {
        saveFontInfo(context, fontInfo);
        loadedFonts.add(fontInfo);
    }
    /**
     * load extra fonts
     *
     */
    public static void LoadExtraFonts(Context context) {
        // Each call appends every recorded font whose file exists, using its absolute path,
        // without removing entries added earlier.
        SharedPreferences preferences = context.getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        Set<String> cachedFonts = preferences.getStringSet("grobot_extra_fonts", new HashSet<String>());
        for (String fontName : cachedFonts) {
            String savePath = preferences.getString("grobot_extra_font_" + fontName, "");
            if (TextUtils.isEmpty(savePath)) {
                continue;
            }
            String path = Files.getInnerFilesDir("grobot" + File.separator + "font");
            File f = new File(path, savePath);
            if (f != null) {
                // already exist
                if (f.exists()) {
                    if (f.isFile()) {
                        loadedFonts.add(new FontInfo(fontName, f.getAbsolutePath(), 0));
                    }
                }
            }
        }
    }



    private Fonts() {
        throw new UnsupportedOperationException("Can not create an object.");
    }
}
