/*
 * Lets the user enter or change the outgoing SMTP server of a MailAccount, and defines the type
 * and security codes that the incoming screen also uses. onCreate restores the account and fills
 * security, the two login checkboxes, host and port from the account's outgoingUri or from
 * defaults, then attaches listeners. Next encodes everything as an smtp URI whose fragment carries
 * +ssl or +tls, +auth and +usein flags. It keeps the URI in outgoingUri and has
 * AccountCheckOutgoing test it along with the incoming URI; an OK result stores it in the account
 * and returns. Skip, offered only outside edit mode, returns the account with no outgoing URI.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class AccountEditOutgoing extends AppCompatActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Codes stored as SpinnerEntry values by both account screens. Type and security codes share
     * numbers, but each set is only compared within its own switch.
     */
    public static final int STORE_TYPE_POP3 = 2;
    public static final int STORE_TYPE_IMAP = 1;
    public static final int STORE_SECURITY_TLS = 3;
    public static final int STORE_SECURITY_SSL = 2;
    public static final int STORE_SECURITY_NONE = 1;

    private EditText hostField;
    private EditText portField;
    private EditText loginField;
    private EditText passwordField;
    private Spinner securitySpinner;
    private CheckBox requireLoginCheck;
    private CheckBox loginIncomingCheck;
    private ViewGroup loginBlock;
    private Button nextButton;
    private MailAccount serverAccount;

    /**
     * URI built by the last Next click. It is saved across recreation so that onActivityResult can
     * store it after the check returns.
     */
    private String outgoingUri;
    protected boolean updatingPort;
    /**
     * While true, updatePort leaves the port field alone, so a port read from the stored URI
     * survives.
     */
    protected boolean uriParsed;

    public static void start(Activity fromActivity, MailAccount mailAccount, int requestCode, boolean isEdit) {
        Intent i = new Intent(fromActivity, AccountEditOutgoing.class);

        i.putExtra("com.quadevan.met.AccountAdd.account", mailAccount).putExtra("edit", isEdit);

        fromActivity.startActivityForResult(i, requestCode);
    }

    private void showToast(String text) {
        final Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
        toast.show();
    }

    private String buildDefaultHost() {
        return "smtp." + serverAccount.getDomain();
    }

    /**
     * SMTP default ports: 25 for none or STARTTLS, 465 for SSL. The port is left unchanged while
     * uriParsed is set.
     */
    protected final void updatePort() {
        if (uriParsed) {
            return;
        }

        String port = null;

        switch ((Integer) ((SpinnerEntry) securitySpinner.getSelectedItem()).value) {
            case STORE_SECURITY_NONE:
            case STORE_SECURITY_TLS:
                port = "25";
                break;
            case STORE_SECURITY_SSL:
                port = "465";
                break;
        }

        if (port != null) {
            // TextWatcher callbacks run inside setText, so a watcher on the port field that reads
            // updatingPort sees true only for this write.
            updatingPort = true;
            portField.setText(port);
            updatingPort = false;
        }
    }

    /**
     * Host and port are always needed. With Require login checked, either Use incoming login is
     * checked or both login and password have text; && binds before ||.
     */
    protected final void updateNextEnabled() {
        boolean enabled;

        enabled = AppUtils.hasText(hostField) && AppUtils.hasText(portField);

        if (enabled && requireLoginCheck.isChecked()) {
            enabled =
                    loginIncomingCheck.isChecked() || AppUtils.hasText(loginField) && AppUtils.hasText(passwordField);
        }
        nextButton.setEnabled(enabled);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Request code 1 matches the AccountCheckOutgoing call. A non-OK result leaves the
                // screen open and the account's outgoingUri unchanged.
                if (resultCode == RESULT_OK) {
                    serverAccount.outgoingUri = outgoingUri;
                    getIntent().putExtra("com.quadevan.met.AccountAdd.account", serverAccount);
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        loginIncomingCheck.setVisibility(requireLoginCheck.isChecked() ? View.VISIBLE : View.GONE);
        loginBlock.setVisibility(!requireLoginCheck.isChecked() || loginIncomingCheck.isChecked()
                                         ? View.GONE : View.VISIBLE);
        updateNextEnabled();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.next:
                // Only Next checks connectivity; Skip works without a connection.
                if (!AppUtils.isConnected(this, true)) {
                    MailNotifier.showNoConnectionToast(this);
                    return;
                }
                try {
                    String security = null;
                    switch ((Integer) ((SpinnerEntry) securitySpinner.getSelectedItem()).value) {
                        case STORE_SECURITY_SSL:
                            security = "+ssl";
                            break;
                        case STORE_SECURITY_TLS:
                            security = "+tls";
                            break;
                    }

                    String userInfo = null;
                    if (requireLoginCheck.isChecked()) {
                        // Flags are appended in the order ssl or tls, then auth, then usein. SSL
                        // with the incoming login gives the fragment +ssl+auth+usein, while no
                        // security and no login give no fragment at all.
                        security = security == null ? "+auth" : (security + "+auth");
                        if (loginIncomingCheck.isChecked()) {
                            security += "+usein";
                        }
                        // User info comes from the login fields whenever login is required, even
                        // when they are hidden because the incoming login is used. Without Require
                        // login, the URI has no user info.
                        userInfo =
                                loginField.getText().toString().trim() + ":" +
                                        passwordField.getText().toString();
                    }

                    outgoingUri =
                            new URI("smtp", userInfo, hostField.getText().toString().trim(),
                                    Integer.parseInt(portField.getText().toString().trim()), null,
                                    null, security).toString();

                    AccountCheckOutgoing.start(this, outgoingUri, serverAccount.incomingUri, 1);
                } catch (URISyntaxException | NumberFormatException e) {
                    showToast(e.toString());
                }
                break;
            case R.id.skip:
                // Skipping clears any stored outgoing URI and still returns RESULT_OK.
                serverAccount.outgoingUri = null;
                getIntent().putExtra("com.quadevan.met.AccountAdd.account", serverAccount);
                setResult(RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.setup_account_outgoing);

        hostField = (EditText) findViewById(R.id.account_host);
        portField = (EditText) findViewById(R.id.account_port);
        loginField = (EditText) findViewById(R.id.account_login);
        passwordField = (EditText) findViewById(R.id.account_password);
        securitySpinner = (Spinner) findViewById(R.id.account_security);
        requireLoginCheck = (CheckBox) findViewById(R.id.account_require_login);
        loginIncomingCheck = (CheckBox) findViewById(R.id.account_login_use_incoming);
        loginBlock = (ViewGroup) findViewById(R.id.account_require_login_block);
        nextButton = (Button) findViewById(R.id.next);

        nextButton.setOnClickListener(this);
        // In edit mode Skip is hidden and gets no listener, so only a successful check returns
        // RESULT_OK.
        if (getIntent().getExtras().getBoolean("edit", false)) {
            findViewById(R.id.skip).setVisibility(View.GONE);
        } else {
            findViewById(R.id.skip).setOnClickListener(this);
        }

        // Registered before the setChecked calls below, so any state change made during setup
        // already runs onCheckedChanged and sets the visibility of the login views.
        requireLoginCheck.setOnCheckedChangeListener(this);
        loginIncomingCheck.setOnCheckedChangeListener(this);

        SpinnerEntry[] securityEntries =
                new SpinnerEntry[]{
                        new SpinnerEntry(STORE_SECURITY_NONE, getString(R.string.ac_setup_outgoing_security_none)),
                        new SpinnerEntry(STORE_SECURITY_SSL, getString(R.string.ac_setup_outgoing_security_ssl)),
                        new SpinnerEntry(STORE_SECURITY_TLS, getString(R.string.ac_setup_outgoing_security_tls)),
                };

        ArrayAdapter<SpinnerEntry> securityAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, securityEntries);
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        securitySpinner.setAdapter(securityAdapter);

        portField.setKeyListener(DigitsKeyListener.getInstance());

        // outgoingUri is restored only when a saved account is present.
        if (savedInstanceState != null && savedInstanceState.containsKey("com.quadevan.met.AccountAdd.account")) {
            serverAccount = savedInstanceState.getParcelable("com.quadevan.met.AccountAdd.account");
            this.outgoingUri = savedInstanceState.getString("outgoingUri");
        } else {
            serverAccount = getIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
        }

        // This local shadows the field: it holds the account's stored URI, not the one built by
        // Next.
        final String outgoingUri = serverAccount.outgoingUri;
        if (outgoingUri != null) {
            URI uri;
            try {
                uri = new URI(outgoingUri);
                String userInfo = uri.getUserInfo();

                if (userInfo != null) {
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
                    loginField.setText(serverAccount.email);
                    passwordField.setText(serverAccount.password);
                }

                final String uriFragment = uri.getFragment();
                if (uriFragment != null) {
                    if (uriFragment.contains("+ssl")) {
                        SpinnerEntry.selectItem(securitySpinner, STORE_SECURITY_SSL);
                    } else if (uriFragment.contains("+tls")) {
                        SpinnerEntry.selectItem(securitySpinner, STORE_SECURITY_TLS);
                    } else {
                        SpinnerEntry.selectItem(securitySpinner, STORE_SECURITY_NONE);
                    }
                    if (uriFragment.contains("+auth")) {
                        requireLoginCheck.setChecked(true);
                    }
                    if (uriFragment.contains("+usein")) {
                        loginIncomingCheck.setChecked(true);
                    }
                }
                // Set before updatePort runs, so a stored port is kept. It is reset for a non-smtp
                // scheme or a URI without a port, so the default port applies.
                uriParsed = true;

                // A missing scheme becomes the empty string. Anything other than smtp shows a
                // toast, but the rest of the URI is still used.
                String uriType = uri.getScheme() != null ? uri.getScheme() : "";

                if (!uriType.equals("smtp")) {
                    showToast(String.format(getString(R.string.ac_setup_outgoing_unknown_type), uriType));
                    uriParsed = false;
                }

                // A non-smtp URI with a port still writes that port, but uriParsed is false, so
                // updatePort replaces it. A port of 21 with no fragment ends up as 25.
                final String port = Integer.toString(uri.getPort());
                if (!port.equals("-1")) {
                    portField.setText(port);
                } else {
                    uriParsed = false;
                }
                updatePort();

                String host = uri.getHost();
                if (host == null) {
                    host = buildDefaultHost();
                }
                hostField.setText(host);
            } catch (URISyntaxException e) {
                // An unparsable URI falls back to the same defaults as an account without one,
                // with the incoming login preselected.
                showToast(String.format(getString(R.string.ac_setup_outgoing_bad_uri), e.toString()));
                // INFO: Set default security, login, password
                SpinnerEntry.selectItem(securitySpinner, STORE_SECURITY_NONE);
                loginField.setText(serverAccount.email);
                passwordField.setText(serverAccount.password);
                hostField.setText(buildDefaultHost());
                // If this changes the box, onCheckedChanged runs and hides the separate login
                // fields.
                loginIncomingCheck.setChecked(true);
                updatePort();
            }
        } else {
            // INFO: Set default security, login, password
            SpinnerEntry.selectItem(securitySpinner, STORE_SECURITY_NONE);
            loginField.setText(serverAccount.email);
            passwordField.setText(serverAccount.password);
            hostField.setText(buildDefaultHost());
            loginIncomingCheck.setChecked(true);
            updatePort();
        }

        // The listeners are attached only after the fields are filled, so the setup writes above
        // are not seen by them. The port field gets a second watcher of its own.
        securitySpinner.setOnItemSelectedListener(new OutgoingSpinnerListener(this
        ));

        TextWatcher onTextChangedListener = new OutgoingHostWatcher(this
        );
        loginField.addTextChangedListener(onTextChangedListener
        );
        passwordField.addTextChangedListener(onTextChangedListener
        );
        hostField.addTextChangedListener(onTextChangedListener
        );
        portField.addTextChangedListener(onTextChangedListener
        );
        portField.addTextChangedListener(new OutgoingToggleWatcher(this
        ));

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

        // outgoingUri is written even when null; onCreate restores it only if the account was
        // saved too.
        if (serverAccount != null) {
            outState.putParcelable("com.quadevan.met.AccountAdd.account", serverAccount);
        }
        outState.putString("outgoingUri", outgoingUri);
    }
}
