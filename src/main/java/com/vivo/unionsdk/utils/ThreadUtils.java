/*
 * Runs tasks on a cached pool that makes threads as needed and reuses idle ones, or posts them to
 * the main looper.
 */
package com.vivo.unionsdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtils {
    private static final ExecutorService WORKER = Executors.newCachedThreadPool();

    public static void runOnWorkerThread(Runnable task) {
        WORKER.execute(task);
    }

    public static void runOnUiThread(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
