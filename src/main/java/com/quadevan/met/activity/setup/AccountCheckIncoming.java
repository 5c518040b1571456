/*
 * Screen that checks the incoming server URI passed in the uriToCheck extra. onCreate shows the
 * status text and starts IncomingCheckThread, and restartCheck launches a fresh instance for the
 * same URI under request code 1.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.quadevan.contacts.R;

public class AccountCheckIncoming extends AccountCheckActivity {

    public static void start(Activity activity, String uriToCheck, int requestCode) {
        activity.startActivityForResult(new Intent(activity, AccountCheckIncoming.class).
                putExtra("uriToCheck", uriToCheck), requestCode);
    }

    @Override
    protected final void restartCheck() {
        start(this, getIntent().getStringExtra("uriToCheck"), 1);
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStatusText(R.string.ac_setup_account_check_incoming_message);
		(new IncomingCheckThread(this)).start();
	}

}
