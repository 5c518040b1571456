/*
 * Callback that receives the absolute path of an attachment file placed in private app storage.
 */
package com.quadevan.met.activity.attachment;

public interface FileReadyListener extends TaskListener {
    void onFileReady(String fileName);
}
