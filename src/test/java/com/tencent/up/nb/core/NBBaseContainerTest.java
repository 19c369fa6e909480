/*
 * Drives the page container and fragment end to end. A loopback HTTP server serves zipped bundles,
 * the resource manager is reset and the SDK initialized for each test, and each test attaches a
 * container to the activity's decor view and polls until monitor codes, download-finish states or
 * core-listener results arrive. A successful show records codes 2000 then 2001, and failed loads
 * are checked by the codes they record. Further tests cover the cache, detaching mid-load, back
 * press, concurrent downloads of one URL, shake feedback, screenshots, image decode formats and
 * the fragment lifecycle.
 */
package com.tencent.up.nb.core;

import static com.tencent.grobot.biz.TestServer.md5;
import static com.tencent.grobot.biz.TestServer.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.fragment.app.FragmentActivity;

import com.dalrizo.soc.SocMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.api.system.HTTPS;
import com.tencent.grobot.system.FFI;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialogTest;
import com.tencent.grobot.utils.ScreenshotUtil;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewControllerEx;
import com.tencent.up.nb.core.hippyext.view.HippyImageViewEx;
import com.tencent.up.nb.core.resdownload.IResDealResultListener;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.MD5Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class NBBaseContainerTest {
    /**
     * A complete bundle: config.json names the module, web URL and both entry scripts, and the two
     * scripts exist as empty files. zip takes alternating entry names and contents.
     */
    private static final byte[] BUNDLE = zip("config.json", "{\"moduleId\":\"demo\",\"webUrl\":\"https://web.example/demo\","
            + "\"baseEntry\":\"base.js\",\"businessEntry\":\"index.js\",\"miniSdkVersion\":1}", "base.js", "", "index.js", "");

    private HttpServer server;
    private final ConcurrentHashMap<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Counts every request before the gate is passed, including requests later answered with 404.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Starts open with count zero. A test can swap in a closed latch to hold every response until
     * it counts down; volatile so server threads see the replacement.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Monitor codes in arrival order.
     */
    private final List<Integer> codes = new ArrayList<>();
    /**
     * Back URLs passed to the core listener.
     */
    private final List<String> loaded = new ArrayList<>();
    /**
     * Download-finish states from the resource manager listener, kept in a thread-safe list
     * because await polls it while callbacks may add to it.
     */
    private final List<Integer> finishes = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Looks up the body by request path in files; a path not registered through serve gets a
        // 404 with no body.
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            try {
                // Blocks until the gate opens; an interrupt just goes on to the response.
                gate.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = files.get(ex.getRequestURI().getPath());
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        // ResManager keeps the settings (and context) it was first given: start each test on a new one.
        Field instance = ResManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        // Runs after the reset, so the fresh instance is the one configured with this test's
        // storage path under the files dir.
        NBCoreInit.initSDK(activity, new File(activity.getFilesDir(), "nb").getPath(), "demo", false, 1, "",
                new ArrayList<>(), "demo-", null);
        // Records the state of every download finish; tests that fail before a page loads wait on
        // this count instead of on monitor codes.
        ResManager.getInstance().addListener(new IResDealResultListener() {
            @Override
            public void onResDownloadProgress(String url, long progress, long total) {
            }

            @Override
            public void onResDownloadFinish(String url, int state, String path) {
                finishes.add(state);
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsPageFromDownloadedBundle() {
        NBBaseContainer c = show(serve("/demo.zip", BUNDLE), md5(BUNDLE));
        await(() -> codes.contains(2001));

        // Exactly two codes, so no failure code was recorded along the way.
        assertEquals(Arrays.asList(2000, 2001), codes);
        // The root view is added into the container and tagged with the module id from
        // config.json.
        assertSame(c, c.hippyRootView.getParent());
        assertEquals("demo", c.hippyRootView.getTag());
        // The core listener receives the web URL from config.json.
        assertEquals(Arrays.asList("https://web.example/demo"), loaded);
        // The engine registers the common core native module.
        assertNotNull(c.mHippyEngine.getEngineContext().nativeModules.get("JsCommonCoreModule"));
    }

    @Test
    public void secondLoadUsesCachedBundle() {
        String url = serve("/demo.zip", BUNDLE);
        NBBaseContainer first = show(url, md5(BUNDLE));
        await(() -> codes.contains(2001));
        // Removes the first page so the second container is the only one attached.
        decor().removeView(first);

        NBBaseContainer second = show(url, md5(BUNDLE));
        // codes already holds 2001 from the first page, so the wait checks the second page's root
        // view instead.
        await(() -> second.hippyRootView != null && second.hippyRootView.getParent() == second);
        // One request in total: the second load takes the bundle from the cache, not from the
        // server.
        assertEquals(1, hits.get());
        assertEquals(Arrays.asList(2000, 2001, 2000, 2001), codes);
    }

    @Test
    public void pageShowsAgainAfterDetachAndReattach() {
        String url = serve("/demo.zip", BUNDLE);
        NBBaseContainer c = NBBaseContainer.newInstance(activity, new NBStartupInfo(url, md5(BUNDLE), "", "0", 0, "demo", null, false));
        // detached once the engine is ready, before the posted root view is added
        c.setMonitorListener((code, note) -> {
            codes.add(code);
            if (codes.size() == 1) {
                decor().removeView(c);
            }
        });
        decor().addView(c);
        await(() -> codes.contains(2001));
        // Detaching released the engine even though loading went on to record 2001.
        assertNull(c.mHippyEngine);

        // Reattaching runs the whole load again, which gives a second 2000, 2001 pair and an
        // engine that is not destroyed.
        decor().addView(c);
        await(() -> codes.size() == 4);
        assertEquals(Arrays.asList(2000, 2001, 2000, 2001), codes);
        assertSame(c, c.hippyRootView.getParent());
        assertFalse(c.mHippyEngine.destroyed);
    }

    @Test
    public void failedModuleLoadReportsFailure() {
        // Same config, but the business entry index.js is missing from the zip.
        byte[] noEntry = zip("config.json", "{\"moduleId\":\"demo\",\"webUrl\":\"https://web.example/demo\","
                + "\"baseEntry\":\"base.js\",\"businessEntry\":\"index.js\",\"miniSdkVersion\":1}", "base.js", "");
        NBBaseContainer c = show(serve("/demo.zip", noEntry), md5(noEntry));
        c.coreListener = (ok, backUrl) -> loaded.add(ok + " " + backUrl);
        await(() -> !loaded.isEmpty());
        // 2000 is still recorded, then 1006 in place of 2001.
        assertEquals(Arrays.asList(2000, 1006), codes);
        // The core listener gets false, with the config's web URL as the back URL.
        assertEquals(Arrays.asList("false https://web.example/demo"), loaded);
    }

    @Test
    public void bundleWithoutModuleIdIsFoundAndKeptInCache() {
        String url = serve("/demo.zip", BUNDLE);
        // Empty module id, so the bundle has to be identified from the download alone.
        NBBaseContainer c = NBBaseContainer.newInstance(activity, new NBStartupInfo(url, md5(BUNDLE), "", "0", 0, "", null, false));
        c.coreListener = (ok, backUrl) -> loaded.add(backUrl);
        decor().addView(c);
        await(() -> !loaded.isEmpty());

        ResManager res = ResManager.getInstance();
        String urlMd5 = MD5Util.getMD5(url);
        // With no module id, the cache record is keyed by the URL's MD5 used twice and joined with
        // a slash, with version "1".
        assertEquals(Collections.singletonMap(urlMd5 + "/" + urlMd5, "1"), res.getAllResVersion(ResManager.TYPE_JSBUNDLE));
        assertEquals(urlMd5, res.getLoaclResMD5(ResManager.TYPE_JSBUNDLE, urlMd5));
        // A later start with the same URL and digest can use the cached bundle.
        assertTrue(res.usePreloadBundleIfPossible(url, md5(BUNDLE), ""));
    }

    @Test
    public void md5MismatchReports1007() {
        // The expected digest does not match the served bundle.
        NBBaseContainer c = show(serve("/demo.zip", BUNDLE), "00000000000000000000000000000000");
        // one retry of the download, whose equal result is ignored
        await(() -> finishes.size() == 2);
        // Only 1007 is recorded, and no root view is created.
        assertEquals(Arrays.asList(1007), codes);
        assertNull(c.hippyRootView);
    }

    @Test
    public void bundleWithoutConfigReports1003() {
        // A zip with an entry script but no config.json.
        byte[] bare = zip("index.js", "");
        show(serve("/bare.zip", bare), md5(bare));
        // Waits for two download finishes before checking codes.
        await(() -> finishes.size() == 2);
        assertEquals(Arrays.asList(1003), codes);
    }

    @Test
    public void missingDownloadUrlWithWebUrlReports1001() {
        NBBaseContainer c = NBBaseContainer.newInstance(activity,
                new NBStartupInfo("", "", "https://web.example/demo", "0", 0, "demo", null, false));
        c.setMonitorListener((code, note) -> codes.add(code));
        decor().addView(c);
        // Even with nothing downloaded, one finish callback is delivered.
        await(() -> finishes.size() == 1);
        assertEquals(Arrays.asList(1001), codes);
    }

    @Test
    public void backPressGoesThroughEngine() {
        NBBaseContainer c = show(serve("/demo.zip", BUNDLE), md5(BUNDLE));
        await(() -> codes.contains(2001));

        // Without back-press listening, the container does not consume the press.
        assertFalse(c.onBackPressed());
        c.mHippyEngine.setListenBackPress(true);
        // Once the engine listens, the press is consumed and sent to JS as a hardwareBackPress
        // event.
        assertTrue(c.onBackPressed());
        assertEquals("hardwareBackPress", c.mHippyEngine.getEngineContext().eventsToJs.get(0)[0]);
        // The activity finishes only when the engine's default handler is invoked.
        assertFalse(activity.isFinishing());
        c.mHippyEngine.invokeDefaultBackPressHandler();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void waitsForRunningDownloadOfSameUrl() throws Exception {
        String url = serve("/demo.zip", BUNDLE);
        // A closed gate holds every response.
        gate = new CountDownLatch(1);
        // Starts another download of the same URL into a different file, and it stays in flight
        // while the gate is closed.
        HTTPS.download(url, new File(activity.getCacheDir(), "other.zip").getPath(), new HTTPS.BaseListener());
        show(url, md5(BUNDLE));
        // The container logs that it is waiting for the download that is already running.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("wait for download result")));
        // Gives the waiting container time before the held responses are released.
        Thread.sleep(200);
        gate.countDown();
        await(() -> codes.contains(2001));
        // Two requests reach the server in total.
        assertEquals(2, hits.get());
    }

    @Test
    public void shakeSendsFeedbackWithScreenshot() {
        FFI.GetCurOpenMode(); // the game's start loads the native logger
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // Registers an accelerometer so the shake detector, turned on by the last startup
        // argument, has a sensor to listen on.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        show(serve("/demo.zip", BUNDLE), md5(BUNDLE), true);
        await(() -> codes.contains(2001));

        for (int i = 0; i < 2; i++) { // two jolts of about 3 g, 600 ms apart
            ShadowSystemClock.advanceBy(Duration.ofMillis(600));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {30, 0, 0}).build());
        }
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Child 1 of the form is the text box and child 2 the radio group; check(2) selects the
        // button with id 2.
        ViewGroup form = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) form.getChildAt(1)).setText("chat stuck");
        ((RadioGroup) form.getChildAt(2)).check(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the click posted before the log is read.
        shadowOf(Looper.getMainLooper()).idle();

        String shot = new File(activity.getCacheDir(), "feedback_screenshot.jpg").getPath();
        // The report is logged under the native library's tag with the text, the screenshot path
        // and the chosen type.
        assertEquals("ReportFeedbackNative chat stuck\nscreenshot: " + shot + " Suggestion",
                ShadowLog.getLogsForTag("libgrobot_dynamic").get(0).msg);
        // The screenshot is as wide as the decor view.
        assertEquals(decor().getWidth(), BitmapFactory.decodeFile(shot).getWidth());
    }

    @Test
    public void screenshotBeforeLayoutReportsError() {
        // Created only, never laid out.
        Activity created = Robolectric.buildActivity(Activity.class).create().get();
        List<String> results = new ArrayList<>();
        ScreenshotUtil.takeScreenshot(created, new File(created.getCacheDir(), "s.jpg").getPath(), new ScreenshotUtil.ScreenshotCallback() {
            @Override public void onSuccess(String path) { results.add(path); }
            @Override public void onError(String error) { results.add(error); }
        });
        // The error arrives before takeScreenshot returns, with no looper idling.
        assertEquals(List.of("Window is not laid out yet"), results);
    }

    @Test
    public void imageDecodesInItsFormat() throws Exception {
        NBBaseContainer c = show(serve("/demo.zip", BUNDLE), md5(BUNDLE));
        await(() -> codes.contains(2001));
        // Takes the image controller from the running engine.
        HippyImageViewControllerEx images = (HippyImageViewControllerEx) c.mHippyEngine.getEngineContext().controllers.get("Image");
        File png = new File(activity.getCacheDir(), "a.png");
        Files.write(png.toPath(), PhotoBrowsingDialogTest.png(4, 4));
        List<HippyImageViewEx> views = new ArrayList<>();
        // The same PNG file is loaded twice, once per decode format.
        for (String format : new String[] {"RGB565", "ARGB8888"}) {
            HippyImageViewEx view = (HippyImageViewEx) images.createView(activity);
            images.setDecodeFormat(view, format);
            images.setUrl(view, "file://" + png.getPath());
            views.add(view);
        }
        await(() -> views.stream().allMatch(v -> v.getDrawable() != null));
        // Each bitmap uses the config named by its view's format.
        assertEquals(Bitmap.Config.RGB_565, ((BitmapDrawable) views.get(0).getDrawable()).getBitmap().getConfig());
        assertEquals(Bitmap.Config.ARGB_8888, ((BitmapDrawable) views.get(1).getDrawable()).getBitmap().getConfig());
    }

    /**
     * A concrete FragmentActivity that Robolectric can build to host the fragment.
     */
    public static class HostActivity extends FragmentActivity {
    }

    @Test
    public void fragmentShowsPageInActivity() {
        FragmentActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        NBBaseFragment fragment = NBBaseFragment.newInstance(
                new NBStartupInfo(serve("/demo.zip", BUNDLE), md5(BUNDLE), "", "0", 0, "demo", null, false));
        fragment.coreListener = (ok, backUrl) -> loaded.add(backUrl);
        // Places the fragment's view into the content frame.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "nb").commit();
        await(() -> !loaded.isEmpty());

        NBBaseContainer page = (NBBaseContainer) fragment.getView();
        assertSame(host.findViewById(android.R.id.content), page.getParent());
        assertSame(page, page.hippyRootView.getParent());
        // The fragment exposes the same engine its container created.
        assertSame(page.mHippyEngine, fragment.getHippyEngine());
    }

    @Test
    public void fragmentPageRunsAgainAfterStop() {
        ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        NBBaseFragment fragment = NBBaseFragment.newInstance(
                new NBStartupInfo(serve("/demo.zip", BUNDLE), md5(BUNDLE), "", "0", 0, "demo", null, false));
        fragment.coreListener = (ok, backUrl) -> loaded.add(backUrl);
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, "nb").commit();
        await(() -> !loaded.isEmpty());

        // Stopping the activity pauses the engine, and restarting and resuming clears the pause.
        controller.pause().stop();
        assertTrue(fragment.getHippyEngine().paused);
        controller.restart().resume();
        assertFalse(fragment.getHippyEngine().paused);
    }

    private NBBaseContainer show(String url, String md5) {
        return show(url, md5, false);
    }

    /**
     * shake is the last startup argument. Monitor codes and back URLs are recorded, and the
     * container fills the decor view.
     */
    private NBBaseContainer show(String url, String md5, boolean shake) {
        NBBaseContainer c = NBBaseContainer.newInstance(activity, new NBStartupInfo(url, md5, "", "0", 0, "demo", null, shake));
        c.setMonitorListener((code, note) -> codes.add(code));
        c.coreListener = (ok, backUrl) -> loaded.add(backUrl);
        decor().addView(c, new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return c;
    }

    private ViewGroup decor() {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Registers the body for the path and returns its URL on the bound port.
     */
    private String serve(String path, byte[] body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Unlike the dialog test's await, this one idles the main looper before each check, so posted
     * work runs at least once before it returns; it fails after 10 seconds.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
