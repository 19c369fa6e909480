/*
 * Checks that the game's activity attaches the assistant SDK on create. The activity becomes the
 * host context, the patch manager gets an app context, and lifecycle listeners hear resume and
 * pause with a true flag. Init params saved by the game come back on the next create.
 */
package com.tencent.grobot;

import static org.junit.Assert.*;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.api.system.LifeCycle;
import com.tencent.grobot.sdkfix.PatchManager;
import com.tencent.grobot.sdkfix.impl.RDeliveryPatchFetcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 17: the game's activity attaches the assistant through GRobotLifecycleListener. */
@RunWith(RobolectricTestRunner.class)
public class GRobotAttachTest {
    @Test
    public void gameActivityAttachesAssistant() {
        List<String> calls = new ArrayList<>();
        LifeCycle.Listener page = new LifeCycle.Listener() {
            @Override public void onResume(boolean galatea) { calls.add("resume " + galatea); }
            @Override public void onPause(boolean galatea) { calls.add("pause " + galatea); }
        };
        LifeCycle.put(page);
        ActivityController<SocMainActivity> game = Robolectric.buildActivity(SocMainActivity.class).setup();
        assertSame(game.get(), AppContexts.host());
        assertNotNull(PatchManager.getAppContext());
        // The patch fetch carries the game id of the manifest.
        assertTrue(RDeliveryPatchFetcher.getLastResHubParams().contains("msdk_game_id=1000"));

        // Params saved by the game's script come back on the next create, over the in-memory ones.
        GRobot.setSdkInitExParams(new GRobot.SdkInitExParams("g1", "o1", true));
        // Only the in-memory copy changes; the saved params stay as set above.
        GRobot.getSdkInitExParams().gameId = "changed";
        game.pause();
        ActivityController<SocMainActivity> next = Robolectric.buildActivity(SocMainActivity.class).setup();
        assertSame(next.get(), AppContexts.host());
        assertEquals("g1", GRobot.getSdkInitExParams().gameId);
        assertTrue(GRobot.getSdkInitExParams().isDebugEnv);
        LifeCycle.remove(page);
        // The first setup resumes, the pause follows, and the second setup resumes again; removing
        // the listener before this check keeps later calls out.
        assertEquals(Arrays.asList("resume true", "pause true", "resume true"), calls);
    }
}
