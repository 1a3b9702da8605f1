/*
 * Reports a JSON body only when it differs from the JSON last stored in the shared source. In the
 * background it compares the two, stores the new body and returns its string, or returns null on a
 * match. deliver then calls report on trackers whose name is among the keys, only for a non-empty
 * string, and always notifies the listener.
 */
package com.a.a.a.a.h.task;

import android.text.TextUtils;

import com.measurement.sdk.library.core.registry.TrackerRegistry;
import com.measurement.sdk.library.core.session.Tracker;
import com.measurement.sdk.library.core.util.JsonUtils;

import java.util.HashSet;

import org.json.JSONObject;

public class ValidatedReportTask extends ReportTask {
    public ValidatedReportTask(
        JsonSource source, HashSet<String> keys, JSONObject body, long interval
    ) {
        super(source, keys, body, interval);
    }

    private void reportStat(String identifier) {
        TrackerRegistry registry = TrackerRegistry.getInstance();
        if (registry == null) {
            return;
        }

        for (Tracker record : registry.getTrackers()) {
            if (keys.contains(record.getName())) {
                record.getReporter().report(identifier, interval);
            }
        }
    }

    protected String buildBody(Object... objs) {
        // Nothing to report when the body equals the last stored JSON
        if (JsonUtils.isEqual(body, data.getJson())) {
            // A null result makes deliver skip the trackers but still notify the listener, so a
            // queue keeps advancing.
            return null;
        }

        // Storing the body before returning means a later task with an equal body finds a match
        // and reports nothing.
        data.setJson(body);
        return body.toString();
    }

    @Override
    protected void deliver(String identifier) {
        // TextUtils.isEmpty treats null and "" alike, so both skip reporting.
        if (!TextUtils.isEmpty(identifier)) {
            this.reportStat(identifier);
        }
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
