/*
 * Hands each non-null response read during IDLE to the store's handleIdleResponse. True means it
 * was an EXISTS or EXPUNGE report, and readResponses leaves it out of its result list.
 */
package com.quadevan.met.imap;

final class IdleResponseFilter implements ResponseFilter {

    final IdleRunnable task;

    IdleResponseFilter(IdleRunnable task) {
        this.task = task;
    }

    @Override
    public final boolean accept(ImapResponse response) {
        boolean handled = false;

        if (response != null) {
           if (task.store.handleIdleResponse(response)) {
              handled = true;
           }
        }

        return handled;
    }
}
