/*
 * Keeps local contact significance in step with the remote API for one signed-in account. A single
 * instance mirrors the credentials from shared preferences. getContact reads a ContactRecord and
 * refreshes it from the server when it is stale, while applySignificance and addContact record
 * local changes marked for upload. syncChanges later uploads every marked row in batches and
 * resets their state. login and register check the credentials with the server before storing
 * them, then register the mail accounts as aliases through background tasks.
 */
package com.quadevan.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.quadevan.met.providers.MessagesDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import org.json.JSONException;

public final class ContactSyncManager implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static ContactSyncManager instance = null;
	/**
	 * Strips one optional leading '<' and trailing '>' and keeps the inside in group 1; for
	 * example '<a@b>' becomes 'a@b'.
	 */
	private static final Pattern EMAIL_PATTERN = Pattern.compile("^<?([^>]+)>?$");

	private SharedPreferences preferences;
	/**
	 * AddAliasTask and SetTrackedAccountsTask read login and password directly, so they use
	 * whatever values are current when they run.
	 */
	protected String login;
	protected String password;
	private long   changesDate;
	private Context context;

	private ContactSyncManager(Context context) {
		this.context = context.getApplicationContext();

		preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		preferences.registerOnSharedPreferenceChangeListener(this);

		// The listener fires only on later changes, so the three values are loaded once here by
		// calling it directly with each key.
		onSharedPreferenceChanged(preferences, "quadevan_login");
		onSharedPreferenceChanged(preferences, "quadevan_password");
		onSharedPreferenceChanged(preferences, "quadevan_changes_date");
	}

	/**
	 * Maps a server significance onto the three local levels: 4 stays MEDIUM, 6 and 8 become HIGH,
	 * and any other value becomes LOW.
	 */
	private static int normalizeSignificance(int significance) {
		switch (significance) {
			case ContactRecord.SIGNIFICANCE_MEDIUM:
				return ContactRecord.SIGNIFICANCE_MEDIUM;

			case ContactRecord.SIGNIFICANCE_HIGH:
			case 8:
				return ContactRecord.SIGNIFICANCE_HIGH;

			default:
				return ContactRecord.SIGNIFICANCE_LOW;
		}
	}

	public static synchronized ContactSyncManager getInstance(Context context) {
		if (instance == null) instance = new ContactSyncManager(context);
		return instance;
	}

	private void sendContactsBatch(ArrayList<ContactInfo> contacts, ArrayList<String> sentAliases) throws UnsupportedSchemeException, IOException, JSONException {
		// An empty batch makes no request; the aliases returned by sendContacts are gathered for
		// the caller to reset afterwards.
		if (contacts.size() == 0) return;
		sentAliases.addAll(QuadeVanApi.sendContacts(login, password, contacts));
	}

	public static void requestPasswordReset(String login) throws UnsupportedSchemeException, IOException, JSONException {
		QuadeVanApi.forgotPassword(login);
	}

	/**
	 * Инициализация записи об адресе в приложении
	 *
	 * @param email Email адрес
	 * @return Запись с информацией об адресе
	 */
	public final ContactRecord getContact(String email, boolean checkQuadeVanApi) {
		// The result is lower-cased again so the alias used as the table key is lower-case
		// whatever normalizeAddress returns.
		String alias = AppUtils.normalizeAddress(email.toLowerCase()).toLowerCase();
		ContactRecord contact = new ContactRecord(context, alias, email);
		// A new address gets its row at once, so the record has a rowId even if no server data
		// arrives.
		if (contact.rowId == -1L) contact.save(context);

		if (isLoggedIn() && checkQuadeVanApi) {
			boolean doCheck = false;

			// A change not uploaded yet (state above OK) is not overwritten by the server's values.
			if (contact.state == ContactInfo.ALIAS_STATE_NEW) {
				doCheck = true;
			} else if (contact.state == ContactInfo.ALIAS_STATE_OK) {
				// Integer division counts whole hours since the last sync, so a refresh needs at
				// least two: 1 h 59 min gives 1 and is skipped, while 2 h gives 2 and refreshes.
				long diff = new Date().getTime() - contact.syncDate;
				if (diff / 3600000L > 1L) doCheck = true;
			}

			if (doCheck) {
				try {
					ContactInfo contactInfo = QuadeVanApi.fetchContact(login, password, alias);

					// A null reply means no matching contact came back; the local values stay, but
					// syncDate still advances, so the next refresh waits again.
					if (contactInfo != null) {
						if (contactInfo.hasSignificance()) {
							contact.setSignificance(normalizeSignificance(contactInfo.significance), false);
						} else {
							contact.setSignificance(-1, false);
						}

						if (contactInfo.hasSysSignificance()) {
							contact.setSystemSignificance(normalizeSignificance(contactInfo.sysSignificance), false);
						} else {
							// setSystemSignificance never lowers the stored value, so this call
							// only recomputes category.
							contact.setSystemSignificance(-1, false);
						}

						contact.circle = contactInfo.degree;
						contact.official = contactInfo.isOfficial();
						// The row now matches the server, so it no longer counts as a pending
						// change.
						contact.state = ContactInfo.ALIAS_STATE_OK;
					}
					contact.syncDate = new Date().getTime();
					contact.save(context);
				} catch (IOException ioEx) {
					ioEx.printStackTrace();
				} catch (JSONException jsonEx) {
					jsonEx.printStackTrace();
				} catch (UnsupportedSchemeException usEx) {
					// checkResult builds messages as "errormsg (result)", so this matches a Not
					// found reply with code 4; only other errors have their stack trace printed.
					if (!"Not found (4)".equals(usEx.getMessage())) {
						usEx.printStackTrace();
					}
				}
			}
		}

		// Addresses for which AppUtils.lookupContactId returns nonzero are raised to HIGH system
		// significance and queued for upload. The check is skipped once the value is already HIGH,
		// which saves a lookup on every call.
		if (checkQuadeVanApi && contact.significanceSys != ContactRecord.SIGNIFICANCE_HIGH) {
			if (AppUtils.lookupContactId(context, email) != 0) {
				contact.setSystemSignificance(ContactRecord.SIGNIFICANCE_HIGH, true);
				contact.save(context);
			}
		}

		return contact;
	}

	/**
	 * Refreshes one record from the server unconditionally, unlike getContact's age check, and
	 * returns a status text built line by line. On a network, JSON or server error it returns the
	 * exception text, and the record is neither changed nor saved.
	 */
	public final String saveContact(ContactRecord contact) {
		String resultText;
		if (!isLoggedIn()) {
			resultText = "Not registered";
		} else {
			try {
				ContactInfo contactInfo = QuadeVanApi.fetchContact(login, password, contact.alias);
				if (contactInfo != null) {
					resultText = "";
					if (contactInfo.hasSignificance()) {
						contact.setSignificance(normalizeSignificance(contactInfo.significance), false);
						resultText += "Significance updated\n";
					} else {
						contact.setSignificance(-1, false);
						resultText += "No significance found\n";
					}

					if (contactInfo.hasSysSignificance()) {
						contact.setSystemSignificance(normalizeSignificance(contactInfo.sysSignificance), false);
						resultText += "Sys significance updated\n";
					} else {
						contact.setSystemSignificance(-1, false);
						resultText += "No sys significance found\n";
					}

					contact.circle = contactInfo.degree;
					contact.official = contactInfo.isOfficial();
					contact.state = ContactInfo.ALIAS_STATE_OK;
				} else {
					resultText = "No mailhub api contact";
				}
				contact.syncDate = new Date().getTime();
				contact.save(context);
				resultText += "Contact saved";
			} catch (IOException e) {
				return e.toString();
			} catch (JSONException e) {
				return e.toString();
			} catch (UnsupportedSchemeException e) {
				return e.toString();
			}
		}
		return resultText;
	}

	public final void addAlias(String alias) {
		// Skipped when signed out or when the alias equals the login, compared case-insensitively;
		// otherwise the request runs in an AsyncTask so the calling thread does not wait on the
		// network.
		if (!isLoggedIn() || login.equalsIgnoreCase(alias)) return;
		new AddAliasTask(this).execute(alias);
	}

	public final void setSignificance(String email, int significance) {
		applySignificance(email, significance, false);
	}

	/**
	 * Сохраняет значимость адреса локально и помечает её для синхронизации с сервером
	 *
	 * @param email Email адрес для нанесения значимоти
	 * @param value Значение значимости адреса
	 */
	public final void applySignificance(String email, int value, boolean setSystem) {
		if (email == null || email.length() == 0) return;

		int significance;
		// value uses a 1 to 3 scale: 1 gives LOW, 2 gives MEDIUM and 3 gives HIGH (for example 2
		// stores 4), and any other value returns with no change.
		switch (value) {
			case 1:
				significance = ContactRecord.SIGNIFICANCE_LOW;
				break;

			case 2:
				significance = ContactRecord.SIGNIFICANCE_MEDIUM;
				break;

			case 3:
				significance = ContactRecord.SIGNIFICANCE_HIGH;
				break;

			default:
				return;
		}

		// getContact with false reads or creates the row without contacting the server; the setter
		// then marks the change for syncChanges.
		final ContactRecord contact = getContact(email, false);
		if (setSystem) {
			contact.setSystemSignificance(significance, true);
			contact.save(context);
		} else {
			contact.setSignificance(significance, true);
			contact.save(context);
		}
	}

	public final void login(String login, String password) throws UnsupportedSchemeException, IOException, JSONException {
		// Nothing is stored unless verifyLogin succeeds, so a rejected login leaves the earlier
		// credentials in place. Locally tracked accounts are pushed first, and the server's list
		// then replaces the local one. The commit in finally stores the credentials even if that
		// exchange throws.
		QuadeVanApi.verifyLogin(login, password);
		this.login = login;
		this.password = password;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("quadevan_login", login).putString("quadevan_password", password);

		try {
			String trackedAccounts = preferences.getString("quadevan_tracked_accounts", "");
			if (trackedAccounts.length() > 0) {
				QuadeVanApi.setTrackedAccounts(this.login, this.password, trackedAccounts.split(","));
			}
			trackedAccounts = QuadeVanApi.getTrackedAccounts(login, password);
			editor.putString("quadevan_tracked_accounts", trackedAccounts).commit();
		} finally {
			editor.commit();
		}

		AccountManager accountManager = AccountManager.get(context);
		// Every mail account of this account type becomes an alias of the user, each in its own
		// background task.
		Account[] accounts = accountManager.getAccountsByType("com.quadevan.met.mailaccount");

		for (Account account : accounts) {
			addAlias(account.name);
		}
	}

	public final void register(String login, String password, String firstname, String lastname) throws UnsupportedSchemeException, IOException, JSONException {
		// Follows the same flow as login, except that addUser creates the account instead of
		// verifying it and the tracked list is only pushed, not read back.
		QuadeVanApi.addUser(login, password, firstname, lastname);
		this.login = login;
		this.password = password;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("quadevan_login", login).putString("quadevan_password", password);

		try {
			String trackedAccounts = preferences.getString("quadevan_tracked_accounts", "");
			if (trackedAccounts.length() > 0) {
				QuadeVanApi.setTrackedAccounts(this.login, this.password, trackedAccounts.split(","));
			}
		} finally {
			editor.commit();
		}

		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.getAccountsByType("com.quadevan.met.mailaccount");

		for (Account account : accounts) {
			addAlias(account.name);
		}
	}

	public final boolean isLoggedIn() {
		return login != null && password != null;
	}

	/**
	 * Returns the record's stored category rather than a raw significance, or 0 for a null or
	 * empty address, without touching the database in that case.
	 */
	public final int getSignificance(String email, boolean checkApi) {
		int significance = 0;
		if (email != null && email.length() != 0) {
			significance = getContact(email, checkApi).category;
		}
		return significance;
	}

	public final String getLogin() {
		return login;
	}

	public final void trackAccount(String name) {
		// Appends name to the comma-separated list unless it is already present, compared
		// case-insensitively; for example "a,b" plus "c" gives "a,b,c". An empty list splits into
		// one empty entry, which a non-empty name never matches. When signed in, the whole list is
		// then uploaded in the background.
		String trackedAccounts = preferences.getString("quadevan_tracked_accounts", "");
		String[] accounts = trackedAccounts.split(",");
		for (String account : accounts) {
			if (account.equalsIgnoreCase(name)) {
				return;
			}
		}

		if (trackedAccounts.length() > 0) trackedAccounts += ",";
		trackedAccounts += name;
		preferences.edit().putString("quadevan_tracked_accounts", trackedAccounts).commit();

		if (isLoggedIn()) {
			new SetTrackedAccountsTask(this).execute(new String[][]{trackedAccounts.split(",")});
		}
	}

	public final void changePassword(String prevPassword, String newPassword) throws UnsupportedSchemeException, IOException, JSONException {
		// The new password is stored in memory and preferences only after the server accepts the
		// old one.
		QuadeVanApi.changeUserPassword(login, prevPassword, newPassword);
		password = newPassword;
		preferences.edit().putString("quadevan_password", newPassword).commit();
	}

	public final String getPassword() {
		return password;
	}

	/**
	 * Uploads every row with state above OK and then resets those rows to OK and records the time.
	 * Each ContactInfo carries only the values its state marks as changed, and the other stays -1
	 * so the request leaves it out. If any batch throws, no row is reset, so rows from batches
	 * already sent stay marked and go out again next time.
	 */
	public final void syncChanges() throws UnsupportedSchemeException, IOException, JSONException {
		if (!isLoggedIn()) return;

		ArrayList<ContactInfo> contacts = new ArrayList<ContactInfo>();
		ArrayList<String> sentAliases = new ArrayList<String>();

		Cursor cursor = MessagesDatabaseHelper.getInstance(context).getReadableDatabase()
				.query("contacts", null, "state>0", null, null, null, null);
		try {
			int columnAlias = cursor.getColumnIndex("alias");
			int columnState = cursor.getColumnIndex("state");
			int columnSignificance = cursor.getColumnIndex("significance");
			int columnSignificanceSys = cursor.getColumnIndex("significance_sys");

			while (cursor.moveToNext()) {
				ContactInfo contactInfo = new ContactInfo(cursor.getString(columnAlias));
				switch (cursor.getInt(columnState)) {
					case ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET:
						contactInfo.significance = cursor.getInt(columnSignificance);
						break;

					case ContactInfo.ALIAS_STATE_SIGNIFICANCE_SYS_SET:
						contactInfo.sysSignificance = cursor.getInt(columnSignificanceSys);
						break;

					case ContactInfo.ALIAS_STATE_SIGNIFICANCE_AND_SYS_SET:
						contactInfo.significance = cursor.getInt(columnSignificance);
						contactInfo.sysSignificance = cursor.getInt(columnSignificanceSys);
						break;
				}

				contacts.add(contactInfo);
				// Batches are capped at 50 rows; for example 120 pending rows go out as 50 and 50
				// inside the loop, then 20 after it.
				if (contacts.size() >= 50) {
					sendContactsBatch(contacts, sentAliases);
					contacts.clear();
				}
			}
		} finally {
			cursor.close();
		}

		sendContactsBatch(contacts, sentAliases);

		for (String alias : sentAliases) {
			// Each row is reloaded by alias, so only its state changes and save updates it in
			// place.
			ContactRecord contact = new ContactRecord(context, alias, null);
			contact.state = ContactInfo.ALIAS_STATE_OK;
			contact.save(context);
		}

		changesDate = new Date().getTime();
		preferences.edit().putLong("quadevan_changes_date", changesDate).commit();
	}

	public final void addContact(String email) {
		if (email == null || email.length() == 0) return;
		email = email.trim();

		// Drops any display text before '<', and EMAIL_PATTERN then removes the brackets; for
		// example "Name <a@b>" becomes "a@b".
		email = email.replaceAll("^[^<]*<", "");
		email = EMAIL_PATTERN.matcher(email).replaceAll("$1");
		if (AppUtils.isValidEmail(email)) {
			ContactRecord contact = getContact(email, false);
			contact.setSystemSignificance(ContactRecord.SIGNIFICANCE_HIGH, true);
			contact.save(context);
		}
	}

	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Mirrors the three preference keys into fields and ignores every other key; a removed key
		// reads back as null or 0.
		if ("quadevan_login".equals(key)) {
			login = sharedPreferences.getString("quadevan_login", null);
		} else if ("quadevan_password".equals(key)) {
			password = sharedPreferences.getString("quadevan_password", null);
		} else if ("quadevan_changes_date".equals(key)) {
			changesDate = sharedPreferences.getLong("quadevan_changes_date", 0);
		}
	}
}
