/*
 * Runs JsonTasks one at a time in arrival order. enqueue makes the queue each task's listener and
 * starts a task only when none is running. onFinished clears the running slot and polls the next
 * task. The executor has one thread, so task bodies never overlap.
 */
package com.a.a.a.a.h.task;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskQueue implements JsonTask.TaskCallback {
    private final ArrayDeque<JsonTask> pending = new ArrayDeque<>();
    private JsonTask running = null;
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    /**
     * Core and maximum size are both 1, so the keep-alive never retires the single worker.
     */
    private final ThreadPoolExecutor executor = new ThreadPoolExecutor(
        1, 1, 1, TimeUnit.SECONDS, queue
    );

    private void startNext() {
        running = pending.poll();
        if (running != null) {
            running.runOn(executor);
        }
    }

    @Override
    public void onFinished(JsonTask task) {
        // Cleared before startNext so that, when the deque is empty, running stays null and the
        // next enqueue starts its task at once.
        running = null;
        startNext();
    }

    public void enqueue(JsonTask task) {
        task.setListener(this);
        pending.add(task);
        if (running == null) {
            startNext();
        }
    }
}
