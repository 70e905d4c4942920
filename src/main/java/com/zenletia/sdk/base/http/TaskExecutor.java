package com.zenletia.sdk.base.http;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs requests on a background pool and posts their callbacks to the main looper.
 */
public class TaskExecutor {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pool starts a thread for each concurrent request and reuses idle threads.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public void post(Runnable runnable) {
        // Runs on the main thread, so callbacks can touch views.
        handler.post(runnable);
    }

    public void runAsync(Runnable runnable) {
        pool.execute(runnable);
    }
}
