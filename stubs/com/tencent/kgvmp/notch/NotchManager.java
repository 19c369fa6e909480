// Stand-in for the notch SDK (a device service): reads the display cutout of the window insets.
package com.tencent.kgvmp.notch;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.DisplayCutout;
import android.view.WindowInsets;

/**
 * getNotchSize and getSafeDisplay need a non-null display cutout (see hasNotchSupport); notchInfo
 * reads "none" until getNotchSize runs.
 */
public class NotchManager {
    private static final NotchManager instance = new NotchManager();
    private String notchInfo = "none";

    public static NotchManager getInstance() {
        return instance;
    }

    public void createNotchSupport(Context context) {
    }

    public boolean hasNotchSupport(Context context, WindowInsets insets) {
        return insets.getDisplayCutout() != null;
    }

    public void getNotchSize(Context context, WindowInsets insets) {
        DisplayCutout c = insets.getDisplayCutout();
        notchInfo = c.getSafeInsetLeft() + "," + c.getSafeInsetTop() + "," + c.getSafeInsetRight() + "," + c.getSafeInsetBottom();
    }

    public Rect getSafeDisplay(Context context, WindowInsets insets) {
        DisplayCutout c = insets.getDisplayCutout();
        DisplayMetrics m = context.getResources().getDisplayMetrics();
        return new Rect(c.getSafeInsetLeft(), c.getSafeInsetTop(), m.widthPixels - c.getSafeInsetRight(), m.heightPixels - c.getSafeInsetBottom());
    }

    public String getNotchInfo() {
        return notchInfo;
    }
}
