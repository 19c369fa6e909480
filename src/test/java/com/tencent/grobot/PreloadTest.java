package com.tencent.grobot;

import static com.tencent.grobot.biz.TestServer.logged;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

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
}
