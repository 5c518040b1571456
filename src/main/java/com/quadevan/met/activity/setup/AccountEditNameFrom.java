/*
 * Asks for a display name for a MailAccount, pre-filled from its email address, and returns the
 * account with that description as the result. Before saving, it makes sure READ_CONTACTS has been
 * asked for. With the permission granted, Save finishes at once. Otherwise a dialog explains the
 * need, its OK button requests the permission, and the permission callback saves. A note is shown
 * when the caller asks for it and the incoming URI starts with imap.
 */
package com.quadevan.met.activity.setup;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import com.quadevan.contacts.R;
import com.quadevan.transport.store.MailAccount;

public class AccountEditNameFrom extends AppCompatActivity
        implements View.OnClickListener, DialogInterface.OnClickListener {
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 0;

    private EditText nameField;

    private boolean showImapNote;

    private MailAccount serverAccount;

    /**
     * showImapNote only allows the IMAP note; onCreate also needs an incoming URI starting with
     * imap before it shows the note.
     */
    public static void start(Activity fromActivity, MailAccount mailAccount, int requestCode, boolean showImapNote) {
        Intent intent = new Intent(fromActivity, AccountEditNameFrom.class);

        intent.putExtra("com.quadevan.met.AccountAdd.account", mailAccount).putExtra("key_show_imap_note", showImapNote);

        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * The description is trimmed. The launching intent is reused as the result, so the updated
     * account replaces the one passed in.
     */
    private void saveAndFinish() {
        serverAccount.description = nameField.getText().toString().trim();
        getIntent().putExtra("com.quadevan.met.AccountAdd.account", serverAccount);
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Positive button of the permission dialog. The dialog cannot be cancelled, so this request
     * always follows, and the save waits for onRequestPermissionsResult.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // INFO: Request the permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                                          PERMISSIONS_REQUEST_READ_CONTACTS);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.save:
                if (ActivityCompat.checkSelfPermission(this,
                                                       Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                    saveAndFinish();
                } else {
                    new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
                            .setTitle(R.string.dialog_permissions_required)
                            .setMessage(R.string.dialog_permissions_account).setCancelable(false)
                            .setPositiveButton(R.string.btn_ok, this).show();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_account_name_from);

        nameField = (EditText) findViewById(R.id.account_description);

        findViewById(R.id.save).setOnClickListener(this);

        if (savedInstanceState != null && savedInstanceState.containsKey("com.quadevan.met.AccountAdd.account")) {
            serverAccount = savedInstanceState.getParcelable("com.quadevan.met.AccountAdd.account");
            showImapNote = savedInstanceState.getBoolean("key_show_imap_note", false);
        } else {
            serverAccount = getIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
            showImapNote = getIntent().getBooleanExtra("key_show_imap_note", false);
        }

        String description = serverAccount.description;

        // Without a stored description, the part of the email before @, or the whole text when
        // there is none, is split at dots and underscores. Each non-blank piece gets only its
        // first character upper-cased, and the pieces are joined with spaces. For example,
        // first.last_2 gives First Last 2, and the empty piece in a..b is dropped, giving A B.
        if (description == null) {
            String email = serverAccount.email;
            int atIndex = email.indexOf("@");

            String[] parts;
            if (atIndex >= 0) {
                parts = email.substring(0, atIndex).split("[\\._]");
            } else {
                parts = email.split("[\\._]");
            }

            StringBuilder result = new StringBuilder();
            for (String part : parts) {
                if (part.trim().length() == 0) {
                    continue;
                }

                if (result.length() > 0) {
                    result.append(" ");
                }
                if (part.length() > 1) {
                    result.append(part.substring(0, 1).toUpperCase()).append(part.substring(1));
                } else {
                    result.append(part.toUpperCase());
                }
            }
            description = result.toString();
        }

        nameField.setText(description);

        if (showImapNote) {
            String incomingUri = serverAccount.incomingUri;
            if (incomingUri != null) {
                if (incomingUri.startsWith("imap")) {
                    findViewById(R.id.imap_note).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Saves whatever the grant results are, so both outcomes return the account and close the
        // screen.
        saveAndFinish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The flag is saved only together with the account, because onCreate reads both back only
        // when the account key is present.
        if (serverAccount != null) {
            outState.putParcelable("com.quadevan.met.AccountAdd.account", serverAccount);
            outState.putBoolean("key_show_imap_note", showImapNote);
        }
    }
}
