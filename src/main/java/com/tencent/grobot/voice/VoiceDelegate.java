package com.tencent.grobot.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

public class VoiceDelegate {
    /** The request code the record-audio permission is asked with. */
    public static final int REQUEST_VOICE = 100;

    private final Context context;

    public VoiceDelegate(Context context) {
        this.context = context;
    }

    /**
     * Always reports true, regardless of whether the permission is granted.
     */
    public boolean isAvailable() {
        return true;
    }

    public boolean checkVoicePermission() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestVoicePermission() {
        // 使用 Activity 的 requestPermissions 方法
        Activity activity = (Activity) context;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The result is delivered to the activity's onRequestPermissionsResult with
                // request code REQUEST_VOICE.
                activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_VOICE);
            }
        });
    }
}
