/*
 * Opens the game's native page once per test, then calls the page engine's modules and view
 * controllers directly. Each test checks what they resolve through a recording Promise, what view
 * events they send, and what they start or show. setUp serves a forced pack through TestServer,
 * calls GRobot.showNativeView with a session carrying user, scene and hero fields, and waits until
 * the page container and its root view exist. Every test then reads controllers and native modules
 * from that page's engine context. Event checks read HippyViewEvent.SENT, which setUp clears.
 */
package com.tencent.grobot.biz;

import static com.tencent.grobot.biz.TestServer.await;
import static com.tencent.grobot.biz.TestServer.logged;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.recyclerview.widget.RecyclerView;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.api.GRobot;
import com.tencent.grobot.api.IsolateWebViewActivity;
import com.tencent.grobot.nb.NativeManager;
import com.tencent.grobot.nb.component.NBWebViewController;
import com.tencent.grobot.nb.component.XYAnimatedTextRenderNode;
import com.tencent.grobot.nb.component.XYAnimatedTextView;
import com.tencent.grobot.nb.component.XYAnimatedTextViewController;
import com.tencent.grobot.nb.modules.JsCommonModule;
import com.tencent.grobot.nb.modules.SalmonSocketModule;
import com.tencent.grobot.nb.modules.XYCommonModule;
import com.tencent.grobot.nb.modules.XYDeviceModule;
import com.tencent.grobot.nb.modules.XYPermissionModule;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialog;
import com.tencent.grobot.webview.NBWebViewBase;
import com.tencent.mtt.hippy.HippyEngineContext;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.common.HippyMap;
import com.tencent.mtt.hippy.modules.Promise;
import com.tencent.mtt.hippy.uimanager.ControllerManager;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;
import com.tencent.mtt.hippy.uimanager.RenderManager;
import com.tencent.mtt.hippy.views.hippylist.HippyRecyclerViewWrapper;
import com.tencent.up.nb.core.NBBaseContainer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Jobs 29, 30, 31 (record permission), 35: the page's modules and views, made by the engine of a session opened over the game. */
@RunWith(RobolectricTestRunner.class)
public class XYPageModulesTest {
    private TestServer server;
    private Activity game;
    private NBBaseContainer page;
    private HippyEngineContext engine;
    /**
     * Each resolve or reject appends in call order, so assertions read results by index; a
     * rejection is stored as text starting with rejected.
     */
    private final List<Object> results = new ArrayList<>();
    private final Promise promise = new Promise() {
        @Override public void resolve(Object v) { results.add(v); }
        @Override public void reject(Object e) { results.add("rejected " + e); }
    };

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
        // SENT is static and outlives a test, so without this clear, earlier tests' events would
        // show up in sent().
        HippyViewEvent.SENT.clear();
        server.packV2("/b.zip", true);
        GRobot.showNativeView("{\"gameId\":\"g1\",\"openid\":\"o1\",\"greeting\":\"hi\",\"sceneCode\":3,\"heroId\":7,"
                + "\"loginInfo\":{\"openId\":\"o1\"},\"userInfo\":{\"roleId\":\"r1\"}}");
        // Waits for both the tagged container and its root view, since the engine context is read
        // from that container next.
        await(() -> (page = (NBBaseContainer) game.getWindow().getDecorView().findViewWithTag("TAG_XY_FG")) != null && page.hippyRootView != null);
        engine = page.mHippyEngine.getEngineContext();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private View node(int id, String className, Map<String, Object> props) {
        // A new ControllerManager over the engine's controllers creates the node and returns its
        // host view. The id given here is the id later seen in events, as in
        // xyAnimationDone{id=4}.
        return new ControllerManager(game, engine.controllers).createNode(id, 0, className, props).getHostView();
    }

    private List<String> sent() {
        List<String> out = new ArrayList<>();
        // Each entry is flattened to its name followed by its params, so a navigation start with
        // empty params reads onStartNavigation{}.
        for (Object[] e : HippyViewEvent.SENT) out.add(e[1] + "" + e[2]);
        return out;
    }

