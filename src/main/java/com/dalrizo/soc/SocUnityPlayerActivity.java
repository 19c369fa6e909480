package com.dalrizo.soc;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity's activity with the game's hooks: the device info is handed on before Unity builds its
 * command line, and every launch or new intent goes to HandleInitializedIntent.
 */
public class SocUnityPlayerActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        onUnityDeviceInfo(getDeviceInfo());
        UnityPlayer.currentActivity = this;
        super.onCreate(savedInstanceState);
        HandleInitializedIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        HandleInitializedIntent(intent);
    }

    /** "k=v|k=v": DeviceName is the graphics device, here the board's hardware name. */
    protected String getDeviceInfo() {
        return "DeviceName=" + Build.HARDWARE + "|ProcessorCount=" + Runtime.getRuntime().availableProcessors();
    }

    protected void onUnityDeviceInfo(String deviceInfo) {
    }

    public void HandleInitializedIntent(Intent intent) {
    }
}
