/*
 * Reads the display size, brightness and screen-off timeout settings, and total memory, from the
 * context on every call. Nothing is cached, so each getter returns the value current at the time
 * of the call.
 */
package com.dalrizo.soc;

import android.app.ActivityManager;
import android.content.Context;
import android.provider.Settings;

/** Device figures that the compatibility rules test. */
public class PlatformDeviceInfo {
    private final Context context;

    public PlatformDeviceInfo(Context context) {
        this.context = context;
    }

    public int getDisplayWidth() {
        // Pixels, as the context's resources report them at call time.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public int getDisplayHeight() {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** 0..255, or -1 when the setting is missing. */
    public int getBrightnessLevel() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
    }

    /** Milliseconds, or -1 when the setting is missing. */
    public int getScreenTimeout() {
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    /** Bytes. */
    public long getTotalRam() {
        // getMemoryInfo fills this object in place, and only totalMem is read from it.
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info.totalMem;
    }
}
