package com.quadevan.met.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.setup.AccountAdd;
import com.quadevan.met.activity.view.MessagesLoaderHelper;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.storage.MailSync;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private GreenMail mail;
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mail = TestSupport.startMail(ServerSetupTest.SMTP_IMAP);
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private static void answer(ActivityController<Main> controller, Class<?> expected, int result) {
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(expected.getName(), request.intent.getComponent().getClassName());
        shadowOf(controller.get()).receiveResult(request.intent, result, null);
        if (!controller.get().isFinishing()) controller.pause().resume();
    }

    private Main signedInWithMail() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quadevan_registration_showed", true).commit();
        Account account = TestSupport.addAccount(app, "ann@example.org", "imap://ann:secret@127.0.0.1:3143", "smtp://127.0.0.1:3025");
        GreenMailUtil.sendTextEmail("ann@example.org", "bob@example.org", "one", "1", ServerSetupTest.SMTP);
        GreenMailUtil.sendTextEmail("ann@example.org", "cy@example.org", "two", "2", ServerSetupTest.SMTP);
        ContactSyncManager.getInstance(app).applySignificance("bob@example.org", 3, false);
        assertEquals(0, MailSync.getInstance(app).sync(account, true, false));
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestSupport.waitUntil(() -> "2".equals(count(main, 0)));
        return main;
    }

    /** The count the tab list shows for the tab, or null when it shows none. */
    private static String count(Main main, int index) {
        android.view.View row = main.tabAdapter.getView(index, null, null);
        android.widget.TextView unread = (android.widget.TextView) row.findViewById(R.id.folder_unread);
        return unread.getVisibility() == android.view.View.VISIBLE ? unread.getText().toString() : null;
    }

    @Test
    public void gatesInOrder() throws Exception {
        ActivityController<Main> refused = Robolectric.buildActivity(Main.class).setup();
        answer(refused, QuadeVanAccount.class, Activity.RESULT_CANCELED);
        assertTrue(refused.get().isFinishing());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_password", "1234").commit();
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("quadevan_registration_showed", true).commit();
        answer(controller, QuadeVanAccount.class, Activity.RESULT_OK);
        answer(controller, AccountAdd.class, Activity.RESULT_OK);
        answer(controller, PasswordAsk.class, Activity.RESULT_OK);
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
        assertFalse(controller.get().isFinishing());
        assertEquals(11, controller.get().getTabs().size());
        // the settings' defaults are in place from the first start
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("auto_download", false));
    }

    @Test
    public void tabsCountsListsAndNotificationCategory() throws Exception {
        Main main = signedInWithMail();
        assertEquals("1", count(main, 1));
        assertNull(count(main, 2));
        assertEquals("Unread", ((MessagesLoaderHelper) main.tabAdapter.getItem(0)).caption);

        main.onNavigationItemSelected(3, 3);
        assertEquals(3, main.pager.getCurrentItem());
        main.pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("category_high_count", 3).commit();
        main.onPause();
        main.onResume();
        assertEquals(0, PreferenceManager.getDefaultSharedPreferences(app).getInt("category_high_count", -1));
        main.onNewIntent(new Intent(app, Main.class).putExtra("quadevan_notification_category", 2));
        assertEquals(2, main.pager.getCurrentItem());
        main.onNewIntent(new Intent(app, Main.class).putExtra("quadevan_notification_category", 1));
        assertEquals(3, main.pager.getCurrentItem());
    }

    private static <T> T page(Main main, Class<T> type, int tab) throws Exception {
        main.pager.setCurrentItem(tab, false);
        TestSupport.waitUntil(() -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> type.isInstance(f) && f.getArguments().getInt("idx") == tab && f.getView() != null));
        return type.cast(main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> type.isInstance(f) && f.getArguments().getInt("idx") == tab).findFirst().get());
    }

    /** A context menu item pressed on the row at position with that id. */
    private static android.view.MenuItem contextItem(int id, android.view.View row, int position, long rowId) {
        android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(row, position, rowId);
        return new org.robolectric.fakes.RoboMenuItem(id) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private long flag(String column, String subject) {
        return DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select " + column + " from message_headers where field_subject=?", new String[] { subject });
    }

    @Test
    public void listsByDateAndByContactWithRowActions() throws Exception {
        Main main = signedInWithMail();
        com.quadevan.met.activity.view.MessageListFragment2 unread = page(main, com.quadevan.met.activity.view.MessageListFragment2.class, 0);
        TestSupport.waitUntil(() -> unread.getListAdapter() != null && unread.getListAdapter().getCount() == 2);
        android.widget.ListView list = unread.getListView();
        android.view.View top = list.getAdapter().getView(0, null, list);
        assertEquals("bob@example.org", ((android.widget.TextView) top.findViewById(R.id.top_text)).getText().toString());
        assertEquals("one", ((android.widget.TextView) top.findViewById(R.id.bottom_text)).getText().toString());
        long one = DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select _id from message_headers where field_subject='one'", null);
        long two = DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select _id from message_headers where field_subject='two'", null);

        // the star of a row
        top.findViewById(R.id.message_starred).performClick();
        TestSupport.waitUntil(() -> flag("flag_star", "one") == 1);

        // the sender's priority from the context menu
        unread.onContextItemSelected(contextItem(R.id.message_context_change_priority, top, 1, two));
        android.app.AlertDialog choose = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(choose).clickOnItem(1);
        TestSupport.waitUntil(() -> ContactSyncManager.getInstance(app).getSignificance("cy@example.org", false) == 2);
        TestSupport.waitUntil(() -> "1".equals(count(main, 2)));

        com.quadevan.met.activity.view.MessageListFragment byContact = page(main, com.quadevan.met.activity.view.MessageListFragment.class, 5);
        TestSupport.waitUntil(() -> byContact.getListView().getExpandableListAdapter() != null
                && byContact.getListView().getExpandableListAdapter().getGroupCount() == 2);
        android.view.View group = byContact.getListView().getExpandableListAdapter().getGroupView(0, false, null, byContact.getListView());
        assertEquals("bob@example.org", ((android.widget.TextView) group.findViewById(R.id.group_name)).getText().toString());
        // a load again watches the inbox once, as before, and a reset of the contacts stops watching it
        android.net.Uri inbox = android.net.Uri.withAppendedPath(com.quadevan.met.messages.MessageUris.headerListUri, "inbox");
        int watching = shadowOf(app.getContentResolver()).getContentObservers(inbox).size();
        ((android.support.v4.content.AsyncTaskLoader<?>) byContact.getLoaderManager().getLoader(0)).loadInBackground();
        assertEquals(watching, shadowOf(app.getContentResolver()).getContentObservers(inbox).size());
        byContact.getLoaderManager().destroyLoader(0);
        assertEquals(watching - 1, shadowOf(app.getContentResolver()).getContentObservers(inbox).size());
        main.pager.setCurrentItem(0, false);
        TestSupport.waitUntil(() -> unread.getView() != null && unread.getListAdapter() != null && unread.getListAdapter().getCount() == 2);

        // select a row by its box, then delete the selection
        android.view.View row = unread.getListView().getAdapter().getView(1, null, unread.getListView());
        row.findViewById(R.id.message_selected).performClick();
        assertEquals(android.view.View.VISIBLE, unread.getView().findViewById(R.id.messages_actions_panel).getVisibility());
        unread.getView().findViewById(R.id.button_delete_selected).performClick();
        TestSupport.waitUntil(() -> flag("flag_trash", "two") == 1);
        assertEquals(0, flag("flag_inbox", "two"));

        // to spam from the context menu
        unread.onContextItemSelected(contextItem(R.id.message_context_spam_current, top, 0, one));
        TestSupport.waitUntil(() -> flag("flag_spam", "one") == 1);

    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "large")
    public void twoPaneLayoutOpensTheMessageBesideTheList() throws Exception {
        Main main = signedInWithMail();
        assertTrue(main.hasTwoPaneLayout);
        main.openMessage(DatabaseUtils.longForQuery(MessagesDatabaseHelper.getInstance(app).getReadableDatabase(),
                "select _id from message_headers where field_subject='two'", null));
        TestSupport.waitUntil(() -> main.messageFragment.mailMessage != null);
        assertEquals("two", ((android.widget.TextView) main.findViewById(R.id.field_subject)).getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onPageSelected(4);
        assertNull(main.messageFragment.storedMessage);
    }

    /** The first view of the action bar's menu: the check mail item or its progress view. */
    private static android.view.View refreshView(android.view.View view) {
        if (view instanceof android.support.v7.widget.ActionMenuView) {
            return ((android.view.ViewGroup) view).getChildAt(0);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = refreshView(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static android.view.View refreshView(Main main) {
        return refreshView(main.getWindow().getDecorView());
    }

    @Test
    public void checkMailAsksForASyncOrSaysNoConnection() throws Exception {
        Main main = signedInWithMail();
        shadowOf(main).clickMenuItem(R.id.check_mail);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(null, "com.quadevan.met.mailsync");
        assertTrue(status.syncRequests > 0);
        assertTrue(status.syncExtras.getBoolean("force") || status.syncExtras.getBoolean("manual"));

        // the host runs the sync; a server that has not greeted yet keeps it going
        try (java.net.ServerSocket slow = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Account late = TestSupport.addAccount(app, "zed@example.net", "imap://zed:pw@127.0.0.1:" + slow.getLocalPort(), null);
            Thread host = new Thread(() -> new com.quadevan.met.sync.MailSyncAdapter(app).onPerformSync(late, status.syncExtras,
                    "com.quadevan.met.mailsync", null, new android.content.SyncResult()));
            host.start();
            java.net.Socket connection = slow.accept();
            TestSupport.waitUntil(() -> refreshView(main) instanceof android.widget.ProgressBar);
            assertTrue(refreshView(main) instanceof android.widget.ProgressBar);
            connection.close();
            host.join(10000);
            TestSupport.waitUntil(() -> refreshView(main) instanceof android.widget.TextView);
            assertEquals("Check mail", ((android.widget.TextView) refreshView(main)).getText().toString());
        }

        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(main).clickMenuItem(R.id.check_mail);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        shadowOf(main).clickMenuItem(R.id.new_message);
        assertEquals(MessageEdit.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.settings);
        assertEquals(Settings.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
