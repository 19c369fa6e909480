package com.tencent.grobot.api.system;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the SDK: network requests run on their own pool.
 */
public class Threads {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    private static Handler sMain;
    private static Handler sBg;

    /** Handler of the main thread. */
    public static synchronized Handler mainThread() {
        if (sMain == null) {
            sMain = new Handler(Looper.getMainLooper());
        }
        return sMain;
    }

    /** Handler of one background thread, for work done in order (the preload chain). */
    public static synchronized Handler bgThread() {
        if (sBg == null) {
            HandlerThread thread = new HandlerThread("grobot-bg");
            thread.start();
            sBg = new Handler(thread.getLooper());
        }
        return sBg;
    }

    public static ExecutorService networkExecutor() {
        return NETWORK;
    }

    private Threads() {
    }
}
