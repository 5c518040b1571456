package com.quadevan.met.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.PasswordAsk;
import com.quadevan.met.imap.TrustRegistry;
import com.quadevan.met.sync.MailAccountAuthenticator;
import com.quadevan.transport.store.FolderList;
import com.quadevan.transport.store.MailAccount;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.xbill.DNS.Credibility;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.MXRecord;
import org.xbill.DNS.Name;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    private GreenMail mail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        ShadowAlertDialog.reset();
        TestSupport.signInServer().addTransport("example.org", "imap", "127.0.0.1", 3143, 0, false)
                .addTransport("example.org", "smtp", "127.0.0.1", 3025, 0, true);
        mail = new GreenMail(ServerSetupTest.ALL);
        mail.start();
        mail.setUser("ann@example.org", "ann@example.org", "secret");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MailAccount newAccount(String email, String password) {
        MailAccount account = new MailAccount(app, email);
        account.password = password;
        return account;
    }

    @Test
    public void addAnAccountWithSettingsFromTheServer() throws Exception {
        final Bundle[] told = { null };
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            public void onResult(Bundle value) { told[0] = value; }
            public void onRequestContinued() { }
            public void onError(int code, String message) { told[0] = Bundle.EMPTY; }
        });
        Intent intent = (Intent) new MailAccountAuthenticator(app).addAccount(null, "com.quadevan.met.mailaccount", null, null, null)
                .getParcelable(AccountManager.KEY_INTENT);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        AccountAdd add = Robolectric.buildActivity(AccountAdd.class, intent).setup().get();
        type(add, R.id.account_email, "bad@");
        type(add, R.id.account_password, "secret");
        assertFalse(add.findViewById(R.id.next).isEnabled());
        type(add, R.id.account_email, "ann@example.org");
        click(add, R.id.next);

        Activity fromServer = TestSupport.runNext(add);
        assertTrue(fromServer instanceof AccountFromServer);
        Activity incoming = TestSupport.runNext(add);
        assertEquals(Activity.RESULT_OK, shadowOf(incoming).getResultCode());
        Activity folders = TestSupport.startNext(add);
        assertTrue(folders instanceof AccountEditFolders);
        click(folders, R.id.next);
        TestSupport.returnResult(add, folders);
        Activity outgoing = TestSupport.runNext(add);
        assertEquals(Activity.RESULT_OK, shadowOf(outgoing).getResultCode());
        Activity name = TestSupport.startNext(add);
        assertEquals("Ann", ((EditText) name.findViewById(R.id.account_description)).getText().toString());
        click(name, R.id.save);
        TestSupport.returnResult(add, name);

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        assertTrue(add.isFinishing());
        assertEquals("ann@example.org", told[0].getString("com.quadevan.met.account"));
        // the system hands the options to the app's authenticator
        Bundle options = shadowOf(AccountManager.get(app)).getNextAddAccountOptions();
        new MailAccountAuthenticator(app).addAccount(null, "com.quadevan.met.mailaccount", null, null, options);
        Account account = AccountManager.get(app).getAccountsByType("com.quadevan.met.mailaccount")[0];
        assertEquals("imap://ann%40example.org:secret@127.0.0.1:3143", AccountManager.get(app).getUserData(account, "incoming_uri"));
        assertEquals("smtp://ann%40example.org:secret@127.0.0.1:3025#+auth", AccountManager.get(app).getUserData(account, "outgoing_uri"));
        assertEquals(900, ContentResolver.getPeriodicSyncs(account, "com.quadevan.met.mailsync").get(0).period);
        assertEquals(1, new FolderList(app, new MailAccount(app, "ann@example.org").accountId).filterByType(1).size());

        // the same address again is refused
        AccountAdd again = Robolectric.buildActivity(AccountAdd.class).setup().get();
        type(again, R.id.account_email, "ann@example.org");
        type(again, R.id.account_password, "secret");
        click(again, R.id.next);
        assertNotNull(ShadowDialog.getLatestDialog());
        assertEquals(null, shadowOf(again).getNextStartedActivityForResult());
    }

    @Test
    public void googleMxAndSkip() throws Exception {
        Lookup.getDefaultCache(DClass.IN).addRecord(new MXRecord(Name.fromString("hosted.example."), DClass.IN, 3600, 10,
                Name.fromString("aspmx.l.google.com.")), Credibility.AUTH_ANSWER);
        Intent intent = new Intent(app, AccountFromServer.class).putExtra("com.quadevan.met.AccountAdd.account",
                newAccount("joe@hosted.example", "p w"));
        AccountFromServer fromServer = Robolectric.buildActivity(AccountFromServer.class, intent).setup().get();
        TestSupport.waitFinished(fromServer);
        MailAccount found = shadowOf(fromServer).getResultIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
        assertEquals("imap://joe%40hosted.example:p%20w@imap.gmail.com:993#+ssl", found.incomingUri);
        assertEquals("smtp://smtp.gmail.com:465#+ssl+auth", found.outgoingUri);

        AccountFromServer skipped;
        // the stand-in answers only once Skip was pressed
        synchronized (TestSupport.signInServer()) {
            skipped = Robolectric.buildActivity(AccountFromServer.class, new Intent(app, AccountFromServer.class)
                    .putExtra("com.quadevan.met.AccountAdd.account", newAccount("joe@hosted.example", "p w"))).create().get();
            click(skipped, R.id.cancel);
        }
        TestSupport.waitFinished(skipped);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped).getResultCode());
    }

    @Test
    public void manualImapPop3AndOutgoingSettings() throws Exception {
        for (String[] setup : new String[][] { { "0", "3143", "imap://ann%40example.org:secret@127.0.0.1:3143" },
                { "1", "3110", "pop3://ann%40example.org:secret@127.0.0.1:3110" } }) {
            Intent intent = new Intent(app, AccountEditIncoming.class).putExtra("com.quadevan.met.AccountAdd.account",
                    newAccount("ann@example.org", "secret"));
            ActivityController<AccountEditIncoming> controller = Robolectric.buildActivity(AccountEditIncoming.class, intent).setup();
            AccountEditIncoming edit = controller.get();
            assertEquals("imap.example.org", ((EditText) edit.findViewById(R.id.account_host)).getText().toString());
            ((Spinner) edit.findViewById(R.id.account_type)).setSelection(Integer.parseInt(setup[0]));
            shadowOf(Looper.getMainLooper()).idle();
            type(edit, R.id.account_host, "127.0.0.1");
            type(edit, R.id.account_port, "99999999999");
            click(edit, R.id.next);
            assertEquals(null, shadowOf(edit).getNextStartedActivityForResult());
            type(edit, R.id.account_port, setup[1]);
            click(edit, R.id.next);
            // the screen is made again while the check runs
            Activity check = TestSupport.startNext(edit);
            TestSupport.waitFinished(check);
            edit = controller.recreate().get();
            TestSupport.returnResult(edit, check);
            assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
            MailAccount account = shadowOf(edit).getResultIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
            assertEquals(setup[2], account.incomingUri);
            // opened again, the account keeps its port
            AccountEditIncoming again = Robolectric.buildActivity(AccountEditIncoming.class,
                    new Intent(app, AccountEditIncoming.class).putExtra("com.quadevan.met.AccountAdd.account", account)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(setup[1], ((EditText) again.findViewById(R.id.account_port)).getText().toString());
        }

        MailAccount account = newAccount("ann@example.org", "secret");
        account.incomingUri = "imap://ann%40example.org:secret@127.0.0.1:3143";
        Intent intent = new Intent(app, AccountEditOutgoing.class).putExtra("com.quadevan.met.AccountAdd.account", account)
                .putExtra("edit", false);
        ActivityController<AccountEditOutgoing> controller = Robolectric.buildActivity(AccountEditOutgoing.class, intent).setup();
        AccountEditOutgoing outgoing = controller.get();
        type(outgoing, R.id.account_host, "127.0.0.1");
        type(outgoing, R.id.account_port, "99999999999");
        click(outgoing, R.id.next);
        assertEquals(null, shadowOf(outgoing).getNextStartedActivityForResult());
        type(outgoing, R.id.account_port, "3025");
        ((android.widget.CheckBox) outgoing.findViewById(R.id.account_require_login)).setChecked(true);
        click(outgoing, R.id.next);
        Activity check = TestSupport.startNext(outgoing);
        TestSupport.waitFinished(check);
        outgoing = controller.recreate().get();
        TestSupport.returnResult(outgoing, check);
        MailAccount result = shadowOf(outgoing).getResultIntent().getParcelableExtra("com.quadevan.met.AccountAdd.account");
        assertEquals("smtp://ann%40example.org:secret@127.0.0.1:3025#+auth+usein", result.outgoingUri);
    }

    @Test
    public void unknownCertificateAcceptedOrRejected() throws Exception {
        String uri = "imap://ann%40example.org:secret@127.0.0.1:3993#+ssl";
        Intent intent = new Intent(app, AccountCheckIncoming.class).putExtra("uriToCheck", uri);
        AccountCheckIncoming rejected = Robolectric.buildActivity(AccountCheckIncoming.class, intent).setup().get();
        AlertDialog dialog = waitForDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Issuer: "));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rejected.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(rejected).getResultCode());

        AccountCheckIncoming accepted = Robolectric.buildActivity(AccountCheckIncoming.class, intent).setup().get();
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Activity again = TestSupport.runNext(accepted);
        assertEquals(Activity.RESULT_OK, shadowOf(again).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertTrue(accepted.isFinishing());
    }

    private AlertDialog waitForDialog() throws InterruptedException {
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ShadowAlertDialog.reset();
        return dialog;
    }

    @Test
    public void folderRolesFromTheServer() throws Exception {
        mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("ann@example.org"), "Archive");
        mail.getManagers().getImapHostManager().createMailbox(mail.getManagers().getUserManager().getUser("ann@example.org"), "Trash");
        FolderList known = new FolderList();
        Intent intent = new Intent(app, AccountEditFolders.class).putExtra("folders", known.toJson())
                .putExtra("incoming_uri", "imap://ann%40example.org:secret@127.0.0.1:3143").putExtra("account_id", -1L);
        AccountEditFolders edit = Robolectric.buildActivity(AccountEditFolders.class, intent).setup().get();
        TestSupport.waitUntil(() -> ((Button) edit.findViewById(R.id.btn_trash)).getText().toString().equals("Trash"));
        assertEquals("Trash", ((Button) edit.findViewById(R.id.btn_trash)).getText().toString());
        click(edit, R.id.btn_spam);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Archive", ((Button) edit.findViewById(R.id.btn_spam)).getText().toString());
        click(edit, R.id.next);
        FolderList result = new FolderList(shadowOf(edit).getResultIntent().getStringExtra("folders"));
        assertEquals("Archive", result.filterByType(3).getFolder(0).name);
    }

    @Test
    public void accountSettingsKeepOnePeriodicSync() throws Exception {
        Account account = TestSupport.addAccount(app, "ann@example.org", "imap://ann%40example.org:secret@127.0.0.1:3143", null);
        Bundle other = new Bundle();
        other.putString("x", "y");
        ContentResolver.addPeriodicSync(account, "com.quadevan.met.mailsync", new Bundle(), 900);
        ContentResolver.addPeriodicSync(account, "com.quadevan.met.mailsync", other, 300);
        Intent intent = new Intent("com.quadevan.met.ACCOUNT_SETTINGS").setClass(app, AccountSettings.class).putExtra("account", account);
        AccountSettings settings = Robolectric.buildActivity(AccountSettings.class, intent).setup().get();
        assertEquals(0, ContentResolver.getPeriodicSyncs(account, "com.quadevan.met.mailsync").size());
        assertEquals("Never", settings.syncIntervalPref.getSummary());
        settings.onPreferenceChange(settings.syncIntervalPref, "1800");
        assertEquals(1800, ContentResolver.getPeriodicSyncs(account, "com.quadevan.met.mailsync").get(0).period);
        assertEquals("Every 30 minutes", settings.syncIntervalPref.getSummary());
    }

    @Test
    public void appPasswordPrompt() throws Exception {
        AccountAdd open = Robolectric.buildActivity(AccountAdd.class).setup().get();
        assertEquals(null, shadowOf(open).getNextStartedActivityForResult());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_password", "1234").commit();
        AccountAdd add = Robolectric.buildActivity(AccountAdd.class).setup().get();
        PasswordAsk ask = (PasswordAsk) TestSupport.startNext(add);
        type(ask, R.id.app_password, "12");
        click(ask, R.id.ok);
        assertFalse(ask.isFinishing());
        click(ask, R.id.cancel);
        TestSupport.returnResult(add, ask);
        assertTrue(add.isFinishing());

        AccountAdd again = Robolectric.buildActivity(AccountAdd.class).setup().get();
        PasswordAsk right = (PasswordAsk) TestSupport.startNext(again);
        type(right, R.id.app_password, "1234");
        click(right, R.id.ok);
        TestSupport.returnResult(again, right);
        assertFalse(again.isFinishing());
    }

    @Test
    public void noNetworkIsRefused() throws Exception {
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
        AccountAdd add = Robolectric.buildActivity(AccountAdd.class).setup().get();
        type(add, R.id.account_email, "ann@example.org");
        type(add, R.id.account_password, "secret");
        click(add, R.id.next);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(add).getNextStartedActivityForResult());
    }
}
