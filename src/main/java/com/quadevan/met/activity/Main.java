/*
 * Runs the app's main screen: a pager of message-list tabs with a drop-down list in the action bar
 * that mirrors it, plus an optional message pane beside the list on two-pane layouts. onCreate
 * builds each tab as a MessagesLoaderHelper from a content URI, projection, selection and sort
 * order, and adds them to one shared list that both the drop-down adapter and the pager adapter
 * read. onResume passes the user through registration, account setup and a once-per-instance
 * password prompt, in that order, and only then registers the activity as listener with MailSync
 * and MailNotifier. onPause clears those listeners again. Calls from the sync and notification
 * side arrive through refresh and flush, which post fixed runnables to the activity's handler.
 */
package com.quadevan.met.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.R;
import com.quadevan.met.activity.setup.AccountAdd;
import com.quadevan.met.activity.view.FolderAdapter;
import com.quadevan.met.activity.view.MessagesLoaderCallback;
import com.quadevan.met.activity.view.MessagesLoaderHelper;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.notification.MailNotifier;
import com.quadevan.met.notification.MailRefreshListener;
import com.quadevan.met.providers.MessageQueryColumns;
import com.quadevan.met.storage.Flushable;
import com.quadevan.met.storage.MailSync;

import java.util.ArrayList;

/**
 * Listens to both the pager and the action-bar drop-down so each can move the other. It also takes
 * loader, flush and mail-refresh callbacks for the tabs and the sync state.
 */
