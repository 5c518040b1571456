/*
 * Base for AsyncTasks tied to a TaskListener. onPreExecute reports the start with the task's
 * message. onPostExecute is final: it reports the end and then calls deliverResult, which
 * subclasses implement.
 */
package com.quadevan.met.activity.attachment;

import android.os.AsyncTask;

/**
 * A background task that reports its start and its end to a listener and then delivers its result
 * on the main thread. A cancelled task delivers nothing.
 */
public abstract class ListenerTask extends AsyncTask {

    protected final TaskListener listener;

    private final String message;

    public ListenerTask(TaskListener listener, String message) {
        this.listener = listener;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStarted(this, message);
    }

    @Override
    protected final void onPostExecute(Object result) {
        // A cancelled task makes neither call; otherwise the listener hears that the task finished
        // before it gets the result.
        if (!isCancelled()) {
            listener.onTaskFinished(this);
            deliverResult();
        }
    }

    public abstract void deliverResult();
}
