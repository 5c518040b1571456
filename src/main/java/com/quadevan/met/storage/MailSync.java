/*
 * Mediates between the messages database and each account's mail store. A sync of one account runs
 * in a fixed order: stop any IDLE connection, open the store, merge the folder list, run the
 * queued message_actions, download new mail, then hand the open store to IDLE or close it, and
 * finally save the account's state and tell MailNotifier. The set... methods and deleteForever
 * write message_headers at once and queue actions through MessageActions for that later run.
 * syncingAccounts and idlingStores each have their own lock, and the lazy mime4j objects are
 * guarded by the instance.
 */
package com.quadevan.met.storage;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.contacts.TransportFactory;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.imap.ImapFolder;
import com.quadevan.met.imap.TrustRegistry;
import com.quadevan.met.messages.ContactUris;
import com.quadevan.met.messages.MessageActions;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.notification.MailNotifier;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.transport.store.FetchedUidStore;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;
import com.quadevan.transport.store.MailAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.storage.StorageBodyFactory;
import org.apache.james.mime4j.storage.StorageProvider;
import org.apache.james.mime4j.storage.TempFileStorageProvider;
import org.apache.james.mime4j.storage.ThresholdStorageProvider;

/**
 * Keeps the messages database in step with the mail servers: sync() carries the queued local
 * changes out on an account's server and downloads its new mail; the set... methods change
 * messages locally at once and queue the change for the next sync.
 */
