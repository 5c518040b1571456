/*
 * Holds the header fields and folder flags of one stored message and moves them between three
 * places: a message_headers row (the loading constructor and save), a parsed mime4j Message
 * (loadFromMessage) and the sync layer (updateRead). rowId -1 marks a header with no row yet. save
 * inserts such a header and records the new id, and updates the existing row otherwise. Saving
 * also resolves the sender to a contact row, keyed by List-Id when present and by the From address
 * otherwise.
 */
package com.quadevan.met.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.contacts.ContactSyncManager;
import com.quadevan.met.providers.MessagesDatabaseHelper;
import com.quadevan.met.storage.MailSync;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.james.mime4j.dom.Message;

public final class MessageHeader {
   /**
    * -1 until a row is loaded or inserted; save and updateRead both branch on it.
    */
   public long    rowId       = -1;

   /**
    * Stamped with the construction time and replaced only by a loaded row; loadFromMessage falls
    * back to it when the message carries no usable date.
    */
   private long   receivedTime = 0;
   public long    size         = -1;
   public long    date         = 0;
   private boolean  unread       = false;
   public boolean  starred      = false;
   private boolean  revised      = false;
   
   public boolean   inbox        = false;
   public boolean   sent        = false;
   public boolean   draft        = false;
   public boolean   trash        = false;
   public boolean   spam        = false;
   public boolean   outbox        = false;
   
   public String  hash         = null;

   public String  from         = null;
   public String  to            = null;
   public String  bcc         = null;
   public String  cc            = null;
   public String  replyTo      = null;
   public String  subject      = null;
   public String  messageIdHeader = null;
   private String inReplyTo    = null;
   private String listId       = null;

   /**
    * Used to reach the database helper, the contact manager and the sync owner, each fetched
    * through getInstance for this context.
    */
   public Context context    = null;
   
   public MessageHeader(Context context)
   {
      this.context   = context;
      this.receivedTime = System.currentTimeMillis();
   }

   // load header
   public MessageHeader(Context context, long rowId)
   {
      // The delegating constructor sets receivedTime first, so a row that is found overwrites it
      // and a missing row leaves the current time.
      this(context);
      if (rowId != -1)
      {
         MessagesDatabaseHelper databaseHelper = MessagesDatabaseHelper.getInstance(this.context);
         SQLiteDatabase database = databaseHelper.getReadableDatabase();

         Cursor cursor = database.query(
         "message_headers", null, 
         "_id=?", 
         new String[] { Long.toString(rowId) }, 
         null, 
         null, 
         null);

         try
         {
            // When no row has this id, every field keeps its default and rowId stays -1, so a
            // later save inserts a new row.
            if (cursor.moveToFirst())
            {
               this.rowId       = cursor.getLong   (cursor.getColumnIndex("_id"));
               this.unread       = cursor.getInt   (cursor.getColumnIndex("flag_unread"))   != 0;
               this.starred    = cursor.getInt   (cursor.getColumnIndex("flag_star"))    != 0;
               this.revised    = cursor.getInt   (cursor.getColumnIndex("flag_revise"))    != 0;
               
               this.inbox        = cursor.getInt   (cursor.getColumnIndex("flag_inbox"))      != 0;
               this.sent      = cursor.getInt   (cursor.getColumnIndex("flag_sent"))   != 0;
               this.draft         = cursor.getInt   (cursor.getColumnIndex("flag_draft"))      != 0;

               this.trash      = cursor.getInt   (cursor.getColumnIndex("flag_trash"))   != 0;
               this.spam         = cursor.getInt   (cursor.getColumnIndex("flag_spam"))    != 0;
               this.outbox    = cursor.getInt   (cursor.getColumnIndex("flag_outbox"))   != 0;
               
               this.receivedTime = cursor.getLong   (cursor.getColumnIndex("internalreceived"));
               
               this.hash         = cursor.getString(cursor.getColumnIndex("hash"));
               this.size         = cursor.getLong   (cursor.getColumnIndex("size"));
               this.date         = cursor.getLong         (cursor.getColumnIndex(
                                    "field_date"));
               this.bcc       = cursor.getString(cursor.getColumnIndex("field_bcc"));
               this.cc         = cursor.getString(cursor.getColumnIndex("field_cc"));
               this.from       = cursor.getString(cursor.getColumnIndex("field_from"));
               this.replyTo    = cursor.getString(cursor.getColumnIndex(
                                    "field_replyto"));
               this.to            = cursor.getString(cursor.getColumnIndex("field_to"));
               this.subject    = cursor.getString(cursor.getColumnIndex("field_subject"));
               this.messageIdHeader = cursor.getString(cursor.getColumnIndex(
                                    "field_message_id"));
               this.inReplyTo  = cursor.getString(cursor.getColumnIndex(
                                    "field_in_reply_to"));
               this.listId     = cursor.getString(cursor.getColumnIndex(
                                    "field_list_id"));
            }
         }
         finally
         {
            cursor.close();
         }
      }
   }

