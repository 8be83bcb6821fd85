/*
 * Holds one process-wide cached thread pool; start hands a Runnable to it, and the pool reuses
 * idle threads or makes new ones with no limit on their number.
 */
package com.lorvino.comm.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs short jobs off the main thread.
 */
public class TemporaryThreadManager {
    private static final TemporaryThreadManager instance = new TemporaryThreadManager();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static TemporaryThreadManager get() {
        return instance;
    }

    public void start(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
