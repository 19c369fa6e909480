package com.tencent.grobot.voice;

import android.content.Context;

import com.tencent.grobot.core.VoiceCallback;

/**
 * The voice engine VoiceService drives: recording with speech-to-text, playback of recorded voice.
 */
public interface VoiceManager {
    void setContext(Context context);

    void initVoice(Context context, String appId);

    /** Starts recording; true when the engine itself records (useEngine). */
    boolean startRecord(VoiceCallback callback, boolean useEngine);

    void stopRecord(int expected);

    boolean isVoiceEnabled();

    /** Lets the engine deliver its pending callbacks. */
    void pollVoice();

    void playVoice(String path, String requestId);

    void stopVoice();
}
