package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.SpinnerEntry;
import com.quadevan.transport.store.MailAccount;
import com.quadevan.met.notification.MailNotifier;

import java.net.URI;
import java.net.URISyntaxException;

public class AccountEditIncoming extends AppCompatActivity
        implements View.OnClickListener {
    private Spinner typeSpinner;
    private Spinner securitySpinner;
    private EditText loginField;
    private EditText passwordField;
    private EditText hostField;
    private EditText portField;
    private Button nextButton;

    /**
     * The account being edited: it is read from saved state or the intent extra, and is handed
     * back with incomingUri set as the result.
     */
    private MailAccount serverAccount;

    /**
     * URI built by the last Next click. onSaveInstanceState keeps it across recreation, so a check
     * that returns to a new instance still finds it when onActivityResult copies it into the
     * account.
     */
    private String serverUri;
    /** Set once a port from the stored URI is in the field, so that updatePort keeps it. */
    private boolean uriParsed;

    /**
     * The caller gets the updated account back under the same extra key in its onActivityResult
     * for this requestCode. RESULT_OK is set only after the server check succeeded.
     */
    public static void start(Activity fromActivity, MailAccount account, int requestCode) {

        Intent intent = new Intent(fromActivity, AccountEditIncoming.class);

        intent.putExtra("com.quadevan.met.AccountAdd.account", account);

        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses the application context and the long duration; errors reach the user as their toString
     * text.
     */
    private void showToast(String text) {
        final Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Suggests a host from the account's domain and the selected type, or returns null to keep the
     * current one. A suggestion is made only when the host field is empty or still holds the other
     * type's default, compared without case. With domain D and type IMAP, an empty field or pop.D
     * yields imap.D, while mail.D yields null. A null domain always yields null.
     */
    private String buildDefaultHost() {
        String host = null;
        String domain = serverAccount.getDomain();
        String hostText = hostField.getText().toString();

        if (domain != null) {
            // The cast reads the Integer code stored in the selected SpinnerEntry; only the two
            // type codes are handled.
            switch ((Integer) ((SpinnerEntry) typeSpinner.getSelectedItem()).value) {
                case AccountEditOutgoing.STORE_TYPE_IMAP:
                    if (hostText.length() == 0 || hostText.equalsIgnoreCase("pop." + domain)) {
                        host = "imap." + domain;
                    }
                    break;
                case AccountEditOutgoing.STORE_TYPE_POP3:
                    if (hostText.length() == 0 || hostText.equalsIgnoreCase("imap." + domain)) {
                        host = "pop." + domain;
                    }
                    break;
            }
        }

        return host;
    }

    /**
     * Applies the standard ports: IMAP uses 143 for none or STARTTLS and 993 for SSL; POP3 uses
     * 110 and 995. Any port the user typed is overwritten. An unknown type or security pair, or a
     * port from the stored URI, leaves the field untouched.
     */
    protected final void updatePort() {
        if (uriParsed) {
            return;
        }

        String port = null;

        switch ((Integer) ((SpinnerEntry) typeSpinner.getSelectedItem()).value) {
            case AccountEditOutgoing.STORE_TYPE_IMAP:
                switch ((Integer) ((SpinnerEntry) securitySpinner.getSelectedItem()).value) {
                    case AccountEditOutgoing.STORE_SECURITY_NONE:
                    case AccountEditOutgoing.STORE_SECURITY_TLS:
                        port = "143";
                        break;
                    case AccountEditOutgoing.STORE_SECURITY_SSL:
                        port = "993";
                        break;
                }
                break;
            case AccountEditOutgoing.STORE_TYPE_POP3:
                switch ((Integer) ((SpinnerEntry) securitySpinner.getSelectedItem()).value) {
                    case AccountEditOutgoing.STORE_SECURITY_NONE:
                    case AccountEditOutgoing.STORE_SECURITY_TLS:
                        port = "110";
                        break;
                    case AccountEditOutgoing.STORE_SECURITY_SSL:
                        port = "995";
                        break;
                }
                break;
        }

        if (port != null) {
            portField.setText(port);
        }
    }

    /**
     * Writes the suggestion only when buildDefaultHost returns one, so a custom host stays in the
     * field.
     */
    protected final void updateHost() {
        String host = buildDefaultHost();

        if (host != null) {
            hostField.setText(host);
        }
    }

    /**
     * Next is enabled only when AppUtils.hasText holds for login, password, host and port; this
     * runs at the end of setup and again on every resume.
     */
    protected final void updateNextEnabled() {
        nextButton.setEnabled(AppUtils.hasText(loginField) && AppUtils.hasText(passwordField) && AppUtils.hasText(hostField)
                && AppUtils.hasText(portField));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onClick passes to AccountCheckIncoming. Other codes, and any
        // result other than OK, are ignored and leave this screen open.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    serverAccount.incomingUri = this.serverUri;
                    // The launching intent is reused as the result, so its extras travel back, and
                    // the updated account replaces the one it was started with.
                    Intent intent = getIntent();
                    intent.putExtra("com.quadevan.met.AccountAdd.account", serverAccount);

                    // The folder extras are copied only when the check returned data;
                    // configure_folders defaults to false when absent.
                    if (data != null) {
                        intent.putExtra("folders", data.getStringExtra("folders"))
                                .putExtra("configure_folders", data.getBooleanExtra("configure_folders", false));
                    }

                    // finish after setResult so the caller of start receives this intent with
                    // RESULT_OK.
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The connectivity check runs before the view is identified, so any click without a
        // connection only shows the toast.
        if (!AppUtils.isConnected(this, true)) {
            MailNotifier.showNoConnectionToast(this);
            return;
        }

        switch (view.getId()) {
            case R.id.next:
                try {
                    // Both spinners hold only known codes, so type is always set here. A security
                    // of none leaves security null, and the URI then has no fragment.
                    String type = null;
                    switch ((Integer) ((SpinnerEntry) typeSpinner.getSelectedItem()).value) {
                        case AccountEditOutgoing.STORE_TYPE_IMAP:
                            type = "imap";
                            break;
                        case AccountEditOutgoing.STORE_TYPE_POP3:
                            type = "pop3";
                            break;
                    }

                    String security = null;
                    switch ((Integer) ((SpinnerEntry) securitySpinner.getSelectedItem()).value) {
                        case AccountEditOutgoing.STORE_SECURITY_SSL:
                            security = "+ssl";
                            break;
                        case AccountEditOutgoing.STORE_SECURITY_TLS:
                            security = "+tls";
                            break;
                    }

                    this.serverUri =
                            new URI(type, loginField.getText().toString().trim() + ":" + passwordField.getText().toString(),
                                    hostField.getText().toString().trim(),
                                    Integer.parseInt(portField.getText().toString().trim()), null,
                                    null, security).toString();

                    AccountCheckIncoming.start(this, serverUri, 1);
                } catch (URISyntaxException | NumberFormatException e) {
                    showToast(e.toString());
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved account key decides the source. serverUri is restored only alongside a saved
        // account; a first start reads just the account from the intent.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.quadevan.met.AccountAdd.account")) {
            serverAccount = savedInstanceState.getParcelable("com.quadevan.met.AccountAdd.account");
            serverUri = savedInstanceState.getString("serverUri");
        } else {
            serverAccount = getIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
        }

        setContentView(R.layout.setup_account_incoming);

        typeSpinner = (Spinner) findViewById(R.id.account_type);
        // The type can be changed by the user only when accountId is -1; the code below can still
        // select a type from the stored URI.
        typeSpinner.setEnabled(serverAccount.accountId == -1);
        securitySpinner = (Spinner) findViewById(R.id.account_security);
        loginField = (EditText) findViewById(R.id.account_login);
        passwordField = (EditText) findViewById(R.id.account_password);
        hostField = (EditText) findViewById(R.id.account_host);
        portField = (EditText) findViewById(R.id.account_port);
        nextButton = (Button) findViewById(R.id.next);

        // INFO: Init type spinner
        SpinnerEntry[] typeEntries =
                new SpinnerEntry[]{
                        new SpinnerEntry(AccountEditOutgoing.STORE_TYPE_IMAP, getString(R.string.ac_setup_incoming_type_item_imap)),
                        new SpinnerEntry(AccountEditOutgoing.STORE_TYPE_POP3, getString(R.string.ac_setup_incoming_type_item_pop3)),
                };
        ArrayAdapter<SpinnerEntry> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeEntries);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typeAdapter);

        // INFO: Init security spinner
        SpinnerEntry[] securityEntries =
                new SpinnerEntry[]{
                        new SpinnerEntry(AccountEditOutgoing.STORE_SECURITY_NONE, getString(R.string.ac_setup_incoming_security_none)),
                        new SpinnerEntry(AccountEditOutgoing.STORE_SECURITY_SSL, getString(R.string.ac_setup_incoming_security_ssl)),
                        new SpinnerEntry(AccountEditOutgoing.STORE_SECURITY_TLS, getString(R.string.ac_setup_incoming_security_tls)),
                };
        ArrayAdapter<SpinnerEntry> securityAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityEntries);
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securitySpinner.setAdapter(securityAdapter);

        // Only digits can be typed, but the field can still be left empty, which onClick handles.
        portField.setKeyListener(DigitsKeyListener.getInstance());

        nextButton.setOnClickListener(this);

        final String incomingUri = serverAccount.incomingUri;
        if (incomingUri != null) {
            URI uri;
            try {
                // getUserInfo returns the decoded user info, so escaped characters in the login or
                // password appear in the fields as plain characters.
                uri = new URI(incomingUri);
                String userInfo = uri.getUserInfo();

                // INFO: Set login and password
                if (userInfo != null) {
                    // Limit 2 keeps any later colons in the password: user info u:a:b gives login
                    // u and password a:b. Without a colon, the password field is not touched.
                    String[] userInfoParts = userInfo.split(":", 2);
                    String userName = userInfoParts[0];
                    String password = null;
                    if (userInfoParts.length > 1) {
                        password = userInfoParts[1];
                    }

                    loginField.setText(userName);

                    if (password != null) {
                        passwordField.setText(password);
                    }
                } else {
                    // A URI without user info falls back to the account's email and password.
                    loginField.setText(serverAccount.email);
                    passwordField.setText(serverAccount.password);
                }

                // INFO: Select security
                String uriSecurity = uri.getFragment();
                // The flags are tested with contains and SSL first, so a fragment holding both
                // picks SSL. With no fragment, the spinner keeps its first entry, none.
                if (uriSecurity != null) {
                    if (uriSecurity.contains("+ssl")) {
                        SpinnerEntry.selectItem(securitySpinner, AccountEditOutgoing.STORE_SECURITY_SSL);
                    } else if (uriSecurity.contains("+tls")) {
                        SpinnerEntry.selectItem(securitySpinner, AccountEditOutgoing.STORE_SECURITY_TLS);
                    } else {
                        SpinnerEntry.selectItem(securitySpinner, AccountEditOutgoing.STORE_SECURITY_NONE);
                    }
                }

                // A missing scheme becomes the empty string. An unknown scheme only shows a toast,
                // and the type spinner keeps its first entry, IMAP.
                String uriType = uri.getScheme() != null ? uri.getScheme() : "";

                switch (uriType) {
                    case "imap":
                        SpinnerEntry.selectItem(typeSpinner, AccountEditOutgoing.STORE_TYPE_IMAP);
                        break;
                    case "pop3": {
                        SpinnerEntry.selectItem(typeSpinner, AccountEditOutgoing.STORE_TYPE_POP3);
                    }
                    break;
                    default:
                        showToast(String.format(getString(R.string.ac_setup_incoming_unknown_type), uriType));
                        break;
                }

                // getPort gives -1 when the URI has no port; only then does updatePort fill in the
                // default for the type and security, here or when a spinner reports its selection.
                String port = Integer.toString(uri.getPort());
                if (!port.equals("-1")) {
                    portField.setText(port);
                    uriParsed = true;
                }
                // Runs only after both spinners are set, since the default port depends on both
                // type and security.
                updatePort();

                // With no host in the URI, buildDefaultHost sees a still-empty host field, so it
                // gives imap. or pop. plus the domain. With no domain it gives null, and TextView
                // turns null text into an empty field.
                String host = uri.getHost();
                if (host == null) {
                    host = buildDefaultHost();
                }
                hostField.setText(host);
            } catch (URISyntaxException e) {
                // A URI that cannot be parsed falls back to the same defaults as an account
                // without one.
                showToast(String.format(getString(R.string.ac_setup_incoming_bad_uri), e.toString()));
                // INFO: Set default type, login, password
                SpinnerEntry.selectItem(typeSpinner, AccountEditOutgoing.STORE_TYPE_IMAP);
                SpinnerEntry.selectItem(securitySpinner, AccountEditOutgoing.STORE_SECURITY_NONE);
                loginField.setText(serverAccount.email);
                passwordField.setText(serverAccount.password);
                // updateHost runs after the type is chosen, and updatePort after both spinners,
                // because each reads the current selections.
                updateHost();
                updatePort();
            }
        } else {
            // INFO: Set default type, login, password
            SpinnerEntry.selectItem(typeSpinner, AccountEditOutgoing.STORE_TYPE_IMAP);
            SpinnerEntry.selectItem(securitySpinner, AccountEditOutgoing.STORE_SECURITY_NONE);
            loginField.setText(serverAccount.email);
            passwordField.setText(serverAccount.password);
            updateHost();
            updatePort();
        }

        // The listeners are attached only after every field is filled, so the setText calls above
        // are not seen by the text watcher.
        AdapterView.OnItemSelectedListener onItemSelectedListener = new IncomingItemSelectedListener(this
        );
        typeSpinner.setOnItemSelectedListener(onItemSelectedListener
        );
        securitySpinner.setOnItemSelectedListener(onItemSelectedListener
        );

        TextWatcher onTextChangedListener = new IncomingNameWatcher(this
        );
        loginField.addTextChangedListener(onTextChangedListener
        );
        passwordField.addTextChangedListener(onTextChangedListener
        );
        hostField.addTextChangedListener(onTextChangedListener
        );
        portField.addTextChangedListener(onTextChangedListener
        );

        // The button state is computed once for the filled values, since the watcher missed those
        // writes.
        updateNextEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();

        updateNextEnabled();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // serverUri is written even when null; onCreate reads it back only if the account was
        // saved too.
        if (serverAccount != null) {
            outState.putParcelable("com.quadevan.met.AccountAdd.account", serverAccount);
        }
        outState.putString("serverUri", serverUri);
    }
}