    @Test
    public void typewriterTextReportsDoneOnceContentIsComplete() {
        XYAnimatedTextViewController text = (XYAnimatedTextViewController) engine.controllers.get("Text");
        XYAnimatedTextView view = (XYAnimatedTextView) node(4, "Text", new HashMap<>(Map.of("text", "hello", "fontSize", 14)));
        // A total duration of 100 ms means advancing Robolectric's clock by 100 ms is enough for
        // the animation to stop.
        text.setTotalDurationMillis(view, 100);
        XYAnimatedTextRenderNode node = (XYAnimatedTextRenderNode) RenderManager.getRenderNode(view);
        assertTrue(node.isAnimating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(node.isAnimating());
        assertEquals(List.of(), sent()); // the content may still grow: no event yet

        // The event depends on both the complete flag and batchComplete, and calling batchComplete
        // twice must still give exactly one event.
        text.setContentComplete(view, true);
        node.batchComplete();
        node.batchComplete();
        assertEquals(List.of("xyAnimationDone{id=4}"), sent());
    }

    @Test
    public void typewriterTextAtDefaultSizeDrawsAndReportsDoneAtTheEnd() {
        XYAnimatedTextViewController text = (XYAnimatedTextViewController) engine.controllers.get("Text");
        XYAnimatedTextView view = (XYAnimatedTextView) node(6, "Text", new HashMap<>(Map.of("text", "hello")));
        text.setContentComplete(view, true);
        text.setTotalDurationMillis(view, 60_000);
        // No fontSize prop was set, so this draw runs at the default size into a 50 by 20 bitmap.
        view.draw(new Canvas(Bitmap.createBitmap(50, 20, Bitmap.Config.ARGB_8888)));
        text.setTotalDurationMillis(view, 120_000); // longer while it runs
        assertEquals(List.of(), sent());
        // Two minutes covers the lengthened duration, and the event is expected only once that has
        // passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(List.of("xyAnimationDone{id=6}"), sent());
    }

    @Test
    public void commonModuleAnswersFromSessionAndPage() {
        // Five calls give five results in order: user info, scene, insets, then two list scroll
        // lookups.
        XYCommonModule common = (XYCommonModule) engine.nativeModules.get("XYCommonModule");
        common.getUserInfo(promise);
        common.getSceneCode(promise);
        common.getScreenEdgeInsets(promise);
        RecyclerView list = new RecyclerView(game);
        HippyRecyclerViewWrapper wrapper = new HippyRecyclerViewWrapper(game, list);
        wrapper.setId(9);
        // The wrapper must sit inside the page's root view to be found by id 9; id 10 matches
        // nothing and is rejected.
        page.hippyRootView.addView(wrapper);
        // Laid out 200 px tall and scrolled 30 px, the list is reported in density-independent
        // units: at density 2, offset 15 and controlSize 100.
        list.layout(0, 0, 100, 200);
        list.scrollTo(0, 30);
        common.getListScrollInfo(9, promise);
        common.getListScrollInfo(10, promise);
        HippyMap user = (HippyMap) results.get(0);
        assertEquals("o1", user.getString("openId"));
        assertEquals("r1", user.getString("roleId"));
        assertEquals("hi", user.getString("greeting"));
        // The scene answer combines the session's sceneCode and heroId into one map.
        assertEquals("{code=3, heroId=7}", results.get(1).toString());
        assertEquals(0, ((HippyMap) results.get(2)).getInt("rotation"));
        float density = game.getResources().getDisplayMetrics().density;
        HippyMap scroll = (HippyMap) results.get(3);
        assertEquals(30 / density, ((Number) scroll.get("offset")).doubleValue(), 0.01);
        assertEquals(200 / density, ((Number) scroll.get("controlSize")).doubleValue(), 0.01);
        assertEquals("rejected nodeId is not list", results.get(4));

        // A keyboard height of 300 is expected to reach the page as the last entry of eventsToJs,
        // NBKeyboardHeightChanged with height 300.
        NativeManager.getInstance().onKeyBoardShow(true, 0, 300);
        Object[] event = engine.eventsToJs.get(engine.eventsToJs.size() - 1);
        assertEquals("NBKeyboardHeightChanged", event[0]);
        assertEquals(300, ((HippyMap) event[1]).getInt("height"));

        HippyMap browse = new HippyMap();
        HippyArray images = new HippyArray();
        // A path with no file behind it still opens the browser dialog; the idle lets the posted
        // show run.
        images.pushObject("file:///none/a.png");
        browse.pushArray("images", images);
        common.showImageBrowser(browse);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PhotoBrowsingDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ((SalmonSocketModule) engine.nativeModules.get("SalmonSocketModule")).initSDK(null, promise);
        common.closeCurrentPage();
        // The page closes later, so await runs until the tagged container is gone before isShowing
        // is checked.
        await(() -> game.getWindow().getDecorView().findViewWithTag("TAG_XY_FG") == null);
        assertFalse(GRobot.isShowing());
        assertTrue(logged("salmon", "release")); // closing the page released the library the page started
    }

    @Test
    public void jsCommonModuleGivesVersionAndOpensPagesAndActions() {
        JsCommonModule js = (JsCommonModule) engine.nativeModules.get("JsCommonModule");
        js.getParameters(promise);
        js.getNativeVersion(promise);
        // getParameters gives an empty map and getNativeVersion gives 1, in call order.
        assertEquals("[{}, 1]", results.toString());
        js.callNativeAction("{\"action\":\"buy\"}");
        shadowOf(Looper.getMainLooper()).idle();
        // The action's JSON is expected to reach the game's url callback, logged once the looper
        // has run.
        assertTrue(logged("libgrobot", "urlCallback {\"action\":\"buy\"}"));
        js.openIsolateWebView("https://web.example/help");
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(IsolateWebViewActivity.class.getName(), next.getComponent().getClassName());
        // The URL travels in the intent's extras; the check only looks for it in their text.
        assertTrue(next.getExtras().toString().contains("https://web.example/help"));
    }

    @Test
    public void deviceModuleDescribesScreen() {
        XYDeviceModule device = (XYDeviceModule) engine.nativeModules.get("XYDeviceModule");
        device.getAndroidDensity(promise);
        // Laid out at 300 by 600 px, so containerWidth and containerHeight come from the page
        // divided by density, while totalWidth is the display width in pixels.
        page.layout(0, 0, 300, 600);
        device.getScreenInfo(promise);
        device.getSystemType(promise);
        double density = game.getResources().getDisplayMetrics().density;
        assertEquals(density, ((Number) ((HippyMap) results.get(0)).get("density")).doubleValue(), 0.001);
        HippyMap screen = (HippyMap) results.get(1);
        assertEquals(game.getResources().getDisplayMetrics().widthPixels, screen.getInt("totalWidth"));
        // notchSizeCompat is expected to hold four entries here.
        assertEquals(4, ((HippyArray) screen.get("notchSizeCompat")).size());
        assertEquals(300 / density, ((Number) screen.get("containerWidth")).doubleValue(), 0.01);
        assertEquals(600 / density, ((Number) screen.get("containerHeight")).doubleValue(), 0.01);
        assertEquals("{type=1}", results.get(2).toString());
    }

    @Test
    public void refusedVoicePermissionResolvesFalse() {
        XYPermissionModule permission = (XYPermissionModule) engine.nativeModules.get("XYPermissionModule");
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        permission.requestVoicePermission(promise);
        shadowOf(Looper.getMainLooper()).idle();
        // The module asks the game activity with request code 100, and the result must come back
        // with the same code to reach it.
        assertEquals(100, shadowOf(game).getLastRequestedPermission().requestCode);
        assertArrayEquals(audio, shadowOf(game).getLastRequestedPermission().requestedPermissions);
        // The answer reaches the page through the game's activity.
        game.onRequestPermissionsResult(100, audio, new int[] {PackageManager.PERMISSION_DENIED});
        // A second request, granted this time, so results read false then true.
        permission.requestVoicePermission(promise);
        game.onRequestPermissionsResult(100, audio, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of(false, true), results);
    }

    @Test
    public void webViewLoadsPagesAndReportsNavigation() {
        NBWebViewController controller = (NBWebViewController) engine.controllers.get("NBWebView");
        NBWebViewBase view = (NBWebViewBase) node(5, "NBWebView", new HashMap<>());
        WebView web = (WebView) ((ViewGroup) view).getChildAt(0);
        controller.setUrl(view, "127.0.0.1/a");
        assertEquals("http://127.0.0.1/a", shadowOf(web).getLastLoadedUrl());
        HippyArray args = new HippyArray();
        args.pushObject("https://127.0.0.1/b");
        controller.dispatchFunction(view, "loadPage", args);
        assertEquals("https://127.0.0.1/b", shadowOf(web).getLastLoadedUrl());

        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "https://127.0.0.1/b", null);
        // A non-web scheme is handled by the client and started as an activity, checked at the end
        // of the test.
        assertTrue(client.shouldOverrideUrlLoading(web, "weixin://pay"));
        client.onPageFinished(web, "https://127.0.0.1/b");
        client.onPageStarted(web, "https://127.0.0.1/c", null);
        // The error is sent as onNavigationError with the code, URL and description given here.
        client.onReceivedError(web, -2, "down", "https://127.0.0.1/c");
        client.onPageFinished(web, "https://127.0.0.1/c"); // the failed load does not also finish
        assertEquals(List.of("onStartNavigation{}", "onFinishNavigation{}", "onStartNavigation{}",
                "onNavigationError{code=-2, url=https://127.0.0.1/c, desc=down}"), sent());
        // The intent started for the overridden URL carries that URL as its data.
        assertEquals("weixin://pay", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }
}
