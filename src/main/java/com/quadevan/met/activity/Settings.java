package com.quadevan.met.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.quadevan.contacts.R;

/**
 * The app's settings: lists, signature, viewer, downloads and the app password.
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
