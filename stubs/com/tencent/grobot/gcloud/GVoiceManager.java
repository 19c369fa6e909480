// Stand-in for the game's voice SDK binding (GVoice): keeps the recording's callback and hands it the speech-to-text result; records and plays nothing itself.
package com.tencent.grobot.gcloud;

import android.content.Context;
import android.util.Log;

import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.voice.VoiceManager;

import org.json.JSONObject;

/**
 * startRecord only stores the callback in a static field, shared by all instances, and returns
 * true only when useEngine is set and initVoice gave a non-null appId.
 */
public class GVoiceManager implements VoiceManager {
    private static final String TAG = "GVoiceManager";
    private static VoiceCallback callback;
    private Context context;
    private String appId;

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void initVoice(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        Log.i(TAG, "initVoice " + appId);
    }

    @Override
    public boolean startRecord(VoiceCallback voiceCallback, boolean useEngine) {
        callback = voiceCallback;
        Log.i(TAG, "startRecord useEngine=" + useEngine);
        return useEngine && appId != null;
    }

    @Override
    public void stopRecord(int expected) {
        Log.i(TAG, "stopRecord " + expected);
    }

    @Override
    public boolean isVoiceEnabled() {
        return appId != null;
    }

    @Override
    public void pollVoice() {
    }

    @Override
    public void playVoice(String path, String requestId) {
        Log.i(TAG, "playVoice " + path + " " + requestId);
    }

    @Override
    public void stopVoice() {
        Log.i(TAG, "stopVoice");
    }

    /** The speech-to-text result, to the callback of the last recording. */
    public static void OnSpeechToText(JSONObject result) {
        Log.i(TAG, "OnSpeechToText " + result);
        if (callback != null) {
            callback.onSpeechToText(result);
        }
    }
}
