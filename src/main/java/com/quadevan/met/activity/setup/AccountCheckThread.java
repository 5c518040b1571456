/*
 * Fills in whichever incoming and outgoing server URIs the activity's account still lacks, by
 * fetching transport configs for the account's domain from QuadeVanApi on a background thread.
 * After the network call it checks the activity's destroyed and stopped flags. It then puts the
 * account into the activity's intent with RESULT_OK and finishes. Any exception goes to the
 * activity's error dialog instead.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.os.Process;

import com.quadevan.contacts.QuadeVanApi;
import com.quadevan.contacts.R;
import com.quadevan.contacts.TransportConfigParser;

final class AccountCheckThread extends Thread {
    
    final AccountFromServer activity;
    
    AccountCheckThread(AccountFromServer activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        try {
            // Captured before the lookup so the same answer drives both the request and the later
            // assignment.
            boolean needIncomingUri = activity.account.incomingUri == null;
            final String domain = activity.account.getDomain();
            TransportConfigParser transportConfigs =
                    QuadeVanApi.getTransportConfigs(domain, needIncomingUri,
                            activity.account.outgoingUri == null);
            // A destroyed activity is left untouched; a stopped one is finished without a result.
            if(activity.destroyed) {
                return;
            }
            if(activity.stopped) {
                activity.finish();
            } else {
                if(needIncomingUri) {
                    if(transportConfigs.incomingUri != null) {
                        activity.account.incomingUri = transportConfigs.incomingUri;
                    } else if(AccountFromServer.hasGoogleMx(domain)) {
                        activity.applyTransportSettings("gmail.com");
                    } else {
                        activity.account.incomingUri = null;
                    }
                }
                if(activity.account.outgoingUri == null) {
                    activity.account.outgoingUri = transportConfigs.outgoingUri;
                }
                // The updated account goes back through the activity's own intent, which setResult
                // hands to the caller.
                activity.getIntent().putExtra("com.quadevan.met.AccountAdd.account",
                        activity.account);
                activity.setResult(Activity.RESULT_OK,
                        activity.getIntent());
                activity.finish();
            }
        } catch(Exception e) {
            // showErrorDialog posts to the handler, so it is safe to call from this thread; true
            // makes OK set RESULT_OK before finishing.
            activity.showErrorDialog(activity,
                    activity.getString(R.string.dialog_title_error),
                    e.toString(),
                    true);
        }
    }
}
