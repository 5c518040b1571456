/*
 * Screen that asks for the app password before a caller continues. askPassword starts it for a
 * result only when the app_password preference is non-empty. The screen compares the typed text
 * with that preference and finishes with RESULT_OK on a match, or with RESULT_CANCELED on cancel.
 */
package com.quadevan.met.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.quadevan.contacts.R;

/**
 * Asks for the app's password (the preference app_password that Settings sets): OK with the right
 * one, canceled otherwise.
 */
public class PasswordAsk extends AppCompatActivity implements View.OnClickListener
{
	private EditText passwordField;

	/**
	 * Starts the prompt for a result when an app password is set; true when it did.
	 */
	public static boolean askPassword(Activity activity, int requestCode)
	{
		String password = PreferenceManager.getDefaultSharedPreferences(activity).getString("app_password", "");
		// With no password set, no prompt is shown and the caller goes on at once.
		if (password.length() == 0)
			return false;
		activity.startActivityForResult(new Intent(activity, PasswordAsk.class), requestCode);
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_ask);
		passwordField = (EditText) findViewById(R.id.app_password);
		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		// The preference is read again on each click, so a changed password applies at once. A
		// wrong entry only shows an error on the field and the screen stays open.
		if (view.getId() == R.id.cancel)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else if (passwordField.getText().toString().equals(PreferenceManager.getDefaultSharedPreferences(this).getString("app_password", "")))
		{
			setResult(RESULT_OK);
			finish();
		}
		else
			passwordField.setError(getString(R.string.password_ask_wrong));
	}
}
