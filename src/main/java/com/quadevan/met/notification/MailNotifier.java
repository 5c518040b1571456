/*
 * A singleton that MailSync.sync calls once at the end of every sync, with that sync's counts. It
 * adds them to running totals kept in the default shared preferences and posts one notification
 * summing them, replacing any earlier one. It then calls refreshListener so a screen in front can
 * reload.
 */
package com.quadevan.met.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.quadevan.contacts.R;

/**
 * Posts the new-mail notification after a sync and tells the screen in front that the sync ended.
 */
public final class MailNotifier
{
	public static final String NOTIFY_NEW_MAIL_TAG = "NOTIFY_NEW_MAIL_TAG";

	/**
	 * Created once by getInstance and kept for the process.
	 */
	private static MailNotifier instance = null;

	private final Context context;

	/**
	 * Public so a screen can set and clear it. It is called after every sync, with or without new
	 * mail.
	 */
	public MailRefreshListener refreshListener = null;

	private MailNotifier(Context context)
	{
		// Keeping only the application context means the singleton holds no activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized MailNotifier getInstance(Context context)
	{
		if (instance == null)
			instance = new MailNotifier(context);
		return instance;
	}

	public static void showNoConnectionToast(Context context)
	{
		Toast.makeText(context, R.string.toast_no_internet_connection, Toast.LENGTH_LONG).show();
	}

	/**
	 * Adds the sync's new messages to the counts kept since the main screen was last opened and,
	 * when there are any, posts the notification; its intent opens the main screen on the tab of
	 * the highest category with new mail.
	 */
	public final void syncFinished(CategoryCounts counts)
	{
		// Only a sync with new mail changes the totals or the notification.
		if (counts.high + counts.low + counts.no > 0)
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// Example: a stored high of 1 plus a sync with low 2 gives high 1 and low 2, and the
			// intent's category is 3.
			int high = preferences.getInt("category_high_count", 0) + counts.high;
			int low = preferences.getInt("category_low_count", 0) + counts.low;
			int no = preferences.getInt("category_no_count", 0) + counts.no;
			preferences.edit().putInt("category_high_count", high).putInt("category_low_count", low)
					.putInt("category_no_count", no).commit();

			Intent intent = new Intent().setClassName(context, "com.quadevan.met.activity.Main")
					.putExtra("quadevan_notification_category", high > 0 ? 3 : low > 0 ? 2 : 1)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					.setSmallIcon(R.drawable.notification_new_mail)
					.setContentTitle(context.getString(R.string.notification_new_mail_title, high + low + no))
					.setContentText(context.getString(R.string.notification_new_mail_text, high, low, no))
					.setAutoCancel(true)
					.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
					.notify(NOTIFY_NEW_MAIL_TAG, 1, builder.build());
		}
		// Runs even when the sync brought nothing new.
		if (refreshListener != null)
			refreshListener.refresh();
	}
}
