/*
 * Runs an HTTPS server on the loopback interface, port 443, that answers each path from the files
 * map and records every request URI. It also points HttpsURLConnection's default socket factory at
 * a context that trusts the server's certificate, so the SDK's own network code reaches it. A test
 * builds one in @Before, fills files or calls packV2, and stops it in @After to free the port and
 * restore the default factory. The static helpers poll the main looper until a condition holds,
 * match log prefixes, and build MD5 strings and zip bundles for fake packs.
 */
package com.tencent.grobot.biz;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.tencent.up.nb.core.resdownload.ResManager;

import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** The pack, report and whitelist servers on 127.0.0.1:443 (the hosts file points their names there), answering by path. */
public final class TestServer {
    /**
     * A minimal bundle whose config.json names two script entries, both empty; tests serve these
     * bytes as a pack and compare against its md5.
     */
    static final byte[] BUNDLE = zip("config.json", "{\"moduleId\":\"GRobotSDK\",\"baseEntry\":\"base.js\","
            + "\"businessEntry\":\"index.js\",\"miniSdkVersion\":1}", "base.js", "", "index.js", "");
    /**
     * Keyed by path without the query string, so one entry answers any query. It is concurrent
     * because server threads read it while tests write to it.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Full request URIs, query included, in arrival order; hits counts them by prefix.
     */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** How long each answer waits, in ms: a late server. */
    public volatile long delay;
    private HttpsServer server;
    private final SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    public TestServer() throws Exception {
        // ResManager keeps the settings (and context) it was first given: each test starts on a new one.
        java.lang.reflect.Field instance = ResManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The keystore bundled with the tests holds the server's key pair under the alias server,
        // and that certificate is read back below to build the client's trust store.
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("/test-server.p12")) {
            ks.load(in, "testpass".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "testpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Port 443 may still be held by the previous test's server, so each failure waits 500 ms.
        // The 61st failure, about 30 seconds in, rethrows the BindException.
        for (int i = 0; server == null; i++) {
            try {
                server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (BindException busy) {
                if (i == 60) throw busy;
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // A cached pool lets a delayed answer hold one thread while other requests, such as a
        // second module's download, are served at once.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Recorded before the delay, so a request counts in hits even while its answer is
            // still waiting.
            requests.add(ex.getRequestURI().toString());
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                throw new java.io.IOException(e);
            }
            // Only the path is looked up, so a link ending in ?md5=... still finds its file. A
            // missing path gets 404 with length -1, meaning no body.
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null);
        trusted.setCertificateEntry("test", ks.getCertificate("server"));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, tmf.getTrustManagers(), null);
        // Replaces the JVM-wide default, so every HttpsURLConnection in the test trusts only this
        // certificate until stop puts the saved factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    public void stop() {
        // Stops with no grace period, freeing the port for the next test's constructor.
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
    }

    /** The v2 pack server's answer for game g1 naming the bundle at path. */
    public void packV2(String path, boolean forced) {
        // The realLink carries BUNDLE's md5 and forced as 1 or 0, and its host is expected to
        // resolve back to this server.
        files.put(path, BUNDLE);
        files.put("/native/pack/nburl", ("{\"errCode\":0,\"data\":{\"appKey\":\"YOUR_APP_KEY\",\"gameId\":\"g1\",\"system\":\"Android\","
                + "\"reqVersion\":\"1\",\"realLink\":\"https://update-service.example" + path + "?md5=" + md5(BUNDLE)
                + "&forced=" + (forced ? 1 : 0) + "\"}}").getBytes());
    }

    /**
     * A prefix match, so a path counts whether or not a query followed it.
     */
    public long hits(String prefix) {
        return requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    /**
     * A prefix match on the message, so callers can leave off trailing detail.
     */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.startsWith(text));
    }

    /**
     * The main looper is idled before each check so posted callbacks run, then the loop sleeps 50
     * ms. After 600 rounds, about 30 seconds plus idle time, it fails with timed out.
     */
    public static void await(BooleanSupplier done) {
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    public static String md5(byte[] data) {
        try {
            // Signum 1 makes the digest unsigned, and %032x pads with zeros, so a digest starting
            // with a zero byte still gives 32 hex digits.
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] zip(String... nameAndText) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            // Arguments alternate name and content; an odd count throws an index exception, which
            // the catch turns into an AssertionError.
            for (int i = 0; i < nameAndText.length; i += 2) {
                zip.putNextEntry(new ZipEntry(nameAndText[i]));
                zip.write(nameAndText[i + 1].getBytes());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Read after the try has closed the zip stream, which writes the archive's central
        // directory; reading earlier would give an incomplete archive.
        return out.toByteArray();
    }
}
