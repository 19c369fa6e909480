package com.tencent.grobot;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.dalrizo.soc.SocMainActivity;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.system.Encrypt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Job 20: GRobot.preload downloads the pack the game's remote config names and fetches the user's log
 * config, at most once an hour. The servers answer on 127.0.0.1:443 (the test JVM's hosts file
 * resolves the code's host names there).
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadTest {
    private static final byte[] PACK = "pack bytes".getBytes();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpsServer server;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @Before
    public void serve() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/test-server.p12")) {
            ks.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "testpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            requests.add(ex.getRequestURI().toString());
            byte[] body = ex.getRequestURI().getPath().equals("/pack.zip") ? PACK
                    : ex.getRequestURI().getPath().equals("/native/pack/config")
                    ? "{\"errCode\":0,\"data\":{\"user_log_config\":{\"start_time\":\"1\",\"end_time\":\"2\"}}}".getBytes()
                    : null;
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The test JVM trusts the test server's certificate.
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null);
        trusted.setCertificateEntry("test", ks.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    @After
    public void stop() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
        System.clearProperty("grobot.remote.XYPackageURL");
        System.clearProperty("grobot.remote.XYPackageMD5");
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(text));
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
        assertTrue(requests.contains("/native/pack/config?appKey=YOUR_APP_KEY&gameId=g1&openId=o1&system=Android"));

        // Within the hour the log config is not asked again.
        GRobot.preload();
        assertTrue(logged("LogConfigPreloader", "frequency control"));
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/native/pack/config")).count());
    }
}
