/*
 * Stateless static helpers used across the app: checks on text fields, email addresses and network
 * state, lookups of a device contact by email through the contacts provider, a hex digest for
 * comparing stored content, grouping and formatting of dates and sizes, and choosing storage
 * folders and free file names. Nothing is cached between calls, so the contact lookups and the
 * storage checks query the system each time.
 */
package com.quadevan.contacts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Patterns;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens, the storage and the contacts code.
 */
public final class AppUtils
{
	/**
	 * One day in milliseconds (86,400,000); the date groups step back from midnight by whole days
	 * and weeks of it.
	 */
	private static final long DAY = 24L * 3600L * 1000L;

	public static boolean hasText(TextView view)
	{
		// Uses the trimmed length, so a field holding only spaces counts as empty.
		return TextUtils.getTrimmedLength(view.getText()) > 0;
	}

	public static boolean isValidEmail(CharSequence email)
	{
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * True when a network is connected; with allowMobile false only a Wi-Fi network counts.
	 */
	public static boolean isConnected(Context context, boolean allowMobile)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both a missing manager and no active network leave info null, which counts as not
		// connected.
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		// With allowMobile false, a connected mobile network still gives false.
		return info != null && info.isConnected() && (allowMobile || info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * "Name <user@host>" gives "user@host"; a bare address is only trimmed.
	 */
	public static String normalizeAddress(String address)
	{
		int start = address.lastIndexOf('<');
		int end = address.indexOf('>', start + 1);
		return (start >= 0 && end > start ? address.substring(start + 1, end) : address).trim();
	}

	/**
	 * The first row's value of the column, or null when there is none or the contacts can't be
	 * read.
	 */
	private static String firstValue(Context context, Uri uri, String column)
	{
		try
		{
			// The projection holds only the one column, so getString(0) reads it.
			Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, null, null, null);
			if (cursor != null)
				try
				{
					if (cursor.moveToFirst())
						return cursor.getString(0);
				}
				finally
				{
					// Runs in finally, so the cursor is also closed after the early return from
					// inside the try.
					cursor.close();
				}
		}
		catch (RuntimeException e)
		{
			// no permission or no contacts provider
		}
		return null;
	}

	/**
	 * The id of the device contact holding this email address, or 0 when there is none.
	 */
	public static int lookupContactId(Context context, String email)
	{
		// Uri.encode makes the address a single path segment of the lookup URI.
		String id = firstValue(context, Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email)),
				ContactsContract.CommonDataKinds.Email.CONTACT_ID);
		// The provider gives the id as text; when no row matches, the result is 0.
		return id == null ? 0 : Integer.parseInt(id);
	}

	public static String contactDisplayName(Context context, int contactId)
	{
		// 0 is the "no contact" value from lookupContactId, so the query is skipped.
		return contactId == 0 ? null : firstValue(context,
				Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, Integer.toString(contactId)), ContactsContract.Contacts.DISPLAY_NAME);
	}

	/**
	 * Hex MD5 of the UTF-8 text: stored hashes are compared with new ones, so it must not change.
	 */
	public static String computeHash(String text)
	{
		try
		{
			// Encoding as UTF-8 by name gives the same bytes whatever the device's default charset
			// is.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format(Locale.US, "%02x", b & 0xff));
			return hex.toString();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Java platforms must supply MD5 and UTF-8, so these checked exceptions are rethrown
			// unchecked instead of being passed to callers.
			throw new IllegalStateException(e);
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The time for today's dates, the date for the others.
	 */
	public static String formatDate(Context context, long millis)
	{
		Date date = new Date(millis);
		// Only group 1 (today) shows the clock time; yesterday, future dates and older dates show
		// the date.
		return getDateGroup(millis) == 1 ? DateFormat.getTimeFormat(context).format(date) : DateFormat.getDateFormat(context).format(date);
	}

	/**
	 * 1 today, 2 yesterday, 3 earlier this week, 4 in the future, 5, 6 and 7 one, two and three
	 * weeks before this one, 8 older.
	 */
	public static int getDateGroup(long millis)
	{
		Calendar calendar = Calendar.getInstance();
		// The calendar starts at the current time and is moved back to local midnight of today.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		long today = calendar.getTimeInMillis();
		// Anything from tomorrow's midnight on is group 4. Because this is tested first, the later
		// >= tests only ever see today or the past.
		if (millis >= today + DAY)
			return 4;
		if (millis >= today)
			return 1;
		// Yesterday is tested before the week start, so a yesterday that fell in the previous week
		// still gives 2.
		if (millis >= today - DAY)
			return 2;
		// Moves the midnight calendar to the first day of this week as the locale defines it.
		calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
		long week = calendar.getTimeInMillis();
		if (millis >= week)
			return 3;
		// Group 5 reaches 7 days before the week start, 6 reaches 14 and 7 reaches 21. For
		// example, a time 10 days before the week start fails group 5 and gives 6.
		for (int group = 5; group <= 7; group++)
			if (millis >= week - (group - 4) * 7 * DAY)
				return group;
		return 8;
	}

	public static String formatSize(long size)
	{
		// 1023 gives "1023 B", 1536 gives "1.5 KB" and 3,145,728 gives "3.0 MB". Locale.US keeps
		// the decimal separator a dot.
		if (size < 1024)
			return size + " B";
		if (size < 1024 * 1024)
			return String.format(Locale.US, "%.1f KB", size / 1024.0);
		return String.format(Locale.US, "%.1f MB", size / (1024.0 * 1024.0));
	}

	public static File cacheDir(Context context)
	{
		return context.getCacheDir();
	}

	/**
	 * On the same storage as MailStorage, so a downloaded file can be renamed into it; null when
	 * that storage is not there.
	 */
	public static File getTempDirectory(Context context)
	{
		return context.getExternalCacheDir();
	}

	public static boolean isExternalStorageReadable()
	{
		String state = Environment.getExternalStorageState();
		// Read-only media counts as readable here, but not as writable below.
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public static boolean isExternalStorageWritable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A file of that name in the folder that does not exist yet: "a.pdf", else "a-1.pdf",
	 * "a-2.pdf" and so on.
	 */
	public static File createUniqueFile(File directory, String name)
	{
		// A null or empty name falls back to "attachment".
		if (name == null || name.length() == 0)
			name = "attachment";
		// dot > 0 means a leading dot, as in ".profile", stays part of the base name. "a.tar.gz"
		// splits into "a.tar" and ".gz", so a clash gives "a.tar-1.gz".
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String extension = dot > 0 ? name.substring(dot) : "";
		File file = new File(directory, name);
		// Tries the plain name and then suffixes 1 to 999; when all of them exist, null is
		// returned.
		for (int i = 1; file.exists() && i < 1000; i++)
			file = new File(directory, base + "-" + i + extension);
		return file.exists() ? null : file;
	}

	/**
	 * The type the content provider gives, else the one of the file extension, else null.
	 */
	public static String getMimeType(Context context, Uri uri)
	{
		String type = context.getContentResolver().getType(uri);
		if (type == null)
		{
			// Falls back to the extension in the URI text. With no extension this is an empty
			// string, and the map then yields null.
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
		}
		return type;
	}

	public static String getVersionName(Context context)
	{
		try
		{
			// The version name of this app's own package; a NameNotFoundException gives null.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return null;
		}
	}

	public static String join(String[] parts, String separator)
	{
		return TextUtils.join(separator, parts);
	}

	public static String joinList(Collection parts, String separator)
	{
		// Takes a raw Collection; each element is joined by its toString.
		return TextUtils.join(separator, parts);
	}
}
