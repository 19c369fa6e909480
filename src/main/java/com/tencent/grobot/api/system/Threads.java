package com.tencent.grobot.api.system;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Threads of the SDK: network requests run on their own pool.
 */
public class Threads {

    private static final ExecutorService NETWORK = Executors.newCachedThreadPool();

    public static ExecutorService networkExecutor() {
        return NETWORK;
    }

    private Threads() {
    }
}
