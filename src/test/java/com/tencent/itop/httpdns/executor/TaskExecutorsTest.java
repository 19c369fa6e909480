/*
 * Checks the two executors. A task that throws is logged under tag HttpDns and does not stop later
 * tasks, a cancelled delayed task never runs, and delayed tasks become due when the Robolectric
 * clock advances. Main tasks run on thread specialhttpdns-main and worker tasks on threads whose
 * names start with specialhttpdns-work-.
 */
package com.tencent.itop.httpdns.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Duration;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorsTest {
    /**
     * Vector because tasks append from executor threads while the test thread reads.
     */
    private final List<String> ran = new Vector<>();
    /**
     * Counts the three tasks expected to run: later, after and worker; the cancelled task never
     * counts down.
     */
    private final CountDownLatch done = new CountDownLatch(3);

    private Runnable task(String name) {
        return () -> {
            ran.add(name + "@" + Thread.currentThread().getName());
            done.countDown();
        };
    }

    @Test
    public void delayedCancelledAndFailingTasks() throws Exception {
        TaskExecutors.mainExecutor.execute(() -> { throw new IllegalStateException("boom"); });
        TaskExecutors.mainExecutor.executeDelayed(task("later"), 500);
        Runnable cancelled = task("cancelled");
        TaskExecutors.mainExecutor.executeDelayed(cancelled, 500);
        TaskExecutors.mainExecutor.cancel(cancelled);
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        TaskExecutors.mainExecutor.execute(task("after"));
        TaskExecutors.workerExecutor.execute(task("worker"));
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertTrue(ran.removeIf(r -> r.startsWith("worker@specialhttpdns-work-")));
        // The delayed task, made due by the clock advance, runs before the task queued after the
        // advance.
        assertEquals(List.of("later@specialhttpdns-main", "after@specialhttpdns-main"), ran);
        assertEquals("Run task in executor failed", ShadowLog.getLogsForTag("HttpDns").get(0).msg);
    }
}
