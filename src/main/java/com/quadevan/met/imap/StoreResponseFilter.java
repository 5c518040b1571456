/*
 * Filter used by runCommand. It hands each non-null reply to handleUntagged, so EXISTS, UIDNEXT
 * and CAPABILITY updates change store state and stay out of the command's result list.
 */
package com.quadevan.met.imap;

final class StoreResponseFilter implements ResponseFilter {

    final ImapStore store;

    StoreResponseFilter(ImapStore store) {
        this.store = store;
    }

    @Override
    public final boolean accept(ImapResponse response) {
        boolean handled = false;

        if (response != null) {
           if (store.handleUntagged(response)) {
              handled = true;
           }
        }

        return handled;
    }
}
