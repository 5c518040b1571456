/*
 * Builds a MessageHeader for one row id off the main thread. When the result is delivered, it
 * passes the header to a MessageLoadListener.
 */
package com.quadevan.met.activity.attachment;

import android.content.Context;

import com.quadevan.met.messages.MessageHeader;

/**
 * Loads the stored header of a message.
 */
public final class MessageLoadTask extends ListenerTask {

    private final Context context;

    private final long rowId;

    private MessageHeader header;

    public MessageLoadTask(Context context, MessageLoadListener listener, String message, long rowId) {
        super(listener, message);
        // Keeps the application context so the task doesn't hold on to a shorter-lived caller
        // context.
        this.context = context.getApplicationContext();
        this.rowId = rowId;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        header = new MessageHeader(context, rowId);
        return null;
    }

    @Override
    public void deliverResult() {
        ((MessageLoadListener) listener).onMessageLoaded(header);
    }
}
