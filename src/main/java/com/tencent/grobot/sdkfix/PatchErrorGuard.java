/*
 * Decides whether a patch directory may be loaded, using the last applied directory and a crash
 * count kept in SharedPreferences, and counts crashes that happen soon after a patch is applied. A
 * caller checks isSafePatchable before loading and calls onPatchApplied afterwards. onPatchApplied
 * installs Java and native crash hooks and posts a main-thread task that removes them and clears
 * the count after DEFAULT_TIMEOUT_MS. A crash inside that window reaches onCrash through the
 * static onCrashHappened and raises the stored count. On a later launch the same directory is
 * refused once the count reaches MAX_FAILURE_COUNT.
 */
package com.tencent.grobot.sdkfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.grobot.sdkfix.impl.PatchLog;

import java.lang.ref.WeakReference;

/**
 * 补丁出错保护.
 * 记录最近应用的补丁目录和连续崩溃次数(last_patch_dir和continus_crash_count)。
 *
 * <p>按如下条件判断补丁是否可用:
 * <ul>
 * <li>如果补丁目录与记录的目录不一致，则可用</li>
 * <li>如果连续崩溃次数大于等于MAX_FAILURE_COUNT, 则不可用</li>
 * <li>除上述以外可用</li>
 * </ul>
 *
 * <p>补丁应用后开启java和native崩溃捕获，捕获到崩溃时连续崩溃次数+1；
 * 超时后关闭捕获并清除连续崩溃次数。
 */
public class PatchErrorGuard {

  // 记录最新应用的补丁目录
  private static final String KEY_LAST_PATCH_DIR = "last_patch_dir";
  // 当前已经持续崩溃的次数
  private static final String KEY_CONTINUES_CRASH_COUNT = "continus_crash_count";

  private static final String PREF_NAME = "patch_error_guards";
  private static final String TAG = "PatchErrorGuards";
  // 补丁应用后捕获崩溃的超时时间ms
  private static final long DEFAULT_TIMEOUT_MS = 10000;
  // 最大连续崩溃允许次数
  private static final int MAX_FAILURE_COUNT = 1;
  /**
   * Default handler that was in place before startCatchJavaCrash replaced it; it is called after
   * each recorded crash and restored by stopCatchJavaCrash.
   */
  private static Thread.UncaughtExceptionHandler originalCrashHandler;
  private static boolean catchingJavaCrash;

  /**
   * volatile lets getInstance read INSTANCE without locking and still see a fully built object
   * after double-checked creation.
   */
  private volatile static PatchErrorGuard INSTANCE = null;
  // 上一次应用的补丁目录
  private String lastPatchDir;
  // 持续崩溃次数
  private int crashCount;
  private final SharedPreferences prefs;
  // 是否已应用补丁
  private boolean patchApplied = false;
  private static WeakReference<Context> appContext;

  public PatchErrorGuard(Context context) {
    appContext = new WeakReference<Context>(context.getApplicationContext());
    prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Both values are read once here, so the count reflects crashes stored by earlier processes,
    // which is what isSafePatchable judges.
    lastPatchDir = prefs.getString(KEY_LAST_PATCH_DIR, "");
    crashCount = prefs.getInt(KEY_CONTINUES_CRASH_COUNT, 0);
  }

  public synchronized static PatchErrorGuard createInstance(Context context) {
    if (INSTANCE == null) {
      INSTANCE = new PatchErrorGuard(context);
    }
    return INSTANCE;
  }

  public static PatchErrorGuard getInstance() {
    if (INSTANCE == null) {
      // 防止未调用createInstance, 直接使用
      synchronized (PatchErrorGuard.class) {
        if (INSTANCE == null) {
          // Uses PatchManager's context, which throws IllegalStateException if PatchManager.init
          // has not run.
          INSTANCE = new PatchErrorGuard(PatchManager.getAppContext());
        }
      }
    }
    return INSTANCE;
  }

