package com.tencent.grobot.core;

import org.json.JSONObject;

/**
 * Receives the speech-to-text result of a recording started through VoiceService.startRecode.
 */
public interface VoiceCallback {
    /** result is {"code": code, "result": text}. */
    void onSpeechToText(JSONObject result);
}
