/*
 * Account authenticator for the mail account type. Without an account name in the options,
 * addAccount returns an intent for the setup screen. With one, it registers the account directly,
 * stores its settings as user data and configures syncing on the first sync authority. Removal is
 * always allowed, and the remaining callbacks return null.
 */
package com.quadevan.met.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadevan.transport.store.MailAccount;
import com.quadevan.met.activity.setup.AccountAdd;

public final class MailAccountAuthenticator extends AbstractAccountAuthenticator {
	
	/**
	 * Kept to build the setup intent and to reach AccountManager in addAccount.
	 */
	private Context context = null;
	
	public MailAccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public final Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
			String authTokenType, String[] requiredFeatures, Bundle options) {
		Bundle b = new Bundle();
		// A null options bundle takes the interactive path; the response is passed along so the
		// setup screen can report back to AccountManager.
		if ((options == null) || !options.containsKey("com.quadevan.met.account")) {
			Intent i = AccountAdd.newIntent(context);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			b.putParcelable(AccountManager.KEY_INTENT, i);
		} else {
			Account account = new Account(options.getString("com.quadevan.met.account"),
					"com.quadevan.met.mailaccount");
			Bundle userdata = new Bundle();
			new MailAccount(options).toBundle(userdata);
			// No password is stored; the settings go into the user data built from options through
			// MailAccount.
			AccountManager.get(context).addAccountExplicitly(account, null, userdata);
			ContentResolver.setIsSyncable(account, MailSyncService.SYNC_AUTHORITY[0], 1);
			ContentResolver.setSyncAutomatically(account, MailSyncService.SYNC_AUTHORITY[0], true);
			// The interval is in seconds, and the default is 15 * 60 = 900. A value of 0 or below
			// removes the periodic sync with empty extras instead of adding one.
			int syncInterval = options.getInt("com.quadevan.met.syncinterval", 15 * 60);
			if (syncInterval > 0) {
				ContentResolver.addPeriodicSync(account, MailSyncService.SYNC_AUTHORITY[0],
						new Bundle(), syncInterval);
			} else {
				ContentResolver.removePeriodicSync(account, MailSyncService.SYNC_AUTHORITY[0],
						new Bundle());
			}
			// Returning name and type, with no intent, completes the request without further
			// screens.
			b.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			b.putString(AccountManager.KEY_ACCOUNT_TYPE, "com.quadevan.met.mailaccount");
		}
		return b;
	}

	@Override
	public final Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
			Bundle options) {
		return null;
	}

	@Override
	public final Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return null;
	}

	@Override
	public final Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
			Account account) {
		Bundle b = new Bundle();
		b.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
		return b;
	}

	@Override
	public final Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public final String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public final Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
			String[] features) {
		return null;
	}

	@Override
	public final Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
			String authTokenType, Bundle options) {
		return null;
	}

}
