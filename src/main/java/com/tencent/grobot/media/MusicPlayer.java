/*
 * Public calls such as playOnline, stop and destroy only post messages; handleMessage runs each
 * request on the player thread, so downloading, preparing and releasing do not block the caller. A
 * play request resolves the cached file, downloads it if needed, and then replaces the current
 * MediaPlayer with a new one. Completion, stop requests and permanent audio focus loss all end in
 * delPlayer. player and audioManager are used only on that thread, which created the MediaPlayer
 * and so also receives its prepared and completion callbacks; messages posted after destroy are
 * not processed because the looper has quit.
 */
package com.tencent.grobot.media;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.tencent.grobot.api.system.Encrypt;
import com.tencent.grobot.api.system.Files;
import com.tencent.up.nb.core.utils.TLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Plays an audio URL on a dedicated "Music-Player" thread. The file is first cached under the md5
 * of the URL. Errors (0–3) and events (4–6) share one int range on Listener. Listener calls come
 * from the player thread.
 */
public class MusicPlayer implements Handler.Callback, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final static String TAG = "MusicPlayer";

    public final static int ERROR_URL = 0;
    public final static int ERROR_UNKNOWN_TYPE = 1;
    public final static int ERROR_DOWNLOAD_FAILED = 2;
    public final static int ERROR_PLAY_FAILED = 3;

    public final static int EVENT_READY = 4;
    public final static int EVENT_COMPLETE = 5;
    public final static int EVENT_STOP = 6;

    public interface Listener {
        void onEvent(int type);
    }

    private Listener listener;

    private final static String[] MIME_MP3 = { "audio/mpeg", "audio/x-mpeg" };
    private final static String[] MIME_WAV = { "audio/x-wav" };

    private final Context context;
    private final String cacheDir;

    private MediaPlayer player;
    private AudioManager audioManager;


    private AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {

            // Only a permanent loss stops playback; transient losses, including requests to duck,
            // leave the track playing. stop() posts a message, so the release happens later on the
            // player thread, not inside this callback.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                stop();
            }
        }
    };

    private final static int MSG_PLAY_ONLINE = 0;
    private final static int MSG_STOP = 1;

    private HandlerThread thread;
    private Handler handler;

    /**
     * The stored context is an Application's base context when one is reachable, otherwise the
     * given context or its application context. For example, an Activity whose
     * getApplicationContext returns an Application with a base context stores that base context.
     */
    public MusicPlayer(Context context) {
        if (context instanceof Application) {
            final Context base = ((Application) context).getBaseContext();
            if (base != null) {
                this.context = base;
            } else {
                this.context = context;
            }
        } else {
            final Context app = context.getApplicationContext();
            if (app instanceof Application){
                final Context base = ((Application) app).getBaseContext();
                if (base != null) {
                    this.context = base;
                } else {
                    this.context = app;
                }
            } else {
                this.context = context;
            }
        }
        // A plain file at the cache path is deleted; the result is only logged.
        cacheDir = getCacheDir();
        File file = new File(cacheDir);
        final boolean succ;
        if (file.exists()) {
            if (file.isDirectory()) {
                succ = true;
            } else {
                succ = file.delete();
            }
        } else {
            succ = file.mkdirs();
        }
        TLog.d(TAG, "cache=" + cacheDir + ", check=" + succ);
        // The Handler is bound to this thread's looper and uses this object as its callback, so
        // every posted message is handled in handleMessage on that thread.
        thread = new HandlerThread("Music-Player");
        thread.start();
        handler = new Handler(thread.getLooper(), this);
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PLAY_ONLINE:
                final String url = (String)msg.obj;
                // Play requests still queued behind this one are dropped, so from a burst of
                // playOnline calls only the earliest queued URL plays.
                handler.removeMessages(MSG_PLAY_ONLINE);
                boolean exists = false;
                final File target = new File(cacheDir, Encrypt.md5(url));
                // A cached file named by the URL's md5 is played directly; otherwise it is downloaded first.
                if (target.exists()) {
                    // A directory at the cache path cannot be played, so it is removed and the
                    // track is downloaded in its place.
                    if (target.isDirectory()) {
                        Files.deleteRecursive(target);
                        exists = download(url);
                    } else {
                        exists = true;
                    }
                } else {
                    exists = download(url);
                }
                // When the download fails, no playback is attempted; download has already reported
                // the error to the listener.
                if (exists) {
                    playInternal(target.getAbsolutePath());
                }
                return true;

            case MSG_STOP:
                // Clearing queued plays first stops a play requested before this stop from
                // starting after it.
                handler.removeMessages(MSG_PLAY_ONLINE);
                // With both flags true, delPlayer reports EVENT_STOP even when no player exists.
                delPlayer(true, true);
                return true;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        TLog.d(TAG, "ready");
        onEvent(EVENT_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        TLog.d(TAG, "complete");
        onEvent(EVENT_COMPLETE);
        // The track has already ended, so the player is released without stop() and without an
        // EVENT_STOP after the completion event.
        delPlayer(false, true);
    }

    /**
     * Pending requests are discarded; the player is released on the player thread, after any
     * request in progress, and the thread then quits.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        stop();
        thread.quitSafely();
    }

    public void listener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns at once; the URL is handled later on the player thread, and results arrive only
     * through the listener.
     */
    public void playOnline(String url) {
        Message message = Message.obtain();
        message.what = MSG_PLAY_ONLINE;
        message.obj = url;
        handler.sendMessage(message);
    }

    public void stop() {
        Message message = Message.obtain();
        message.what = MSG_STOP;
        handler.sendMessage(message);
    }

    private boolean download(String url) {
        URL u;
        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            onEvent(ERROR_URL);
            return false;
        }

        String contentType;

        try {
            // A HEAD request checks that the server responds and reads the content type, which is
            // only logged. Any failure here is reported as ERROR_URL, not as a download failure.
            HttpURLConnection httpURLConnection = (HttpURLConnection)u.openConnection();
            httpURLConnection.setRequestMethod("HEAD");
            httpURLConnection.connect();
            contentType = httpURLConnection.getContentType();
            httpURLConnection.disconnect();
        } catch (IOException e) {
            onEvent(ERROR_URL);
            return false;
        }

        final String fileName = Encrypt.md5(url);

        TLog.d(TAG, "playOnline, contentType=" + contentType + ", dest=" + fileName);

        File target = new File(cacheDir, fileName);

        try {
            HttpURLConnection httpUrlConnection = (HttpURLConnection)u.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.connect();

            // Opening the output stream first creates or truncates the cache file, so any failure
            // after this point leaves a partial file for the catch block to delete.
            try (FileOutputStream os = new FileOutputStream(target);
                 InputStream is = httpUrlConnection.getInputStream()) {
                // Only a 200 carries the track; a redirect left unfollowed carries none.
                if (httpUrlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + httpUrlConnection.getResponseCode());
                }

                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream; until then the loop copies the body in chunks
                // of up to 1 KB.
                while ((len = is.read(buffer)) > 0) {
                    os.write(buffer, 0, len);
                }
            } finally {
                httpUrlConnection.disconnect();
            }
        } catch (IOException e) {
            // Deleting the partial file keeps a later request from finding it and playing it as a
            // complete cached track.
            target.delete();
            onEvent(ERROR_DOWNLOAD_FAILED);
            return false;
        }

        TLog.d(TAG, "download done.");
        return true;
    }

    private void playInternal(String path) {
        // Releases any previous player and its audio focus without sending EVENT_STOP. player and
        // audioManager are both null afterwards, so every track gets a new MediaPlayer and a new
        // focus request.
        delPlayer(true, false);

        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        }

        if (audioManager == null) {
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Focus is requested as a transient gain on the music stream; the listener stops
            // playback only on permanent loss.
            audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        }


        try {
            player.setDataSource(path);
            // prepare is synchronous and blocks the player thread until the file is ready, so
            // queued requests wait until it returns.
            player.prepare();
            player.start();
        } catch (IOException e) {
            // Only IOException is turned into ERROR_PLAY_FAILED; the player stays assigned until
            // the next delPlayer call releases it.
            onEvent(ERROR_PLAY_FAILED);
        }
    }

    private void delPlayer(boolean stop, boolean abandonAudioFocus) {
        // EVENT_STOP is sent only when both flags are true; audio focus is abandoned whenever it
        // is held, whatever abandonAudioFocus says.
        if (stop && abandonAudioFocus) {
            onEvent(EVENT_STOP);
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(focusChangeListener);
            audioManager = null;
        }
        if (player == null) {
            return;
        }
        if (stop) {
            player.stop();
        }
        // The listeners are detached before release and the field is cleared, so the next play
        // builds a fresh player.
        player.setOnPreparedListener(null);
        player.setOnCompletionListener(null);
        player.release();
        player = null;
    }

    private void onEvent(int type) {
        if (listener != null) {
            listener.onEvent(type);
        }
    }

    /**
     * Uses "grobot/sounds" under the external files dir when storage is mounted and the dir is
     * available, otherwise under the internal files dir.
     */
    private String getCacheDir() {
        File file = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            file = context.getExternalFilesDir("");
        }
        if (file == null) {
            file = context.getFilesDir();
        }
        return file.getAbsolutePath() + File.separator + "grobot/sounds";
    }
}
