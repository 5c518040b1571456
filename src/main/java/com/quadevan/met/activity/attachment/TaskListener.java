/*
 * Base callback for the attachment tasks; MessageLoadListener extends it with a result callback.
 */
package com.quadevan.met.activity.attachment;

/**
 * Told when a ListenerTask starts, with the text to show meanwhile, and when it has finished.
 */
public interface TaskListener {
    void onTaskStarted(ListenerTask task, String message);

    void onTaskFinished(ListenerTask task);
}
