/*
 * Provides two shared TaskRunner instances for the httpdns code: mainExecutor runs tasks in order
 * on one dedicated HandlerThread and supports delayed posting and cancelling, and workerExecutor
 * runs tasks on a cached thread pool. Every task passes through guard, so a thrown exception is
 * logged and swallowed and does not end the looper or pool thread. Both are built at class load,
 * which starts the handler thread at once.
 */
package com.tencent.itop.httpdns.executor;

import android.os.Handler;
import android.os.HandlerThread;

import com.tencent.itop.httpdns.base.log.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TaskExecutors {
    public static final TaskRunner mainExecutor = new HandlerExecutor();
    public static final TaskRunner workerExecutor = new CachedExecutor();

    /**
     * Only Exception is caught, so an Error still escapes the task.
     */
    private static Runnable guard(Runnable command) {
        return new Runnable() {
            public void run() {
                try {
                    if (command != null) {
                        command.run();
                    }
                } catch (Exception e) {
                    Logger2.error(e, "Run task in executor failed");
                }
            }
        };
    }

    private static class CachedExecutor implements TaskRunner {
        private Executor pool;

        CachedExecutor() {
            pool = Executors.newCachedThreadPool(new ThreadFactory() {
                private AtomicInteger counter = new AtomicInteger(0);

                public Thread newThread(Runnable r) {
                    // Threads are numbered from 0, as in specialhttpdns-work-0, and are forced to
                    // be non-daemon.
                    Thread t = new Thread(r, "specialhttpdns-work-" + counter.getAndIncrement());
                    if (t.isDaemon()) {
                        t.setDaemon(false);
                    }
                    return t;
                }
            });
        }

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // The cached pool reuses idle threads and creates new ones when none is free, so
                // the number of workers is unbounded.
                pool.execute(guard(command));
            }
        }

        @Override
        public void cancel(Runnable scheduledTask) {

        }

        @Override
        public void executeDelayed(Runnable command, long millis) {

        }
    }

    private static class HandlerExecutor implements TaskRunner {
        private Handler handler;
        private Map<Runnable, Runnable> pending = new ConcurrentHashMap<>();

        HandlerExecutor() {
            HandlerThread thread = new HandlerThread("specialhttpdns-main");
            thread.start();

            // All mainExecutor tasks run in post order on this single background thread, not on
            // the app's main thread.
            handler = new Handler(thread.getLooper());
        }

        @Override
        public void executeDelayed(Runnable command, long millis) {
            // A null command or a negative delay is ignored without error.
            if (command != null && millis >= 0) {
                final Runnable task = guard(command);
                // The map is keyed by the caller's runnable because the handler only knows the
                // wrapper; posting the same command twice overwrites the entry, so only the latest
                // post can be cancelled.
                pending.put(command, task);
                handler.postDelayed(task, millis);
            }
        }

        @Override
        public void execute(Runnable command) {
            if (command != null) {
                // Tasks posted through execute are not recorded in pending, so cancel cannot
                // remove them.
                handler.post(guard(command));
            }
        }

        @Override
        public void cancel(Runnable scheduledTask) {
            if (scheduledTask != null) {
                final Runnable task = pending.get(scheduledTask);
                if (task != null) {
                    // removeCallbacks drops every queued post of that wrapper, but a run already
                    // in progress is not interrupted.
                    handler.removeCallbacks(task);
                }
            }
        }
    }
}
