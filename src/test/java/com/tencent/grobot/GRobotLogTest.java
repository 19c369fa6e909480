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
import com.tencent.grobot.system.MultiProcessHelper;
import com.tencent.up.nb.core.utils.TLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 24: the game's printLog, and the log lines of another process relayed by MultiProcessService. */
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
}
