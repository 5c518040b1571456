/*
 * Runs one sign-in server action through ContactSyncManager in the background and reports the
 * action code and any exception to an ActionErrorListener. The constructor takes every input, but
 * each action uses only some of them.
 */
package com.quadevan.met.activity.attachment;

import android.content.Context;

import com.quadevan.contacts.ContactSyncManager;

/**
 * Runs one action on the sign-in server: 1 create the account, 2 sign in, 3 change the password,
 * 4 sign in again with a re-entered password, 5 ask for a password reset.
 */
public final class MailboxActionTask extends ListenerTask {

    private final Context context;

    private final int action;

    private final String email;

    private final String firstName;

    private final String lastName;

    private final String password;

    private final String newPassword;

    private Exception error;

    public MailboxActionTask(Context context, ActionErrorListener listener, String caption, int action, String email,
            String firstName, String lastName, String password, String newPassword) {
        super(listener, caption);
        // Keeps the application context, so no activity is held while the task runs.
        this.context = context.getApplicationContext();
        this.action = action;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.password = password;
        this.newPassword = newPassword;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        ContactSyncManager manager = ContactSyncManager.getInstance(context);
        try {
            // Any other action value runs nothing and is reported with a null error.
            switch (action) {
                case 1:
                    // The new account's password is taken from newPassword; password is unused for
                    // this action.
                    manager.register(email, newPassword, firstName, lastName);
                    break;
                case 2:
                case 4:
                    // Actions 2 and 4 make the same login call with the email and password.
                    manager.login(email, password);
                    break;
                case 3:
                    // password is the current password and newPassword the replacement; the email
                    // is not passed.
                    manager.changePassword(password, newPassword);
                    break;
                case 5:
                    // A static call that needs only the email.
                    ContactSyncManager.requestPasswordReset(email);
                    break;
            }
        } catch (Exception e) {
            error = e;
        }
        return null;
    }

    @Override
    public void deliverResult() {
        ((ActionErrorListener) listener).onActionFinished(action, error);
    }
}
