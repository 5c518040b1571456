/*
 * Runs the add-mail-account wizard by chaining sub-activities through startActivityForResult and
 * dispatching each result by request code in onActivityResult. The chain is autoconfiguration from
 * a bundled JSON table or a server lookup, incoming check (2), optional folder mapping (7),
 * outgoing check (3), manual edits (4, 5) and the sender-name step (6), which saves and registers
 * the account. The account and folders fields carry state between steps and survive recreation.
 * When AccountManager launched it, finish reports the outcome to the waiting response.
 */
package com.quadevan.met.activity.setup;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.PasswordAsk;
import com.quadevan.met.notification.MailNotifier;
import com.quadevan.transport.store.FolderList;
import com.quadevan.transport.store.MailAccount;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountAdd extends AppCompatActivity implements TextWatcher, View.OnClickListener, AutoCompleteTextView.Validator {

	private AutoCompleteTextView emailField;
	private EditText passwordField;
	private Button nextButton;
	private Button manualSetupButton;
	/**
	 * Account being built; each sub-activity returns its own copy in a result extra, which
	 * replaces this one.
	 */
	private MailAccount account;
	/**
	 * Folder mapping taken from the incoming check or the folder editor; it must be set before the
	 * final step saves it.
	 */
	private FolderList folders;
	/**
	 * When true, the server checks are skipped and the user goes straight to the edit screens even
	 * if URIs were found.
	 */
	private boolean manualSetup;
	private AccountAuthenticatorResponse authenticatorResponse = null;
	/**
	 * Result bundle built when the account is saved; finish sends it to the authenticator, and
	 * otherwise reports cancellation.
	 */
	private Bundle accountResult = null;

	public static Intent newIntent(Context context) {
		return new Intent(context, AccountAdd.class);
	}

	static String expandTemplate(MailAccount account, String template) {
		String[] parts = MailAccount.splitEmail(account.email);
		return template.replace("$user", parts[0]).
				replace("$email", account.email.replace("@", "%40")).
				replace("$password", Uri.encode(account.password));
	}

	public static void start(Activity activity) {
		activity.startActivityForResult(new Intent(activity, AccountAdd.class), 1);
	}

	/**
	 * Returns true when the check result asks for folders to be configured, and opens the folder
	 * editor under request 7. The editor gets no incoming URI, so it only shows the list given
	 * here.
	 */
	private boolean handleFolderConfig(Intent data) {
		if (data != null && data.getBooleanExtra("configure_folders", false)) {
			FolderList all = new FolderList(data.getStringExtra("folders"));
			AccountEditFolders.start(this, all, null, -1, 7,
					R.string.btn_next);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both buttons stay disabled until both fields have text and the trimmed address passes the
	 * email check.
	 */
	private void updateButtons() {
		boolean emailValid = AppUtils.hasText(emailField) && AppUtils.hasText(passwordField) &&
				AppUtils.isValidEmail(emailField.getText().toString().trim());
		nextButton.setEnabled(emailValid);
		manualSetupButton.setEnabled(emailValid);
	}

	/**
	 * Puts the typed address and password into the incoming URI's user info and keeps every other
	 * component; the multi-argument URI constructor quotes characters that are illegal there.
	 */
	private void checkIncoming() {
		if (account.incomingUri != null) {
			String email = emailField.getText().toString().trim();
			String password = passwordField.getText().toString();
			try {
				URI tempUri = new URI(account.incomingUri);
				account.incomingUri = (new URI(tempUri.getScheme(), email + ":" + password,
						tempUri.getHost(), tempUri.getPort(), tempUri.getPath(), tempUri.getQuery(),
						tempUri.getFragment())).toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				editIncoming();
				return;
			}
		}
		if (account.incomingUri != null && !manualSetup) {
			AccountCheckIncoming.start(this, account.incomingUri, 2);
		} else {
			editIncoming();
		}
	}

	/**
	 * Copies the user info already placed in the incoming URI into the outgoing URI, so both
	 * servers get the same credentials.
	 */
	private void checkOutgoing() {
		if (account.outgoingUri != null) {
			try {
				URI incomingUri = new URI(account.incomingUri);
				URI outgoingUri = new URI(account.outgoingUri);
				account.outgoingUri = (new URI(outgoingUri.getScheme(), incomingUri.getUserInfo(),
						outgoingUri.getHost(), outgoingUri.getPort(), outgoingUri.getPath(), outgoingUri.getQuery(),
						outgoingUri.getFragment())).toString();
			} catch (URISyntaxException e) {
				e.printStackTrace();
				editOutgoing();
				return;
			}
		}
		if (account.outgoingUri != null && !manualSetup) {
			AccountCheckOutgoing.start(this, account.outgoingUri, account.incomingUri, 3);
		} else {
			editOutgoing();
		}
	}

	/**
	 * Looks up the address's domain in the bundled transport table and fills both URIs from the
	 * first matching entry, then continues with the server lookup or the incoming check.
	 */
	private void autoConfigure() {
		try {
			int size;
			// read transport config JSON
			{
				InputStream in = getResources().openRawResource(R.raw.transport_kb);
				// Reads the whole raw resource into memory, sized by available(), before parsing
				// it as a JSON array.
				size = in.available();
				byte[] temp = new byte[size];
				in.read(temp);
				in.close();
				String json = new String(temp);

				// parse config
				JSONArray transports = new JSONArray(json);
				final String domain = account.getDomain();
				for (int i = 0, c = transports.length(); i < c; i++) {
					boolean matched = false;
					JSONObject description = transports.getJSONObject(i);
					JSONArray domains = description.getJSONArray("domains");
					for (int j = 0, l = domains.length(); j < l; j++) {
						// Each domains entry is a regular expression that must match the whole
						// domain, as String.matches requires.
						if (domain.matches(domains.getString(j))) {
							matched = true;
							break;
						}
					}
					if (matched) {
						String incomingUri = description.getString("incoming");
						String outgoingUri = description.getString("outgoing");
						// An empty template leaves that URI unset, and below that sends the flow
						// to the server lookup.
						if (!incomingUri.equals("")) {
							account.incomingUri = expandTemplate(account, incomingUri);
						}
						if (!outgoingUri.equals("")) {
							account.outgoingUri = expandTemplate(account, outgoingUri);
						}
						break;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Read or parse failures are only logged, so they also end here with URIs missing and go
		// to the server lookup.
		if (account.incomingUri == null || account.outgoingUri == null) {
			AccountFromServer.start(this, account);
		} else {
			checkIncoming();
		}
	}

	private void editIncoming() {
		AccountEditIncoming.start(this, account, 4);
	}

	private void editOutgoing() {
		AccountEditOutgoing.start(this, account, 5, false);
	}

	private void editFromName() {
		AccountEditNameFrom.start(this, account, 6, true);
	}

	@Override
	public void afterTextChanged(Editable s) { }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

	@Override
	public void finish() {
		// Answers the AccountManager once: with the saved account bundle, or with a cancel error
		// if nothing was saved. The response is then cleared so a repeated finish sends nothing.
		if (authenticatorResponse != null) {
			if (accountResult != null) {
				authenticatorResponse.onResult(accountResult);
			} else {
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
			authenticatorResponse = null;
		}
		super.finish();
	}

	@Override
	public CharSequence fixText(CharSequence invalidText) {
		return invalidText;
	}

	@Override
	public boolean isValid(CharSequence text) {
		// Called by the autocomplete field; besides returning the verdict, it shows an inline
		// error for an invalid address.
		boolean valid = AppUtils.isValidEmail(text);
		emailField.setError(valid ? null : getString(R.string.ac_message_edit_invalid_email));
		return valid;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Request 1: takes the returned account when present, whatever the resultCode, then
			// runs the incoming check.
			case 1:
				if (data != null) {
					account = data.getParcelableExtra("com.quadevan.met.AccountAdd.account");
				}
				checkIncoming();
				break;
			case 2:
				// Incoming check passed: either branch to folder configuration or take the
				// detected folders and check outgoing; any other result does nothing.
				if (resultCode == RESULT_OK && !handleFolderConfig(data)) {
					folders = new FolderList(data.getStringExtra("folders"));
					checkOutgoing();
				}
				break;
			case 3:
				// A failed outgoing check falls back to manual outgoing editing.
				if (resultCode == RESULT_OK) {
					editFromName();
				} else {
					editOutgoing();
				}
				break;
			case 4:
				if (resultCode == RESULT_OK) {
					String tempFolders = null;
					if (data != null) {
						account = data.getParcelableExtra("com.quadevan.met.AccountAdd.account");
						tempFolders = data.getStringExtra("folders");
					}
					if (!handleFolderConfig(data)) {
						// Manual incoming editing may return no folder list, so an empty
						// FolderList keeps the final save from getting null.
						folders = tempFolders != null ? new FolderList(tempFolders) : new FolderList();
						checkOutgoing();
					}
				}
				break;
			case 5:
				if (resultCode == RESULT_OK) {
					if (data != null) {
						account = data.getParcelableExtra("com.quadevan.met.AccountAdd.account");
					}
					editFromName();
				}
				break;
			case 6:
				// Final step: saves the account and folders, registers the address with contact
				// sync, and adds the system account with a 15*60 = 900 second periodic mail sync.
				// accountResult is stored before finish so finish can pass it to the
				// authenticator.
				if (resultCode == RESULT_OK) {
					if (data != null) {
						account = data.getParcelableExtra("com.quadevan.met.AccountAdd.account");
					}
					account.save(this);
					folders.saveFolders(this, account.accountId);
					ContactSyncManager.getInstance(this).addAlias(account.email);
					ContactSyncManager.getInstance(this).trackAccount(account.email);
					Bundle bundle = new Bundle();
					bundle.putString("com.quadevan.met.account", account.email);
					bundle.putInt("com.quadevan.met.syncinterval", 15*60);
					account.toBundle(bundle);
					accountResult = bundle;
					AccountManager.get(getApplicationContext()).addAccount("com.quadevan.met.mailaccount",
							null, null, bundle, null, null, null);
					ContentResolver.addPeriodicSync(new Account(account.email, "com.quadevan.met.mailaccount"),
							"com.quadevan.met.mailsync", new Bundle(), 15 * 60);
					setResult(RESULT_OK);
					finish();
				}
				break;
			case 7:
				if (resultCode == RESULT_OK) {
					folders = new FolderList(data.getStringExtra("folders"));
					checkOutgoing();
				}
				break;
			case 8:
				// Request 8 is the password prompt started in onCreate; any result other than
				// RESULT_OK closes the wizard.
				if (resultCode != RESULT_OK) {
					finish();
				}
				break;
		}
	}

	@Override
	public void onClick(View v) {
		// Addresses that already belong to an account of this type, compared case-insensitively,
		// only get dialog 1. Otherwise both buttons build a fresh account and run
		// autoconfiguration; only the manualSetup flag differs.
		String email = emailField.getText().toString().trim();
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.quadevan.met.mailaccount");
		for (Account account : accounts) {
			if (email.equalsIgnoreCase(account.name)) {
				showDialog(1);
				return;
			}
		}
		if (!AppUtils.isConnected(this, true)) {
			MailNotifier.showNoConnectionToast(this);
		} else {
			account = new MailAccount(this, email);
			account.password = passwordField.getText().toString();
			switch (v.getId()) {
				case R.id.manual_setup:
					manualSetup = true;
					autoConfigure();
					break;
				case R.id.next:
					manualSetup = false;
					autoConfigure();
					break;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Present when AccountManager started this activity; telling it the request continues
		// keeps it waiting until finish answers.
		authenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (authenticatorResponse != null) {
			authenticatorResponse.onRequestContinued();
		}
		setContentView(R.layout.setup_account_add);
		emailField = (AutoCompleteTextView) findViewById(R.id.account_email);
		emailField.setValidator(this);
		// Suggestions appear after one typed character.
		emailField.setThreshold(1);
		{
			// Suggestions are lowercased addresses from other device accounts, the comma-separated
			// tracked-accounts preference and the contact sync login, minus addresses that already
			// have a mail account; the sets drop duplicates.
			Set<String> exist = new HashSet<>();
			Set<String> addresses = new HashSet<>();

			for (Account account : AccountManager.get(this).getAccountsByType("com.quadevan.met.mailaccount")) {
				exist.add(account.name.toLowerCase());
			}

			for (Account account : AccountManager.get(this).getAccounts()) {
				if (!exist.contains(account.name.toLowerCase()) && AppUtils.isValidEmail(account.name)) {
					addresses.add(account.name.toLowerCase());
				}
			}

			for (String contact : PreferenceManager.getDefaultSharedPreferences(this).
					getString("quadevan_tracked_accounts", "").split(",")) {
				if (!exist.contains(contact.toLowerCase()) && AppUtils.isValidEmail(contact)) {
					addresses.add(contact.toLowerCase());
				}
			}

			ContactSyncManager manager = ContactSyncManager.getInstance(this);
			if (manager.isLoggedIn() && !exist.contains(manager.getLogin().toLowerCase())) {
				addresses.add(manager.getLogin().toLowerCase());
			}

			emailField.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
					addresses.toArray(new String[addresses.size()])));
		}
		passwordField = (EditText) findViewById(R.id.account_password);
		nextButton = (Button) findViewById(R.id.next);
		manualSetupButton = (Button) findViewById(R.id.manual_setup);
		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);
		nextButton.setOnClickListener(this);
		manualSetupButton.setOnClickListener(this);
		// Restores the state written by onSaveInstanceState, so a recreated activity can still
		// handle results from sub-activities that were running.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("com.quadevan.met.AccountAdd.account")) {
				account = savedInstanceState.getParcelable("com.quadevan.met.AccountAdd.account");
			}
			if (savedInstanceState.containsKey("com.quadevan.met.AccountAdd.folders")) {
				folders = new FolderList(savedInstanceState.getString("com.quadevan.met.AccountAdd.folders"));
			}
		}
		// Starts the password prompt on every creation; its result arrives as request 8.
		PasswordAsk.askPassword(this, 8);
	}

	@Override
	@SuppressWarnings("deprecated")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case 1:
				dialog = (new AlertDialog.Builder(this)).setIcon(android.R.drawable.ic_dialog_alert).
						setTitle(R.string.dlg_account_duplicate_title).setMessage(R.string.dlg_account_duplicate_message).
						setPositiveButton(R.string.btn_ok, new DismissDialogListener(this)).create();
				break;
		}
		return dialog;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-evaluates the buttons in case the field contents were restored without a text-change
		// callback.
		updateButtons();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (account != null) {
			outState.putParcelable("com.quadevan.met.AccountAdd.account", account);
		}
		if (folders != null) {
			outState.putString("com.quadevan.met.AccountAdd.folders", folders.toJson());
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		updateButtons();
	}

}
