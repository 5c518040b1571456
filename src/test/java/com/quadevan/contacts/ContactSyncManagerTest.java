package com.quadevan.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.quadevan.TestSupport;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.stubs.SignInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncManagerTest {
    private Application app;
    private SignInServer server;
    private ContactSyncManager manager;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.signInServer();
        app = RuntimeEnvironment.getApplication();
        manager = ContactSyncManager.getInstance(app);
    }

    private static void refused(String message, Runnable call) {
        try {
            call.run();
            fail("accepted");
        } catch (RuntimeException e) {
            assertEquals(message, e.getCause().getMessage());
        }
    }

    private void login(String login, String password) {
        try {
            manager.login(login, password);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void registerSignInChangePasswordAndReset() throws Exception {
        manager.trackAccount("Box@Example.org");
        AccountManager.get(app).addAccountExplicitly(new Account("box@example.org", "com.quadevan.met.mailaccount"), null, null);
        manager.register("ann@example.org", "pw1", "Ann", "Lee");
        assertTrue(manager.isLoggedIn());

        refused("Wrong login or password (1)", () -> login("ann@example.org", "wrong"));
        login("ann@example.org", "pw1");
        assertEquals("box@example.org", PreferenceManager.getDefaultSharedPreferences(app).getString("quadevan_tracked_accounts", ""));
        for (int i = 0; i < 50 && server.aliases("ann@example.org").isEmpty(); i++) Thread.sleep(100);
        assertEquals("[box@example.org]", server.aliases("ann@example.org").toString());

        manager.changePassword("pw1", "pw2");
        refused("Wrong login or password (1)", () -> login("ann@example.org", "pw1"));
        login("ann@example.org", "pw2");
        assertEquals("pw2", PreferenceManager.getDefaultSharedPreferences(app).getString("quadevan_password", null));

        // the server's refusal of an alias or of the tracked accounts is reported
        for (int i = 0; i < 2; i++) {
            try {
                if (i == 0) QuadeVanApi.addUserAlias("ann@example.org", "wrong", "new@example.org");
                else QuadeVanApi.setTrackedAccounts("ann@example.org", "wrong", new String[] { "new@example.org" });
                fail("accepted");
            } catch (UnsupportedSchemeException e) {
                assertEquals("Wrong login or password (1)", e.getMessage());
            }
        }

        ContactSyncManager.requestPasswordReset("ann@example.org");
        assertTrue(server.resetRequests.contains("ann@example.org"));
        try {
            ContactSyncManager.requestPasswordReset("nobody@example.org");
            fail("accepted");
        } catch (UnsupportedSchemeException e) {
            assertEquals("Not found (4)", e.getMessage());
        }
    }

    @Test
    public void prioritiesAreUploadedInBatchesAndFetchedBack() throws Exception {
        manager.register("bob@example.org", "pw", "Bob", "Ray");
        manager.applySignificance("Carol <Carol@Example.org>", 3, false);
        assertEquals(3, manager.getSignificance("carol@example.org", false));
        for (int i = 0; i < 55; i++) manager.setSignificance("c" + i + "@example.org", 2);
        manager.addContact("Dan <dan@example.org>");
        assertEquals(ContactInfo.ALIAS_STATE_SIGNIFICANCE_SYS_SET, manager.getContact("dan@example.org", false).state);

        // an upload the server refuses leaves the changes queued
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quadevan_password", "wrong").commit();
        try {
            manager.syncChanges();
            fail("accepted");
        } catch (UnsupportedSchemeException expected) {
        }
        assertEquals(ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET, manager.getContact("carol@example.org", false).state);

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("quadevan_password", "pw").commit();
        manager.syncChanges();
        SQLiteDatabase db = MessagesDatabaseHelper.getInstance(app).getWritableDatabase();
        assertEquals(0, android.database.DatabaseUtils.queryNumEntries(db, "contacts", "state>0"));

        // a new install learns the priorities from the server
        db.delete("contacts", null, null);
        ContactRecord carol = manager.getContact("carol@example.org", true);
        assertEquals(ContactRecord.SIGNIFICANCE_HIGH, carol.significance);
        assertEquals(3, carol.category);
        assertEquals(ContactRecord.SIGNIFICANCE_MEDIUM, manager.getContact("c54@example.org", true).significance);
        assertEquals(ContactRecord.SIGNIFICANCE_HIGH, manager.getContact("dan@example.org", true).significanceSys);
        assertEquals(-1, manager.getContact("unknown@example.org", true).significance);
        assertTrue(manager.saveContact(carol).endsWith("Contact saved"));

        // a priority set here and not uploaded yet outlives a later check with the server
        manager.setSignificance("c54@example.org", 3);
        db.execSQL("update contacts set syncdate=0");
        assertEquals(ContactRecord.SIGNIFICANCE_HIGH, manager.getContact("c54@example.org", true).significance);
        assertEquals(ContactInfo.ALIAS_STATE_SIGNIFICANCE_SET, manager.getContact("c54@example.org", false).state);
    }

    @Test
    public void transportSettingsFromTheServer() throws Exception {
        server.addTransport("corp.example", "pop3", "pop.corp.example", 995, 1, false)
                .addTransport("corp.example", "IMAP", "imap.corp.example", 143, 2, false)
                .addTransport("corp.example", "Smtp", "smtp.corp.example", 587, 2, true)
                .addTransport("small.example", "pop3", "mail.small.example", 110, 0, false)
                .addTransport("small.example", "smtp", "mail.small.example", 465, 1, false);
        TransportConfigParser corp = QuadeVanApi.getTransportConfigs("corp.example", true, true);
        assertEquals("imap://imap.corp.example:143#+tls", corp.incomingUri);
        assertEquals("smtp://smtp.corp.example:587#+tls+auth", corp.outgoingUri);
        TransportConfigParser small = QuadeVanApi.getTransportConfigs("small.example", true, true);
        assertEquals("pop3://mail.small.example:110", small.incomingUri);
        assertEquals("smtp://mail.small.example:465#+ssl", small.outgoingUri);
        TransportConfigParser none = QuadeVanApi.getTransportConfigs("none.example", true, false);
        assertNull(none.incomingUri);
        assertNull(none.outgoingUri);
    }
}
