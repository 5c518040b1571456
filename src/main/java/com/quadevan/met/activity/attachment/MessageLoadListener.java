/*
 * Callback side of MessageLoadTask, which passes the header it built from a row id.
 */
package com.quadevan.met.activity.attachment;

import com.quadevan.met.messages.MessageHeader;

/**
 * Receives the stored header of a message.
 */
public interface MessageLoadListener extends TaskListener {
    void onMessageLoaded(MessageHeader header);
}