  /**
   * 判断补丁是否安全可用
   *
   * @param patchDir 补丁目录
   * @return true-安全; false-不安全
   */
  public boolean isSafePatchable(String patchDir) {
    if (patchDir == null || patchDir.isEmpty()) {
      // 没有补丁
      return false;
    }

    // A different directory is treated as a new patch and allowed whatever the count; for example,
    // last "A" with count 1 and a request for "B" returns true.
    final boolean isPatchSettingChanged = !patchDir.equals(lastPatchDir);
    if (isPatchSettingChanged) {
      // 补丁目录变化，视为新补丁
      return true;
    }
    // With MAX_FAILURE_COUNT at 1, a single recorded crash under the same directory is enough to
    // refuse it.
    final boolean continueCrash = crashCount >= MAX_FAILURE_COUNT;
    if (continueCrash) {
      PatchLog.e(TAG, "patch %s crashed for %d times, exceed %d, skip", patchDir, crashCount, MAX_FAILURE_COUNT);
    }
    return !continueCrash;
  }

  /**
   * 在补丁包被使用后调用
   * @param patchDir 使用的补丁包
   */
  public boolean onPatchApplied(String patchDir) {
    if (patchDir == null || patchDir.isEmpty()) {
      return false;
    }

    // Switching to a new directory clears the stored count, so crashes of the old patch are not
    // held against the new one.
    if (!patchDir.equals(lastPatchDir)) {
      lastPatchDir = patchDir;
      clearCrashCount();
      prefs.edit().putString(KEY_LAST_PATCH_DIR, patchDir).apply();
    }
    patchApplied = true;

    // 打开捕获崩溃监听
    startCatchCrash();

    // 设置超时hook, 10s内未崩溃，应用是安全的
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // Runs on the main thread DEFAULT_TIMEOUT_MS after applying; a crash before then is already
      // counted, and surviving the window marks the patch as good.
      PatchLog.i(TAG, "stopCatchCrash by timeout");
      // 关闭监听
      stopCatchCrash();
      // 默认为正常的补丁包,重置补丁连续失败次数
      clearCrashCount();
    }, DEFAULT_TIMEOUT_MS);

    return true;
  }

  // 监听到native或java崩溃时调用
  public void onCrash(String message) {
    // 当前在使用热更新的才记录
    if (patchApplied && !lastPatchDir.isEmpty()) {
      // The count is read from preferences rather than the field, and commit writes it
      // synchronously before the crashing process can end.
      int count = prefs.getInt(KEY_CONTINUES_CRASH_COUNT, 0) + 1;
      prefs.edit().putInt(KEY_CONTINUES_CRASH_COUNT, count).commit();
      PatchLog.i(TAG, "onCrash:%s, crash count: %d", message, count);
    } else {
      PatchLog.e(TAG, "onCrash, but patchApplied:%b, patch dir:%s",
          patchApplied, lastPatchDir);
    }
  }

  // 清除连续崩溃次数
  private void clearCrashCount() {
    PatchLog.i(TAG, "clear crash count");
    prefs.edit().remove(KEY_CONTINUES_CRASH_COUNT).apply();
  }

  private static void startCatchCrash() {
    PatchLog.d(TAG, "startCatchCrash");
    // 开启崩溃捕获
    startCatchJavaCrash();
    startCatchNativeCrash();
  }

  private static void startCatchJavaCrash() {
    // 替换默认的java崩溃处理器，处理后交给原处理器；已在捕获时不再替换
    if (catchingJavaCrash) {
      return;
    }
    // The flag keeps a second call from saving this guard's own handler as the original, which
    // would make the chain call itself.
    catchingJavaCrash = true;
    originalCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      Log.e(TAG, "Java crash: " + e.getMessage(), e);
      PatchErrorGuard.onCrashHappened(e.getMessage());

      if (originalCrashHandler != null) {
        // Passing the exception on keeps whatever crash handling was installed before.
        originalCrashHandler.uncaughtException(t, e);
      }
    });
  }

  private static void stopCatchCrash() {
    PatchLog.d(TAG, "stopCatchCrash");
    // 关闭崩溃捕获
    stopCatchJavaCrash();
    stopCatchNativeCrash();
  }

  private static void stopCatchJavaCrash() {
    if (!catchingJavaCrash) {
      return;
    }
    catchingJavaCrash = false;
    // Puts back the handler saved when catching started and drops the saved reference.
    Thread.setDefaultUncaughtExceptionHandler(originalCrashHandler);
    originalCrashHandler = null;
  }

  /**
   * 监听到native或java崩溃时调用，记录崩溃
   *
   * @param reason java或native崩溃的原因
   */
  public static void onCrashHappened(String reason) {
    PatchErrorGuard.getInstance().onCrash(reason);
  }

  private static native void startCatchNativeCrash();

  private static native void stopCatchNativeCrash();
}
