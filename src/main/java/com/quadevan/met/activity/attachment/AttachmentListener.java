/*
 * Callbacks that AttachmentLoadTask uses to report its result and its progress.
 */
package com.quadevan.met.activity.attachment;

import android.net.Uri;

import org.apache.james.mime4j.dom.Message;

/**
 * Receives a parsed message and where it is kept, or why it could not be had; says whether it may
 * be fetched from the server without being asked.
 */
public interface AttachmentListener extends TaskListener {
    void onContentLoaded(Message message, Uri messageUri, Exception error);

    /**
     * Called from the task's background thread, so the implementation must pass the text to the UI
     * thread itself.
     */
    void onStatusText(String status);

    /**
     * Also asked on the background thread, before any fetch from the server.
     */
    boolean isOnDemandAllowed();

    void onActionRequested(int action);
}
