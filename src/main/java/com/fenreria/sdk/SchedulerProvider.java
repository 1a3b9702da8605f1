/*
 * Lazily builds one shared pool of five threads and wraps it as an RxJava Scheduler. A volatile
 * field with double-checked locking creates the pool once, and builds it again if it was shut
 * down. The lock is the AdRequestFactory class object, so any other code that synchronizes on it
 * contends here.
 */
package com.fenreria.sdk;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SchedulerProvider {
    private static volatile ExecutorService executor;

    private static ExecutorService getExecutor() {
        if (executor == null || executor.isShutdown()) {
            synchronized (AdRequestFactory.class) {
                if (executor == null || executor.isShutdown()) {
                    // Core size equals maximum size, so the 60 ms keep-alive does not retire
                    // threads; extra tasks wait in the unbounded queue.
                    executor = new ThreadPoolExecutor(5, 5, 60,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>()
                    );
                }
            }
        }
        return executor;
    }

    public static Scheduler getScheduler() {
        // Each call wraps the same executor in a new Scheduler.
        return Schedulers.from(getExecutor());
    }
}
