/*
 * Reads a bundle folder's config.json into a ConfigBean. Problems are reported through errorCode
 * instead of exceptions, so callers check errorCode before trusting the fields. path is not set
 * here.
 */
package com.tencent.up.nb.core.manager;

import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ResFileManager {

    private static final String TAG = "ResFileManager";

    /**
     * The bundle's config, a JSON object at its root: moduleId, webUrl, baseEntry, businessEntry, miniSdkVersion.
     */
    public static final String CONFIG_FILE = "config.json";

    /**
     * errorCode 1003 when the folder has no config, 1002 when it can't be read.
     */
    public static ConfigBean getConfig(String bundleDir) {
        ConfigBean bean = new ConfigBean();
        File file = new File(bundleDir, CONFIG_FILE);
        // isFile is false both when the file is missing and when config.json is a directory, and
        // both give 1003.
        if (!file.isFile()) {
            bean.errorCode = 1003;
            return bean;
        }
        try {
            // optString returns "" and optInt returns 0 for missing keys, so a config without
            // miniSdkVersion reads as 0 instead of failing.
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            bean.moduleId = json.optString("moduleId");
            bean.webUrl = json.optString("webUrl");
            bean.baseEntry = json.optString("baseEntry");
            bean.businessEntry = json.optString("businessEntry");
            bean.miniSdkVersion = json.optInt("miniSdkVersion");
        } catch (IOException | JSONException e) {
            TLog.e(TAG, "getConfig " + file, e);
            // Read and parse errors happen before any field is assigned, so a 1002 bean keeps null
            // strings.
            bean.errorCode = 1002;
        }
        return bean;
    }
}