public class Main
        extends AppCompatActivity
        implements ViewPager.OnPageChangeListener, ActionBar.OnNavigationListener, MessagesLoaderCallback, Flushable,
        MailRefreshListener
{
    protected ViewPager pager;
    protected FolderAdapter tabAdapter;
    /**
     * Holds the MessagesLoaderHelper tabs. A tab's index in this list is both its pager position
     * and its drop-down position, so the order of the adds in onCreate fixes those numbers, and
     * onNewIntent depends on them.
     */
    protected ArrayList tabs =  new ArrayList();
    /**
     * Stays null until the options menu is created, so updateRefreshIcon has to check it before
     * use.
     */
    private MenuItem refreshItem = null;
    /**
     * Becomes true when request code 1 returns RESULT_OK. onResume then skips AccountAdd even
     * though the account manager still lists no mail account.
     */
    private boolean accountSetupDone = false;
    /**
     * Created on the thread that builds the activity, so the posted tasks below run there,
     * whichever thread calls refresh or flush.
     */
    private Handler handler = new Handler();
    /**
     * The two runnables are built once and reused for every post, and each holds a reference to
     * this activity.
     */
    private final Runnable refreshTabsTask = new RefreshTabsTask(this);
    private final Runnable clearProgressTask = new ClearProgressTask(this);
    /**
     * Set once per activity instance. onResume compares it with the stored launch_session_id so
     * the password prompt appears once per instance rather than on every resume.
     */
    private long sessionStartTime = System.currentTimeMillis();
    /**
     * Used only when hasTwoPaneLayout is true; single-pane layouts have no message_view.
     */
    MessageViewFragment /*package*/ messageFragment;
    boolean /*package*/ hasTwoPaneLayout = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Codes 2 and 3 match the numbers passed to PasswordAsk.askPassword and
        // QuadeVanAccount.startAccount in onResume. Any non-OK result for codes 1, 2 or 3 closes
        // the screen, and other codes are ignored.
        switch (requestCode) {

            case 1: {
                if (resultCode != RESULT_OK) {
                    finish();
                } else {
                    accountSetupDone = true;
                }
                break;
            }

            case 2:
            case 3: {
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With false as the last argument, defaults from R.xml.settings are written only if they
        // have not been applied before, so existing user choices stay.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);

        setContentView(R.layout.main_layout);

        messageFragment = (MessageViewFragment)
                getSupportFragmentManager().findFragmentById(R.id.message_view);

        // The layout alone decides the mode: if the message_view container exists, messages open
        // in the pane beside the list.
        hasTwoPaneLayout =
                findViewById(R.id.message_view) != null;

        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        pager = (ViewPager) findViewById(R.id.pager);

        // The adapter gets the same list object, so tabs added below show up in the drop-down
        // without handing the list over again.
        tabAdapter = new FolderAdapter(this, tabs);

        getSupportActionBar().setListNavigationCallbacks(tabAdapter, this);

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // The first tab shows the same unread inbox messages in both branches. This setting only
        // changes the sort, either date alone or category first and then date, together with its
        // pageIndex.
        if (preferences.getBoolean("list_unread_by_date", false)) {
            MessagesLoaderHelper allUnread = new MessagesLoaderHelper(this, 0);
            allUnread.caption = getString(R.string.ac_main_tab_caption_all_unread);
            allUnread.emptyText = getString(R.string.ac_main_no_messages_all_unread);
            allUnread = allUnread.setQuery(
                    Uri.withAppendedPath(
                            MessageUris.headerListUri, "inbox"),
                    MessageQueryColumns.HEADER_PROJECTION,
                    "flag_inbox=1 and flag_unread=1",
                    "field_date DESC"
            );
            allUnread.pageIndex = 2;
            allUnread.iconId = R.drawable.folder_inbox;
            tabs.add(allUnread.attachTo(this, getSupportLoaderManager()));
        } else {
            MessagesLoaderHelper allUnread = new MessagesLoaderHelper(this, 0);
            allUnread.caption = getString(R.string.ac_main_tab_caption_all_unread);
            allUnread.emptyText = getString(R.string.ac_main_no_messages_all_unread);
            allUnread = allUnread.setQuery(
                    Uri.withAppendedPath(
                            MessageUris.headerListUri, "inbox"),
                    MessageQueryColumns.HEADER_PROJECTION,
                    "flag_inbox=1 and flag_unread=1",
                    "category DESC, field_date DESC"
            );
            allUnread.pageIndex = 1;
            allUnread.iconId = R.drawable.folder_inbox;
            tabs.add(allUnread.attachTo(this, getSupportLoaderManager()));
        }

        MessagesLoaderHelper top = new MessagesLoaderHelper(this, 10);
        top.caption = getString(R.string.ac_main_tab_caption_top_long);
        top.emptyText = getString(R.string.ac_main_no_messages_top);
        top = top.setQuery(
                        Uri.withAppendedPath(MessageUris.headerListUri, "inbox"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_inbox=1 and max(ifnull(contacts.category, 1), 1)=3",
                        "field_date DESC")
                .setUriOverride(
                        Uri.withAppendedPath(
                                MessageUris.headerListUnreadUri, "inbox"), null);
        top.iconId = R.drawable.folder_top;
        tabs.add(top.attachTo(this, getSupportLoaderManager()));

        MessagesLoaderHelper low = new MessagesLoaderHelper(this, 20);
        low.caption = getString(R.string.ac_main_tab_caption_low_long);
        low.emptyText = getString(R.string.ac_main_no_messages_low);
        low = low.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "inbox"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_inbox=1 and max(ifnull(contacts.category, 1), 1)=2",
                        "field_date DESC"
                ).setUriOverride(
                        Uri.withAppendedPath(
                                MessageUris.headerListUnreadUri, "inbox"), null
                );
        low.iconId = R.drawable.folder_low;
        tabs.add(low.attachTo(this, getSupportLoaderManager()));

        MessagesLoaderHelper other = new MessagesLoaderHelper(this, 30);
        other.caption = getString(R.string.ac_main_tab_caption_no_long);
        other.emptyText = getString(R.string.ac_main_no_messages_other);
        other = other.setQuery(
                        Uri.withAppendedPath(MessageUris.headerListUri, "inbox"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_inbox=1 and max(ifnull(contacts.category, 1), 1) not in (3,2)",
                        "field_date DESC"
                ).setUriOverride(
                        Uri.withAppendedPath(MessageUris.headerListUnreadUri, "inbox"), null);
        other.iconId = R.drawable.folder_other;
        tabs.add(other.attachTo(this, getSupportLoaderManager()));

        MessagesLoaderHelper star = new MessagesLoaderHelper(this, 40);
        star.caption = getString(R.string.ac_main_tab_caption_star);
        star.emptyText = getString(R.string.ac_main_no_messages_star);
        star = star.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "star"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_inbox=1 and flag_star=1",
                        "category DESC, field_date DESC"
                ).setUriOverride(
                        Uri.withAppendedPath(
                                MessageUris.headerListUnreadUri, "star"), null);
        star.iconId = R.drawable.folder_star;
        star.pageIndex = 1;
        star.folder = 1;
        tabs.add(star.attachTo(this, getSupportLoaderManager()));

        MessagesLoaderHelper byContact = new MessagesLoaderHelper(this, 45);
        byContact.caption = getString(R.string.ac_main_tab_caption_by_contact);
        byContact.emptyText = getString(R.string.ac_main_no_messages_by_contact);
        tabs.add(byContact);

        MessagesLoaderHelper spam = new MessagesLoaderHelper(this, 60);
        spam.caption = getString(R.string.ac_main_tab_caption_spam);
        spam.emptyText = getString(R.string.ac_main_no_messages_spam);
        // The spam tab lists every message flagged spam. Its override points at the revise unread
        // URI with a narrower spam-and-revise selection, not at the folder's own unread URI.
        spam = spam.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "spam"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_spam=1",
                        "field_date DESC"
                ).setUriOverride(
                        Uri.withAppendedPath(
                                MessageUris.headerListUnreadUri, "revise"),
                        "flag_spam=1 and flag_revise=1"
                );
        spam.folder = 2;
        tabs.add(spam.attachTo(this, getSupportLoaderManager()));

        MessagesLoaderHelper sent = new MessagesLoaderHelper(this, 70);
        sent.caption = getString(R.string.ac_main_tab_caption_sent);
        sent.emptyText = getString(R.string.ac_main_no_messages_sent);
        sent.folder = 3;
        sent.iconId = R.drawable.folder_sent;
        tabs.add(
                sent.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "sent"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_sent=1",
                        "field_date DESC"
                )
        );

        MessagesLoaderHelper outbox = new MessagesLoaderHelper(this, 80);
        outbox.caption = getString(R.string.ac_main_tab_caption_outbox);
        outbox.emptyText = getString(R.string.ac_main_no_messages_outbox);
        outbox.folder = 4;
        outbox.iconId = R.drawable.folder_outbox;
        tabs.add(
                outbox.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "outbox"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_outbox=1",
                        "field_date DESC"
                ).attachTo(this, getSupportLoaderManager())
        );

        MessagesLoaderHelper draft = new MessagesLoaderHelper(this, 90);
        draft.caption = getString(R.string.ac_main_tab_caption_draft);
        draft.emptyText = getString(R.string.ac_main_no_messages_draft);
        draft.folder = 5;
        draft.iconId = R.drawable.folder_draft;
        tabs.add(
                draft.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "draft"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_draft=1",
                        "field_date DESC"
                )
        );

        MessagesLoaderHelper trash = new MessagesLoaderHelper(this, 100);
        trash.caption = getString(R.string.ac_main_tab_caption_trash);
        trash.emptyText = getString(R.string.ac_main_no_messages_trash);
        trash.folder = 6;
        trash.iconId = R.drawable.folder_trash;
        tabs.add(
                trash.setQuery(
                        Uri.withAppendedPath(
                                MessageUris.headerListUri, "trash"),
                        MessageQueryColumns.HEADER_PROJECTION,
                        "flag_trash=1",
                        "field_date DESC"
                )
        );

        // Attach the pager adapter, resetting any previous adapter state
        TabPagerAdapter pagerAdapter = new TabPagerAdapter(this, getSupportFragmentManager());
        // The pager adapter is set only after every tab is in the list, so the pages and drop-down
        // entries it reports line up with it.
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);

		// Handles the launch intent the same way as a later one, so opening the screen from a
		// notification jumps to the matching tab. Without that extra, it just syncs the action bar
		// and pane with the current page.
		onNewIntent(getIntent());
    }

    /**
     * An attachment in the message pane waits for the storage permission; it is opened or saved
     * once granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, which Android returns when the request is interrupted, is
        // treated as a refusal. The request code goes straight back to the fragment to identify
        // the waiting attachment task.
        if (hasTwoPaneLayout && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            messageFragment.startAttachmentTask(requestCode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.message_list_option, menu);
        // The item is kept so sync progress can later swap in a spinner, and updateRefreshIcon
        // runs now in case a sync was already going when the menu was built.
        refreshItem = menu.findItem(R.id.check_mail);
        updateRefreshIcon();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A missing extra gives -1 and takes the default branch. Categories map to the tab order
        // built in onCreate: 3 goes to position 1 (top), 2 to position 2 (low), and 0 or 1 to
        // position 3 (other).
        switch (intent.getIntExtra("quadevan_notification_category", -1))
        {
            case 0:
            case 1:
                pager.setCurrentItem(3, false);
                break;

            case 2:
                pager.setCurrentItem(2, false);
                break;

            case 3:
                pager.setCurrentItem(1, false);
                break;

            default:
                onPageSelected(pager.getCurrentItem());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.new_message:
            {
                MessageEdit.startNewMessage(this);
            }
            break;

            case R.id.check_mail:
            {
                // With no connection, only a toast is shown and no sync is requested.
                if (!AppUtils.isConnected(this, true))
                    MailNotifier.showNoConnectionToast(this);
                else {
                    Bundle args = new Bundle();
                    // The manual flag makes the sync framework run the request regardless of the
                    // user's auto-sync settings and any backoff.
                    args.putBoolean(
                            ContentResolver.SYNC_EXTRAS_MANUAL, true);

                    // A null account asks for a sync of every account registered for the mail sync
                    // authority.
                    ContentResolver.requestSync(
                            null, "com.quadevan.met.mailsync", args);
                }
            }
            break;

            case R.id.settings:
            {
                Intent viewIntent = new Intent(this, Settings.class);
                startActivity(viewIntent);
            }
            break;

            default:
            {
                return super.onOptionsItemSelected(item);
            }

        }

        return true;
    }

    @Override
    public final void onPageSelected(int position)
    {
        // Clears the pane so it does not keep showing a message from the tab that was just left.
        if (hasTwoPaneLayout)
            messageFragment.clearMessage();

        // Keeps the drop-down in step with a swipe; onNavigationItemSelected does the same job in
        // the other direction.
        getSupportActionBar().setSelectedNavigationItem(position);
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
    }

    @Override
    public final void onPageScrollStateChanged(int state)
    {
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Both singletons outlive the activity. Clearing their listeners here stops them calling
        // into a paused screen, and onResume sets them again only after every gate passes.
        MailNotifier.getInstance(getApplicationContext())
                .refreshListener = null;

        MailSync.getInstance(getApplicationContext())
                .setListener(null);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        SharedPreferences preferences =
                PreferenceManager.getDefaultSharedPreferences(this);

        // Gate 1: the registration screen is offered until the flag is set or the contacts sync
        // manager reports a login. Returning early skips listener registration and notification
        // clearing.
        if (!preferences.getBoolean(
                "quadevan_registration_showed", false) &&
            !ContactSyncManager.getInstance(this).isLoggedIn()) {
            QuadeVanAccount.startAccount(this, 3);

            return;
        }

        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccountsByType(
                "com.quadevan.met.mailaccount");

        // Gate 2: with no mail account and no setup completed in this instance, account setup
        // starts instead of the inbox.
        if (accounts.length == 0 && !accountSetupDone) {
            AccountAdd.start(this);

            return;
        }

        // The default of -1 never equals a currentTimeMillis value, so a fresh install always
        // counts as a new session.
        long lastLaunchSessionId = preferences.getLong(
                "launch_session_id", -1L);

        if (sessionStartTime != lastLaunchSessionId)
        {
            // The new session id is committed before the prompt, so returning from the prompt does
            // not match again and does not ask a second time.
            preferences.edit().putLong(
                    "launch_session_id", sessionStartTime)
                                     .commit();

            // When the prompt is shown, the rest of the resume work waits for the next onResume
            // after it returns.
            if (PasswordAsk.askPassword(this, 2))
                return;
        }

        MailSync.getInstance(getApplicationContext())
                .setListener(this);

        // Refreshes the spinner for syncs that started or ended while the activity was paused.
        updateRefreshIcon();

        MailNotifier.getInstance(getApplicationContext())
                .refreshListener = this;

        Context appContext = getApplicationContext();

        NotificationManager notificationManager =
            (NotificationManager) appContext.getSystemService(
                    Context.NOTIFICATION_SERVICE);

        // Removes the new-mail notification (tag NOTIFY_NEW_MAIL_TAG, id 1) once the list is in
        // view.
        notificationManager.cancel(MailNotifier.NOTIFY_NEW_MAIL_TAG, 1);

        preferences =
                PreferenceManager.getDefaultSharedPreferences(appContext);

        // Resets the three stored per-category counters to zero together in one commit.
        preferences.edit()
                .putInt("category_high_count", 0)
                .putInt("category_low_count", 0)
                .putInt("category_no_count", 0)
                .commit();
    }

    @Override
    public final boolean onNavigationItemSelected(int position, long id)
    {
        // Jumps to the page without animation. Returning true tells the action bar the selection
        // was handled.
        pager.setCurrentItem(position, false);
        return true;
    }

    public final boolean isCurrentTab(int position)
    {
        // Returns false before onCreate has set the pager, rather than throwing.
        return pager != null && position == pager.getCurrentItem();
    }

    protected final void updateRefreshIcon()
    {
        Context appContext = getApplicationContext();
        MailSync mailSync = MailSync.getInstance(appContext);
        // Shows the spinner while any account is syncing and goes back to the plain icon only when
        // none are.
        boolean mailSyncing = mailSync.hasSyncingAccounts();
        if (refreshItem != null) {
            if (mailSyncing) {
                MenuItemCompat.setActionView(refreshItem,
                		R.layout.indeterminate_progress_action);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    public final void openMessage(long messageId)
    {
        // Opens the message in the pane when there is one, otherwise in the separate MessageView
        // screen.
        if (hasTwoPaneLayout)
            messageFragment.openMessage(this, messageId, null);
        else
            MessageView.openMessage(this, messageId);
    }

    @Override
    public final void onDataChanged() {
        // Called by the tab loaders when their data changes, so the drop-down redraws from the
        // shared tabs list.
        tabAdapter.notifyDataSetChanged();
    }

	public final ArrayList getTabs()
	{
		// Returns the live list, not a copy, so changes made through it reach both adapters.
		return tabs;
	}

	@Override
	public final void refresh()
	{
        // Posting moves the clear-progress work onto the handler's thread, whichever thread
        // delivers the mail refresh.
        handler.post(clearProgressTask);
	}

	@Override
	public final void flush()
	{
        // Like refresh, but posts the task that refreshes the tabs.
        handler.post(refreshTabsTask);
	}

}
