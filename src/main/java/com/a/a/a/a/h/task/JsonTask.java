/*
 * Runs background work as an AsyncTask over a shared JsonSource and, once that work returns a
 * string, notifies one optional TaskCallback. Subclasses produce the string in doInBackground.
 * onPostExecute casts it and hands it to deliver, which calls the listener with the task itself.
 */
package com.a.a.a.a.h.task;

import android.os.AsyncTask;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public abstract class JsonTask extends AsyncTask {
    static public interface JsonSource {
        public JSONObject getJson();

        public void setJson(JSONObject json);
    }

    static public interface TaskCallback {
        public void onFinished(JsonTask task);
    }

    /**
     * JSON holder that subclasses read and overwrite, so several tasks built on one source see
     * each other's writes.
     */
    protected final JsonSource data;
    private TaskCallback listener;

    public JsonTask(JsonSource source) {
        this.data = source;
    }

    public void setListener(TaskCallback listener) {
        this.listener = listener;
    }

    /**
     * The result string is not passed on; the listener receives only this task, and nothing
     * happens when no listener is set.
     */
    protected void deliver(String result) {
        if (listener != null) {
            listener.onFinished(this);
        }
    }

    public void runOn(ThreadPoolExecutor executor) {
        executeOnExecutor(executor);
    }

    @Override
    protected void onPostExecute(Object obj) {
        // doInBackground must return a String or null, or this cast throws ClassCastException.
        this.deliver((String) obj);
    }
}
