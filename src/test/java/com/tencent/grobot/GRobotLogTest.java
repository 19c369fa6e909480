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

import java.util.ArrayList;
import java.util.List;

/**
 * Job 24: the game's printLog, the log lines of another process relayed by MultiProcessService, and the
 * native logger behind FFI (called directly: GRobotImpl, which joins it to GRobot, comes with the sessions).
 */
@RunWith(RobolectricTestRunner.class)
public class GRobotLogTest {
    @Test
    public void printLogAndRelay() {
        SocMainActivity game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        List<String> lines = new ArrayList<>();
        ApiLog.setLogDelegator((prio, tag, msg, t) -> lines.add(prio + " " + tag + " " + msg));
        try {
            GRobot.printLog(Log.WARN, "GameScript", "from lua");
            assertTrue(lines.contains(Log.WARN + " GameScript from lua"));

            // The web page's process binds the service; its lines reach the main process's log.
            MultiProcessService service = Robolectric.setupService(MultiProcessService.class);
            shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(
                    new ComponentName(game, MultiProcessService.class), service.onBind(new Intent()));
            MultiProcessHelper.getInstance();
            TLog.i("WebPage", "before connect");
            shadowOf(Looper.getMainLooper()).idle();
            TLog.e("WebPage", "after connect");
            assertFalse(lines.contains(Log.INFO + " WebPage before connect"));
            assertTrue(lines.contains(Log.ERROR + " WebPage after connect"));
        } finally {
            MultiProcessHelper.destroyInstance();
            ApiLog.setLogDelegator(null);
        }
    }

    private static boolean nativeLogged(String text) {
        return ShadowLog.getLogsForTag("libgrobot_dynamic").stream().anyMatch(l -> l.msg.equals(text));
    }

    @Test
    public void ffiLogsAndFetchesLogConfig() {
        Robolectric.buildActivity(SocMainActivity.class).setup();
        System.setProperty("grobot.logger.openMode", "2");
        System.setProperty("grobot.logger.fallbackUrl", "https://fallback.example/h5");
        try {
            FFI.init("{\"debugLog\":\"1\"}");
            assertTrue(ShadowLog.getLogsForTag("libgrobot_dynamic").get(0).msg.matches("InitLogNative .*/grobot/log 1"));
            // Lines kept before init reach the native logger, and so do the game's.
            assertTrue(nativeLogged("LogNative 2 ApiLog ---Start dump log history"));
            GRobot.printLog(Log.WARN, "GameScript", "from lua");
            assertTrue(nativeLogged("LogNative 3 GameScript from lua"));

            FFI.prefetchConfig("{\"user_log_config\":{}}");
            assertTrue(nativeLogged("PrefetchLoggerNative {\"user_log_config\":{}}"));
            FFI.fetchLogConfig(true, false);
            assertEquals(Logger.GalateaOpenMode.WebLayer, FFI.GetCurOpenMode());
            assertEquals("https://fallback.example/h5", FFI.GetCurFallbackH5Url());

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
