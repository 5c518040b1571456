package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.os.Process;

import com.quadevan.contacts.QuadeVanApi;
import com.quadevan.contacts.R;
import com.quadevan.contacts.TransportConfigParser;

/**
 * Looks up transport settings for the account being added, fills only the URIs still null, and
 * returns the account as the activity result.
 */
final class AccountCheckThread extends Thread {
    
    final AccountFromServer server;
    
    AccountCheckThread(AccountFromServer accountFromServer) {
        server = accountFromServer;
    }
    
    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Taken before the lookup, so the branch below depends on whether the incoming URI was
            // requested.
            boolean needIncomingUri = server.account.incomingUri == null;
            final String domain = server.account.getDomain();
            TransportConfigParser transportConfigs =
                    QuadeVanApi.getTransportConfigs(domain, needIncomingUri,
                            server.account.outgoingUri == null);
            // The activity may be destroyed during the network call; then nothing is done, not
            // even finish().
            if(server.destroyed) {
                return;
            }
            // Stopped but not destroyed: close without setting a result or touching the account.
            if(server.stopped) {
                server.finish();
            } else {
                if(needIncomingUri) {
                    if(transportConfigs.incomingUri != null) {
                        server.account.incomingUri = transportConfigs.incomingUri;
                    } else if(AccountFromServer.hasGoogleMx(domain)) {
                        server.applyTransportSettings("gmail.com");
                    } else {
                        server.account.incomingUri = null;
                    }
                }
                if(server.account.outgoingUri == null) {
                    server.account.outgoingUri = transportConfigs.outgoingUri;
                }
                server.getIntent().putExtra("com.quadevan.met.AccountAdd.account",
                        server.account);
                server.setResult(Activity.RESULT_OK,
                        server.getIntent());
                server.finish();
            }
        } catch(Exception e) {
            // Any failure shows a final error dialog, so pressing OK still sets RESULT_OK and
            // finishes.
            server.showErrorDialog(server,
                    server.getString(R.string.dialog_title_error),
                    e.toString(),
                    true);
        }
    }
}
