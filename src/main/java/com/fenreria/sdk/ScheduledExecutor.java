/*
 * Process-wide scheduled executor with one core thread, created on the first getInstance call
 * through the holder class. DiscardPolicy silently drops tasks that are rejected.
 */
package com.fenreria.sdk;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

final class ScheduledExecutor extends ScheduledThreadPoolExecutor {
    private static final class Holder {
        private static final ScheduledExecutor instance = new ScheduledExecutor();
    }

    private ScheduledExecutor() {
        super(1, new ThreadPoolExecutor.DiscardPolicy());
    }

    static ScheduledExecutor getInstance() {
        return Holder.instance;
    }
}
