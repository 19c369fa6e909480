/*
 * Holds a patch's base version, patch version, optional git hash and list of native library names,
 * and converts it to and from a JSON file. saveToFile writes these four fields as an indented JSON
 * object, and loadFromFile parses that same layout back, so both rely on the same key constants.
 * I/O errors while reading or writing reach the caller, while malformed JSON is only logged:
 * saving then writes nothing and loading returns null.
 */
package com.tencent.grobot.sdkfix.bean;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatchMeta {

    public static final String META_FILE_NAME = "metadata.json";

    private static final String TAG = "PushMeta";

    private static final String KEY_BASE_VERSION = "baseVersion";
    private static final String KEY_PATCH_VERSION = "patchVersion";
    private static final String KEY_GIT_HASH = "gitHash";
    private static final String KEY_LIBS = "jniLibs";

    public final String baseVersion;
    public final String patchVersion;
    public final String gitHash;
    public final List<String> jniLibs;

    public PatchMeta(String baseVersion, String patchVersion, String gitHash, List<String> jniLibs) {
        this.baseVersion = baseVersion;
        this.patchVersion = patchVersion;
        this.gitHash = gitHash;
        // A null list becomes empty, and a copy is kept, so later changes to the caller's list do
        // not reach this object.
        this.jniLibs = jniLibs != null ? new ArrayList<>(jniLibs) : new ArrayList<>();
    }

    public PatchMeta(String baseVersion, String patchVersion, String gitHash) {
        this(baseVersion, patchVersion, gitHash, new ArrayList<>());
    }

    public PatchMeta(String baseVersion, String patchVersion) {
        this(baseVersion, patchVersion, null, new ArrayList<>());
    }

    /**
     * 保存元数据到文件
     *
     * @param outputFile 输出文件
     * @throws IOException
     */
    public void saveToFile(File outputFile) throws IOException {
        // The result of mkdirs is not checked; if the directory still does not exist, the
        // FileWriter below throws IOException.
        if (outputFile.getParentFile() != null) {
            //noinspection ResultOfMethodCallIgnored
            outputFile.getParentFile().mkdirs();
        }

        try {
            // json
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(KEY_BASE_VERSION, baseVersion);
            jsonObject.put(KEY_PATCH_VERSION, patchVersion);
            // A null gitHash leaves the key out of the JSON, and loadFromFile then reads the
            // absent key back as null through optString's fallback.
            jsonObject.put(KEY_GIT_HASH, gitHash);
            jsonObject.put(KEY_LIBS, new JSONArray(jniLibs));

            // to file
            try (FileWriter fw = new FileWriter(outputFile)) {
                // toString(2) indents nested values by two spaces; the writer is closed even when
                // write throws, and that IOException reaches the caller.
                fw.write(jsonObject.toString(2));
            }

        } catch (JSONException e) {
            // A JSON error is logged and the method returns normally, so the caller gets no
            // exception although nothing was written.
            PatchLog.e(TAG, "save to file:" + outputFile.getAbsolutePath() +
                    " fail! json exception: " + e.getMessage());
        }
    }

    public static PatchMeta loadFromFile(File metadataFile) throws IOException {
        // FileReader 读取 json字符串
        String jsonStr;
        try (FileReader fr = new FileReader(metadataFile)) {
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[1024];
            int count;
            // Reads up to 1024 chars per call and appends only the count actually read, until read
            // returns -1 at end of file.
            while ((count = fr.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            jsonStr = sb.toString();
        }

        try {
            // 解析 json
            JSONObject jsonObject = new JSONObject(jsonStr);
            List<String> jniLibs = new ArrayList<>();
            // jniLibs is optional: a missing key or a non-array value gives an empty list rather
            // than an error.
            JSONArray libsArray = jsonObject.optJSONArray(KEY_LIBS);
            if (libsArray != null) {
                for (int i = 0; i < libsArray.length(); i++) {
                    jniLibs.add(libsArray.getString(i));
                }
            }

            // baseVersion and patchVersion are required; getString throws JSONException when
            // either is missing, which lands in the catch and makes the method return null.
            return new PatchMeta(jsonObject.getString(KEY_BASE_VERSION),
                    jsonObject.getString(KEY_PATCH_VERSION),
                    jsonObject.optString(KEY_GIT_HASH, null),
                    jniLibs);

        } catch (JSONException e) {
            PatchLog.e(TAG, "read from file:" + metadataFile.getAbsolutePath() +
                    " fail! json exception: " + e.getMessage());
        }

        return null;
    }

    public String getBaseVersion() {
        return baseVersion;
    }

    public String getPatchVersion() {
        return patchVersion;
    }

    public String getGitHash() {
        return gitHash;
    }

    /**
     * Returns a copy, so callers that change the result do not alter this metadata's list.
     */
    public List<String> getJniLibs() {
        return new ArrayList<>(jniLibs);
    }
}
