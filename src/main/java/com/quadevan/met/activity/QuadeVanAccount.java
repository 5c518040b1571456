/*
 * Entry screen for the sync account. It shows either the signed-in login or the sign-in and create
 * options, and hands each button's work to QuadeVanAccountEdit. A RESULT_OK coming back from that
 * editor is passed up to this screen's own caller and closes it. Any other result just redraws the
 * panels from ContactSyncManager's login state. Skipping stores a preference flag and also reports
 * RESULT_OK.
 */
package com.quadevan.met.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;

public class QuadeVanAccount extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Obtained from ContactSyncManager.getInstance and asked for login status on each
	 * refreshState.
	 */
	protected ContactSyncManager account;

	public static void startAccount(Activity activity, int requestCode)
	{
		activity.startActivityForResult(
			new Intent(activity, QuadeVanAccount.class),
			requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quadevan_account);

		account = ContactSyncManager.getInstance(this);

		registeredPanel = findViewById(R.id.etaccount_registered);
		notRegisteredPanel = findViewById(R.id.etaccount_not_registered);
		accountText = (TextView)findViewById(R.id.etaccount_account);

		findViewById(R.id.btn_createaccount).setOnClickListener(this);
		findViewById(R.id.btn_signin).setOnClickListener(this);
		findViewById(R.id.btn_skipetaccount).setOnClickListener(this);
		findViewById(R.id.btn_edit_password).setOnClickListener(this);
		findViewById(R.id.btn_changepassword).setOnClickListener(this);

		// Must follow the lookups above, since refreshState writes to those three view fields.
		refreshState();
	}

	private TextView accountText;
	private View registeredPanel;
	private View notRegisteredPanel;

	private void refreshState()
	{
		if (account.isLoggedIn())
		{
			notRegisteredPanel.setVisibility(View.GONE);
			registeredPanel.setVisibility(View.VISIBLE);
			// Only the registered panel shows the login text, so it is set only in this branch.
			accountText.setText(account.getLogin());
		}
		else
		{
			registeredPanel.setVisibility(View.GONE);
			notRegisteredPanel.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// requestCode is ignored: each editor started from here uses request code 0, and a success
		// from any of them ends this screen.
		if (resultCode == RESULT_OK)
		{
			setResult(RESULT_OK);
			finish();
		}
		else
		{
			refreshState();
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.btn_createaccount:
				QuadeVanAccountEdit.startCreate(this);
				break;
			case R.id.btn_signin:
				QuadeVanAccountEdit.startSignIn(this);
				break;
			case R.id.btn_edit_password:
				QuadeVanAccountEdit.startEditPassword(this);
				break;
			case R.id.btn_changepassword:
				QuadeVanAccountEdit.startChangePassword(this);
				break;
			case R.id.btn_skipetaccount:
				// commit stores the flag synchronously before the screen finishes, unlike apply,
				// which writes in the background.
				PreferenceManager.getDefaultSharedPreferences(QuadeVanAccount.this).edit()
					.putBoolean("quadevan_registration_showed", true)
					.commit();
				setResult(RESULT_OK);
				finish();
				break;
		}
	}

}
