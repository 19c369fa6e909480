/*
 * Exercises the screenshot flow end to end under Robolectric. The game's request starts a consent
 * activity, and the consent result starts the capture service. A frame posted to the virtual
 * display is then saved as a PNG, and its path is sent back through UnityPlayer's recorded
 * messages. A shadow supplies the image plane that frames otherwise lack, and reflection reaches
 * the tool's private virtual display. Pausing the activity holds frames back, and consent without
 * a projection token ends with an empty reply.
 */
package com.dalrizo.soc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Looper;
import android.view.Surface;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowImageReader;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenCaptureTest.Frame.class)
public class ScreenCaptureTest {
    /** The one RGBA plane of a frame the display posts (Robolectric's legacy graphics give none). */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            // Four bytes per pixel, zero-filled: a 100 × 50 frame gets 20000 bytes, rows of 400
            // bytes and a pixel stride of 4.
            ByteBuffer pixels = ByteBuffer.allocate(getWidth() * getHeight() * 4);
            Class<?> type = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            // SurfacePlane is an inner class, so its constructor takes the owning image first.
            Constructor<?> plane = type.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
            plane.setAccessible(true);
            Object planes = Array.newInstance(type, 1);
            Array.set(planes, 0, plane.newInstance(image, getWidth() * 4, 4, pixels));
            return planes;
        }
    }

    private final ActivityController<SocMainActivity> controller = Robolectric.buildActivity(SocMainActivity.class).setup();
    private final SocMainActivity activity = controller.get();

    /** The game asks, the user agrees (the system's consent carries the projection token or not). */
    private void capture(boolean withToken) {
        SocScreenshotTool.getInstance().TakeScreenshot("PlatformListener", "OnScreenshot");
        // Runs the posted work so the consent request has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent consent = new Intent();
        if (withToken) {
            Binder token = new Binder();
            // The proxy answers asBinder with the same token and null for every other call, which
            // is enough for the token to pass as a projection interface.
            token.attachInterface((IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaProjection.class},
                    (p, m, a) -> m.getName().equals("asBinder") ? token : null), "android.media.projection.IMediaProjection");
            consent.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, consent);
        // The consent result starts the capture service; the service is built from that started
        // intent and run with start id 1.
        Robolectric.buildService(SocScreenshotService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
    }

    private void displayFrame() throws Exception {
        Field display = SocScreenshotTool.class.getDeclaredField("virtualDisplay");
        display.setAccessible(true);
        Surface surface = ((VirtualDisplay) display.get(SocScreenshotTool.getInstance())).getSurface();
        // Locking and posting one empty canvas delivers a single frame to the display's surface,
        // and the idle below runs its handling on the main looper.
        surface.unlockCanvasAndPost(surface.lockCanvas(null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String lastMessage() {
        return UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1);
    }

    @Test
    public void frameSavedAndItsPathSentToTheGame() throws Exception {
        capture(true);
        int sent = UnityPlayer.sentMessages.size();
        controller.pause();
        displayFrame();
        // A frame posted while paused produces no message, even after resume.
        controller.resume();
        assertEquals(sent, UnityPlayer.sentMessages.size());
        displayFrame();
        String message = lastMessage();
        // The path is whatever sits between the opening parenthesis and the closing one at the
        // end.
        String path = message.substring("PlatformListener.OnScreenshot(".length(), message.length() - 1);
        assertTrue(message, message.startsWith("PlatformListener.OnScreenshot(") && path.matches(activity.getFilesDir() + "/screenshot_\\d+\\.png"));
        assertTrue(new File(path).length() > 0);
        // After a frame is saved, the helper fragment is gone and the service has been stopped.
        assertNull(activity.getFragmentManager().findFragmentByTag("SocScreenshotFragment"));
        assertEquals(SocScreenshotService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void consentWithoutProjectionSendsNoPath() {
        capture(false);
        // Without the token there is no path to send, so the callback gets an empty argument.
        assertEquals("PlatformListener.OnScreenshot()", lastMessage());
    }
}
