/*
 * The first getInstance call fixes the thread count; later counts are ignored.
 */
package com.transsion.core.pool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's core library: one shared pool of background threads.
 */
public class TranssionPoolManager {
    private static TranssionPoolManager instance;
    private final ExecutorService executor;

    private TranssionPoolManager(int threads) {
        executor = Executors.newFixedThreadPool(threads);
    }

    public static synchronized TranssionPoolManager getInstance(int threads) {
        if (instance == null) {
            instance = new TranssionPoolManager(threads);
        }
        return instance;
    }

    public void addTask(Runnable task) {
        executor.execute(task);
    }
}
