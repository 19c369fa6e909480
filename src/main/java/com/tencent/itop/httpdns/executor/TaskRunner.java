package com.tencent.itop.httpdns.executor;

import java.util.concurrent.Executor;

/**
 * An executor that can also run a task after a delay and cancel a delayed task.
 */
public interface TaskRunner extends Executor {
    void executeDelayed(Runnable command, long millis);

    void cancel(Runnable scheduledTask);
}
