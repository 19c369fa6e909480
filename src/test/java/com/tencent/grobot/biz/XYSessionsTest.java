/*
 * Robolectric tests that drive GRobot's static open, preload and close calls from a freshly set up
 * SocMainActivity, with a new TestServer for each test. Each test checks the result in one of two
 * places: a view found by tag in the game's decor view, or the intent of an activity the SDK
 * started. Panels and pack downloads arrive on other threads, so every check waits through
 * TestServer.await rather than asserting at once. Helpers find overlays by tag, take the next
 * started intent, count the window's global layout listeners by reflection, and search a view tree
 * for a WebView.
 */
package com.tencent.grobot.biz;

import static com.tencent.grobot.biz.TestServer.await;
import static com.tencent.grobot.biz.TestServer.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.CoreActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.IsolateWebViewActivity;
import com.tencent.grobot.api.system.AppContexts;
import com.tencent.grobot.common.GalateaJsInterface;
import com.tencent.grobot.system.FFI;
import com.tencent.up.nb.core.NBBaseContainer;
import com.tencent.up.nb.core.NBBaseFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Jobs 18-22: the game opens, preloads and closes the assistant through GRobot's static calls. */
@RunWith(RobolectricTestRunner.class)
public class XYSessionsTest {
    /**
     * Request JSON used by most tests; its "openid" value is what openOverGameThenClose later
     * reads back as openId from getSdkInitExParams.
     */
    private static final String REQUEST = "{\"gameId\":\"g1\",\"openid\":\"o1\",\"greeting\":\"hi\"}";
    private TestServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // setup() takes the activity through create, start and resume, so its window and decor
        // view exist before any overlay is looked up.
        game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each test gets its own server from setUp, so this one is stopped before the next begins.
        server.stop();
    }

    /**
     * Searches the whole decor view tree for the tag and returns null when no such view is
     * attached, which is how the tests wait for a panel to close.
     */
    private View overlay(String tag) {
        return game.getWindow().getDecorView().findViewWithTag(tag);
    }

    /**
     * The one-element array lets the lambda keep the intent it polled; getNextStartedActivity
     * consumes the intent, so successive calls return successive starts.
     */
    private static Intent nextStarted() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** The global layout listeners on the game's window. */
    private int layoutListeners() throws Exception {
        // ViewTreeObserver has no public listener count, so the private list is read by
        // reflection; a null list means none were ever added and counts as zero.
        Field field = ViewTreeObserver.class.getDeclaredField("mOnGlobalLayoutListeners");
        field.setAccessible(true);
        Object list = field.get(game.getWindow().getDecorView().getViewTreeObserver());
        if (list == null) return 0;
        Method size = list.getClass().getDeclaredMethod("size");
        size.setAccessible(true);
        return (int) size.invoke(list);
    }

    @Test
    public void openOverGameThenClose() throws Exception {
        server.packV2("/b.zip", true);
        // A game window that resizes for the keyboard: the panel watches its layout while shown.
        game.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Taken before the panel opens, so the last assert can check that closing removed every
        // layout listener the panel added.
        int listeners = layoutListeners();
        assertFalse(GRobot.isShowing());
        GRobot.showNativeView(REQUEST);
        // The container appearing is not enough; the wait also needs its hippyRootView set, so the
        // page itself has a root view.
        await(() -> overlay("TAG_XY_FG") instanceof NBBaseContainer && ((NBBaseContainer) overlay("TAG_XY_FG")).hippyRootView != null);
        assertTrue(GRobot.isShowing());
        assertEquals("o1", GRobot.getSdkInitExParams().openId);
        assertTrue(logged("libgrobot", "onGRobotShow"));

        GRobot.closeNativeView();
        await(() -> overlay("TAG_XY_FG") == null);
        assertFalse(GRobot.isShowing());
        assertTrue(logged("libgrobot", "onGRobotClose"));
        // An equal count shows the layout watcher set up for the resizing window was taken off
        // again on close.
        assertEquals(listeners, layoutListeners());
    }

    @Test
    public void openInCoreActivityThenCloseOrBack() {
        server.packV2("/b.zip", false);
        // With "newActivity":true the panel is started as CoreActivity instead of an overlay;
        // Robolectric only records the start, so the test builds the activity from the captured
        // intent.
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openid\":\"o1\",\"newActivity\":true}");
        CoreActivity core = Robolectric.buildActivity(CoreActivity.class, nextStarted()).setup().get();
        assertTrue(core.getSupportFragmentManager().findFragmentByTag("TAG_XY_FG") instanceof NBBaseFragment);
        assertTrue(GRobot.isShowing());
        GRobot.closeNativeView();
        // Closing finishes the activity on another path, so the test waits for isFinishing before
        // checking isShowing.
        await(core::isFinishing);
        assertFalse(GRobot.isShowing());

        // Opened again (the pack is local now): the back key closes it.
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openid\":\"o1\",\"newActivity\":true}");
        CoreActivity again = Robolectric.buildActivity(CoreActivity.class, nextStarted()).setup().get();
        // A single hit after two opens shows the second open used the pack stored by the first.
        assertEquals(1, server.hits("/b.zip"));
        // Unlike closeNativeView, the back key finishes the activity within the call, so the
        // asserts follow without waiting.
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertFalse(GRobot.isShowing());
    }

    @Test
    public void packInfoFallsBackFromV2ToV1ToLocal() {
        // Only the older pack route is served, answering with the pack URL, its MD5 and a version;
        // the newer route has no file, so the open must fall back.
        server.files.put("/b.zip", TestServer.BUNDLE);
        server.files.put("/native/pack/url", ("{\"data\":{\"url\":\"https://update-service.example/b.zip\",\"pack_md5\":\""
                + TestServer.md5(TestServer.BUNDLE) + "\",\"version_no\":\"1\"}}").getBytes());
        GRobot.showNativeView(REQUEST);
        await(() -> overlay("TAG_XY_FG") != null);
        // The newer route was still tried once before the fallback.
        assertEquals(1, server.hits("/native/pack/nburl"));
        GRobot.closeNativeView();
        await(() -> overlay("TAG_XY_FG") == null);

        // Neither server answers: the pack downloaded before is shown.
        server.files.clear();
        // With every file cleared, both routes fail; the panel still opens, the older route's hit
        // count rises to 2 and the pack is not fetched again.
        GRobot.showNativeView(REQUEST);
        await(() -> overlay("TAG_XY_FG") != null);
        assertEquals(2, server.hits("/native/pack/url"));
        assertEquals(1, server.hits("/b.zip"));
    }

    @Test
    public void gcloudVariantAndSpeechToText() {
        server.files.put("/g.zip", TestServer.BUNDLE);
        // These properties give the pack URL and MD5 that preload reads as remote config.
        System.setProperty("grobot.remote.XYPackageURL", "https://update-service.example/g.zip");
        System.setProperty("grobot.remote.XYPackageMD5", TestServer.md5(TestServer.BUNDLE));
        try {
            // The remote config's pack, preloaded, is shown when no pack server answers, with the broker for the page.
            GRobot.preload();
            // preload records the pack's MD5 in the settings_grobot preferences; waiting for that
            // key makes sure the pack is stored before the show call.
            await(() -> game.getSharedPreferences("settings_grobot", 0).contains("default_md5_module_GRobotSDK"));
            GRobot.setSdkInitExParams(new GRobot.SdkInitExParams("g1", "o1", false));
            GRobot.showNativeView(9000, "key1");
        } finally {
            System.clearProperty("grobot.remote.XYPackageURL");
            System.clearProperty("grobot.remote.XYPackageMD5");
        }
        await(() -> overlay("TAG_XY_FG") != null);
        // The broker port and access key passed to showNativeView become the current session's
        // params as JSON.
        assertEquals("{\"brokerPort\":9000,\"accessKey\":\"key1\"}", Sessions.get("current_session").params());
        // The game's ids stay, and the pack request carries them.
        assertEquals("g1/o1", GRobot.getSdkInitExParams().gameId + "/" + GRobot.getSdkInitExParams().openId);
        // The hit is keyed by path and query, so this checks the pack request carried the gameId
        // and openId set above.
        assertEquals(1, server.hits("/native/pack/nburl?appKey=YOUR_APP_KEY&gameId=g1&openId=o1&"));

        GRobot.OnSpeechToText("hello", 1);
        // OnSpeechToText's text and code are logged as one JSON object with code and result keys.
        assertTrue(logged("GVoiceManager", "OnSpeechToText {\"code\":1,\"result\":\"hello\"}"));
        GRobot.closeGCloudView();
        await(() -> overlay("TAG_XY_FG") == null);
    }

    @Test
    public void fallbackWebPageOverGameOrInItsActivity() throws Exception {
        // openMode chooses where the fallback page goes: "2" puts it over the game, "1" in
        // IsolateWebViewActivity, as the two halves of this test check.
        FFI.setMsdkParams("{}");
        System.setProperty("grobot.logger.openMode", "2");
        System.setProperty("grobot.logger.fallbackUrl", "https://fallback.example/h5");
        try {
            GRobot.showNativeView(REQUEST);
            await(() -> overlay("TAG_FALLBACK_WEBVIEW") != null);
            // The WebView may sit inside the tagged overlay rather than be it, so the tree is
            // searched.
            WebView web = find(overlay("TAG_FALLBACK_WEBVIEW"));
            assertEquals("https://fallback.example/h5", shadowOf(web).getLastLoadedUrl());
            GRobot.closeNativeView();
            await(() -> overlay("TAG_FALLBACK_WEBVIEW") == null);

            System.setProperty("grobot.logger.openMode", "1");
            GRobot.showNativeView(REQUEST);
            Intent page = nextStarted();
            assertEquals(IsolateWebViewActivity.class.getName(), page.getComponent().getClassName());
            // The page's own process: no context stored until the screen stores its own.
            assertEquals("com.dalrizo.soc:isolate", RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(page.getComponent(), 0).processName);
            // Clearing stored contexts here makes the activity's setup rely only on what it stores
            // itself.
            AppContexts.cleanup();
            ActivityController<IsolateWebViewActivity> controller = Robolectric.buildActivity(IsolateWebViewActivity.class, page).setup();
            IsolateWebViewActivity isolate = controller.get();
            // After setup, at least one service connection is bound by the page activity.
            assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
            web = find(isolate.getWindow().getDecorView());
            assertEquals("https://fallback.example/h5", shadowOf(web).getLastLoadedUrl());
            // The page closes itself through its JS bridge.
            Object bridge = shadowOf(web).getJavascriptInterface(GalateaJsInterface.getName());
            // closeWebView is called by reflection on the registered bridge object, as the page's
            // script would call it.
            bridge.getClass().getMethod("closeWebView").invoke(bridge);
            await(isolate::isFinishing);
            // destroy runs the rest of the activity's lifecycle once finishing has been seen.
            controller.destroy();
        } finally {
            System.clearProperty("grobot.logger.openMode");
            System.clearProperty("grobot.logger.fallbackUrl");
        }
    }

    /**
     * Depth-first search in child order that returns the first WebView, which may be the view
     * passed in, or null when the tree has none.
     */
    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
