/*
 * Bound service that hands out the authenticator binder or the sync adapter binder depending on
 * the bind intent's action; any other action gets null.
 */
package com.quadevan.met.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MailSyncService extends Service {

	/**
	 * Both the authenticator and the adapter use the first entry for every sync setting.
	 */
	public static final String[] SYNC_AUTHORITY = new String[] { "com.quadevan.met.mailsync" };
	
	@Override
	public IBinder onBind(Intent intent) {
		if ("android.accounts.AccountAuthenticator".equals(intent.getAction())) {
			return new MailAccountAuthenticator(this).getIBinder();
		}
		else if ("android.content.SyncAdapter".equals(intent.getAction())) {
			return new MailSyncAdapter(this).getSyncAdapterBinder();
		}
		else {
			return null;
		}
	}

}
