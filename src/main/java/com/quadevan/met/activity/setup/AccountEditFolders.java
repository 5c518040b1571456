/*
 * Lets the user assign folders of a FolderList to the inbox, sent, spam and trash roles, and
 * returns the edited list as JSON. The list comes from saved state or the launching intent. When
 * an incoming URI is given and the device is online, a MessageHeadersTask reloads it;
 * onTaskStarted, onFoldersLoaded and onTaskFinished show progress, replace the list and clear the
 * task. Each role button carries its type number as a tag, which onClick uses to build the
 * selection dialog.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.attachment.HeadersListener;
import com.quadevan.met.activity.attachment.ListenerTask;
import com.quadevan.met.activity.attachment.MessageHeadersTask;
import com.quadevan.met.notification.MailNotifier;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

public class AccountEditFolders extends AppCompatActivity implements View.OnClickListener, HeadersListener {

	protected Button inboxButton;
	protected Button sentButton;
	protected Button spamButton;
	protected Button trashButton;
	protected Button nextButton;
	protected FolderList folders;
	protected String incomingUri = null;
	/**
	 * Stays -1 unless the caller or saved state supplies an account id; it is only passed on to
	 * the loading task.
	 */
	protected Long accountId = -1L;
	private ProgressDialog progressDialog;
	private ListenerTask loadTask;

	/**
	 * The extra keys written here are the ones onCreate reads back; button_caprion_id sets the
	 * caption of the next button.
	 */
	public static void start(Activity activity, FolderList folders, String incomingUri, long accountId, int requestCode,
							 int buttonCaptionId) {
		activity.startActivityForResult(new Intent(activity, AccountEditFolders.class).putExtra("folders", folders.toJson()).
				putExtra("incoming_uri", incomingUri).putExtra("account_id", accountId).
				putExtra("button_caprion_id", buttonCaptionId), requestCode);
	}

	private void bindFolderButtons() {
		bindFolderButton(inboxButton, 1);
		bindFolderButton(sentButton, 2);
		bindFolderButton(spamButton, 3);
		bindFolderButton(trashButton, 4);
	}

	protected final void bindFolderButton(Button button, int type) {
		// A role with no folder of its type shows the not-selected caption instead of an empty
		// label.
		String result = folders.filterByType(type).toString();
		button.setText(result.equals("") ? getString(R.string.ac_setup_account_folders_not_selected) : result);
	}

	@Override
	public final void onFoldersLoaded(FolderList groupedFolders, Exception e) {
		// Even on error the list delivered by the task is adopted and the buttons are rebound; the
		// error only appears as a toast.
		if (e != null) {
			Toast.makeText(this, String.format(getString(R.string.error_get_folder_list),
					e.getMessage() == null ? e.toString() : e.getMessage()), Toast.LENGTH_LONG).show();
		}
		folders = groupedFolders;
		bindFolderButtons();
	}

	@Override
	public final void onTaskFinished(ListenerTask task) {
		loadTask = null;
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	@Override
	public final void onTaskStarted(ListenerTask task, String message) {
		// Any earlier progress dialog is dismissed first, so only one is ever on screen.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(this, "", message);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.next) {
			setResult(RESULT_OK, new Intent().putExtra("folders", folders.toJson()));
			finish();
		} else {
			// Role buttons are tagged 1 to 4 in onCreate, so the tag gives the folder type being
			// edited.
			int type = (Integer) findViewById(id).getTag();
			String title;
			switch (type) {
				case 1:
					title = getString(R.string.ac_setup_account_folders_inbox);
					break;
				case 2:
					title = getString(R.string.ac_setup_account_folders_sent);
					break;
				case 3:
					title = getString(R.string.ac_setup_account_folders_spam);
					break;
				case 4:
					title = getString(R.string.ac_setup_account_folders_trash);
					break;
				default:
					title = getString(R.string.ac_setup_account_folders);
					break;
			}
			// The dialog offers folders already of this type plus those of types 0 and -1; only
			// the ones of this type start checked.
			int[] types = {type, 0, -1};
			FolderList groupedFolders = folders.filterByTypes(types);
			String[] names = new String[groupedFolders.size()];
			boolean[] checked = new boolean[groupedFolders.size()];
			for (int i = 0, c = groupedFolders.size(); i < c; i++) {
				Folder folder = groupedFolders.getFolder(i);
				names[i] = folder.displayName;
				checked[i] = folder.type == type;
			}
			(new AlertDialog.Builder(this)).setTitle(title).setMultiChoiceItems(names, checked, new FolderCheckListener(this, names, type)).
					setPositiveButton(R.string.btn_ok, new FolderChoiceListener(this, type)).create().show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over the intent so edits survive recreation; accountId
		// defaults to -1 in both paths.
		if (savedInstanceState != null && savedInstanceState.containsKey("folders")) {
			folders = new FolderList(savedInstanceState.getString("folders"));
			if (savedInstanceState.containsKey("incoming_uri")) {
				incomingUri = savedInstanceState.getString("incoming_uri");
			}
			accountId = savedInstanceState.getLong("account_id", -1);
		} else {
			folders = new FolderList(getIntent().getStringExtra("folders"));
			if (getIntent().hasExtra("incoming_uri")) {
				incomingUri = getIntent().getStringExtra("incoming_uri");
			}
			accountId = getIntent().getLongExtra("account_id", -1);
		}
		setContentView(R.layout.setup_account_folders);
		inboxButton = (Button) findViewById(R.id.btn_inbox);
		inboxButton.setTag(1);
		sentButton = (Button) findViewById(R.id.btn_sent);
		sentButton.setTag(2);
		spamButton = (Button) findViewById(R.id.btn_spam);
		spamButton.setTag(3);
		trashButton = (Button) findViewById(R.id.btn_trash);
		trashButton.setTag(4);
		nextButton = (Button) findViewById(R.id.next);
		inboxButton.setOnClickListener(this);
		sentButton.setOnClickListener(this);
		spamButton.setOnClickListener(this);
		trashButton.setOnClickListener(this);
		nextButton.setText(getIntent().getIntExtra("button_caprion_id", R.string.btn_next));
		nextButton.setOnClickListener(this);
		// Without an incoming URI, or when offline, the buttons show the list as it was passed in;
		// otherwise they are filled when loading finishes.
		if (incomingUri == null) {
			bindFolderButtons();
		} else {
			if (AppUtils.isConnected(this, true)) {
				loadTask = new MessageHeadersTask(this, this, getString(R.string.ac_setup_account_folders_getting),
						incomingUri, accountId, folders);
				loadTask.execute();
			} else {
				MailNotifier.showNoConnectionToast(this);
				bindFolderButtons();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels a running load and reuses onTaskFinished to dismiss the progress dialog before
		// the window goes away.
		if (loadTask != null) {
			loadTask.cancel(true);
		}
		onTaskFinished(null);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the keys that onCreate checks first when the activity is recreated.
		outState.putString("folders", folders.toJson());
		if (incomingUri != null) {
			outState.putString("incoming_uri", incomingUri);
		}
		outState.putLong("account_id", accountId);
	}

}
