/*
 * Robolectric tests for the page's native modules: the SSE stream, the key-value store, JSON
 * network calls, voice and music playback, bundle preloading and the salmon socket library. Each
 * module is built on one shared HippyEngineContext, whose eventsToJs list records what is sent to
 * the page; events() filters it by event name and reads one field. Promises are captured by
 * Result, which keeps the resolved value or the rejection for later asserts. A JDK HttpServer on a
 * free loopback port serves /sse and /echo from setUp, tests add their own contexts, and tearDown
 * stops it.
 */
package com.tencent.grobot.nb.modules;

import static com.tencent.grobot.biz.TestServer.md5;
import static com.tencent.grobot.biz.TestServer.zip;
import static com.tencent.grobot.ui.dialog.PhotoBrowsingDialogTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import com.dalrizo.soc.SocMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.media.MusicPlayer;
import com.tencent.grobot.voice.VoiceService;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.up.nb.core.NBCoreInit;
import com.tencent.up.nb.core.hippyext.ExtendPackages;
import com.tencent.up.nb.core.hippyext.module.JsCommonCoreModule;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class XYModulesTest {
    private HttpServer server;
    private final HippyEngineContext engine = new HippyEngineContext();
    private Activity game;

    /**
     * Promise that only records its outcome; both fields are volatile because modules settle
     * promises on their own threads while the test thread polls them.
     */
    static class Result implements Promise {
        volatile Object value;
        volatile Object error;

        @Override
        public void resolve(Object v) {
            value = v;
        }

        @Override
        public void reject(Object e) {
            error = e;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the real one back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sse", ex -> {
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            ex.sendResponseHeaders(200, 0);
            // Two SSE events, each ended by a blank line; closing the exchange right after ends
            // the stream.
            ex.getResponseBody().write("data: hello\n\ndata: bye\n\n".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.createContext("/echo", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            // An empty body is sent as length -1, which tells HttpServer there is no body; 0 would
            // mean a chunked body of any length.
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> events(String name, String field) {
        List<String> out = new ArrayList<>();
        // Module threads append to the list, so it is read under the same lock that clear() uses
        // below.
        synchronized (engine.eventsToJs) {
            for (Object[] e : engine.eventsToJs) {
                if (name.equals(e[0])) {
                    // A payload may be a HippyMap or a plain Map, so the field is read either way;
                    // String.valueOf gives "null" for a missing field.
                    out.add(String.valueOf(e[1] instanceof HippyMap ? ((HippyMap) e[1]).get(field) : ((Map<?, ?>) e[1]).get(field)));
                }
            }
        }
        return out;
    }

    @Test
    public void sseStreamReachesJsAndEndOfStreamIsReported() throws Exception {
        SSENetModule sse = new SSENetModule(engine);
        HippyMap options = new HippyMap();
        options.pushString("url", url("/sse"));
        Result r = new Result();
        sse.connect(options, r);
        // connect has already resolved by the time it returns, since the id is read without
        // waiting.
        String id = ((HippyMap) r.value).getString("connectionId");

        await(() -> events("SSEStatusChanged", "type").contains("closed"));
        // Each data line arrives with its own newline, but the blank separator line is not sent as
        // data.
        assertEquals(List.of("data: hello\n", "data: bye\n"), events("SSEDataReceived", "data"));
        assertEquals(List.of("connecting", "connected", "closed"), events("SSEStatusChanged", "type"));
        assertEquals(List.of(id, id, id), events("SSEStatusChanged", "connectionId"));

        // the ended connection is gone: disconnecting it is an unknown id
        HippyMap off = new HippyMap();
        off.pushString("connectionId", id);
        Result gone = new Result();
        sse.disconnect(off, gone);
        // Once a stream ends its id is forgotten, so disconnecting it is rejected with code
        // "2003".
        assertEquals("2003", ((HippyMap) gone.error).getString("code"));

        // a stream waiting for data (its body runs until the server closes) is disconnected at once, and closed once
        ServerSocket hold = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try (Socket s = hold.accept()) {
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream\r\n\r\n".getBytes());
                s.setSoTimeout(5000);
                s.getInputStream().readAllBytes();
            } catch (IOException ignored) {
            }
        }).start();
        // Cleared so the final assert sees only this connection's statuses.
        synchronized (engine.eventsToJs) {
            engine.eventsToJs.clear();
        }
        // This overwrites the url key of the reused options, pointing the next connect at the raw
        // server.
        options.pushString("url", "http://127.0.0.1:" + hold.getLocalPort() + "/");
        Result open = new Result();
        sse.connect(options, open);
        await(() -> events("SSEStatusChanged", "type").contains("connected"));
        off.pushString("connectionId", ((HippyMap) open.value).getString("connectionId"));
        long start = System.nanoTime();
        sse.disconnect(off, new Result());
        // disconnect must return within 2 s even though the stream's thread is blocked in a read.
        assertTrue(System.nanoTime() - start < 2_000_000_000L);
        sse.destroy(); // waits for the stream's thread
        hold.close();
        // "closed" is reported once, although both the disconnect and the ending read could report
        // it.
        assertEquals(List.of("connecting", "connected", "closed"), events("SSEStatusChanged", "type"));
    }

    @Test
    public void ssePostsMapBodyAsJson() {
        List<String> posted = new CopyOnWriteArrayList<>();
        server.createContext("/post", ex -> {
            posted.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            ex.getResponseHeaders().add("Content-Type", "text/event-stream");
            // Headers with no body end the stream at once, so the test can wait for "closed".
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        SSENetModule sse = new SSENetModule(engine);
        HippyMap options = new HippyMap();
        options.pushString("url", url("/post"));
        options.pushString("method", "POST");
        HippyMap body = new HippyMap();
        body.pushString("q", "two\nlines");
        options.pushObject("body", body);
        sse.connect(options, new Result());
        await(() -> events("SSEStatusChanged", "type").contains("closed"));
        // The map body was sent as one JSON object, with the newline escaped inside the string.
        assertEquals(List.of("{\"q\":\"two\\nlines\"}"), posted);
        sse.destroy();
    }

    @Test
    public void storeKeepsValuesAcrossModuleInstances() {
        // Each call uses a new module instance, so the value must live in storage shared by all of
        // them.
        new XYStoreModule(engine).putString("draft", "hi");
        Result r = new Result();
        new XYStoreModule(engine).getString("draft", r);
        assertEquals("hi", r.value);

        new XYStoreModule(engine).remove("draft");
        Result gone = new Result();
        new XYStoreModule(engine).getString("draft", gone);
        // After remove, getString resolves with null rather than rejecting.
        assertNull(gone.value);
    }

    @Test
    public void networkPostsJsonAndRejectsFailedRequest() {
        XYNetWorkModule net = new XYNetWorkModule(engine);
        Result ok = new Result();
        net.post(url("/echo"), "{\"q\":1}", ok);
        Result missing = new Result();
        // /none has no context, so the server answers 404; this rejects with code -103.
        net.get(url("/none"), missing);
        Result bad = new Result();
        net.post(url("/echo"), "not json", bad);

        // The bad-JSON request is not waited for; its rejection is expected to be there by the
        // time the other two finish.
        await(() -> ok.value != null && missing.error != null);
        assertEquals("{\"q\":1}", ok.value);
        assertEquals(-103, ((HippyMap) missing.error).getInt("code"));
        assertEquals(-104, ((HippyMap) bad.error).getInt("code"));
    }

    private static boolean gameLogged(String msg) {
        // Matches a whole message logged under the libgrobot tag, not a prefix.
        return ShadowLog.getLogsForTag("libgrobot").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void voiceRecordsThroughGameAndPlaysAudioUrl() throws Exception {
        XYVoiceModule voice = new XYVoiceModule(engine);
        Result r = new Result();
        // startRecode resolves false and asks the game to record, which logs startRecord.
        voice.startRecode(r);
        assertEquals(false, r.value);
        assertTrue(gameLogged("startRecord"));

        VoiceService service = (VoiceService) GRobotManager.getInstance().getServices("VoiceService");
        service.onSpeechToText(0, "hello");
        // Texts that arrive after the pause are not forwarded, so only "hello" reaches the page.
        voice.onPause(); // cancels the recording: a later result is dropped
        service.onSpeechToText(0, "late");
        assertEquals(List.of("hello"), events("onSpeechToText", "result"));
        assertTrue(gameLogged("stopRecord 0"));
        assertTrue(gameLogged("stopVoice"));

        AtomicInteger gets = new AtomicInteger();
        server.createContext("/a.mp3", ex -> {
            // Requests that are not GET are always answered 200; the first GET gets 503 and later
            // GETs 200.
            boolean ok = !ex.getRequestMethod().equals("GET") || gets.incrementAndGet() > 1; // the first download gets a 503
            ex.sendResponseHeaders(ok ? 200 : 503, -1);
            ex.close();
        });
        // ShadowMediaPlayer needs media info for each data source; this provider gives default
        // info for any URL so prepare can succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        voice.playVoice(url("/a.mp3"), "r1");
        await(() -> !events("onMusicPlayerEvent", "type").isEmpty());
        // The failed first download gives a single event of type "2", tagged with its request id.
        assertEquals(List.of("2"), events("onMusicPlayerEvent", "type"));
        assertEquals(List.of("r1"), events("onMusicPlayerEvent", "requestId"));
        voice.playVoice(url("/a.mp3"), "r2"); // downloads again and plays
        await(() -> events("onMusicPlayerEvent", "type").contains("4"));
        // A second GET shows the failed first file was not kept and the track was fetched again.
        assertEquals(2, gets.get());

        // a GET answered by a redirect to https (not followed) is a failed download, not a track
        server.createContext("/moved.mp3", ex -> {
            ex.getResponseHeaders().add("Location", "https://127.0.0.1/moved.mp3");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        });
        voice.playVoice(url("/moved.mp3"), "r3");
        await(() -> events("onMusicPlayerEvent", "requestId").contains("r3"));
        // The event for r3 has the same type "2" as the 503 download.
        assertEquals("2", events("onMusicPlayerEvent", "type").get(events("onMusicPlayerEvent", "requestId").indexOf("r3")));

        // storage mounted without an external files dir: the cache goes to the internal files dir
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        List<Integer> played = new CopyOnWriteArrayList<>();
        // This context is its own application context and has no external files dir, so the player
        // sees mounted storage without an external dir.
        MusicPlayer player = new MusicPlayer(new ContextWrapper(game) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        });
        player.listener(played::add);
        player.playOnline(url("/a.mp3"));
        await(() -> played.contains(MusicPlayer.EVENT_READY));

        // destroyed while a track downloads: the player then prepared for it is released too
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        server.createContext("/slow.mp3", ex -> {
            if (ex.getRequestMethod().equals("GET")) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException ignored) {
                }
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        player.playOnline(url("/slow.mp3"));
        await(() -> entered.getCount() == 0);
        player.destroy();
        release.countDown();
        Field thread = MusicPlayer.class.getDeclaredField("thread");
        thread.setAccessible(true);
        ((Thread) thread.get(player)).join(5000);
        Field media = MusicPlayer.class.getDeclaredField("player");
        media.setAccessible(true);
        // A null player field shows the player made for the finished download was released after
        // destroy.
        assertNull(media.get(player));
        voice.destroy();
    }

    @Test
    public void coreModuleChecksAndPreloadsBundles() throws Exception {
        // ResManager is a singleton; nulling it lets initSDK build a new one for this test.
        Field res = ResManager.class.getDeclaredField("mInstance");
        res.setAccessible(true);
        res.set(null, null);
        NBCoreInit.initSDK(game, new File(game.getFilesDir(), "nb").getPath(), "demo", false, 1, "", new ArrayList<>(), "demo-", null);
        // A zip holding a config.json for module "other"; its MD5 is passed both to the check and
        // to the download.
        byte[] bundle = zip("config.json", "{\"moduleId\":\"other\",\"baseEntry\":\"base.js\",\"businessEntry\":\"index.js\"}");
        server.createContext("/other.zip", ex -> {
            ex.sendResponseHeaders(200, bundle.length);
            ex.getResponseBody().write(bundle);
            ex.close();
        });
        String md5 = md5(bundle);
        // The module comes from ExtendPackages' provider map, as the page engine would create it.
        JsCommonCoreModule core = (JsCommonCoreModule) new ExtendPackages().getNativeModules(engine).get(JsCommonCoreModule.class).get();

        Result before = new Result();
        core.checkResExists(url("/other.zip"), md5, "other", before);
        // Before the download, the bundle is reported missing.
        assertEquals(false, before.value);
        core.downloadJsBundle(url("/other.zip"), md5, "other");
        // Each poll uses a new Result, because checkResExists resolves a given promise once per
        // call.
        await(() -> {
            Result after = new Result();
            core.checkResExists(url("/other.zip"), md5, "other", after);
            return Boolean.TRUE.equals(after.value);
        });
    }

    @Test
    public void salmonLibraryStartsOnceAndGoesWithTheModule() {
        SalmonSocketModule salmon = new SalmonSocketModule(engine);
        HippyMap options = new HippyMap();
        options.pushInt("timeout", 3000);
        Result first = new Result();
        salmon.initSDK(options, first);
        Result again = new Result();
        // A second module instance with null options resolves false, because the library was
        // already started by the first.
        new SalmonSocketModule(engine).initSDK(null, again);
        assertEquals(true, first.value);
        assertEquals(false, again.value);
        // The first start logs a pool of 4 and the timeout of 3000 from the options.
        assertTrue(ShadowLog.getLogsForTag("salmon").get(0).msg.startsWith("init pool=4 timeout=3000 "));

        salmon.destroy();
        // Destroying the module that started the library logs "release" as the last salmon
        // message.
        assertEquals("release", ShadowLog.getLogsForTag("salmon").get(ShadowLog.getLogsForTag("salmon").size() - 1).msg);
    }
}
