/*
 * Form for one account operation, chosen by the action extra: 1 creates an account, 2 signs in, 3
 * changes the password and 4 edits the stored password. Action 5 is used internally for a
 * forgotten-password request. onCreate shows only the fields that action needs, and each text
 * change reruns updateOkEnabled, so OK is enabled only once those fields pass its checks. A click
 * builds a MailboxActionTask from all field values and this activity. The ActionErrorListener
 * methods then handle the progress dialog and the outcome, and onDestroy cancels any running task
 * and closes open dialogs.
 */
package com.quadevan.met.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.attachment.ActionErrorListener;
import com.quadevan.met.activity.attachment.ListenerTask;
import com.quadevan.met.activity.attachment.MailboxActionTask;

import java.util.HashSet;
import java.util.Set;

public class QuadeVanAccountEdit extends AppCompatActivity
	implements TextWatcher, View.OnClickListener, AutoCompleteTextView.Validator,
		ActionErrorListener
{
	/**
	 * 1 to 4 from the start methods, or -1 when the extra is absent, which onCreate treats as
	 * unknown and finishes on.
	 */
	private int action;
	private Button okButton;
	private Button forgotPasswordButton;
	protected EditText passwordField;
	protected EditText newPasswordField;
	protected EditText confirmPasswordField;
	protected EditText firstNameField;
	protected EditText lastNameField;
	protected AutoCompleteTextView emailField;
	private ProgressDialog progressDialog;
	/**
	 * The running task, kept so onDestroy can cancel it; onTaskFinished clears it.
	 */
	private ListenerTask task;
	/**
	 * Last result or error dialog, dismissed in onDestroy so it does not outlive the activity.
	 */
	AlertDialog dialog;

	/**
	 * All four starters use request code 0; QuadeVanAccount does not check the code, only the
	 * result.
	 */
	public static void startCreate(Activity activity)
	{
		activity.startActivityForResult(
			new Intent(activity, QuadeVanAccountEdit.class)
				.putExtra("action", 1), 0);
	}

	public static void startSignIn(Activity activity)
	{
		activity.startActivityForResult(
			new Intent(activity, QuadeVanAccountEdit.class)
				.putExtra("action", 2), 0);
	}

	public static void startChangePassword(Activity activity)
	{
		activity.startActivityForResult(
			new Intent(activity, QuadeVanAccountEdit.class)
				.putExtra("action", 3), 0);
	}

	public static void startEditPassword(Activity activity)
	{
		activity.startActivityForResult(
			new Intent(activity, QuadeVanAccountEdit.class)
				.putExtra("action", 4), 0);
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quadevan_account_edit);

		action = getIntent().getIntExtra("action", -1);

		okButton = (Button)findViewById(R.id.btn_ok);
		okButton.setOnClickListener(this);

		forgotPasswordButton = (Button)findViewById(R.id.forgot_password);
		forgotPasswordButton.setOnClickListener(this);

		emailField = (AutoCompleteTextView)findViewById(R.id.etaccount_edit_account);
		// Names are lowercased before going into the set, so accounts differing only in case
		// collapse to one suggestion; names that are not valid emails are skipped.
		Set<String> emails = new HashSet<String>();
		AccountManager mgr = AccountManager.get(this);
		for (Account account : mgr.getAccounts())
		{
			if (AppUtils.isValidEmail(account.name))
				emails.add(account.name.toLowerCase());
		}
		emailField.setAdapter(
			new ArrayAdapter<String>(
				this,
				android.R.layout.simple_list_item_1,
				emails.toArray(new String[emails.size()])));
		emailField.setValidator(this);
		// Suggestions appear after the first typed character.
		emailField.setThreshold(1);
		passwordField = (EditText)findViewById(R.id.etaccount_edit_password);
		newPasswordField = (EditText)findViewById(R.id.etaccount_edit_new_password);
		confirmPasswordField = (EditText)findViewById(R.id.etaccount_edit_confirm_password);
		firstNameField = (EditText)findViewById(R.id.etaccount_edit_first_name);
		lastNameField = (EditText)findViewById(R.id.etaccount_edit_last_name);

		// Listeners are added before the switch, so the setText calls for action 4 already trigger
		// updateOkEnabled.
		emailField.addTextChangedListener(this);
		passwordField.addTextChangedListener(this);
		newPasswordField.addTextChangedListener(this);
		confirmPasswordField.addTextChangedListener(this);
		firstNameField.addTextChangedListener(this);
		lastNameField.addTextChangedListener(this);

		switch (action)
		{
			case 1:
				setTitle(getString(R.string.ac_etaccount_edit_create_description));
				emailField.setVisibility(View.VISIBLE);
				firstNameField.setVisibility(View.VISIBLE);
				lastNameField.setVisibility(View.VISIBLE);
				passwordField.setVisibility(View.GONE);
				newPasswordField.setVisibility(View.VISIBLE);
				confirmPasswordField.setVisibility(View.VISIBLE);
				break;
			case 2:
				forgotPasswordButton.setVisibility(View.VISIBLE);
				// sign-in shares the edit-password layout
			case 4:
				setTitle(getString(R.string.ac_etaccount_edit_signin_description));
				emailField.setVisibility(View.VISIBLE);
				firstNameField.setVisibility(View.GONE);
				lastNameField.setVisibility(View.GONE);
				passwordField.setVisibility(View.VISIBLE);
				passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
				newPasswordField.setVisibility(View.GONE);
				confirmPasswordField.setVisibility(View.GONE);
				// For action 4 the stored login and password are filled in and the email is
				// locked, leaving only the password to change.
				if (action == 4)
				{
					ContactSyncManager syncManager = ContactSyncManager.getInstance(this);
					emailField.setText(syncManager.getLogin());
					passwordField.setText(syncManager.getPassword());
					emailField.setEnabled(false);
					passwordField.requestFocus();
				}
				break;
			case 3:
				setTitle(getString(R.string.ac_etaccount_edit_changepass_description));
				emailField.setVisibility(View.GONE);
				firstNameField.setVisibility(View.GONE);
				lastNameField.setVisibility(View.GONE);
				passwordField.setVisibility(View.VISIBLE);
				newPasswordField.setVisibility(View.VISIBLE);
				confirmPasswordField.setVisibility(View.VISIBLE);
				break;
			default:
				// The return skips updateOkEnabled after finish.
				Toast.makeText(this, "unknown action", Toast.LENGTH_LONG).show();
				finish();
				return;
		}

		// Sets the initial OK state, since for actions 1 to 3 no text change has happened yet.
		updateOkEnabled();
	}

	private void updateOkEnabled()
	{
		boolean enabled;
		switch (action)
		{
			case 1:
				// The email is trimmed and lowercased before the check, the same form onClick
				// sends, so surrounding spaces or upper case do not make it invalid.
				enabled = AppUtils.hasText(emailField) &&
					AppUtils.isValidEmail(emailField.getText().toString().trim().toLowerCase()) &&
					AppUtils.hasText(newPasswordField) &&
					AppUtils.hasText(confirmPasswordField) &&
					AppUtils.hasText(firstNameField) &&
					AppUtils.hasText(lastNameField) &&
					newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString());
				break;
			case 2:
				// Sign-in alone also drives the forgot-password button, which needs just a valid
				// email; it then falls through to the same OK checks as action 4.
				forgotPasswordButton.setEnabled(AppUtils.hasText(emailField) && AppUtils.isValidEmail(emailField.getText().toString().trim().toLowerCase()));
				// sign-in then uses the same checks as edit-password
			case 4:
				enabled = AppUtils.hasText(emailField) &&
					AppUtils.isValidEmail(emailField.getText().toString().trim().toLowerCase()) &&
					AppUtils.hasText(passwordField);
				break;
			case 3:
				// The match is exact and case-sensitive, so typing ab in one field and aB in the
				// other leaves OK off.
				enabled = AppUtils.hasText(passwordField) &&
					AppUtils.hasText(newPasswordField) &&
					AppUtils.hasText(confirmPasswordField) &&
					newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString());
				break;
			default:
				enabled = false;
		}
		okButton.setEnabled(enabled);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		// The watcher is shared by all six fields and cannot tell which one changed, so every rule
		// is rechecked on each edit.
		updateOkEnabled();
	}

	public void afterTextChanged(Editable s)
	{
	}

	public void onClick(View v)
	{
		int requestedAction;
		switch (v.getId())
		{
			case R.id.forgot_password:
				// 5 is the forgotten-password request; any other clicked view returns without
				// starting a task.
				requestedAction = 5;
				break;
			case R.id.btn_ok:
				requestedAction = action;
				break;
			default:
				return;
		}
		// Every field is read, hidden ones included, and the email is normalized the same way
		// updateOkEnabled checks it.
		task = new MailboxActionTask(
			this, this, getString(R.string.ac_etaccount_edit_processing), requestedAction,
			emailField.getText().toString().trim().toLowerCase(),
			firstNameField.getText().toString(),
			lastNameField.getText().toString(),
			passwordField.getText().toString(),
			newPasswordField.getText().toString());
		// The task is stored before it runs, so onDestroy can cancel it even while it is in
		// progress.
		task.execute();
	}

	public CharSequence fixText(CharSequence invalidText)
	{
		// Returning the text unchanged leaves an invalid address as typed; isValid has already
		// marked it.
		return invalidText;
	}

	public boolean isValid(CharSequence text)
	{
		// Besides answering the AutoCompleteTextView, this sets or clears the error mark on the
		// email field.
		boolean valid = AppUtils.isValidEmail(text);
		emailField.setError(valid ? null : getString(R.string.ac_message_edit_invalid_email));
		return valid;
	}

	public final void onTaskStarted(ListenerTask task, String message)
	{
		// Any earlier progress dialog is closed first, so at most one is on screen.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = ProgressDialog.show(this, "", message);
	}

	/**
	 * The task argument is ignored, which lets onDestroy call this with null just to clear state.
	 */
	public final void onTaskFinished(ListenerTask task)
	{
		this.task = null;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public final void onActionFinished(int action, Exception error)
	{
		if (error != null)
		{
			// Falls back to toString when the exception has no message, so the alert always has
			// text.
			dialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.ac_etaccount_edit_processing_error)
				.setMessage(error.getMessage() == null ? error.toString() : error.getMessage())
				.setCancelable(true)
				.setPositiveButton("OK", new ErrorDialogListener(this))
				.create();
			dialog.show();
		}
		else
		{
			// Create and forgotten-password results wait for the user in a dialog; actions 2 to 4
			// finish at once with RESULT_OK, which makes QuadeVanAccount finish too.
			switch (action)
			{
				case 1:
					dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.ac_etaccount_edit_account_created_title)
						.setMessage(String.format(getString(R.string.ac_etaccount_edit_account_created), emailField.getText().toString().trim().toLowerCase()))
						.setCancelable(true)
						.setPositiveButton("OK", new CreatedDialogListener(this))
						.setOnCancelListener(new DialogCancelListener(this))
						.create();
					dialog.show();
					break;
				case 5:
					dialog = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.ac_etaccount_edit_forgot_password_sended_title)
						.setMessage(R.string.ac_etaccount_edit_forgot_password_sended)
						.setCancelable(true)
						.setPositiveButton("OK", new SentDialogListener(this))
						.create();
					dialog.show();
					break;
				default:
					Toast.makeText(this, "ok", Toast.LENGTH_SHORT).show();
					setResult(RESULT_OK);
					finish();
					break;
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// cancel(true) may interrupt the running task; the onTaskFinished call then drops the task
		// reference and progress dialog, and the result dialog is closed as well.
		if (task != null)
			task.cancel(true);
		onTaskFinished(null);
		if (dialog != null)
			dialog.dismiss();
		super.onDestroy();
	}

}
