/*
 * Checks the photo browsing dialog and the image service against a loopback HTTP server and a
 * cache file, inside a Robolectric game activity. setUp serves one small PNG at /a.png and a 404
 * for every other path, and tearDown stops the server. Each test starts loads and then polls with
 * await, which drains the main looper between checks so results posted there are delivered.
 */
package com.tencent.grobot.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.dalrizo.soc.SocMainActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.grobot.core.GRobotManager;
import com.tencent.grobot.image.ImageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PhotoBrowsingDialogTest {
    private HttpServer server;
    private Activity game;

    /**
     * Encodes a fully transparent ARGB image of the given size as PNG bytes with AWT ImageIO; the
     * tests read back only widths, so pixel content does not matter.
     */
    public static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
        return out.toByteArray();
    }

    @Before
    public void setUp() throws Exception {
        byte[] a = png(4, 4);
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/a.png");
            // A length of -1 sends the 404 with no body at all.
            ex.sendResponseHeaders(found ? 200 : 404, found ? a.length : -1);
            if (found) {
                ex.getResponseBody().write(a);
            }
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

    /**
     * Polls the condition for up to 10 seconds. Each round idles the main looper so callbacks
     * posted there run, then sleeps 20 ms so background loading threads can progress; a timeout
     * fails the test.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    public void browsesLoadedImagesWithColoredDots() throws Exception {
        File b = new File(game.getCacheDir(), "b.png");
        Files.write(b.toPath(), png(3, 2));
        PhotoBrowsingDialog dialog = new PhotoBrowsingDialog(game);
        // Two sources of different widths, one over HTTP and one from a file, opened at index 1 so
        // the second photo is current.
        dialog.setImagesAndShow(new ArrayList<>(List.of(url("/a.png"), "file://" + b.getPath())), 1);
        // As the asserts show, the first color goes on the current photo's dot and the second on
        // the other dot.
        dialog.setDotImageColor("#ff0000", "#00ff00");
        // Waits for both drawables, not just the visible one, so both sources are known to have
        // loaded.
        await(() -> dialog.photos.get(0).getDrawable() != null && dialog.photos.get(1).getDrawable() != null);

        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.photos.get(0).getVisibility());
        assertEquals(View.VISIBLE, dialog.photos.get(1).getVisibility());
        // Widths 4 and 3 show that each view got the image from its own source.
        assertEquals(4, ((BitmapDrawable) dialog.photos.get(0).getDrawable()).getBitmap().getWidth());
        assertEquals(3, ((BitmapDrawable) dialog.photos.get(1).getDrawable()).getBitmap().getWidth());
        assertEquals(Color.GREEN, dotColor(dialog, 0));
        assertEquals(Color.RED, dotColor(dialog, 1));
    }

    private static int dotColor(PhotoBrowsingDialog dialog, int i) {
        // Reads the default color of the dot's GradientDrawable color state list.
        return ((GradientDrawable) ((ImageView) dialog.dots.getChildAt(i)).getDrawable()).getColor().getDefaultColor();
    }

    @Test
    public void failedImageLoadShowsErrorImage() {
        // The service is looked up by its registered name, so the cast fails if something else is
        // registered under that name.
        ImageService images = (ImageService) GRobotManager.getInstance().getServices("ImageService");
        ImageView view = new ImageView(game);
        Drawable placeholder = new ColorDrawable(Color.BLUE);
        Drawable error = new ColorDrawable(Color.RED);
        images.load(game, url("/missing.png"), placeholder, error, 0, view, null);
        // load sets the placeholder at once, before any network result; after the 404 it is
        // replaced by the error drawable.
        assertSame(placeholder, view.getDrawable());
        await(() -> view.getDrawable() == error);
    }
}
