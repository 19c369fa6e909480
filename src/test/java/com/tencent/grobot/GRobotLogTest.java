/*
 * Checks, under Robolectric, where log lines end up. The game's printLog goes to ApiLog's
 * delegator until GRobot.initFFI has run, and to the native logger after that. Lines from TLog
 * reach the native logger only once the multi-process service is bound and the main looper has
 * run. FFI's init, config prefetch and release each leave a line under the libgrobot_dynamic tag.
 * newStart resets the static state between steps, and the finally blocks undo delegators and
 * system properties, because every test shares one JVM.
 */
package com.tencent.grobot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.common.ApiLog;
import com.tencent.grobot.api.service.MultiProcessService;
import com.tencent.grobot.sdkfix.impl.PatchLog;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.system.MultiProcessHelper;
import com.tencent.up.nb.core.utils.TLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 24: the game's printLog, the log lines of another process relayed by MultiProcessService, and the
 * native logger behind FFI that GRobot's impl starts.
 */
@RunWith(RobolectricTestRunner.class)
public class GRobotLogTest {
    /** The game's process starts anew (tests share one JVM): the impl not loaded, the native logger stopped. */
    static void newStart() throws Exception {
        // The impl field is static, so clearing it by reflection makes the next initFFI load it
        // again. If the field does not exist, this throws NoSuchFieldException and every test
        // calling newStart fails.
        Field impl = GRobot.class.getDeclaredField("impl");
        impl.setAccessible(true);
        impl.set(null, null);
        // Releasing the native logger and then clearing ShadowLog lets a test find its own init
        // line first under libgrobot_dynamic, which ffiLogsAndFetchesLogConfig reads with get(0).
        FFI.release();
        ApiLog.setLogDelegator(null);
        PatchLog.setLogDelegator(null);
        ShadowLog.clear();
    }

    @Test
    public void printLogAndRelay() throws Exception {
        // The game is set up before newStart, so any impl loaded during startup is dropped and its
        // log lines are cleared before this test's checks.
        SocMainActivity game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        newStart();
        List<String> lines = new ArrayList<>();
        // Each line is written as priority, tag and message joined by single spaces, the same
        // shape the first assertion builds with Log.WARN.
        ApiLog.setLogDelegator((prio, tag, msg, t) -> lines.add(prio + " " + tag + " " + msg));
        try {
            // Before the impl loads, the game's lines go to ApiLog; after, to the native logger.
            GRobot.printLog(Log.WARN, "GameScript", "from lua");
            assertTrue(lines.contains(Log.WARN + " GameScript from lua"));
            GRobot.initFFI();
            GRobot.printLog(Log.WARN, "GameScript", "after load");
            assertTrue(nativeLogged("LogNative 3 GameScript after load"));

            // The web page's process binds the service; its lines reach the main process's log.
            MultiProcessService service = Robolectric.setupService(MultiProcessService.class);
            // Binding to this component hands back the service's own binder, so the helper created
            // next connects in-process instead of to a real second process.
            shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(game, MultiProcessService.class), service.onBind(new Intent()));
            MultiProcessHelper.getInstance();
            TLog.i("WebPage", "before connect");
            // The connection callback runs only when the main looper idles, so the line logged
            // before this point must be missing from the native log and the one after it must be
            // present.
            shadowOf(Looper.getMainLooper()).idle();
            TLog.e("WebPage", "after connect");
            assertFalse(nativeLogged("LogNative 2 WebPage before connect"));
            assertTrue(nativeLogged("LogNative 4 WebPage after connect"));
        } finally {
            // Resets the helper singleton so later tests start without it.
            MultiProcessHelper.destroyInstance();
            ApiLog.setLogDelegator(null);
            PatchLog.setLogDelegator(null);
        }
    }

    /**
     * Compares whole messages, not prefixes.
     */
    private static boolean nativeLogged(String text) {
        return ShadowLog.getLogsForTag("libgrobot_dynamic").stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void ffiLogsAndFetchesLogConfig() throws Exception {
        Robolectric.buildActivity(SocMainActivity.class).setup();
        newStart();
        // These properties drive the open mode and fallback URL that fetchLogConfig is expected to
        // report; they are cleared in finally so no other test sees them.
        System.setProperty("grobot.logger.openMode", "2");
        System.setProperty("grobot.logger.fallbackUrl", "https://fallback.example/h5");
        try {
            FFI.setMsdkParams("{\"debugLog\":\"1\"}");
            GRobot.initFFI();
            // The first native line must be the init, which holds only because newStart released
            // the logger; the pattern accepts any directory ending in /grobot/log.
            assertTrue(ShadowLog.getLogsForTag("libgrobot_dynamic").get(0).msg.matches("InitLogNative .*/grobot/log 1"));
            // Lines kept before init reach the native logger.
            assertTrue(nativeLogged("LogNative 2 ApiLog ---Start dump log history"));

            GRobot.prefetchLogConfig("{\"user_log_config\":{}}");
            assertTrue(nativeLogged("PrefetchLoggerNative {\"user_log_config\":{}}"));
            FFI.fetchLogConfig(true, false);
            assertEquals(Logger.GalateaOpenMode.WebLayer, FFI.GetCurOpenMode());
            assertEquals("https://fallback.example/h5", FFI.GetCurFallbackH5Url());

            // Releasing twice must stop the native logger once: a second StopLog line makes the
            // count 2 and fails.
            FFI.release();
            FFI.release();
            assertEquals(1, ShadowLog.getLogsForTag("libgrobot_dynamic").stream().filter(l -> l.msg.equals("StopLog")).count());
        } finally {
            ApiLog.setLogDelegator(null);
            PatchLog.setLogDelegator(null);
            System.clearProperty("grobot.logger.openMode");
            System.clearProperty("grobot.logger.fallbackUrl");
        }
    }
}
