/*
 * Sync adapter that either registers an account for syncing on an initialize request or runs one
 * mail sync and reports its result code through the sync statistics.
 */
package com.quadevan.met.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.quadevan.met.storage.MailSync;

public final class MailSyncAdapter extends AbstractThreadedSyncAdapter {

	private Context context = null;

	public MailSyncAdapter(Context context) {
		// autoInitialize is false, so the framework sends the initialize request that
		// onPerformSync handles.
		super(context, false);
		this.context = context;
	}

	@Override
	public final void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) {
		if (extras.getBoolean("initialize", false)) {
			ContentResolver.setIsSyncable(account, MailSyncService.SYNC_AUTHORITY[0], 1);
			ContentResolver.setSyncAutomatically(account, MailSyncService.SYNC_AUTHORITY[0], true);
			ContentResolver.addPeriodicSync(account, MailSyncService.SYNC_AUTHORITY[0],
					new Bundle(), 15 * 60);
		} else {
			int result = MailSync.getInstance(this.context).sync(account,
					extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false),
					extras.getBoolean("KEY_SYNC_FROM_IDLE", false));
			// Codes 2 and 4 count as I/O errors and 3 as an auth error; any other code leaves the
			// stats unchanged.
			switch (result) {
			case 2:
			case 4:
				syncResult.stats.numIoExceptions++;
				break;
			case 3:
				syncResult.stats.numAuthExceptions++;
				break;
			}
		}
	}

}
