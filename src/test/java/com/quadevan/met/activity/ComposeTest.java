package com.quadevan.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.R;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.storage.MailStorage;
import com.quadevan.met.storage.MailSync;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    private GreenMail mail;
    private Application app;
    private Account account;
    private android.app.Activity caller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mail = TestSupport.startMail(ServerSetupTest.SMTP_IMAP);
        app = RuntimeEnvironment.getApplication();
        account = TestSupport.addAccount(app, "ann@example.org", "imap://ann:secret@127.0.0.1:3143", "smtp://127.0.0.1:3025");
        caller = Robolectric.buildActivity(android.app.Activity.class).create().get();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private MessageEdit open(Intent intent) throws Exception {
        MessageEdit editor = Robolectric.buildActivity(MessageEdit.class, intent).setup().get();
        TestSupport.waitUntil(() -> editor.currentTask == null);
        return editor;
    }

    private static void menu(MessageEdit editor, int id) {
        shadowOf(editor).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MessageEdit newMessage() throws Exception {
        MessageEdit.startNewMessage(caller);
        return open(shadowOf(caller).getNextStartedActivity());
    }

    private long row(String where) {
        return DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select _id from message_headers where " + where, null);
    }

    @Test
    public void newMessageWithAttachmentSentToEveryRecipient() throws Exception {
        MessageEdit editor = newMessage();
        assertEquals(0, editor.getSupportActionBar().getSelectedNavigationIndex());
        editor.toField.setText("to1@example.org, To Two <to2@example.org>");
        menu(editor, R.id.add_cc);
        editor.ccField.setText("cc@example.org");
        editor.bccField.setText("bcc@example.org");
        editor.subjectField.setText("Report");
        editor.bodyField.setText("See the file.");

        File file = new File(app.getExternalCacheDir(), "report.pdf");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] { 1, 2, 3, 4, 5 });
        out.close();
        menu(editor, R.id.add_attach);
        Intent chooser = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        TestSupport.waitUntil(() -> editor.attachments.size() == 1 && editor.currentTask == null);
        assertEquals(1, ((android.widget.LinearLayout) editor.findViewById(R.id.attachments_group)).getChildCount());

        menu(editor, R.id.btn_send);
        TestSupport.waitFinished(editor);
        assertTrue(mail.waitForIncomingEmail(5000, 4));
        MimeMessage sent = mail.getReceivedMessages()[0];
        assertEquals("Report", sent.getSubject());
        assertNull(sent.getHeader("Bcc"));
        MimeMultipart parts = (MimeMultipart) sent.getContent();
        assertTrue(sent.getContentType().startsWith("multipart/mixed"));
        assertEquals("report.pdf", jakarta.mail.internet.MimeUtility.decodeText(parts.getBodyPart(1).getFileName()));
        assertEquals("base64", ((jakarta.mail.internet.MimeBodyPart) parts.getBodyPart(1)).getEncoding());
        assertEquals(1, DatabaseUtils.queryNumEntries(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "message_headers", "flag_sent=1 and flag_draft=0 and field_subject='Report'"));
    }

    @Test
    public void accountWithoutOutgoingServerIsSetUpThenSends() throws Exception {
        android.accounts.AccountManager.get(app).setUserData(account, "outgoing_uri", null);
        MessageEdit editor = newMessage();
        editor.toField.setText("bob@example.org");
        editor.subjectField.setText("Hello");
        menu(editor, R.id.btn_send);
        com.quadevan.met.activity.setup.AccountEditOutgoing outgoing =
                (com.quadevan.met.activity.setup.AccountEditOutgoing) TestSupport.startNext(editor);
        ((android.widget.EditText) outgoing.findViewById(R.id.account_host)).setText("127.0.0.1");
        ((android.widget.EditText) outgoing.findViewById(R.id.account_port)).setText("3025");
        outgoing.findViewById(R.id.next).performClick();
        TestSupport.runNext(outgoing);
        TestSupport.returnResult(editor, outgoing);
        TestSupport.waitFinished(editor);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals("smtp://127.0.0.1:3025", android.accounts.AccountManager.get(app).getUserData(account, "outgoing_uri"));
    }

    @Test
    public void withoutNetworkSavedToTheOutboxAndAttachmentRemoved() throws Exception {
        MessageEdit editor = newMessage();
        editor.toField.setText("bob@example.org");
        editor.subjectField.setText("Offline");
        File file = new File(app.getExternalCacheDir(), "note.txt");
        new FileOutputStream(file).close();
        editor.addAttachment(Uri.fromFile(file));
        editor.refreshAttachmentViews();
        editor.findViewById(R.id.delete_attachment).performClick();
        assertEquals(0, editor.attachments.size());
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        menu(editor, R.id.btn_send);
        android.app.AlertDialog error = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection", shadowOf(error).getMessage().toString());
        error.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TestSupport.waitFinished(editor);
        assertEquals(1, DatabaseUtils.queryNumEntries(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "message_headers", "flag_outbox=1 and flag_draft=0 and field_subject='Offline'"));
    }

    @Test
    public void invalidAddressOrNoRecipientsRefused() throws Exception {
        MessageEdit editor = newMessage();
        editor.toField.setText("not an address");
        menu(editor, R.id.btn_send);
        assertEquals("Invalid email address", ShadowToast.getTextOfLatestToast());
        editor.toField.setText("");
        menu(editor, R.id.btn_send);
        assertEquals("No recipients", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void draftSavedReopenedAndSent() throws Exception {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(app);
        accounts.setUserData(account, "description", "Ann Example");
        accounts.setUserData(TestSupport.addAccount(app, "zed@example.net", "imap://ann:secret@127.0.0.1:3143", "smtp://127.0.0.1:3025"),
                "description", "Zed Example");
        MessageEdit editor = newMessage();
        // two accounts: the editor asks which one sends
        shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(1, editor.getSupportActionBar().getSelectedNavigationIndex());
        editor.toField.setText("bob@example.org");
        editor.subjectField.setText("Later");
        editor.bodyField.setText("Draft text");
        menu(editor, R.id.btn_save);
        TestSupport.waitFinished(editor);
        long id = row("flag_draft=1");
        assertNotNull(MailStorage.getInstance(app).getFile(id, true));

        org.robolectric.shadows.ShadowAlertDialog.reset();
        MessageEdit.startReply(caller, id);
        MessageEdit reopened = open(shadowOf(caller).getNextStartedActivity());
        android.app.AlertDialog shown = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown == null || shown instanceof android.app.ProgressDialog);
        assertEquals(1, reopened.getSupportActionBar().getSelectedNavigationIndex());
        // the address suggestions are made for the editor they show in, not for the one before it
        android.widget.CursorAdapter suggestions = (android.widget.CursorAdapter) reopened.toField.getAdapter();
        assertTrue(reopened == suggestions.newView(reopened, null, (android.view.ViewGroup) reopened.toField.getParent()).getContext());
        assertEquals("bob@example.org", reopened.toField.getText().toString());
        assertEquals("Later", reopened.subjectField.getText().toString());
        assertTrue(reopened.bodyField.getText().toString().startsWith("Draft text"));
        menu(reopened, R.id.btn_send);
        TestSupport.waitFinished(reopened);
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        assertEquals(id, row("flag_sent=1 and flag_draft=0"));
        assertEquals("Zed Example <zed@example.net>", mail.getReceivedMessages()[0].getHeader("From", null));
    }

    @Test
    public void replyAllAndForwardAsAttachment() throws Exception {
        GreenMailUtil.sendTextEmail("ann@example.org", "bob@example.org", "Plan", "line one\nline two", ServerSetupTest.SMTP);
        assertEquals(0, MailSync.getInstance(app).sync(account, true, false));
        long id = row("field_subject='Plan'");

        MessageEdit.startReplyAll(caller, id, true, null);
        MessageEdit reply = open(shadowOf(caller).getNextStartedActivity());
        assertEquals("Re: Plan", reply.subjectField.getText().toString());
        assertEquals("bob@example.org", reply.toField.getText().toString());
        assertTrue(reply.bodyField.getText().toString().contains(">line one"));
        menu(reply, R.id.btn_send);
        TestSupport.waitFinished(reply);
        assertTrue(mail.waitForIncomingEmail(5000, 2));
        MimeMessage answer = mail.getReceivedMessagesForDomain("bob@example.org")[0];
        assertNotNull(answer.getHeader("In-Reply-To"));

        assertEquals("Plan", DatabaseUtils.stringForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select field_subject from message_headers where _id=" + id, null));
        MessageEdit.startForward(caller, id, true, null);
        MessageEdit forward = open(shadowOf(caller).getNextStartedActivity());
        assertEquals("Fw: Plan", forward.subjectField.getText().toString());
        assertEquals("message/rfc822", ((AttachmentPart) forward.attachments.get(0)).getMimeType());
        forward.toField.setText("carl@example.org");
        menu(forward, R.id.btn_send);
        TestSupport.waitFinished(forward);
        assertTrue(mail.waitForIncomingEmail(5000, 3));
        MimeMessage forwarded = mail.getReceivedMessagesForDomain("carl@example.org")[0];
        assertTrue(((MimeMultipart) forwarded.getContent()).getBodyPart(1).isMimeType("message/rfc822"));
    }

    @Test
    public void mailtoAndSharedFiles() throws Exception {
        MessageEdit mailto = open(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:ann@x.org?cc=cy@x.org&subject=Hi&body=Hello"))
                .setClass(app, MessageEdit.class));
        assertEquals("ann@x.org", mailto.toField.getText().toString());
        assertEquals("cy@x.org", mailto.ccField.getText().toString());
        assertEquals(View.VISIBLE, mailto.ccField.getVisibility());
        assertEquals("Hi", mailto.subjectField.getText().toString());
        assertTrue(mailto.bodyField.getText().toString().startsWith("Hello"));

        File own = new File(app.getApplicationInfo().dataDir, "secret.txt");
        own.getParentFile().mkdirs();
        new FileOutputStream(own).close();
        MessageEdit shared = open(new Intent(Intent.ACTION_SEND).setClass(app, MessageEdit.class)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own)).putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_EMAIL, new String[] { "dee@x.org" }).putExtra(Intent.EXTRA_SUBJECT, "Shared"));
        assertEquals(0, shared.attachments.size());
        assertEquals("dee@x.org", shared.toField.getText().toString());
        assertEquals("Shared", shared.subjectField.getText().toString());
    }
}
