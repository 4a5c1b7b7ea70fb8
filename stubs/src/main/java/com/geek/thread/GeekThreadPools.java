/*
 * Stand-in for the GeekThread library's thread pools (not served by the registries here): it runs
 * each Runnable on a shared cached thread pool.
 */
package com.geek.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeekThreadPools {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void executeWithGeekThreadPool(Runnable runnable) {
        POOL.execute(runnable);
    }
}
