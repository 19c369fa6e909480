/*
 * Bridges JS calls to the VoiceService from GRobotManager and reports back through JS events sent
 * by send. startRecode sets the recording flag and stopRecord clears it, so onPause knows whether
 * to cancel. playVoice sends http(s) paths to a MusicPlayer built on first use and remembers the
 * request id its events carry. Other paths go to VoiceService. destroy releases only the player.
 */
package com.tencent.grobot.nb.modules;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.core.VoiceCallback;
import com.tencent.grobot.media.MusicPlayer;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.annotation.HippyMethod;
import com.tencent.mtt.hippy.annotation.HippyNativeModule;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.modules.javascriptmodules.EventDispatcher;
import com.tencent.mtt.hippy.modules.nativemodules.HippyNativeModuleBase;
import com.tencent.up.nb.core.utils.TLog;

import org.json.JSONObject;

/**
 * Voice input and playback for the page's JS, through the "VoiceService" of GRobotManager. Speech
 * results reach JS as the "onSpeechToText" event ({code, result}). An http(s) audio URL is played
 * by a MusicPlayer, whose events reach JS as "onMusicPlayerEvent" ({type}, MusicPlayer's codes).
 * When the host pauses, a running recording is cancelled and playback stops.
 */
@HippyNativeModule(name = "XYVoiceModule")
public class XYVoiceModule extends HippyNativeModuleBase implements VoiceCallback {
    static final String TAG = "XYVoiceModule";

    private final HippyEngineContext hippyContext;
    private MusicPlayer musicPlayer;
    private String playRequestId;
    private boolean recording;

    public XYVoiceModule(HippyEngineContext context) {
        super(context);
        this.hippyContext = context;
    }

    /**
     * The service is looked up and cast again on every call; this module keeps no reference to it.
     */
    private static VoiceService voice() {
        return (VoiceService) GRobotManager.getInstance().getServices("VoiceService");
    }

    @HippyMethod(name = "initVoice")
    public void initVoice(String appId) {
        voice().initVoice(AppContexts.host(), appId);
    }

    /** Resolves true when the voice engine records, false when the game does. */
    @HippyMethod(name = "startRecode")
    public void startRecode(Promise promise) {
        // The flag is set before the service call and stays true even when the service returns
        // false, so a later onPause still cancels.
        recording = true;
        // This module is passed as the VoiceCallback, so speech results arrive in onSpeechToText.
        promise.resolve(voice().startRecode(this));
    }

    /** expected 1 cancels: the recording's speech result is then dropped. */
    @HippyMethod(name = "stopRecord")
    public void stopRecord(int expected) {
        recording = false;
        voice().stopRecord(expected);
    }

    @HippyMethod(name = "pollVoice")
    public void pollVoice() {
        voice().pollVoice();
    }

    @HippyMethod(name = "playVoice")
    public void playVoice(String path, String requestId) {
        if (path != null && (path.startsWith("http://") || path.startsWith("https://"))) {
            // The player and its listener are built once and reused. The listener reads
            // playRequestId when an event fires, so each event carries the id of the latest
            // playVoice call.
            if (musicPlayer == null) {
                musicPlayer = new MusicPlayer(AppContexts.host());
                musicPlayer.listener(type -> {
                    HippyMap event = new HippyMap();
                    event.pushInt("type", type);
                    event.pushString("requestId", playRequestId);
                    send("onMusicPlayerEvent", event);
                });
            }
            playRequestId = requestId;
            musicPlayer.playOnline(path);
            return;
        }
        voice().playVoice(path, requestId);
    }

    @HippyMethod(name = "stopVoice")
    public void stopVoice() {
        // Both players are stopped, since either one may be playing.
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
        voice().stopVoice();
    }

    @Override
    public void onSpeechToText(JSONObject result) {
        HippyMap event = new HippyMap();
        // A missing code becomes 0 and a missing result becomes an empty string.
        event.pushInt("code", result.optInt("code"));
        event.pushString("result", result.optString("result"));
        send("onSpeechToText", event);
    }

    private void send(String name, HippyMap params) {
        // Events go out by name through the JS EventDispatcher module, so JS must listen for the
        // same name.
        hippyContext.getModuleManager().getJavaScriptModule(EventDispatcher.class).receiveNativeEvent(name, params);
    }

    public void onPause() {
        TLog.d(TAG, "onPause, recording=" + recording);
        // A running recording is cancelled with expected 1, which drops its speech result, before
        // playback stops.
        if (recording) {
            stopRecord(1);
        }
        stopVoice();
    }

    public void onResume() {
        TLog.d(TAG, "onResume");
    }

    @Override
    public void destroy() {
        super.destroy();
        // Clearing the field lets a later playVoice build a new player.
        if (musicPlayer != null) {
            musicPlayer.destroy();
            musicPlayer = null;
        }
    }
}
