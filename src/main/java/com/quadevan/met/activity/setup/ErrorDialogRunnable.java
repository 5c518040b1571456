/*
 * Shows a non-cancelable error dialog for the owner when run from the handler. Its only button is
 * OK, handled by ErrorDialogClickListener, which finishes the owner.
 */
package com.quadevan.met.activity.setup;

import android.content.Context;

import com.quadevan.contacts.R;

final class ErrorDialogRunnable implements Runnable {

    final BaseAccountCheckActivity owner;
    final Context context;
    final String title;
    final String message;
    final boolean finishOnOk;
    
    ErrorDialogRunnable(BaseAccountCheckActivity owner,
            Context context, String title, String message,
            boolean finishOnOk) {
        this.owner = owner;
        this.context = context;
        this.title = title;
        this.message = message;
        this.finishOnOk = finishOnOk;
    }

    public final void run() {
        // The post may run after teardown, so it is dropped once the owner is destroyed.
        if(owner.destroyed) {
            return;
        }
        // Stops the busy animation, since the check is over.
        owner.progressBar.setIndeterminate(false);
        BaseAccountCheckActivity.buildErrorDialog(context, title, message)
                .setPositiveButton(owner.getString(R.string.btn_ok), new ErrorDialogClickListener(this))
                .show();
    }
}
