/*
 * Stores each downloaded message of a folder. saveMessage parses the header, from a temp copy of
 * the raw stream when caching is possible, and reuses an existing message_headers row found by
 * sent Message-ID or content hash. It then saves the header, registers the uid with the owning
 * MailSync and moves the temp copy into MailStorage. Along the way it adjusts contact
 * significance, notifies header-list URIs and learns recipients of sent mail. Across calls it
 * accumulates state the caller reads later: per-significance counts in statistics, and row ids in
 * matchedIds, unmatchedIds and, when set, pendingIds.
 */
package com.quadevan.met.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.messages.MessageHeader;
import com.quadevan.met.messages.MessageUris;
import com.quadevan.met.messages.MessageUtils;
import com.quadevan.met.notification.CategoryCounts;
import com.quadevan.met.providers.MessageQueryColumns;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.message.MessageImpl;

public final class DefaultMessageSaver implements MessageSaver
{
  final MailSync owner;
  /**
   * Used by the folder type 2 lookup; a sent row matches by its Message-ID header value.
   */
  private final String sentByIdQuery = "flag_sent=1 and field_message_id=?";
  /**
   * Counts new unread messages of folder type 1 by significance; never reset here.
   */
  CategoryCounts statistics;
  /**
   * Stays null unless assigned from outside; saveMessage then appends uncached rows of
   * significance 3 from folder type 1.
   */
  List pendingIds;
  /**
   * Rows from folder type 3 whose sender is not found among the To addresses; grows across calls.
   */
  List unmatchedIds;
  List matchedIds;
  
  protected DefaultMessageSaver(MailSync owner)
  {
    this.owner = owner;
    
    statistics = new CategoryCounts();
    
    pendingIds = null;
    unmatchedIds = new ArrayList();
    matchedIds = new ArrayList();
  }
  
  /**
   * Yields a row id only for exactly one match; zero or several rows give -1, so an ambiguous hash
   * makes saveMessage create a new row.
   */
  private static long readFirstId(Cursor cursor)
  {
    long result = -1;
    
    if (cursor.getCount() == 1)
    {
      cursor.moveToFirst();
      result = cursor.getLong(0);
    }
    
    return result;
  }
  
  /**
   * The "1" limit stops at the first hit, and the _id<> clause keeps the message being saved from
   * counting itself.
   */
  private boolean hasReadFromContact(long contactId, long ignoredMessageId)
  {
    SQLiteDatabase database;
    Cursor cursor;
    
    database = this.owner.database;
    
    cursor = database.query("message_headers", 
        MessageQueryColumns.ID_PROJECTION, 
        "flag_inbox=1 and flag_unread=0 and contact_id=? and _id<>?", 
        new String[] { Long.toString(contactId), Long.toString(ignoredMessageId) }, 
        null, 
        null, 
        null, 
        "1");
    
    try
    {
      return cursor.moveToFirst();
    }
    finally
    {
      cursor.close();
    }
  }
  
  private long findSentIdByMessageId(String messageId)
  {
    long sentMessageId;
    Cursor sentMessageCursor;
    SQLiteDatabase database;
    
    sentMessageId = -1;
    
    // A missing or empty Message-ID yields -1 without querying.
    if ((messageId == null) || (messageId.length() == 0))
    {
      return sentMessageId;
    }
    
    database = this.owner.database;
    
    // find existing message for SENT folder
    
    sentMessageCursor = database.query(
        "message_headers", 
        MessageQueryColumns.ID_PROJECTION, 
        this.sentByIdQuery, 
        new String[] { messageId }, 
        null, 
        null, 
        null);
    
    try
    {
      sentMessageId = DefaultMessageSaver.readFirstId(sentMessageCursor);
    }
    finally
    {
      sentMessageCursor.close();
    }
    
    return sentMessageId;
  }
  
  private long findIdByHash(String hash)
  {
    SQLiteDatabase database;
    long rowId;
    Cursor cursor;
    
    rowId = -1;
    
    // no hash means no reuse
    
    if ((hash == null) ||
      (hash.length() == 0))
    {
      return rowId;
    }
    
    database = this.owner.database;
    
    // matching hash?
    
    cursor = database.query(
        "message_headers", 
        MessageQueryColumns.ID_PROJECTION, 
        "hash=?", 
        new String[] { hash }, 
        null, 
        null, 
        null);
    
    try
    {
      rowId = DefaultMessageSaver.readFirstId(cursor);
    }
    finally
    {
      cursor.close();
    }
    
    return rowId;
  }
  
