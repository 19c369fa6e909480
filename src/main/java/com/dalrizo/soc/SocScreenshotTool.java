/*
 * Takes one screenshot for the game through media projection. TakeScreenshot records the game
 * object and method to answer, then adds a fresh headless fragment on the UI thread.
 * onPermissionGrantedFromFragment starts the foreground service with the consent intent, and
 * onMediaProjectionCreatedFromService builds an ImageReader fed by a mirroring virtual display.
 * The first unpaused frame is written as a PNG, and finish sends its path (or "") through
 * UnitySendMessage, then stops the service and removes the fragment. All state lives in the one
 * shared instance, so a second call before finish replaces the reply target.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen capture for the game: consent through a headless SocScreenshotFragment, the projection from
 * SocScreenshotService, one frame of a mirroring virtual display saved as PNG, and its path sent to
 * the game ("" when the capture failed).
 */
public class SocScreenshotTool {
    private static final String FRAGMENT_TAG = "SocScreenshotFragment";
    /**
     * Built eagerly, so every caller of getInstance shares the fields below, one capture at a
     * time.
     */
    private static final SocScreenshotTool instance = new SocScreenshotTool();

    private Activity activity;
    private String gameObject;
    private String method;
    /** While the game is covered (by the consent dialog, for one) its frames are not taken. */
    private boolean paused;
    private MediaProjection mediaProjection;
    private ImageReader imageReader;
    private VirtualDisplay virtualDisplay;

    public static SocScreenshotTool getInstance() {
        return instance;
    }

    /**
     * Called by the game. Each call asks for consent again, replacing the fragment of an earlier
     * call.
     */
    public void TakeScreenshot(String gameObject, String method) {
        // Stored before the UI work, because finish may run much later and must answer this call's
        // target.
        this.gameObject = gameObject;
        this.method = method;
        // This activity owns the fragment, the service intents and the output directory for the
        // whole capture.
        activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentManager fragmentManager = activity.getFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Removing and adding in one transaction leaves at most one fragment under the
                // tag.
                Fragment old = fragmentManager.findFragmentByTag(FRAGMENT_TAG);
                if (old != null) {
                    transaction.remove(old);
                }
                // commitAllowingStateLoss commits even after the activity has saved its state,
                // where commit would throw.
                transaction.add(new SocScreenshotFragment(), FRAGMENT_TAG).commitAllowingStateLoss();
            }
        });
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    /**
     * Fragment teardown drops any projection, reader and display still held, whether or not a
     * frame arrived.
     */
    public void onFragmentDestroy() {
        release();
    }

    public void onPermissionGrantedFromFragment(Intent data) {
        SocLogger.Info("screen capture granted");
        activity.startForegroundService(new Intent(activity, SocScreenshotService.class).putExtra("data", data));
    }

    public void onMediaProjectionCreatedFromService(MediaProjection projection) {
        // A null projection still answers the game, with an empty path.
        if (projection == null) {
            SocLogger.Error("no media projection");
            finish("");
            return;
        }
        mediaProjection = projection;
        // The projection, reader and display callbacks all post to the main looper, so onFrame,
        // release and finish run on the main thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Android 14 and later refuse a virtual display to a projection without a callback.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // When the projection is stopped, the display and reader are released with it.
                release();
            }
        }, handler);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Sized to the full display in RGBA_8888. At most 2 images can be held at once, and
        // onFrame closes each one it acquires.
        imageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                onFrame(reader);
            }
        }, handler);
        // AUTO_MIRROR makes the display show the device screen, so its frames are what the user
        // sees.
        virtualDisplay = projection.createVirtualDisplay("SocScreenshot", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, handler);
    }

    private void onFrame(ImageReader reader) {
        // acquireNextImage gives null when no new image is queued; nothing happens then, and a
        // later callback tries again.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        // Frames arriving while paused are dropped, and capture waits for a frame after onResume.
        if (paused) {
            image.close();
            return;
        }
        String path = "";
        try {
            Image.Plane plane = image.getPlanes()[0];
            // Rows may be padded: the bitmap takes whole rows and is cut to the image's width.
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            // Example: a 1080-pixel-wide image with a row stride of 4352 and a pixel stride of 4
            // gives a 1088-wide bitmap, which is cut back to 1080 here.
            Bitmap bitmap = Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight());
            // A millisecond timestamp keeps captures made at different times from overwriting each
            // other in the app's files directory.
            File file = new File(activity.getFilesDir(), "screenshot_" + System.currentTimeMillis() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            path = file.getAbsolutePath();
        } catch (IOException e) {
            SocLogger.Error("screenshot not saved: " + e.getMessage());
        } finally {
            // The image goes back to the reader whether or not saving worked.
            image.close();
        }
        // path is still "" when writing failed, which is how the game learns of the failure.
        finish(path);
    }

    private void finish(String path) {
        // Releasing first closes the reader, so no later frame can trigger a second reply.
        release();
        UnityPlayer.UnitySendMessage(gameObject, method, path);
        activity.stopService(new Intent(activity, SocScreenshotService.class));
        Fragment fragment = activity.getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment != null) {
            activity.getFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }

    private void release() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            // The field is cleared before stop because stopping leads to the registered onStop,
            // which calls release again; by then there is nothing left to stop.
            MediaProjection projection = mediaProjection;
            mediaProjection = null;
            projection.stop();
        }
    }
}
