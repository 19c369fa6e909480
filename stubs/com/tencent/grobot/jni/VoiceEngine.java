// Stand-in for the game's voice engine switch: GVoice turned off.
package com.tencent.grobot.jni;

import android.util.Log;

public class VoiceEngine {
    public static boolean enabled = true;

    public static void disableGVoice() {
        enabled = false;
        Log.i("VoiceEngine", "disableGVoice");
    }
}
