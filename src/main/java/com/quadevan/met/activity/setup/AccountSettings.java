/*
 * Preference screen for one mail account, handed over as an AccountManager Account. It loads a
 * MailAccount from that Account and keeps the AccountManager user data and the periodic sync of
 * the mailsync authority in step with the user's edits. Preference clicks open editor activities
 * with request code 1 (name, incoming and outgoing settings) or 2 (folders), and onActivityResult
 * writes their results back. POP3 accounts hide the folder and old-mail options and show
 * delete-from-trash instead; other accounts get the reverse.
 */
package com.quadevan.met.activity.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.format.DateUtils;
import android.widget.DatePicker;
import android.widget.Toast;

import com.quadevan.contacts.R;
import com.quadevan.transport.store.FolderList;
import com.quadevan.transport.store.MailAccount;

import java.util.Calendar;
import java.util.List;

public class AccountSettings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, DatePickerDialog.OnDateSetListener {
	/**
	 * The AccountManager entry whose user data mirrors account; it is set in onCreate from the
	 * account extra.
	 */
	private Account accountManagerAccount;
	private MailAccount account;
	protected ListPreference syncIntervalPref;
	private Preference senderNamePref;
	private Preference oldMailSincePref;

	/**
	 * Case-insensitive linear search that returns -1 when the value is absent; for example, "900"
	 * in {"0", "900"} gives 1.
	 */
	private static int indexOfValue(String[] options, String value) {
		int i;
		for (i = 0; i < options.length; ++i) {
			if (options[i].equalsIgnoreCase(value))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the period in seconds of this account's single periodic sync, or "0" when none is
	 * registered, and shows the matching autocheck_items entry as the summary. When more than one
	 * sync is registered, all of them are removed and "0" is returned.
	 */
	private String refreshSyncInterval() {
		String syncInterval = "0";
		List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(this.accountManagerAccount, "com.quadevan.met.mailsync");
		if (syncs.size() > 1)
			for (PeriodicSync sync : new java.util.ArrayList<PeriodicSync>(syncs)) ContentResolver.removePeriodicSync(this.accountManagerAccount, "com.quadevan.met.mailsync", sync.extras);
		else if (syncs.size() == 1)
			syncInterval = Long.toString(syncs.get(0).period);
		ListPreference syncIntervalListPref = this.syncIntervalPref;
		Resources res = getResources();
		String[] autocheckValues = res.getStringArray(R.array.autocheck_values);
		String[] autocheckItems = res.getStringArray(R.array.autocheck_items);
		int index = indexOfValue(autocheckValues, syncInterval);
		// autocheck_values and autocheck_items are parallel arrays; a value that is not found, or
		// an index past the end of items, shows <unknown>.
		syncIntervalListPref.setSummary((index >= 0) && (index < autocheckItems.length) ? autocheckItems[index] : "<unknown>");
		return syncInterval;
	}

	public static void start (Activity instance, Account account) {
		Intent intent = new Intent (instance, AccountSettings.class);
		intent.setAction ("com.quadevan.met.ACCOUNT_SETTINGS");
		intent.putExtra ("account", account);
		instance.startActivity (intent);
	}
	
	private void updateOldMailSinceSummary() {
		// loadSince holds epoch milliseconds, shown here as an abbreviated date.
		oldMailSincePref.setSummary(DateUtils.formatDateTime (this, account.loadSince, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
	}
	
	private void updateSenderNameSummary() {
		senderNamePref.setSummary(account.description);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor changes nothing.
		if (resultCode != RESULT_OK)
			return;
		
		switch (requestCode) {
		// Request code 1 comes from the name, incoming and outgoing editors, which return the
		// whole edited MailAccount. It is saved, and each field is copied into the AccountManager
		// user data as a string, with booleans stored as "1" or "0".
		case 1: {
			if (data != null) {
				account = data.getParcelableExtra ("com.quadevan.met.AccountAdd.account");
				account.save (this);
				AccountManager manager = AccountManager.get(this);
				manager.setUserData(accountManagerAccount, "_id", Long.toString(account.accountId));
				manager.setUserData(accountManagerAccount, "email", account.email);
				manager.setUserData(accountManagerAccount, "description", account.description);
				manager.setUserData(accountManagerAccount, "incoming_uri", account.incomingUri);
				manager.setUserData(accountManagerAccount, "outgoing_uri", account.outgoingUri);
				manager.setUserData(accountManagerAccount, "state", Integer.toString(account.state));
				manager.setUserData(accountManagerAccount, "lastcheck", Long.toString(account.lastCheck));
				manager.setUserData(accountManagerAccount, "load_since", Long.toString(account.loadSince));
				manager.setUserData(accountManagerAccount, "force_load_since", account.forceLoadSince ? "1" : "0");
				manager.setUserData(accountManagerAccount, "delete_from_trash", account.deleteFromTrash ? "1" : "0");
				updateSenderNameSummary();
			}
			break;
		}
		case 2: {
			// Request code 2 comes from the folder editor, which returns the folder list as JSON
			// under the folders extra.
			String foldersJson = data.getStringExtra ("folders");
			FolderList updatedFolders = new FolderList (foldersJson);
			updatedFolders.saveFolders (this, account.accountId);
			break;
		}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Only intents built by start carry this action together with the account extra.
		if (!"com.quadevan.met.ACCOUNT_SETTINGS".equals(intent.getAction())) {
			Toast.makeText(this, "no account", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		this.accountManagerAccount = intent.getParcelableExtra("account");
		if (!this.accountManagerAccount.type.equals("com.quadevan.met.mailaccount")) {
			Toast.makeText(this, "It's not examplemail account", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		this.account = new MailAccount (this, this.accountManagerAccount);
		this.account.save (this);
		
		addPreferencesFromResource(R.xml.account_settings);
		PreferenceCategory accountCategory = (PreferenceCategory) findPreference("account");
		accountCategory.setTitle(this.account.email);
		this.syncIntervalPref = ((ListPreference) findPreference("sync_interval"));
		// The list value is taken from the sync that is actually registered, not from stored
		// preferences.
		this.syncIntervalPref.setValue(refreshSyncInterval());
		this.syncIntervalPref.setOnPreferenceChangeListener(this);
		this.senderNamePref = findPreference("sender_name");
		this.senderNamePref.setOnPreferenceClickListener(this);
		updateSenderNameSummary();
		
		// startsWith compares the scheme text, so a pop3s URI also counts as POP3 here.
		if (account.incomingUri.startsWith("pop3")) {
			accountCategory.removePreference(findPreference ("folders"));
			getPreferenceScreen().removePreference(findPreference ("old_mail"));
			CheckBoxPreference deleteFromTrashPref = (CheckBoxPreference) findPreference ("delete_from_trash");
			deleteFromTrashPref.setChecked(account.deleteFromTrash);
			deleteFromTrashPref.setOnPreferenceChangeListener(this);
		} else {
			accountCategory.removePreference(findPreference ("delete_from_trash"));
			findPreference ("folders").setOnPreferenceClickListener(this);
			// oldMailSincePref is set only on this branch, and onDateSet and the old_mail_since
			// click that uses it are reachable only when this preference exists.
			oldMailSincePref = findPreference("old_mail_since");
			oldMailSincePref.setOnPreferenceClickListener(this);
			updateOldMailSinceSummary();
			CheckBoxPreference oldMailForceLoad = (CheckBoxPreference)findPreference("old_mail_force_load");
			oldMailForceLoad.setChecked(account.forceLoadSince);
			oldMailForceLoad.setOnPreferenceChangeListener(this);
		}
		findPreference("incoming_settings").setOnPreferenceClickListener(this);
		findPreference("outgoing_settings").setOnPreferenceClickListener(this);
	}

	@Override
	public void onDateSet(DatePicker datePicker, int y, int m, int d) {
		Calendar cal = Calendar.getInstance();
		// Calendar.set keeps the current time of day, and m is zero-based, as DatePicker supplies
		// it.
		cal.set(y, m, d);
		account.loadSince = cal.getTimeInMillis();
		// The new date goes to AccountManager only; account.save is not called here.
		if (this.accountManagerAccount != null)
			AccountManager.get(this).setUserData(this.accountManagerAccount, "load_since", Long.toString(account.loadSince));
		updateOldMailSinceSummary();
	}

	@Override
	public boolean onPreferenceChange(Preference p, Object newObject) {
		if ("sync_interval".equals(p.getKey())) {
			try {
				// Values are sync periods in seconds. A value of 0 removes the sync registered
				// with empty extras; any other value adds that sync or replaces its period.
				long syncInterval = Long.parseLong(newObject.toString());
				if (syncInterval == 0L)
					ContentResolver.removePeriodicSync(this.accountManagerAccount, "com.quadevan.met.mailsync", new Bundle());
				else
					ContentResolver.addPeriodicSync(this.accountManagerAccount, "com.quadevan.met.mailsync", new Bundle(), syncInterval);
				// Re-reads the registered syncs so the summary shows the stored period.
				refreshSyncInterval();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if ("old_mail_force_load".equals(p.getKey())) {
			account.setForceLoadSince(this, (Boolean)newObject, this.accountManagerAccount);
		} else if ("delete_from_trash".equals(p.getKey())) {
			account.deleteFromTrash = (Boolean)newObject;
			if (this.accountManagerAccount != null)
				AccountManager.get(this).setUserData(this.accountManagerAccount, "delete_from_trash", account.deleteFromTrash ? "1" : "0");
		}
		
		// Returning true lets the preference keep the new value.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference p) {
		// Editors started with request code 1 return the edited account to onActivityResult.
		if ("sender_name".equals(p.getKey()))
			AccountEditNameFrom.start(this, account, 1, false);
		else if ("incoming_settings".equals(p.getKey()))
			AccountEditIncoming.start(this, account, 1);
		else if ("outgoing_settings".equals(p.getKey()))
			AccountEditOutgoing.start(this, account, 1, true);
		else if ("folders".equals(p.getKey()))
			AccountEditFolders.start(this, new FolderList (this, account.accountId), account.incomingUri, account.accountId, 2, R.string.btn_save);
		else if ("old_mail_since".equals(p.getKey())) {
			// The picker opens on the current loadSince date, and onDateSet receives the user's
			// choice.
			Calendar calculatedDate = Calendar.getInstance();
			calculatedDate.setTimeInMillis(account.loadSince);
			(new DatePickerDialog(this, this, calculatedDate.get(Calendar.YEAR), calculatedDate.get(Calendar.MONTH), calculatedDate.get(Calendar.DAY_OF_MONTH))).show();
		}
		// Returning false reports the click as not handled, leaving any further handling to the
		// framework.
		return false;
	}
}
