/*
 * Turns a fixed JSON body into a string in the background. Back on the main thread, it forces an
 * immediate report on each registered tracker whose name is among the keys, passing that string
 * and the interval, and then notifies the listener.
 */
package com.a.a.a.a.h.task;

import com.measurement.sdk.library.core.registry.TrackerRegistry;
import com.measurement.sdk.library.core.session.Tracker;

import java.util.HashSet;

import org.json.JSONObject;

public class StatReportTask extends ReportTask {
    public StatReportTask(
        JsonSource source, HashSet<String> keys, JSONObject body, long interval
    ) {
        super(source, keys, body, interval);
    }

    /**
     * Returns without reporting when the registry singleton is null; trackers whose names are not
     * in keys are skipped.
     */
    private void reportStat(String identifier) {
        TrackerRegistry registry = TrackerRegistry.getInstance();
        if (registry == null) {
            return;
        }

        for (Tracker record : registry.getTrackers()) {
            if (keys.contains(record.getName())) {
                record.getReporter().forceReport(identifier, interval);
            }
        }
    }

    /**
     * Arguments are ignored and the stored JSON is neither read nor updated, so every run reports
     * the same body.
     */
    protected String buildBody(Object... objs) {
        return body.toString();
    }

    /**
     * Trackers are told before super.deliver runs, so a listener such as a queue moves on only
     * after reporting.
     */
    @Override
    protected void deliver(String identifier) {
        reportStat(identifier);
        super.deliver(identifier);
    }

    @Override
    protected Object doInBackground(Object[] objs) {
        return this.buildBody(objs);
    }

    @Override
    protected void onPostExecute(Object obj) {
        this.deliver((String) obj);
    }
}
