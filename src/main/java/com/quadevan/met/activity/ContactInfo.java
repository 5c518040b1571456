/*
 * Shows one contact's stored sync details and lets the user ask the server for a fresh copy.
 * onCreate looks the contact up by the email extra and fills the text views through bindViews.
 * Pressing the update button shows a progress dialog and starts a ContactUpdateThread given this
 * activity. showUpdateResult is the return path: it closes that progress dialog, rebinds the views
 * from the contact field and shows resultMessage in an alert.
 */
package com.quadevan.met.activity;

import static com.quadevan.contacts.ContactInfo.ALIAS_STATE_NEW;
import static com.quadevan.contacts.ContactInfo.ALIAS_STATE_OK;
import static com.quadevan.contacts.ContactInfo.ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET;
import static com.quadevan.contacts.ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET;
import static com.quadevan.contacts.ContactInfo.ALIAS_STATE_SIGNIFICANCE_SYS_SET;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.quadevan.contacts.ContactRecord;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;

import java.text.DateFormat;
import java.util.Date;

public class ContactInfo extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Loaded once in onCreate and read on each bindViews call, which dereferences it without a
	 * check, so it must be non-null.
	 */
	protected ContactRecord contact;
	String email;
	protected final Handler handler = new Handler();
	protected final Runnable refreshTask = new ContactRefresher(this);

	private TextView emailView;
	private TextView significanceView;
	private TextView significanceSysView;
	private TextView lastSyncView;
	private TextView officialView;
	private TextView circleView;
	private TextView stateView;
	private TextView categoryView;

	/**
	 * Text for the result alert; it must be set before showUpdateResult is called, as nothing in
	 * this class assigns it.
	 */
	protected String resultMessage;

	private ProgressDialog progressDialog;

	public static void startContactInfo(Activity activity, String email)
	{
		// The extra key must match the one onCreate reads. No result is asked for: the screen
		// gives none, and Main closes on a canceled result.
		activity.startActivity(
			new Intent(activity, ContactInfo.class).putExtra("contact_email", email));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_info);

		Bundle extras = getIntent().getExtras();
		// getExtras is dereferenced directly, so the launching intent must carry the contact_email
		// extra, as startContactInfo adds.
		email = extras.getString("contact_email");

		// The result is used without a null check, so a contact must already exist for this email.
		contact = ContactSyncManager.getInstance(this).getContact(email, false);

		emailView = (TextView)findViewById(R.id.contact_info_email);
		significanceView = (TextView)findViewById(R.id.contact_info_significance);
		significanceSysView = (TextView)findViewById(R.id.contact_info_significance_sys);
		lastSyncView = (TextView)findViewById(R.id.contact_info_last_sync);
		officialView = (TextView)findViewById(R.id.contact_info_official);
		circleView = (TextView)findViewById(R.id.contact_info_circle);
		stateView = (TextView)findViewById(R.id.contact_info_state);
		categoryView = (TextView)findViewById(R.id.contact_info_category);

		findViewById(R.id.contact_info_update_from_server).setOnClickListener(this);

		// Called last because it writes into all eight views looked up above.
		bindViews();
	}

	private void bindViews()
	{
		emailView.setText(email);
		significanceView.setText(ContactRecord.significanceLabel(contact.significance));
		significanceSysView.setText(ContactRecord.significanceLabel(contact.significanceSys));
		// syncDate is read as milliseconds since the epoch and printed in the default locale's
		// short date and time style.
		lastSyncView.setText(DateFormat.getInstance().format(new Date(contact.syncDate)));
		officialView.setText(contact.official ? "true" : "false");
		circleView.setText(Integer.toString(contact.circle));

		String state;
		// A state value outside the five imported constants is shown as <unknown> instead of
		// failing.
		switch (contact.state)
		{
			case ALIAS_STATE_NEW: state = "Request needed"; break;
			case ALIAS_STATE_OK: state = "Normal"; break;
			case ALIAS_STATE_SIGNIFICANCE_SET: state = "Significance changed"; break;
			case ALIAS_STATE_SIGNIFICANCE_SYS_SET: state = "Sys significance changed"; break;
			case ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET: state = "Both significance changed"; break;
			default: state = "<unknown>";
		}
		stateView.setText(state);

		String category;
		// Categories 0 to 3 have fixed labels; any other number, negative ones included, falls to
		// <unknown>.
		switch (contact.category)
		{
			case 0: category = "Unknown"; break;
			case 1: category = "No"; break;
			case 2: category = "Low"; break;
			case 3: category = "Top"; break;
			default: category = "<unknown>";
		}
		categoryView.setText(category);
	}

	/**
	 * Closes the progress dialog first so the alert is not left under it, then rebinds so the
	 * screen shows whatever the contact field holds now. The null check and reset mean a call with
	 * no progress dialog open still works.
	 */
	protected final void showUpdateResult()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		bindViews();
		new AlertDialog.Builder(this)
			.setTitle("Contact update result")
			.setMessage(resultMessage)
			.setPositiveButton("OK", new ResultDialogListener(this))
			.show();
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.contact_info_update_from_server:
				// The dialog is stored before the thread starts, so showUpdateResult can find and
				// close it.
				progressDialog = ProgressDialog.show(this, "", "Updating. Please wait...");
				new ContactUpdateThread(this).start();
				break;
		}
	}

}
