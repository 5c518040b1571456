package com.quadevan.met.activity.setup;

final class StatusTextRunnable implements Runnable {
    
    final BaseAccountCheckActivity owner;
    final int textResId;

    StatusTextRunnable(BaseAccountCheckActivity baseAccountCheckActivity, int i) {
        owner = baseAccountCheckActivity;
        textResId = i;
    }
    
    /**
     * Runs on the handler's thread; ignored after onDestroy, when the activity has ended.
     */
    public final void run() {
        if(owner.destroyed) {
            return;
        }
        owner.statusText.setText(owner.getString(textResId));
    }
}
