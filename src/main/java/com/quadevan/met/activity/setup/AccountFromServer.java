/*
 * Intermediate setup screen that takes a MailAccount from the intent extra and starts an
 * AccountCheckThread with this activity. Its Skip button only raises the stopped flag. Two helpers
 * work on the account's domain: applyTransportSettings fills the incoming and outgoing URIs from
 * the bundled transport table, and hasGoogleMx inspects the domain's MX records. start launches
 * the screen for a result with request code 1.
 */
package com.quadevan.met.activity.setup;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.quadevan.contacts.R;
import com.quadevan.transport.store.MailAccount;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountFromServer extends BaseAccountCheckActivity implements
		View.OnClickListener {

	/**
	 * Set from the intent in onCreate; applyTransportSettings writes into it, so onCreate must
	 * have run first.
	 */
	protected MailAccount account;

	// Takes the incoming/outgoing server settings of the first known transport whose domain masks match the address
	protected final void applyTransportSettings(String email) {
		try {
			final String transports_json;
			InputStream inputStream = getResources().openRawResource (R.raw.transport_kb);
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			transports_json = new String(buffer);
			
			// The table is a JSON array of objects, each with a domains array of regular
			// expressions and with incoming and outgoing URI templates.
			JSONArray transports = new JSONArray(transports_json);
			int count = transports.length();
			for (int i=0; i<count; i++) {
				JSONObject transport = transports.getJSONObject(i);
				JSONArray domainmask_array = transport.getJSONArray("domains");
				
				int mask_count = domainmask_array.length();
				boolean found = false;
				for (int j=0; j<mask_count; j++) {
					String mask = domainmask_array.getString(j);
					if (email.matches(mask)) {
						found = true;
						break;
					}
				}
				
				if (found) {
					String incoming = transport.getString("incoming");
					String outgoing = transport.getString("outgoing");
					// An empty template leaves the current URI untouched, so a transport entry may
					// set only one side.
					if (!incoming.equals(""))
						account.incomingUri = AccountAdd.expandTemplate(account, incoming);
					if (!outgoing.equals(""))
						account.outgoingUri = AccountAdd.expandTemplate(account, outgoing);
					break;
				}
			}
			
		} catch (JSONException e) {
			// Parse and read failures are only logged, and the account keeps whatever URIs it
			// already had.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
    
	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.cancel:
				stopped = true;
				setStatusText (R.string.ac_setup_account_from_server_skipping);
				break;
		}
	}
	
	@Override protected void onCreate (Bundle savedInstanceState) {
		super.initViews(savedInstanceState);
		
		Button cancelButton = (Button) findViewById (R.id.cancel);
		cancelButton.setOnClickListener (this);
		cancelButton.setText(R.string.btn_skip);
		setStatusText (R.string.ac_setup_account_from_server_message);
		
		account = getIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
		
		new AccountCheckThread (this).start();
	}

	// Tells whether any of the domain's records points to a Google mail host
	protected static boolean hasGoogleMx (String domain) {
		try {
			Lookup mx_lookup = new Lookup (domain, Type.MX);
			Record[] records = mx_lookup.run();
			// Lookup.run gives null when the lookup fails, so both null and an empty array count
			// as no match.
			if (records == null || records.length == 0)
				return false;

			Name google_domain = new Name ("google.com.");
			Name googlemail_domain = new Name ("googlemail.com.");
			Name gmail_domain = new Name ("gmail.com.");
			for (Record rec : records) {
				MXRecord mx_rec = (MXRecord) rec;
				Name mx_host = mx_rec.getTarget();
				// Name.subdomain is also true when the target equals one of the three listed names
				// exactly.
				if (mx_host.subdomain(google_domain) || mx_host.subdomain(googlemail_domain) || mx_host.subdomain(gmail_domain))
					return true;
			}

		} catch (Exception e) {
		}

		// Reached on no match and on any DNS or name error, which the empty catch swallows.
		return false;
	}

	public static void start (Activity activity, MailAccount account) {
		Intent intent = new Intent (activity, AccountFromServer.class);
		intent.putExtra ("com.quadevan.met.AccountAdd.account", account);
		activity.startActivityForResult (intent, 1);
	}
}
