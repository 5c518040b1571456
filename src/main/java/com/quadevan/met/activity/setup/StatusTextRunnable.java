/*
 * Sets the owner's status text from a string resource when run through the owner's handler.
 */
package com.quadevan.met.activity.setup;

final class StatusTextRunnable implements Runnable {
    
    final BaseAccountCheckActivity owner;
    final int textResId;

    StatusTextRunnable(BaseAccountCheckActivity owner, int textResId) {
        this.owner = owner;
        this.textResId = textResId;
    }
    
    public final void run() {
        // The post may run after teardown, so nothing is done once the owner is destroyed.
        if(owner.destroyed) {
            return;
        }
        owner.statusText.setText(owner.getString(textResId));
    }
}