public final class MailSync
{
  /** Marks a message that the server's spam filter flagged. */
  public static final Pattern SPAM_PATTERN = Pattern.compile("^X-Spam-(Flag: *YES|Status: *Yes)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  /**
   * The one column fetchInto reads from message_uids.
   */
  public static final String[] UID_PROJECTION = { "uid" };

  /**
   * Stored as a pseudo-uid among the sent folder's FetchedUidStore entries. Its presence means the
   * recipient scan of that folder has already run.
   */
  private static final String SENT_SCANNED = "quadevan_has_scanned_this_folder_as_sent";

  /** Server action codes of MessageActions: flags, moves and deletion. */
  public static final int ACTION_READ = 0, ACTION_UNREAD = 1, ACTION_TRASH = 2, ACTION_INBOX = 3, ACTION_DELETE = 4,
      ACTION_SPAM = 6, ACTION_STAR = 7, ACTION_UNSTAR = 8;

  /**
   * Set once by getInstance.
   */
  private static MailSync instance = null;

  /**
   * The application context, so the singleton keeps no activity alive.
   */
  final Context appContext;
  /**
   * One writable connection, shared by every method and by the savers that receive this instance.
   */
  final SQLiteDatabase database;
  /**
   * Created on first use by getMessageBuilder and getBodyFactory, both of which lock this
   * instance.
   */
  DefaultMessageBuilder messageBuilder;
  StorageBodyFactory bodyFactory;
  /** Where parsed bodies are kept: in memory when small, else in the cache folder. */
  StorageProvider storageProvider;

  /**
   * Names of the accounts currently inside sync(). Adds and removes happen under the set's own
   * lock, which hasSyncingAccounts also takes.
   */
  private final Set<String> syncingAccounts = new HashSet<String>();
  /**
   * Maps an account name to a store left open in IDLE after its sync. Only stopIdle takes a store
   * out and closes it.
   */
  private final Map<String, ImapFolder> idlingStores = new HashMap<String, ImapFolder>();
  /**
   * Flushed by notifyUris, which reads it into a local first.
   */
  private Flushable listener = null;

  private MailSync(Context context)
  {
    appContext = context.getApplicationContext();
    database = MessagesDatabaseHelper.getInstance(appContext).getWritableDatabase();
    // getInstance builds this object only once per process, so the receiver is registered once; it
    // is given this instance.
    appContext.registerReceiver(new CacheResetReceiver(this), new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW));
    try
    {
      // A failure here is only printed, so the object is still built.
      TrustRegistry.certificateTrust.setDirectory(new File(appContext.getFilesDir(), "certificates"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static synchronized MailSync getInstance(Context context)
  {
    if (instance == null)
      instance = new MailSync(context);
    return instance;
  }

  public final synchronized DefaultMessageBuilder getMessageBuilder()
  {
    if (messageBuilder == null)
    {
      messageBuilder = new DefaultMessageBuilder();
      // Every builder shares the one body factory, so parsed bodies go through storageProvider.
      messageBuilder.setBodyFactory(getBodyFactory());
    }
    return messageBuilder;
  }

  public final synchronized StorageBodyFactory getBodyFactory()
  {
    if (bodyFactory == null)
    {
      if (storageProvider == null)
        storageProvider = new ThresholdStorageProvider(new TempFileStorageProvider(appContext.getCacheDir()));
      bodyFactory = new StorageBodyFactory(storageProvider, null);
    }
    return bodyFactory;
  }

  public final void setListener(Flushable listener)
  {
    this.listener = listener;
  }

  public final boolean hasSyncingAccounts()
  {
    synchronized (syncingAccounts)
    {
      return !syncingAccounts.isEmpty();
    }
  }

  /**
   * Notifies the lists under the URIs and, with flush, the listener.
   */
  final void notifyUris(boolean flush, Uri[] uris)
  {
    for (Uri uri : uris)
      appContext.getContentResolver().notifyChange(uri, null, false);
    // Copying to a local first keeps a setListener(null) from another thread, between the test and
    // the call, from causing a NullPointerException.
    Flushable current = listener;
    if (flush && current != null)
      current.flush();
  }

  private void notifyLists()
  {
    // Notifies the header list, unread list, headers and contacts, and always flushes the
    // listener.
    notifyUris(true, new Uri[] { MessageUris.headerListUri, MessageUris.headerListUnreadUri, MessageUris.headersUri, ContactUris.contactsUri });
  }

  /**
   * Records where the message lies on the server and marks it as in that folder type (1 inbox, 2
   * sent, 3 spam, 4 trash, 5 drafts).
   */
  final void insertMessageUid(long accountId, long rowId, String folderId, String uid, int folderType)
  {
    ContentValues values = new ContentValues();
    values.put("account_id", accountId);
    values.put("folder_id", folderId);
    values.put("uid", uid);
    values.put("message_id", rowId);
    database.insert("message_uids", null, values);
    // Indexed by folder type. Type 0 or any type above 5 records only the uid row; type 2, for
    // example, also sets flag_sent=1 on the message.
    String[] flags = { null, "flag_inbox", "flag_sent", "flag_spam", "flag_trash", "flag_draft" };
    if (folderType > 0 && folderType < flags.length)
    {
      // values is cleared before reuse, so the update sets only the flag.
      values.clear();
      values.put(flags[folderType], 1);
      database.update("message_headers", values, "_id=?", new String[] { Long.toString(rowId) });
    }
  }

  /**
   * Sets the columns of the messages and queues the action for their server copies.
   */
  private void change(Collection<Long> ids, ContentValues values, int action)
  {
    // One transaction covers all ids: each header update and its queued action commit together or
    // not at all. The lists are notified only after the transaction ends.
    database.beginTransaction();
    try
    {
      for (Long id : ids)
      {
        database.update("message_headers", values, "_id=?", new String[] { id.toString() });
        MessageActions.applyAction(database, id, action);
      }
      database.setTransactionSuccessful();
    }
    finally
    {
      database.endTransaction();
    }
    notifyLists();
  }

  public final void setRead(Collection<Long> ids, boolean read)
  {
    ContentValues values = new ContentValues();
    values.put("flag_unread", read ? 0 : 1);
    change(ids, values, read ? ACTION_READ : ACTION_UNREAD);
  }

  public final void setStarred(Collection<Long> ids, boolean starred)
  {
    ContentValues values = new ContentValues();
    values.put("flag_star", starred ? 1 : 0);
    change(ids, values, starred ? ACTION_STAR : ACTION_UNSTAR);
  }

  /**
   * Moves the messages to the inbox (1, also restoring them from spam or trash), to spam (3) or to
   * the trash (4).
   */
  public final void setFolder(Collection<Long> ids, int folder)
  {
    ContentValues values = new ContentValues();
    // All three flags are written, so a moved message leaves the other two folders. Folder 1
    // queues ACTION_INBOX, folder 3 ACTION_SPAM and any other value ACTION_TRASH.
    values.put("flag_inbox", folder == 1 ? 1 : 0);
    values.put("flag_spam", folder == 3 ? 1 : 0);
    values.put("flag_trash", folder == 4 ? 1 : 0);
    change(ids, values, folder == 1 ? ACTION_INBOX : folder == 3 ? ACTION_SPAM : ACTION_TRASH);
  }

  /**
   * Deletes the messages for good: their rows and stored files at once, their server copies at
   * the next sync.
   */
  public final void deleteForever(Collection<Long> ids)
  {
    // Unlike change, this runs without a transaction: each id is queued, its row deleted and its
    // file removed on its own.
    for (Long id : ids)
    {
      MessageActions.applyAction(database, id, ACTION_DELETE);
      database.delete("message_headers", "_id=?", new String[] { id.toString() });
      File file = MailStorage.getInstance(appContext).getFile(id, true);
      if (file != null)
        file.delete();
    }
    notifyLists();
  }

  /**
   * Makes the lists load again, e.g. after a sender's category changed.
   */
  public final void refreshAll()
  {
    notifyLists();
  }

  private MailAccount mailAccount(Account account)
  {
    MailAccount mailAccount = new MailAccount(appContext, account);
    // When the Android account gives no id or incoming URI, the record stored under its name is
    // used instead. That record still takes loadSince, forceLoadSince and deleteFromTrash from the
    // Android account. If it too lacks them, sync throws SyncException.
    if (mailAccount.accountId == -1 || mailAccount.incomingUri == null)
    {
      MailAccount stored = new MailAccount(appContext, account.name);
      stored.loadSince = mailAccount.loadSince;
      stored.forceLoadSince = mailAccount.forceLoadSince;
      stored.deleteFromTrash = mailAccount.deleteFromTrash;
      return stored;
    }
    return mailAccount;
  }

  /**
   * Streams the stored message into the processor from its server: its folder and uid are
   * looked up in message_uids. False when it is on no server.
   */
  public final boolean fetchMessage(long rowId, StreamProcessor processor)
      throws UnsupportedSchemeException, IOException, URISyntaxException, java.security.KeyManagementException, java.security.NoSuchAlgorithmException
  {
    Cursor cursor = database.query("message_uids join accounts on message_uids.account_id=accounts._id",
        new String[] { "accounts._id", "accounts.incoming_uri", "folder_id", "uid" }, "message_id=?",
        new String[] { Long.toString(rowId) }, null, null, null);
    try
    {
      // A message can have several uid rows, and each is tried in turn until one fetch succeeds.
      while (cursor.moveToNext())
      {
        Folder folder = new FolderList(appContext, cursor.getLong(0)).getById(cursor.getString(2));
        // A folder that is no longer in the stored list is skipped.
        if (folder == null)
          continue;
        // Each uid row gets its own connection, closed in finally even when the fetch returns
        // true.
        ImapFolder store = TransportFactory.createIncoming(cursor.getString(1));
        try
        {
          store.open();
          if (store.fetchUidsBody(rowId, folder, cursor.getString(3), processor, false))
            return true;
        }
        finally
        {
          store.close();
        }
      }
      return false;
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * Syncs one account: 0 done, 2 no connection, 3 the server refused the login, 4 any other
   * failure. A sync asked for by IDLE downloads the inbox only.
   */
  public final int sync(final Account account, boolean manual, boolean fromIdle)
  {
    synchronized (syncingAccounts)
    {
      // The account is marked before the lists are notified, so they can show it as syncing.
      syncingAccounts.add(account.name);
    }
    notifyLists();
    // The old IDLE connection is ended first, so it does not stay open beside the new one.
    stopIdle(account.name);
    MailAccount mailAccount = mailAccount(account);
    DefaultMessageSaver saver = new DefaultMessageSaver(this);
    ImapFolder store = null;
    int result = 0;
    String message = null;
    try
    {
      // Caught below and reported as result 4.
      if (mailAccount.accountId == -1 || mailAccount.incomingUri == null)
        throw new SyncException(this);
      store = TransportFactory.createIncoming(mailAccount.incomingUri);
      store.open();
      // Folders are merged first because updateFolders rewrites renamed folder ids in message_uids
      // and message_actions. runActions and download look up those ids next.
      FolderList folders = updateFolders(store, mailAccount.accountId);
      runActions(store, mailAccount, folders);
      download(store, mailAccount, folders, saver, fromIdle);
      // Reset only after download succeeded, so a failure leaves it set for the next sync.
      if (mailAccount.forceLoadSince)
        mailAccount.setForceLoadSince(appContext, false, account);
      // Contact changes are synced on the same run when a contact login exists.
      if (ContactSyncManager.getInstance(appContext).isLoggedIn())
        ContactSyncManager.getInstance(appContext).syncChanges();
      // The first inbox-type folder, if any.
      Folder inbox = folders.filterByType(1).isEmpty() ? null : folders.filterByType(1).getFolder(0);
      // The store outlives this call only when isIdling() holds and setIdle starts. It then moves
      // to idlingStores, and store is set to null so the finally block leaves it open.
      if (inbox != null && store.isIdling() && store.setIdle(true, mailAccount.loadSince, inbox, new IdleListener(account)))
      {
        synchronized (idlingStores)
        {
          idlingStores.put(account.name, store);
        }
        store = null;
      }
    }
    catch (UnsupportedSchemeException e)
    {
      // Failures carrying the "Login error." prefix, as SmtpTransport.login builds them, give 3;
      // any other refusal gives 4.
      result = e.getMessage() != null && e.getMessage().startsWith("Login error.") ? 3 : 4;
      message = e.getMessage();
    }
    catch (IOException e)
    {
      // Any IOException counts as no connection, including a refused STARTTLS, which startTls
      // raises as an IOException.
      result = 2;
      message = e.toString();
    }
    catch (URISyntaxException | GeneralSecurityException | SyncException | org.json.JSONException e)
    {
      result = 4;
      message = e.toString();
    }
    finally
    {
      if (store != null)
        store.close();
      // State is recorded on success and failure alike, and written to the Android account only
      // when it has an id.
      mailAccount.lastCheck = System.currentTimeMillis();
      mailAccount.setState(result, message);
      if (mailAccount.accountId != -1)
        mailAccount.saveStateToAccount(appContext, account);
      synchronized (syncingAccounts)
      {
        // Removed before the final notify, so the lists stop showing the account as syncing.
        syncingAccounts.remove(account.name);
      }
      notifyLists();
      // Called on every sync, even a failed one, with whatever the saver counted.
      MailNotifier.getInstance(appContext).syncFinished(saver.statistics);
    }
    return result;
  }

  /**
   * The server's folders merged into the stored ones, which keep the roles they were given; the
   * uids of renamed folders follow them, those of removed folders go. With none stored, the
   * server's are taken as they are.
   */
  private FolderList updateFolders(ImapFolder store, long accountId) throws UnsupportedSchemeException, IOException
  {
    FolderList folders = new FolderList(appContext, accountId);
    FolderList server = store.listFolders(true);
    // merge maps an old folder id to its new id, or to null for a removed folder. With nothing
    // stored there are no changes, and the server's list is used as it is.
    Map<?, ?> changes = folders.isEmpty() ? new HashMap() : folders.merge(server);
    if (folders.isEmpty())
      folders = server;
    for (Map.Entry<?, ?> change : changes.entrySet())
    {
      String[] where = { Long.toString(accountId), (String) change.getKey() };
      // The uid rows of a removed folder are deleted. Its queued actions stay; runActions finds no
      // folder for them and drops them without running them.
      if (change.getValue() == null)
        database.delete("message_uids", "account_id=? and folder_id=?", where);
      else
      {
        ContentValues values = new ContentValues();
        values.put("folder_id", (String) change.getValue());
        database.update("message_uids", values, "account_id=? and folder_id=?", where);
        // For a renamed folder, both the uid rows and the queued actions follow the new id.
        database.update("message_actions", values, "account_id=? and folder_id=?", where);
      }
    }
    // Saved in every case, so a first sync stores the server's list.
    folders.saveFolders(appContext, accountId);
    return folders;
  }

  /**
   * Carries the queued actions out on the server and empties the queue; moved and deleted
   * messages leave their folder's uids.
   */
  private void runActions(ImapFolder store, MailAccount account, FolderList folders) throws UnsupportedSchemeException, IOException
  {
    // flags first, while the messages are still where their uids point
    Map<String, List<String>> groups = new LinkedHashMap<String, List<String>>();
    Cursor cursor = database.query("message_actions", new String[] { "folder_id", "action", "uid" }, "account_id=?",
        new String[] { Long.toString(account.accountId) }, null, null, "action in (0, 1, 7, 8) desc, _id");
    try
    {
      while (cursor.moveToNext())
      {
        // Keys look like "7_INBOX". The split below uses a limit of 2, so folder ids containing
        // "_" stay whole.
        String key = cursor.getInt(1) + "_" + cursor.getString(0);
        if (!groups.containsKey(key))
          groups.put(key, new ArrayList<String>());
        groups.get(key).add(cursor.getString(2));
      }
    }
    finally
    {
      cursor.close();
    }
    // A type 2 store gets no moves, and its deletions run only with deleteFromTrash.
    boolean pop3 = store.getType() == 2;
    for (Map.Entry<String, List<String>> group : groups.entrySet())
    {
      String[] key = group.getKey().split("_", 2);
      int action = Integer.parseInt(key[0]);
      Folder folder = folders.getById(key[1]);
      List<String> uids = group.getValue();
      // With no folder the server is skipped, but the queue rows are still removed below.
      if (folder != null)
      {
        switch (action)
        {
          case ACTION_READ:
          case ACTION_UNREAD:
            store.setFlags(folder, uids, "\\Seen", action == ACTION_READ);
            break;
          case ACTION_STAR:
          case ACTION_UNSTAR:
            store.setFlags(folder, uids, "\\Flagged", action == ACTION_STAR);
            break;
          case ACTION_TRASH:
          case ACTION_INBOX:
          case ACTION_SPAM:
            if (!pop3)
              store.moveMessages(folder, uids, folders.filterByType(action == ACTION_TRASH ? 4 : action == ACTION_INBOX ? 1 : 3));
            break;
          case ACTION_DELETE:
            if (!pop3 || account.deleteFromTrash)
              store.deleteMessages(folder, uids);
            break;
        }
      }
      // Queue rows go only after the group's server call has returned. A call that throws leaves
      // this group and all later groups queued for the next sync.
      for (String uid : uids)
      {
        String[] where = { Long.toString(account.accountId), key[1], uid, Integer.toString(action) };
        database.delete("message_actions", "account_id=? and folder_id=? and uid=? and action=?", where);
        // Uid rows are dropped for every deletion and, when the store is not POP3, for every move,
        // since the uid no longer names the message in that folder. Flag changes keep them.
        if (action == ACTION_DELETE || (!pop3 && (action == ACTION_TRASH || action == ACTION_INBOX || action == ACTION_SPAM)))
          database.delete("message_uids", "account_id=? and folder_id=? and uid=?", new String[] { where[0], where[1], where[2] });
      }
    }
  }

  /**
   * Downloads the new mail of the inbox, sent, spam and trash folders (the inbox alone from
   * IDLE): whole messages while auto_download is on, else headers, with the bodies of top
   * contacts' inbox mail; learns contacts from the sent folder once; sends spam from known
   * contacts without the server's spam mark to be revised.
   */
  private void download(ImapFolder store, MailAccount account, FolderList folders, DefaultMessageSaver saver, boolean fromIdle)
      throws UnsupportedSchemeException, IOException
  {
    // Defaults to true when the preference was never set.
    boolean autoDownload = PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean("auto_download", true);
    FetchedUidStore uidStore = new FetchedUidStore(appContext, account.accountId);
    // Folder types are 1 inbox, 2 sent, 3 spam and 4 trash; a sync from IDLE handles only 1.
    for (int type : fromIdle ? new int[] { 1 } : new int[] { 1, 2, 3, 4 })
    {
      for (Object item : folders.filterByType(type))
      {
        Folder folder = (Folder) item;
        // Spam is never downloaded whole.
        boolean whole = autoDownload && type != 3;
        // A list asks the saver to collect rows whose bodies are fetched below. It is null when
        // whole messages arrive anyway.
        saver.pendingIds = whole ? null : new ArrayList();
        store.syncMessages(account.accountId, folder, account.loadSince, account.forceLoadSince, whole ? -1 : 0, uidStore, saver);
        // Runs once per sent folder. The marker is written even after a refusal, so the scan is
        // not retried.
        if (type == 2 && !uidStore.containsUid(folder.id, SENT_SCANNED))
        {
          try
          {
            store.fetchRecipients(folder, saver);
          }
          catch (UnsupportedSchemeException e)
          {
            // a server that refuses the scan only leaves contacts unlearned
            e.printStackTrace();
          }
          uidStore.insertUid(folder.id, SENT_SCANNED, 0);
        }
        // Each collected row's body is fetched into its stored file.
        for (Object id : saver.pendingIds == null ? new ArrayList() : saver.pendingIds)
          fetchInto(store, folder, (Long) id, new StoreFile());
        if (type == 3)
        {
          StreamClassifier classifier = new StreamClassifier(this);
          // The saver's unmatchedIds go through the classifier, and rows it leaves in
          // nonMatchingIds get flag_revise.
          for (Object id : saver.unmatchedIds)
            fetchInto(store, folder, (Long) id, classifier);
          ContentValues values = new ContentValues();
          values.put("flag_revise", 1);
          for (Object id : classifier.nonMatchingIds)
            database.update("message_headers", values, "_id=?", new String[] { id.toString() });
          // Cleared so the next spam folder starts with empty lists.
          saver.unmatchedIds.clear();
          saver.matchedIds.clear();
        }
      }
    }
  }

  private void fetchInto(ImapFolder store, Folder folder, long rowId, StreamProcessor processor) throws UnsupportedSchemeException, IOException
  {
    // Looks up the row's uid in this folder and uses the first one found. With none, nothing is
    // fetched.
    Cursor cursor = database.query("message_uids", UID_PROJECTION, "message_id=? and folder_id=?",
        new String[] { Long.toString(rowId), folder.id }, null, null, null);
    try
    {
      if (cursor.moveToFirst())
        store.fetchUidsBody(rowId, folder, cursor.getString(0), processor, false);
    }
    finally
    {
      cursor.close();
    }
  }

  /**
   * Keeps a fetched message as the stored file of its row.
   */
  private final class StoreFile implements StreamProcessor
  {
    @Override
    public void processStream(long rowId, Folder folder, InputStream stream, boolean upgrading) throws IOException
    {
      // With no file for the row, the stream is left unread.
      File file = MailStorage.getInstance(appContext).getFile(rowId, false);
      if (file != null)
      {
        // The output is closed in finally, even when the copy fails.
        OutputStream out = new FileOutputStream(file);
        try
        {
          IOUtils.copy(stream, out);
        }
        finally
        {
          out.close();
        }
      }
    }
  }

  private void stopIdle(String accountName)
  {
    ImapFolder store;
    // Only the removal happens under the lock. Ending IDLE and closing happen outside it, so a
    // slow server does not hold up other accounts.
    synchronized (idlingStores)
    {
      store = idlingStores.remove(accountName);
    }
    if (store != null)
    {
      try
      {
        // A failure to end IDLE is only printed, and the store is closed either way.
        store.setIdle(false, 0, null, null);
      }
      catch (UnsupportedSchemeException e)
      {
        e.printStackTrace();
      }
      store.close();
    }
  }

  /**
   * New mail (or a deletion) seen during IDLE asks for a sync of the account.
   */
  private static final class IdleListener implements DeleteListener
  {
    private final Account account;

    IdleListener(Account account)
    {
      this.account = account;
    }

    @Override
    public void onMailboxChanged(long since)
    {
      // since is not used. KEY_SYNC_FROM_IDLE marks the request as coming from IDLE, and the
      // expedited extra asks for the sync to run at once.
      Bundle extras = new Bundle();
      extras.putBoolean("KEY_SYNC_FROM_IDLE", true);
      extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
      ContentResolver.requestSync(account, "com.quadevan.met.mailsync", extras);
    }
  }
}
