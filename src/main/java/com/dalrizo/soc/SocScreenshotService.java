/*
 * A foreground service that turns a granted screen-capture result into a MediaProjection and
 * passes it to SocScreenshotTool. It expects the consent Intent in the "data" extra, and posts its
 * notification and enters the foreground before the projection is created.
 */
package com.dalrizo.soc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.IBinder;
import android.util.Log;

public class SocScreenshotService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // A start-only service; binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("SocScreenShot", "SocScreenshotService onStartCommand");
        // Without the data extra, no notification or projection is created and the call just
        // returns.
        if (intent.hasExtra("data")) {
            final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            final String channelId = "soc";
            final NotificationChannel channel = new NotificationChannel(channelId, "SOC_SCREENSHOT", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
            final Notification notification = new Notification.Builder(this, channelId).setSmallIcon(R.drawable.screenshot_icon).build();
            // Notification id 1 on a low-importance channel puts the service in the foreground
            // before the projection is requested.
            startForeground(1, notification);
            final Intent data = intent.getParcelableExtra("data");
            final MediaProjectionManager projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            // The result code is fixed to RESULT_OK; only the data Intent comes from the extra.
            final MediaProjection mediaProjection = projectionManager.getMediaProjection(Activity.RESULT_OK, data);
            SocScreenshotTool.getInstance().onMediaProjectionCreatedFromService(mediaProjection);
        }
        // The system will not restart this service on its own if it is killed after this returns.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SocScreenShot", "SocScreenshotService onDestroy");
    }
}
