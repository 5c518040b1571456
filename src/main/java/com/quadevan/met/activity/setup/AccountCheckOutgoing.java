/*
 * Screen that checks an outgoing server URI and carries the incoming URI alongside it in the
 * intent extras. onCreate shows the status text and starts OutgoingCheckThread, and restartCheck
 * relaunches a fresh instance with both extras under request code 1.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadevan.contacts.R;

public class AccountCheckOutgoing extends AccountCheckActivity {

    public static void start(Activity activity, String uriToCheck, String incomingUri, int requestCode) {
        Intent intent = new Intent(activity, AccountCheckOutgoing.class);
        intent.putExtra("uriToCheck", uriToCheck);
        intent.putExtra("incomingUri", incomingUri);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected final void restartCheck() {
        start(this, getIntent().getStringExtra("uriToCheck"),
                getIntent().getStringExtra("incomingUri"), 1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusText(R.string.ac_setup_account_check_outgoing_message);
        (new OutgoingCheckThread(this)).start();
    }

}