   /**
    * Date comes from the Received headers first, then the Date header, then receivedTime; for
    * example, with no Received field and no Date header the date becomes the construction time.
    * The hash is computed only when computeHash is true, otherwise the old value stays.
    */
   public final void loadFromMessage(Message message, boolean computeHash)
   {
      this.date = MessageUtils.parseReceivedDate(message);
      if (this.date == 0)
      {
         this.date = MessageUtils.getDateOr(message, this.receivedTime);
      }
      if (computeHash)
      {
         this.hash = MessageUtils.buildHash(message);
      }

      this.from         = AddressFormatter.formatAddresses(message.getFrom());
      this.to            = AddressFormatter.formatAddresses(message.getTo());
      this.bcc         = AddressFormatter.formatAddresses(message.getBcc());
      this.cc            = AddressFormatter.formatAddresses(message.getCc());
      this.replyTo      = AddressFormatter.formatAddresses(message.getReplyTo());
      this.subject      = message.getSubject();
      this.messageIdHeader   = message.getMessageId();
      // An absent header yields the empty string, which hasListId treats as no list id.
      this.inReplyTo    = AddressFormatter.getHeaderValue(message, "in-reply-to", true, "");
      this.listId       = AddressFormatter.getHeaderValue(message, "List-Id", true, "");
   }

   public final boolean isRead()
   {
      return !this.unread;
   }

   /**
    * Returns true only when the read state actually changed, which lets updateRead skip the sync
    * call for no-op requests.
    */
   public final boolean setRead(boolean read)
   {
      boolean result = false;

      if (read != this.isRead())
      {
         this.unread = !read;
         result      = true;
      }
      return result;
   }

   public final String getSenderKey()
   {
      // Mailing-list messages are keyed by their List-Id, so every message of one list maps to the
      // same contact in save; others use the address extracted from From.
      return this.hasListId() ? this.listId : AddressFormatter.extractAddress(this.from);
   }

   /**
    * Sets the read state and, for a stored header, passes the change on to the sync owner.
    */
   public final void updateRead(boolean read)
   {
      // Unsaved headers change only in memory; a stored one is passed to MailSync as a one-element
      // set of row ids.
      if (this.setRead(read) && (this.rowId != -1))
      {
         MailSync sync = MailSync.getInstance(this.context);
         Set rows = new HashSet(
            Collections.singletonList(Long.valueOf(this.rowId)));

         sync.setRead(rows, read);
      }
   }

   public final boolean hasListId()
   {
      return (this.listId != null) && (this.listId.length() > 0);
   }

   /**
    * Writes every field to message_headers and returns rowId; SQLiteDatabase.insert returns -1
    * when the insert fails, which leaves rowId at -1.
    */
   public final long save()
   {
      ContentValues values = new ContentValues();
      values.put("field_date",   this.date);
      // Flags are stored as 1 or 0 to match the != 0 checks in the loading constructor.
      values.put("flag_unread",  this.unread  ? 1 : 0);
      values.put("flag_revise",  this.revised ? 1 : 0);
      values.put("flag_star",    this.starred ? 1 : 0);
      values.put("flag_inbox",   this.inbox   ? 1 : 0);
      values.put("flag_sent",    this.sent    ? 1 : 0);
      values.put("flag_draft",   this.draft   ? 1 : 0);
      values.put("flag_trash",   this.trash   ? 1 : 0);
      values.put("flag_spam",    this.spam    ? 1 : 0);
      values.put("flag_outbox",  this.outbox  ? 1 : 0);

      ContactSyncManager manager = ContactSyncManager.getInstance(this.context);
      String senderKey = this.getSenderKey();
      long contactId = -1;
      // With no sender key the row gets contact_id -1; otherwise getContact is called with false
      // as its second argument and its rowId is stored.
      if ((senderKey != null) && (senderKey.length() != 0))
      {
         contactId = manager.getContact(senderKey, false).rowId;
      }

      values.put("contact_id", Long.valueOf(contactId));

      values.put("internalreceived", this.receivedTime);
      values.put("size",         this.size);
      values.put("hash",         this.hash);
      values.put("field_from",   this.from);
      values.put("field_to",     this.to);
      values.put("field_bcc",    this.bcc);
      values.put("field_cc",     this.cc);
      values.put("field_replyto", this.replyTo);
      values.put("field_subject", this.subject);
      values.put("field_message_id", this.messageIdHeader);
      values.put("field_in_reply_to", this.inReplyTo);
      values.put("field_list_id", this.listId);

      MessagesDatabaseHelper helper = MessagesDatabaseHelper.getInstance(
         this.context);
      SQLiteDatabase database = helper.getWritableDatabase();

      // The insert records the new id in rowId, so a second save of the same object updates
      // instead of inserting again.
      if (this.rowId == -1)
      {
         this.rowId = database.insert("message_headers", null, values);
      }
      else
      {
         database.update("message_headers", values, "_id=?", 
            new String[] { Long.toString(this.rowId) });
      }

      return this.rowId;
   }
}
