/*
 * Drives OtherBusiness.open and close against TestServer and checks what the game sees. That
 * covers the nbOpenCallback and nbCloseCallback lines under the libgrobot tag, the activity
 * started for a module, and the keys written to the settings_grobot preferences. Each test gets a
 * new server and game activity from setUp, with the bundle served at /o.zip. Results arrive later,
 * so they are waited for with await, which also runs the main looper between checks.
 */
package com.tencent.grobot.biz;

import static com.tencent.grobot.biz.TestServer.await;
import static com.tencent.grobot.biz.TestServer.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.biz.other.OtherBusiness;
import com.tencent.up.nb.core.NBBaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

/** Jobs 25 and 27: the game opens and closes another NB module; its pack host must be on the daily whitelist. */
@RunWith(RobolectricTestRunner.class)
public class OtherBusinessTest {
    private TestServer server;
    private SharedPreferences sp;
    /**
     * Started activities and registered receivers land in this shadow whichever component started
     * or registered them, so one queue serves all checks.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Building the game activity first gives the SDK its context; the preferences opened from
        // it are where module URLs and the whitelist check are recorded.
        sp = Robolectric.buildActivity(SocMainActivity.class).setup().get().getSharedPreferences("settings_grobot", 0);
        server.files.put("/o.zip", TestServer.BUNDLE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A session for a module whose pack is at url, carrying the md5 of BUNDLE; a url whose path is
     * not in files gets a 404 and so a failed download.
     */
    private static String session(String module, String url) {
        return "{\"moduleId\":\"" + module + "\",\"moduleName\":\"" + module + "\",\"url\":\"" + url
                + "\",\"md5\":\"" + TestServer.md5(TestServer.BUNDLE) + "\"}";
    }

    @Test
    public void openInCoreActivityOnceThenClose() {
        // An empty moduleId is refused with 1102 straight away, without waiting on any server.
        OtherBusiness.open("{\"moduleId\":\"\",\"moduleName\":\"m1\"}");
        assertTrue(logged("libgrobot", "nbOpenCallback 1102 moduleId/moduleName is empty"));

        // The module's own server names its pack.
        server.files.put("/other/m1", ("{\"url\":\"https://update-service.example/o.zip\",\"pack_md5\":\""
                + TestServer.md5(TestServer.BUNDLE) + "\"}").getBytes());
        // requestUrl points at the module's own config path, whose answer names /o.zip; with
        // newActivity false the module is still expected to open in CoreActivity.
        OtherBusiness.open("{\"moduleId\":\"m1\",\"moduleName\":\"m1\",\"type\":1,\"newActivity\":false,\"requestUrl\":\"https://update-service.example/other/m1\"}");
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so the lambda stores it in the
        // array for the build below.
        await(() -> (next[0] = app.getNextStartedActivity()) != null);
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class, next[0]).setup().get();
        assertTrue(core.getSupportFragmentManager().findFragmentByTag("TAG_OTHER_FG") instanceof NBBaseFragment);
        // Its close receiver takes only the app's own broadcasts.
        assertTrue(app.getRegisteredReceivers().stream().anyMatch(w -> w.intentFilter.hasAction("com.tencent.grobot.internal.action_close")
                && (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
        assertTrue(logged("libgrobot", "nbOpenCallback 0"));

        // Opened again: the cached pack is shown at once, and its refresh (already local) opens no second screen.
        OtherBusiness.open(session("m1", "https://update-service.example/o.zip"));
        await(() -> logged("libgrobot_dynamic", "LogNative 1 m1-OtherEnterManager jump at second time"));
        // Exactly one activity is started: the first call takes it and the second finds the queue
        // empty.
        assertNotNull(app.getNextStartedActivity());
        assertNull(app.getNextStartedActivity());

        OtherBusiness.close("m1");
        // close is expected to finish the open CoreActivity; await keeps running the looper until
        // it does.
        await(core::isFinishing);
        assertTrue(logged("libgrobot", "nbCloseCallback 0"));
    }

    @Test
    public void anotherModulesDownloadLeavesThisOnesWaiting() {
        // m1's pack comes late; m3's fails at once (nothing listens on port 1) and is m3's alone.
        server.delay = 500;
        // With every answer held 500 ms, m1's download is still pending when m3's fails, and the
        // single 1104 line shows the failure was reported for m3 only.
        OtherBusiness.open(session("m1", "https://update-service.example/o.zip"));
        OtherBusiness.open(session("m3", "https://update-service.example:1/o.zip"));
        await(() -> app.getNextStartedActivity() != null);
        // The url_module_m1 key shows m1's download was still recorded for it.
        assertTrue(sp.contains("url_module_m1"));
        assertEquals(1, ShadowLog.getLogsForTag("libgrobot").stream().filter(l -> l.msg.startsWith("nbOpenCallback 1104")).count());
    }

    @Test
    public void whitelistAllowsAndRefusesPackHosts() {
        // The whitelist holds the md5 of a host joined with a fixed suffix, one per line; only
        // m1's pack host is listed.
        server.files.put("/sdk/setting/whitelist_v2", (Encrypt.md5("update-service.example_nbValidHost") + "\n").getBytes());
        // The first open fetches the whitelist (its pack is missing: 1104 to the game).
        OtherBusiness.open(session("m0", "https://update-service.example/none.zip"));
        // check_security appears once the whitelist has been fetched and checked.
        await(() -> sp.contains("check_security") && logged("libgrobot", "nbOpenCallback 1104"));

        OtherBusiness.open(session("m2", "https://report.example/o.zip"));
        await(() -> sp.contains("url_module_m2"));
        // m2's URL is stored, but no activity starts because its host is not on the whitelist.
        assertNull(app.getNextStartedActivity());

        OtherBusiness.open(session("m1", "https://update-service.example/o.zip"));
        await(() -> app.getNextStartedActivity() != null);
        // The later opens reuse the whitelist already fetched, so the server sees a single request
        // for it.
        assertEquals(1, server.hits("/sdk/setting/whitelist_v2"));
    }
}
