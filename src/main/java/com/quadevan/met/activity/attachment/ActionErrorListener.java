/*
 * Callback that receives MailboxActionTask's action code and its error, which is null on success.
 */
package com.quadevan.met.activity.attachment;

/**
 * Told how a sign-in account action ended: a null error means it succeeded.
 */
public interface ActionErrorListener extends TaskListener {
    void onActionFinished(int action, Exception error);
}
