/*
 * Robolectric tests for the page's custom views and the round-corner image transform, each run
 * against a freshly set up SocMainActivity. Views are created through their controllers'
 * createView and configured through the controllers' setters. Results are then read back through
 * view helpers such as bar and polygon. For the text input they are read from the static
 * HippyViewEvent.SENT record, which setUp clears so sent() sees only the current test's events.
 */
package com.tencent.grobot.nb.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Insets;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;

import com.dalrizo.soc.SocMainActivity;
import com.tencent.grobot.image.ImageLoader;
import com.tencent.grobot.ui.dialog.PhotoBrowsingDialogTest;
import com.tencent.up.nb.core.NBCoreInit;
import com.tencent.up.nb.core.resdownload.ResManager;
import com.tencent.up.nb.core.utils.FileUtil;
import com.tencent.mtt.hippy.common.HippyArray;
import com.tencent.mtt.hippy.uimanager.HippyViewEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XYViewsTest {
    private Activity game;

    @Before
    public void setUp() {
        // SENT is static and outlives a test, so events from earlier tests are dropped first.
        HippyViewEvent.SENT.clear();
        game = Robolectric.buildActivity(SocMainActivity.class).setup().get();
    }

    private static List<String> sent() {
        List<String> out = new ArrayList<>();
        for (Object[] e : HippyViewEvent.SENT) {
            // Joins the event name and the payload's string form, e.g. "focus" and {text=hi} give
            // "focus{text=hi}".
            out.add(e[1] + "" + e[2]);
        }
        return out;
    }

    private static WindowInsets keyboard(int px) {
        // Insets whose only non-zero edge is an IME bottom of px pixels, as a keyboard of that
        // height would report.
        return new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, px)).build();
    }

    @Test
    public void editTextFollowsKeyboard() {
        XYEditTextController controller = new XYEditTextController();
        XYEditText input = (XYEditText) controller.createView(game);
        View game3d = new View(game); // where focus goes back to when the input lets it go
        game3d.setFocusable(true);
        ((ViewGroup) game.getWindow().getDecorView()).addView(game3d);
        ((ViewGroup) game.getWindow().getDecorView()).addView(input);
        // The value is set before focusing so the focus event already carries text=hi.
        controller.setValue(input, "hi");
        controller.dispatchFunction(input, "focusTextInput", new HippyArray());
        InputMethodManager imm = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertTrue(input.hasFocus());
        // Focusing through the controller also shows the soft keyboard.
        assertTrue(shadowOf(imm).isSoftInputVisible());

        input.append("!");
        // The keyboard height is sent in dp: 300 px divided by density and rounded, so 300 at
        // density 1 or 150 at density 2.
        int dp = Math.round(300 / game.getResources().getDisplayMetrics().density);
        input.dispatchApplyWindowInsets(keyboard(300));
        // A zero IME height reads as the keyboard hiding, which also gives focus up; that is why
        // blur comes after keyboardWillHide in the list below.
        input.dispatchApplyWindowInsets(keyboard(0));
        assertFalse(input.hasFocus());
        assertEquals(List.of("focus{text=hi}", "changeText{text=hi!}", "keyboardWillShow{keyboardHeight=" + dp + "}",
                "keyboardWillHide{}", "blur{text=hi!}"), sent());
    }

    @Test
    public void waverShowsLatestLevelsClamped() {
        XYWaverController controller = new XYWaverController();
        XYWaver waver = (XYWaver) controller.createView(game);
        // The newest level fills the last bar: 3 is clamped to the full height of 100, 0.5 gives
        // 50 in the bar before it, and bars with no level stay at the floor of 10.
        controller.setLevel(waver, 0.5);
        controller.setLevel(waver, 3);
        assertEquals(100, waver.bar(XYWaver.BARS - 1, 240, 100).height(), 0.01);
        assertEquals(50, waver.bar(XYWaver.BARS - 2, 240, 100).height(), 0.01);
        assertEquals(10, waver.bar(0, 240, 100).height(), 0.01);

        // When waving stops, even the newest bar drops back to the floor height.
        controller.setWaving(waver, false);
        assertEquals(10, waver.bar(XYWaver.BARS - 1, 240, 100).height(), 0.01);
    }

    @Test
    public void radarPlotsValuesOnClockwiseAxes() {
        XYRadarChatController controller = new XYRadarChatController();
        XYRadarChat radar = (XYRadarChat) controller.createView(game);
        HippyArray values = new HippyArray();
        // Four values give four axes 90 degrees apart, clockwise from the top; with max 100 in a
        // 200 by 200 box, the centre is (100,100) and the radius 100.
        for (double v : new double[] {100, 50, 0, 200}) {
            values.pushObject(v);
        }
        controller.setValues(radar, values);
        // The max is set after the values, so the polygon uses the max in force when it is
        // computed.
        controller.setMaxValue(radar, 100);
        PointF[] p = radar.polygon(200, 200);
        // Traced: 100/100 at the top gives (100,0); 50/100 to the right gives (150,100); 0 stays
        // at the centre; 200 is clamped to the max on the left, giving (0,100).
        float[][] expected = {{100, 0}, {150, 100}, {100, 100}, {0, 100}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], p[i].x, 0.01);
            assertEquals(expected[i][1], p[i].y, 0.01);
        }
    }

    @Test
    public void animatedImagePlaysImagesOfThePagePackage() throws Exception {
        // ResManager is a singleton; nulling it by reflection lets initSDK build a new one for
        // this test's files dir.
        Field instance = ResManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        NBCoreInit.initSDK(game, new File(game.getFilesDir(), "nb").getPath(), "demo", false, 1, "", new ArrayList<>(), "demo-", null);
        File pack = new File(FileUtil.getLocalNBPackagePath());
        pack.mkdirs();
        // Two 5 by 5 PNGs are written into the local page package, where the view resolves the
        // relative names it is given.
        Files.write(new File(pack, "a.png").toPath(), PhotoBrowsingDialogTest.png(5, 5));
        Files.write(new File(pack, "b.png").toPath(), PhotoBrowsingDialogTest.png(5, 5));

        XYAnimatedImageViewController controller = new XYAnimatedImageViewController();
        XYAnimatedImageView view = (XYAnimatedImageView) controller.createView(game);
        ((ViewGroup) game.getWindow().getDecorView()).addView(view);
        // Image names come as a JSON object with an "images" array, relative to the page package.
        controller.setImageUrls(view, "{\"images\":[\"a.png\",\"b.png\"]}");
        controller.setDuration(view, 0.1);
        controller.setRepeatCount(view, 1);
        controller.setAnimating(view, true);
        // Decoding happens off the calling thread, so the test waits for a bitmap drawable; a
        // width of 5 shows it came from the package files.
        PhotoBrowsingDialogTest.await(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(5, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void animatedImageAttachesWithDefaultDuration() {
        XYAnimatedImageView view = new XYAnimatedImageView(game);
        view.setImageUrls(new ArrayList<>(List.of("file:///none/a.png", "file:///none/b.png")));
        ((ViewGroup) game.getWindow().getDecorView()).addView(view); // 1 ms over two images
        // Attaching with files that do not exist and no duration set must not throw; the view is
        // removed afterwards to detach it.
        assertTrue(view.isAttachedToWindow());
        ((ViewGroup) game.getWindow().getDecorView()).removeView(view);
    }

    @Test
    public void roundCornersOfOtherRadiusHaveOtherCacheKeys() throws Exception {
        ImageLoader.GlideRoundTransform four = new ImageLoader.GlideRoundTransform(4);
        ImageLoader.GlideRoundTransform eight = new ImageLoader.GlideRoundTransform(8);
        // Equality follows the radius: transforms of the same radius are equal, those of different
        // radii are not.
        assertNotEquals(four, eight);
        assertEquals(four, new ImageLoader.GlideRoundTransform(4));
        MessageDigest a = MessageDigest.getInstance("SHA-256");
        MessageDigest b = MessageDigest.getInstance("SHA-256");
        four.updateDiskCacheKey(a);
        eight.updateDiskCacheKey(b);
        // Different radii must also write different disk cache keys, or a cached image of one
        // radius would be served for the other.
        assertFalse(Arrays.equals(a.digest(), b.digest()));
    }
}
