package com.quadevan.met.activity.setup;

import android.content.Context;

import com.quadevan.contacts.R;

final class ErrorDialogRunnable implements Runnable {

    final BaseAccountCheckActivity owner;
    final Context context;
    final String title;
    final String message;
    final boolean finishOnOk;
    
    ErrorDialogRunnable(BaseAccountCheckActivity baseAccountCheckActivity,
            Context context2, String title2, String message2,
            boolean finishOnOk2) {
        owner = baseAccountCheckActivity;
        context = context2;
        title = title2;
        message = message2;
        finishOnOk = finishOnOk2;
    }

    /**
     * Runs on the handler's thread; skipped after onDestroy so no dialog is shown over a finished
     * activity.
     */
    public final void run() {
        if(owner.destroyed) {
            return;
        }
        // Stops the indeterminate animation while the error dialog is up.
        owner.progressBar.setIndeterminate(false);
        BaseAccountCheckActivity.buildErrorDialog(context, title, message)
                .setPositiveButton(owner.getString(R.string.btn_ok), new ErrorDialogClickListener(this))
                .show();
    }
}
