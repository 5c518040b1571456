package com.quadevan.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.R;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.storage.MailSync;

import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private static final String RICH = "From: Bob <bob@example.org>\nTo: ann@example.org\nSubject: Rich\n"
            + "Date: Mon, 2 Mar 2020 10:00:00 +0000\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=OUT\n\n"
            + "--OUT\nContent-Type: multipart/related; boundary=REL\n\n"
            + "--REL\nContent-Type: text/html; charset=utf-8\n\n<p>Hi <img src=\"cid:logo@x\"> <img src=\"http://example.org/x.png\"></p>\n"
            + "--REL\nContent-Type: image/png\nContent-ID: <logo@x>\nContent-Transfer-Encoding: base64\n\niVBORw0KGgo=\n--REL--\n"
            + "--OUT\nContent-Type: application/pdf; name=\"plan.pdf\"\nContent-Disposition: attachment; filename=\"plan.pdf\"\n"
            + "Content-Transfer-Encoding: base64\n\nJVBERi0xLjQK\n--OUT--\n";
    private GreenMail mail;
    private GreenMailUser user;
    private Application app;
    private Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mail = TestSupport.startMail(ServerSetupTest.SMTP_IMAP);
        user = mail.getManagers().getUserManager().getUser("ann");
        app = RuntimeEnvironment.getApplication();
        account = TestSupport.addAccount(app, "ann@example.org", "imap://ann:secret@127.0.0.1:3143", "smtp://127.0.0.1:3025");
        mail.getManagers().getImapHostManager().getInbox(user)
                .store(new MimeMessage(null, new ByteArrayInputStream(RICH.replace("\n", "\r\n").getBytes("UTF-8"))));
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private long syncedRow() {
        assertEquals(0, MailSync.getInstance(app).sync(account, true, false));
        return DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select _id from message_headers where field_subject='Rich'", null);
    }

    private MessageView open(long id) throws Exception {
        Activity caller = Robolectric.buildActivity(Activity.class).create().get();
        MessageView.openMessage(caller, id);
        MessageView view = Robolectric.buildActivity(MessageView.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        TestSupport.waitUntil(() -> fragment(view).storedMessage != null && fragment(view).currentTask == null);
        return view;
    }

    private static MessageViewFragment fragment(MessageView view) {
        return (MessageViewFragment) view.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static View attachmentRow(MessageView view) {
        return ((ViewGroup) view.findViewById(R.id.message_attachments_group)).getChildAt(0);
    }

    @Test
    public void richMessageShownAndMarkedRead() throws Exception {
        long id = syncedRow();
        MessageView view = open(id);
        MessageViewFragment fragment = fragment(view);
        assertNotNull(fragment.mailMessage);
        assertEquals("Rich", ((TextView) view.findViewById(R.id.field_subject)).getText().toString());
        assertEquals("Bob", ((TextView) view.findViewById(R.id.field_from_name)).getText().toString());
        WebView web = (WebView) view.findViewById(R.id.message_view_content);
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("src=\"file://") && !html.contains("cid:"));
        assertEquals(View.VISIBLE, view.findViewById(R.id.message_reload).getVisibility());
        assertEquals("plan.pdf", ((TextView) attachmentRow(view).findViewById(R.id.attachment_name)).getText().toString());
        assertEquals("application/pdf", ((TextView) attachmentRow(view).findViewById(R.id.attachment_type)).getText().toString());
        assertEquals(0, DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select flag_unread from message_headers where _id=" + id, null));

        // a mailto link opens the editor
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:bob@example.org");
        Intent edit = shadowOf(view).getNextStartedActivity();
        assertEquals(MessageEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("mailto:bob@example.org", edit.getDataString());
    }

    @Test
    public void bodyDownloadedOnDemandAndAttachmentSaved() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("auto_download", false).commit();
        MessageView view = open(syncedRow());
        assertEquals(View.VISIBLE, view.findViewById(R.id.empty_message_view).getVisibility());
        view.findViewById(R.id.btn_load_message).performClick();
        TestSupport.waitUntil(() -> fragment(view).mailMessage != null);
        assertEquals(View.GONE, view.findViewById(R.id.empty_message_view).getVisibility());

        attachmentRow(view).findViewById(R.id.save_attachment).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        view.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        TestSupport.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "plan.pdf");
        assertEquals("Saved to " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals(9, saved.length());

        // without external storage it opens from a private file that the viewer reads through a content URI
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        attachmentRow(view).findViewById(R.id.attachment).performClick();
        TestSupport.waitUntil(() -> shadowOf(view).peekNextStartedActivity() != null);
        Intent target = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content", target.getData().getScheme());
        assertTrue((target.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("%PDF-1.4\n", org.apache.commons.io.IOUtils.toString(app.getContentResolver().openInputStream(target.getData())));
    }

    /** Whether the options menu, made and prepared as it is before it shows, shows the item. */
    private static boolean menuShows(MessageView view, int id) {
        android.support.v7.view.menu.MenuBuilder menu = new android.support.v7.view.menu.MenuBuilder(view);
        view.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        view.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu.findItem(id).isVisible();
    }

    @Test
    public void menuStarsAndMovesToSpam() throws Exception {
        long id = syncedRow();
        MessageView view = open(id);
        shadowOf(view).clickMenuItem(R.id.message_star);
        assertEquals(1, DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select flag_star from message_headers where _id=" + id, null));

        // the contact info item shows once Settings turns it on, and opens the sender's info
        assertFalse(menuShows(view, R.id.contact_info));
        TestSupport.clickPreference(Robolectric.buildActivity(Settings.class).setup().get(), "sc_endered");
        assertTrue(menuShows(view, R.id.contact_info));
        shadowOf(view).clickMenuItem(R.id.contact_info);
        Intent info = shadowOf(view).getNextStartedActivity();
        assertEquals(ContactInfo.class.getName(), info.getComponent().getClassName());
        assertEquals("bob@example.org", info.getStringExtra("contact_email"));

        shadowOf(view).clickMenuItem(R.id.message_to_spam);
        assertEquals(1, DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select flag_spam from message_headers where _id=" + id, null));
        assertTrue(view.isFinishing());
    }
}