  @Override
  public final void saveMessage(long accountId, Folder folder, String uid, InputStream requestedBody, boolean canCache, boolean headerRead, boolean headerStarred, long headerSize, boolean upgrading) throws IOException
  {
    File cacheFile;
    FileOutputStream fileOutputStream = null;
    FileInputStream fileInputStream = null;
    Message message;
    
    // The temp file's streams are closed and message.dispose() runs in the finally block on every
    // path, including exceptions.
    message = new MessageImpl();
    
    cacheFile = null;
    
    try
    {
      long rowId;
      
      // The raw message is copied to a temp file only when caching is allowed and the temp
      // directory exists or can be created; the header is then parsed from that copy, otherwise
      // straight from the incoming stream.
      if (canCache)
      {
        // can only store the message if preview cache is available
        
        cacheFile = AppUtils.getTempDirectory(MailStorage.getInstance(this.owner.appContext).context);
        
        if (cacheFile != null)
        {
          // ensure cache folder exists
          
          if (!cacheFile.exists() && !cacheFile.mkdirs())
          {
            cacheFile = null;
          }
          else
          {
            // The name is "met_" plus the current time in milliseconds with a .tmp suffix,
            // URL-encoded.
            cacheFile = new File(cacheFile, URLEncoder.encode("met_" + Long.toString(System.currentTimeMillis()) + ".tmp"));
          }
        }
        
        if (cacheFile != null)
        {
          // store raw message into file
          
          fileOutputStream = new FileOutputStream(cacheFile);
          IOUtils.copy(requestedBody, fileOutputStream);
          
          fileInputStream = new FileInputStream(cacheFile);
          message.setHeader(this.owner.getMessageBuilder().parseHeader(fileInputStream));
        }
        else
        {
          message.setHeader(this.owner.getMessageBuilder().parseHeader(requestedBody));
        }
      }
      else
      {
        message.setHeader(this.owner.getMessageBuilder().parseHeader(requestedBody));
      }
      
      {
        String hash;
        MessageHeader header;
        
        hash = MessageUtils.buildHash(message);
        String messageId = message.getMessageId();
        // Folder type 2 looks up by Message-ID; all other folders, and sent messages without one,
        // look up by hash.
        if ((folder.type == 2) && (messageId != null))
        {
          // find existing replacement message for SENT folder
          
          rowId = this.findSentIdByMessageId(messageId);
        }
        else
        {
          rowId = this.findIdByHash(hash);
        }
        
        if (rowId == -1)
        {
          header = new MessageHeader(this.owner.appContext);
        }
        else
        {
          header = new MessageHeader(this.owner.appContext, rowId);
        }
        
        // The hash was computed above because the lookup needs it, so loadFromMessage skips it;
        // setRead then overrides whatever a loaded row held.
        header.loadFromMessage(message, false);
        header.setRead(headerRead);
        
        if (headerStarred != header.starred)
        {
          header.starred = headerStarred;
        }
        
        header.size = headerSize;
        header.hash = hash;
        header.save();
        
        // determine current contact category
        
        int significance = ContactSyncManager.getInstance(header.context).getSignificance(header.getSenderKey(), true);
        
        // register storage
        
        this.owner.insertMessageUid(accountId, header.rowId, folder.id, uid, folder.type);
        
        // notify the header lists
        
        if (headerStarred)
        {
          this.owner.notifyUris(true, new Uri[] {
              MessageUris.headerListUri,
              Uri.withAppendedPath(MessageUris.headerListUnreadUri, "star") });
        }
        
        // implicit incoming contact categorization
        
        if ((rowId == -1) && (significance == 0) && header.hasListId())
        {
          // Runs only for a new row with significance 0 and a List-Id, so fromKey is the list id;
          // it raises the list to significance 2 when another read inbox message already has its
          // contact.
          String fromKey = header.getSenderKey();
          ContactSyncManager contactsManager = ContactSyncManager.getInstance(this.owner.appContext);
          long contactId = contactsManager.getContact(fromKey, false).rowId;
          
          // other read inbox message from the same contact?
          
          if (this.hasReadFromContact(contactId, header.rowId))
          {
            // yes, categorize as regular contact and issue notification
            
            significance = 2;
            ContactSyncManager.getInstance(this.owner.appContext).applySignificance(fromKey, significance, true);
            
            this.owner.notifyUris(true, new Uri[] {
                Uri.withAppendedPath(MessageUris.headerListUri, "inbox"), 
                Uri.withAppendedPath(MessageUris.headerListUnreadUri, "inbox") });
          }
        }
        
        // sort by whether the sender is among the recipients
        
        if (folder.type == 3)
        {
          // The sender test is a case-insensitive substring check: a From address A counts as
          // matched when the To text contains A in any letter case. Reused rows are always
          // matched, and rows with significance 0 or a missing From or To go into neither list.
          if (significance != 0)
          {
            String fromAddress = AddressFormatter.extractAddress(header.from);
            String toAddresses = header.to;
            
            if ((fromAddress != null) && (toAddresses != null))
            {
              if (toAddresses.toLowerCase().contains(fromAddress.toLowerCase()) || (rowId > -1))
              {
                this.matchedIds.add(Long.valueOf(header.rowId));
              }
              else
              {
                this.unmatchedIds.add(Long.valueOf(header.rowId));
              }
            }
          }
        }
        
        // move the raw message into the mail storage
        
        if (cacheFile != null)
        {
          // The temp file is renamed to the row's MailStorage path; when that path is unavailable
          // or the rename fails, the temp file is deleted, or marked for deletion at exit.
          boolean moved = false;
          File movedFile = MailStorage.getInstance(this.owner.appContext).getFile(header.rowId, false);
          if (movedFile != null)
          {
            // may fail
            moved = cacheFile.renameTo(movedFile);
          }
          
          if (moved)
          {
            if (upgrading)
            {
              // Only a successful move during an upgrade registers the row with FolderStore.
              FolderStore.getInstance(this.owner.appContext).addMessageUid(header.rowId, folder.type);
            }
          }
          else if (!cacheFile.delete())
          {
            cacheFile.deleteOnExit();
          }
          
        }
        else if ((significance == 3) && (folder.type == 1) && (this.pendingIds != null))
        {
          // Uncached rows get no stored body, so those of significance 3 in folder type 1 are
          // queued for the caller when pendingIds is set.
          this.pendingIds.add(Long.valueOf(header.rowId));
        }
        
        // unread, incoming statistics
        
        if ((rowId == -1) && (folder.type == 1) && !headerRead)
        {
          // Reused rows and rows already read are not counted, so a re-download does not inflate
          // the counts.
          this.statistics.increment(significance);
        }
        
        // learn recipient addresses from sent messages
        
        if ((folder.type == 2) && (message.getTo() != null))
        {
          // Every To mailbox of a sent message, with groups flattened, is added as a contact.
          Iterable<Mailbox> sentRecipients = message.getTo().flatten();
          Iterator<Mailbox> recipientsIterator = sentRecipients.iterator();
          
          while (recipientsIterator.hasNext())
          {
            ContactSyncManager.getInstance(this.owner.appContext).addContact((recipientsIterator.next()).getAddress());
          }
        }
      }
    }
    finally
    {
      // Quiet closes tolerate the null streams left when nothing was cached.
      IOUtils.closeQuietly(fileOutputStream);
      IOUtils.closeQuietly(fileInputStream);
      message.dispose();
    }
  }
  
  /**
   * Removes the uids that are already stored for the folder from the list.
   */
  @Override
  public final void removeStoredUids(final long accountId, final String folderId, final List uidList)
  {
    // An empty list returns early without touching the database.
    if (uidList.size() == 0)
    {
      return;
    }
    
    Cursor c = this.owner.database.query(
        "message_uids", 
        MailSync.UID_PROJECTION, 
        "account_id=? and folder_id=?", 
        new String[] { Long.toString(accountId), folderId }, 
        null, 
        null, 
        null);
    
    try
    {
      while (c.moveToNext())
      {
        String uid = c.getString(0);
        // List.remove drops one occurrence per stored uid, so a stored uid listed twice in uidList
        // keeps one copy.
        uidList.remove(uid);
      }
    }
    finally
    {
      c.close();
    }
  }
  
  /**
   * Delegates to the contact manager, as the sent-recipient learning in saveMessage does.
   */
  @Override
  public final void addRecipient(String address)
  {
    ContactSyncManager.getInstance(this.owner.appContext).addContact(address);
  }
}
