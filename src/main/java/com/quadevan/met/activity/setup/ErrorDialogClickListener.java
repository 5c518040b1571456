/*
 * Handles OK on the error dialog by finishing the owning activity. When the dialog was shown with
 * finishOnOk, it first sets RESULT_OK.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;

final class ErrorDialogClickListener implements DialogInterface.OnClickListener {
    
    final ErrorDialogRunnable dialogRunnable;
    
    ErrorDialogClickListener(ErrorDialogRunnable errorDialogRunnable) {
        dialogRunnable = errorDialogRunnable;
    }

    public final void onClick(DialogInterface dialog, int which) {
        if(dialogRunnable.finishOnOk) {
            dialogRunnable.owner.setResult(Activity.RESULT_OK);
        }
        dialogRunnable.owner.finish();
    }
}
