// Stand-in for CrashSight's platform helper: the game's current activity, else the application.
package com.uqm.crashsight.core.api;

import android.app.ActivityThread;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class CrashSightPlatform {
    public static Context getActivity() {
        return UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity : ActivityThread.currentApplication();
    }
}
