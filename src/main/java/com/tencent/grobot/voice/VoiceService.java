/*
 * Fronts voice recording, playback and speech-to-text, and for each call chooses between a
 * GVoiceManager and direct JNIManager calls by re-querying JNIManager.isSupportGVoice(). In the
 * non-GVoice path, speechToTextCancelled records whether the last stopRecord asked to cancel, and
 * startRecode clears it. onSpeechToText checks this flag to drop late results; otherwise it wraps
 * the code and text in JSON for GVoiceManager.OnSpeechToText.
 */
package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.IService;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.gcloud.GVoiceManager;
import com.tencent.grobot.jni.JNIManager;
import com.tencent.grobot.jni.VoiceEngine;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceService implements IService {

    private static String TAG = "VoiceService";

    /**
     * Always a GVoiceManager, which is also used in the non-GVoice path for setContext and
     * startRecord.
     */
    VoiceManager voiceManager = new GVoiceManager();

    private boolean speechToTextCancelled;

    public VoiceService() {
        speechToTextCancelled = false;
    }

    public static void onDestroy() {
        VoiceEngine.disableGVoice();
    }

    public void initVoice(Context context, String appId) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "initVoice GVoice is not Enabled ");
            // Without GVoice the manager only receives the context, with no engine initialisation.
            voiceManager.setContext(context);
        } else {
            voiceManager.initVoice(context, appId);
        }
    }

    public boolean isSupportGVoice() {
        return JNIManager.isSupportGVoice();
    }

    public boolean startRecode(VoiceCallback voiceCallback) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "startRecode GVoice is not Enabled ");
            // The manager is still told to record with GVoice off before native recording starts,
            // and the method reports false whatever happens.
            voiceManager.startRecord(voiceCallback, false);
            JNIManager.startRecord();
            speechToTextCancelled = false;
            return false;
        }
        return voiceManager.startRecord(voiceCallback, isSupportGVoice());
    }

    public void stopRecord(int expected) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "stopRecord GVoice is not Enabled ");
            int channel = 0;
            JNIManager.stopRecord(channel);
            // Passing expected == 1 marks the recording as cancelled, so text arriving later is
            // ignored; any other value lets it through.
            speechToTextCancelled = (expected == 1);
            return;
        }
        voiceManager.stopRecord(expected);
    }

    public boolean isVoiceEnable() {
        return voiceManager.isVoiceEnabled();
    }

    public void pollVoice() {
        if (!isSupportGVoice()) {
            // Polling is done only when GVoice is used.
            return;
        }
        voiceManager.pollVoice();
    }

    public void playVoice(String path, String requestId) {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "playVoice GVoice is not Enabled ");
            JNIManager.playVoice(path);
            return;
        }
        voiceManager.playVoice(path, requestId);
    }

    public void stopVoice() {
        if (!isSupportGVoice()) {
            TLog.d(TAG, "stopVoice GVoice is not Enabled ");
            JNIManager.stopVoice();
            return;
        }
        voiceManager.stopVoice();
    }

    public void onSpeechToText(int code, String text) {
        // Only the non-GVoice paths change this flag, so in GVoice mode it keeps the value from
        // the constructor or from an earlier non-GVoice call.
        if (speechToTextCancelled) {
            TLog.i(TAG, "received voice msg after cancelled:"+text);
            return;
        }
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("result", text);
            GVoiceManager.OnSpeechToText(obj);
        } catch (JSONException e) {
            // A JSON failure is only printed, and nothing is forwarded.
            e.printStackTrace();
        }
    }
}
