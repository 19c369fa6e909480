package com.tencent.grobot;

import static com.tencent.grobot.biz.TestServer.await;
import static com.tencent.grobot.biz.TestServer.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.biz.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.stream.Collectors;

/**
 * Job 20: GRobot.preload downloads the pack the game's remote config names and fetches the user's log
 * config, at most once an hour. The servers answer on 127.0.0.1:443 (the test JVM's hosts file
 * resolves the code's host names there).
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    private static final byte[] PACK = "pack bytes".getBytes();
    private TestServer server;

    @Before
    public void serve() throws Exception {
        server = new TestServer();
        server.files.put("/pack.zip", PACK);
        server.files.put("/native/pack/config",
                "{\"errCode\":0,\"data\":{\"user_log_config\":{\"start_time\":\"1\",\"end_time\":\"2\"}}}".getBytes());
    }

    @After
    public void stop() {
        server.stop();
        System.clearProperty("grobot.remote.XYPackageURL");
        System.clearProperty("grobot.remote.XYPackageMD5");
    }

    @Test
    public void preloadPackAndLogConfig() throws Exception {
        System.setProperty("grobot.remote.XYPackageURL", "https://127.0.0.1/pack.zip");
        System.setProperty("grobot.remote.XYPackageMD5", Encrypt.md5(new java.io.ByteArrayInputStream(PACK)));
        SocMainActivity game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        GRobot.setSdkInitExParams(new GRobot.SdkInitExParams("g1", "o1", false));
        SharedPreferences sp = game.getSharedPreferences("settings_grobot", 0);

        GRobot.preload();
        // The config's dates are set, so it goes on to the native logger (GRobot.prefetchLogConfig).
        String prefetched = "PrefetchLoggerNative {\"user_log_config\":{\"start_time\":\"1\",\"end_time\":\"2\"}}";
        for (int i = 0; i < 100 && !(sp.contains("default_md5_module_GRobotSDK") && logged("libgrobot_dynamic", prefetched)); i++) {
            Thread.sleep(100);
        }
        assertTrue(logged("libgrobot_dynamic", prefetched));
        assertEquals("https://127.0.0.1/pack.zip", sp.getString("default_url_module_GRobotSDK", ""));
        assertTrue(server.requests.contains("/native/pack/config?appKey=YOUR_APP_KEY&gameId=g1&openId=o1&system=Android"));

        // Within the hour the log config is not asked again.
        GRobot.preload();
        assertTrue(logged("LogConfigPreloader", "frequency control"));
        assertEquals(1, server.hits("/native/pack/config"));
    }

    @Test
    public void initOpensNothing() {
        SocMainActivity game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        String config = "{\"gameId\":\"g1\",\"openid\":\"o1\"}";
        // GRobot.init(config) opens nothing and tells the game nothing: with no pack at all, with a forced pack,
        // and with a pack server that answers after the fetch time-out (the pack is local by then).
        GRobot.init(config);
        await(() -> logged("libgrobot_dynamic", "LogNative 4 GRobotSDK-XYBaseBusiness v1 loader failed"));
        server.packV2("/b.zip", true);
        GRobot.init(config);
        await(() -> logged("libgrobot_dynamic", "LogNative 1 GRobotSDK-XYBaseBusiness onNBPackageDownloadSucc"));
        server.delay = 1000;
        GRobot.init(config);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the time-out runs on Robolectric's clock
        // The late answer is handled too.
        await(() -> ShadowLog.getLogsForTag("libgrobot_dynamic").stream().filter(l -> l.msg.contains("onNBPackageDownloadSucc")).count() == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("libgrobot_dynamic", "LogNative 2 GRobotSDK-XYBaseBusiness Fetch timed out"));
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        assertNull(game.getWindow().getDecorView().findViewWithTag("TAG_XY_FG"));
        assertEquals("[]", ShadowLog.getLogsForTag("libgrobot").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("globalCallback") || m.startsWith("onGRobot")).collect(Collectors.toList()).toString());

        server.delay = 0;
        GRobot.showNativeView(config);
        await(() -> game.getWindow().getDecorView().findViewWithTag("TAG_XY_FG") != null);
        assertEquals(1, server.hits("/b.zip"));
    }
}
