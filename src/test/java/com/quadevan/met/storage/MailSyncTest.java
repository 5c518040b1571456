package com.quadevan.met.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.sync.MailSyncAdapter;
import com.quadevan.met.sync.MailSyncService;
import com.quadevan.transport.store.Folder;

import jakarta.mail.Flags;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {
    private static final String IMAP = "imap://ann:secret@127.0.0.1:3143";
    private GreenMail mail;
    private GreenMailUser user;
    private Application app;
    private SQLiteDatabase db;
    private MailSync sync;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mail = TestSupport.startMail(ServerSetupTest.SMTP_POP3_IMAP);
        user = mail.getManagers().getUserManager().getUser("ann");
        app = RuntimeEnvironment.getApplication();
        db = MessagesDatabaseHelper.getInstance(app).getWritableDatabase();
        sync = MailSync.getInstance(app);
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private void deliver(String from, String subject) {
        GreenMailUtil.sendTextEmail("ann@example.org", from, subject, "text of " + subject, ServerSetupTest.SMTP);
    }

    private void store(String folder, String text) throws Exception {
        MimeMessage message = new MimeMessage(null, new ByteArrayInputStream(text.replace("\n", "\r\n").getBytes("UTF-8")));
        mail.getManagers().getImapHostManager().getFolder(user, folder).store(message);
    }

    private long count(String where) {
        return DatabaseUtils.queryNumEntries(db, "message_headers", where);
    }

    private long id(String subject) {
        return DatabaseUtils.longForQuery(db, "select _id from message_headers where field_subject=?", new String[] { subject });
    }

    private StoredMessage serverMessage(String folder, String subject) throws Exception {
        for (StoredMessage message : mail.getManagers().getImapHostManager().getFolder(user, folder).getMessages()) {
            if (subject.equals(message.getMimeMessage().getSubject())) return message;
        }
        return null;
    }

    @Test
    public void syncBringsMessagesAndCarriesLocalChangesOut() throws Exception {
        for (String folder : new String[] { "Sent", "Junk", "Trash" }) {
            mail.getManagers().getImapHostManager().createMailbox(user, folder);
        }
        store("Sent", "From: ann@example.org\nTo: Carol <carol@example.org>\nSubject: sent one\nMessage-ID: <s1@x>\n\nhi\n");
        deliver("bob@example.org", "first");
        deliver("dan@example.org", "second");
        Account account = TestSupport.addAccount(app, "ann@example.org", IMAP, "smtp://127.0.0.1:3025");
        final int[] flushed = { 0 };
        sync.setListener(() -> flushed[0]++);

        assertEquals(0, sync.sync(account, true, false));
        assertFalse(sync.hasSyncingAccounts());
        assertTrue(flushed[0] > 0);
        assertEquals(2, count("flag_inbox=1 and flag_unread=1"));
        assertEquals(1, count("flag_sent=1"));
        Cursor list = app.getContentResolver().query(android.net.Uri.withAppendedPath(MessageUris.headerListUri, "inbox"),
                new String[] { "field_subject" }, "flag_inbox=1", null, "field_subject");
        assertEquals(2, list.getCount());
        list.close();
        long first = id("first");
        assertNotNull(MailStorage.getInstance(app).getFile(first, true));
        // no saved message's file is left open
        String storage = MailStorage.getInstance(app).getFile(first, true).getParent();
        for (java.io.File fd : new java.io.File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(storage));
        }
        assertEquals(1, DatabaseUtils.queryNumEntries(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "contacts", "alias='carol@example.org'"));

        sync.setStarred(Collections.singletonList(first), true);
        sync.setRead(Collections.singletonList(id("second")), true);
        sync.setFolder(Collections.singletonList(id("second")), 4);
        assertEquals(1, count("flag_trash=1"));
        assertEquals(0, sync.sync(account, false, false));
        assertTrue(serverMessage("INBOX", "first").isSet(Flags.Flag.FLAGGED));
        assertTrue(serverMessage("Trash", "second").isSet(Flags.Flag.SEEN));
        assertEquals(null, serverMessage("INBOX", "second"));
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "message_actions"));
        // back to the inbox and to the trash again before a sync: nothing is left to do on the server
        sync.setFolder(Collections.singletonList(id("second")), 1);
        sync.setFolder(Collections.singletonList(id("second")), 4);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "message_actions"));

        sync.deleteForever(Collections.singletonList(id("second")));
        assertEquals(0, count("field_subject='second'"));
        assertEquals(0, sync.sync(account, false, false));
        assertEquals(0, mail.getManagers().getImapHostManager().getFolder(user, "Trash").getMessageCount());

        final String[] fetched = { null };
        assertTrue(sync.fetchMessage(first, (rowId, folder, stream, upgrading) -> fetched[0] = rowId + " " + IOUtils.toString(stream)));
        assertTrue(fetched[0], fetched[0].startsWith(first + " ") && fetched[0].contains("Subject: first"));
    }

    @Test
    public void wrongPasswordAndPop3() throws Exception {
        deliver("bob@example.org", "pop one");
        Account wrong = TestSupport.addAccount(app, "bad@example.org", "imap://ann:nope@127.0.0.1:3143", null);
        assertEquals(3, sync.sync(wrong, true, false));
        Account down = TestSupport.addAccount(app, "down@example.org", "imap://ann:secret@127.0.0.1:1", null);
        assertEquals(2, sync.sync(down, true, false));
        // the system reaches the sync adapter through MailSyncService
        assertNotNull(Robolectric.setupService(MailSyncService.class).onBind(new Intent("android.accounts.AccountAuthenticator")));
        MailSyncAdapter adapter = new MailSyncAdapter(app);
        SyncResult result = new SyncResult();
        adapter.onPerformSync(wrong, new Bundle(), "com.quadevan.met.mailsync", null, result);
        adapter.onPerformSync(down, new Bundle(), "com.quadevan.met.mailsync", null, result);
        assertEquals(1, result.stats.numAuthExceptions);
        assertEquals(1, result.stats.numIoExceptions);
        Account pop3 = TestSupport.addAccount(app, "pop@example.org", "pop3://ann:secret@127.0.0.1:3110", null);
        assertEquals(0, sync.sync(pop3, true, false));
        assertEquals(1, count("flag_inbox=1 and field_subject='pop one'"));
    }

    @Test
    public void newMailNotifiesByCategoryAndIdleAsksForASync() throws Exception {
        ContactSyncManager.getInstance(app).applySignificance("boss@example.org", 3, false);
        deliver("boss@example.org", "urgent");
        Account account = TestSupport.addAccount(app, "ann@example.org", IMAP, null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download", false).commit();
        assertEquals(0, sync.sync(account, true, false));
        assertNotNull(MailStorage.getInstance(app).getFile(id("urgent"), true));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification("NOTIFY_NEW_MAIL_TAG", 1);
        assertEquals(3, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("quadevan_notification_category", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("category_high_count", 0));

        Thread.sleep(300);
        deliver("bob@example.org", "while idle");
        ShadowContentResolver.Status status = null;
        for (int i = 0; i < 50; i++) {
            status = ShadowContentResolver.getStatus(account, "com.quadevan.met.mailsync");
            if (status != null && status.syncRequests > 0) break;
            Thread.sleep(100);
        }
        assertTrue(status.syncExtras.getBoolean("KEY_SYNC_FROM_IDLE"));
        assertEquals(0, sync.sync(account, false, true));
        assertEquals(1, count("field_subject='while idle'"));
    }

    @Test
    public void spamFromKnownContactsWithoutTheServersMarkIsRevised() throws Exception {
        mail.getManagers().getImapHostManager().createMailbox(user, "Junk");
        ContactSyncManager.getInstance(app).applySignificance("friend@example.org", 2, false);
        ContactSyncManager.getInstance(app).applySignificance("other@example.org", 2, false);
        store("Junk", "From: friend@example.org\nTo: ann@example.org\nSubject: maybe fine\n\nhello\n");
        store("Junk", "From: other@example.org\nTo: ann@example.org\nX-Spam-Flag: YES\nSubject: marked\n\nbuy\n");
        Account account = TestSupport.addAccount(app, "ann@example.org", IMAP, null);
        assertEquals(0, sync.sync(account, true, false));
        assertEquals(2, count("flag_spam=1"));
        assertEquals(1, count("flag_spam=1 and flag_revise=1 and field_subject='maybe fine'"));
    }
}
