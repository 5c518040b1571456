/*
 * Preference screen built entirely from the settings XML resource; the values it writes,
 * app_password among them, go to the default shared preferences.
 */
package com.quadevan.met.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.quadevan.contacts.R;

/**
 * The app's settings: lists, signature, viewer, downloads, the app password and the sign-in
 * account.
 */
public class Settings extends PreferenceActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
