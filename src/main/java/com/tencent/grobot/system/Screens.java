/*
 * Detects whether the host activity's window has a display cutout and measures it in dip. Results
 * are cached in a lazily created singleton and in the "settings_grobot" shared preferences, so
 * later calls, and later runs, can skip the inset lookup. isNotch gates both size methods, and
 * each returns zeros when it reports false. Cached answers are read through the host context. A
 * fresh measurement needs the host activity's decor view to have root insets. Until it has them,
 * calls return false or 0 without caching anything, so a later call tries again.
 */
package com.tencent.grobot.system;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.common.ViewUtils;
import com.tencent.up.nb.core.utils.TLog;

import java.util.List;

public class Screens {

  private static final String TAG = "Screens";

  /**
   * Marks a value as unknown; both cached fields start at it, and any value above it counts as a
   * known answer.
   */
  private static final int INVALID_NOTCH = -1;

  // 0 means a notch is present, 1 means none, -1 means not yet known
  public int isNotch = INVALID_NOTCH;

  /**
   * Cutout depth in dip as measured by notchSize, or -1 until it has been measured or loaded from
   * preferences.
   */
  public int notchSize = INVALID_NOTCH;

  private Screens() {
  }

  /**
   * Looks in three places in turn: the in-memory field, then the stored "is_notch" preference,
   * then the live cutout of the host activity. For example, a stored 0 returns true without
   * touching the activity at all.
   */
  public static boolean isNotch() {
    if (Holder.INSTANCE.isNotch == INVALID_NOTCH) {
      Context context = AppContexts.host();
      if (context != null) {
        SharedPreferences preferences = context
            .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        // A missing key yields -1, so control falls through to the live measurement below.
        Holder.INSTANCE.isNotch = preferences.getInt("is_notch", INVALID_NOTCH);
      } else {
        TLog.d(TAG, "isNotch, no context");
      }
    }

    // Both 0 and 1 are cached answers, and the test is "greater than -1" so that either one
    // short-circuits.
    if (Holder.INSTANCE.isNotch > INVALID_NOTCH) {
      boolean already = Holder.INSTANCE.isNotch == 0;
      TLog.d(TAG, "isNotch, already ret=" + already);
      return already;
    }

    Context context = AppContexts.hostActivity();
    if (context instanceof Activity) {
      View rootView = ((Activity) context).getWindow().getDecorView();
      if (rootView == null) {
        TLog.d(TAG, "isNotch, no decorView.");
        return false;
      }
      // getRootWindowInsets gives null while the view is not attached to a window; these early
      // returns leave isNotch at -1 so the next call tries again.
      WindowInsets insets = rootView.getRootWindowInsets();
      if (insets == null) {
        TLog.d(TAG, "isNotch, no insets");
        return false;
      }
      DisplayCutout displayCutout = insets.getDisplayCutout();
      if (displayCutout == null) {
        TLog.d(TAG, "isNotch, no cutout");
        return false;
      }
      final List<Rect> rect = displayCutout.getBoundingRects();
      // A cutout whose bounding-rect list is null or empty counts as no notch and is cached as 1.
      boolean has = !(rect == null || rect.size() == 0);
      Holder.INSTANCE.isNotch = has ? 0 : 1;
      if (context != null) {
        SharedPreferences.Editor editor = context
            .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE)
            .edit();
        editor.putInt("is_notch", Holder.INSTANCE.isNotch).apply();
      }
      TLog.d(TAG, "isNotch, ret=" + has);
      return has;
    } else {
      TLog.d(TAG, "isNotch, no act");
    }
    return false;
  }

  @Deprecated
  public static int notchSize() {
    // When there is no notch the size is 0 and nothing is stored under "notch_size".
    if (!isNotch()) {
      TLog.d(TAG, "notchSize, no notch");
      return 0;
    }
    if (Holder.INSTANCE.notchSize == INVALID_NOTCH) {
      Context context = AppContexts.host();
      if (context != null) {
        SharedPreferences preferences = context
            .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE);
        Holder.INSTANCE.notchSize = preferences.getInt("notch_size", INVALID_NOTCH);
      } else {
        TLog.d(TAG, "notchSize, no context");
      }
    }

    // A cached size of 0 is a valid answer and is returned as it is.
    if (Holder.INSTANCE.notchSize > INVALID_NOTCH) {
      TLog.d(TAG, "notchSize, already ret=" + Holder.INSTANCE.notchSize);
      return Holder.INSTANCE.notchSize;
    }

    Context context = AppContexts.hostActivity();
    if (context instanceof Activity) {
      View rootView = ((Activity) context).getWindow().getDecorView();
      if (rootView == null) {
        TLog.d(TAG, "notchSize, no decorView.");
        return 0;
      }
      WindowInsets insets = rootView.getRootWindowInsets();
      if (insets == null) {
        TLog.d(TAG, "notchSize, no insets");
        return 0;
      }
      DisplayCutout displayCutout = insets.getDisplayCutout();
      if (displayCutout == null) {
        TLog.d(TAG, "notchSize, no cutout");
        return 0;
      }
      // Uses the first non-zero safe inset in the order top, left, right, bottom. For example, top
      // 0, left 88 px and right 88 px uses left, and right is ignored.
      final int top = displayCutout.getSafeInsetTop();
      if (top != 0) {
        Holder.INSTANCE.notchSize = ViewUtils.px2dip(context, displayCutout.getSafeInsetTop());
      } else if (displayCutout.getSafeInsetLeft() != 0) {
        Holder.INSTANCE.notchSize = ViewUtils
            .px2dip(context, displayCutout.getSafeInsetLeft());
      } else if (displayCutout.getSafeInsetRight() != 0) {
        Holder.INSTANCE.notchSize = ViewUtils
            .px2dip(context, displayCutout.getSafeInsetRight());
      } else {
        Holder.INSTANCE.notchSize = ViewUtils
            .px2dip(context, displayCutout.getSafeInsetBottom());
      }

      if (context != null) {
        SharedPreferences.Editor editor = context
            .getSharedPreferences("settings_grobot", Context.MODE_PRIVATE)
            .edit();
        editor.putInt("notch_size", Holder.INSTANCE.notchSize).apply();
      }
      TLog.d(TAG, "notchSize, ret=" + Holder.INSTANCE.notchSize);
      return Holder.INSTANCE.notchSize;
    } else {
      TLog.d(TAG, "notchSize, no act");
    }
    return 0;
  }

  /**
   * Unlike notchSize, this reads the live cutout on every call and caches nothing. It returns all
   * four insets in dip, or four zeros when there is no notch or no insets are available.
   */
  public static int[] notchSizeCompat() {
    if (!isNotch()) {
      TLog.d(TAG, "notchSizeCompat, no notch");
      return new int[]{0, 0, 0, 0};
    }
    Context context = AppContexts.hostActivity();
    if (context instanceof Activity) {
      View rootView = ((Activity) context).getWindow().getDecorView();
      if (rootView == null) {
        TLog.d(TAG, "notchSizeCompat, no decorView.");
        return new int[]{0, 0, 0, 0};
      }
      WindowInsets insets = rootView.getRootWindowInsets();
      if (insets == null) {
        TLog.d(TAG, "notchSizeCompat, no insets");
        return new int[]{0, 0, 0, 0};
      }
      DisplayCutout displayCutout = insets.getDisplayCutout();
      if (displayCutout == null) {
        TLog.d(TAG, "notchSizeCompat, no cutout");
        return new int[]{0, 0, 0, 0};
      }
      // The index order is left, top, right, bottom, which differs from the top-first priority
      // that notchSize uses.
      int[] insetSize = new int[4];
      insetSize[0] = ViewUtils.px2dip(context, displayCutout.getSafeInsetLeft());
      insetSize[1] = ViewUtils.px2dip(context, displayCutout.getSafeInsetTop());
      insetSize[2] = ViewUtils.px2dip(context, displayCutout.getSafeInsetRight());
      insetSize[3] = ViewUtils.px2dip(context, displayCutout.getSafeInsetBottom());
      return insetSize;
    } else {
      TLog.d(TAG, "notchSizeCompat, no act");
    }
    return new int[]{0, 0, 0, 0};
  }

  /**
   * The singleton is created when INSTANCE is first accessed, through JVM class initialization;
   * the two fields are read and written without locking.
   */
  private static final class Holder {

    public static final Screens INSTANCE = new Screens();
  }
}
