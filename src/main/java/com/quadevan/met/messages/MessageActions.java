/*
 * Keeps a per-message queue of pending actions in the message_actions table, keyed by the account,
 * folder and uid rows that message_uids maps to a message id. applyAction is the single public
 * entry. For most actions it first tries to cancel a queued counterpart and queues the new action
 * only when nothing was cancelled, so opposing requests annul each other instead of piling up.
 * removeAction and insertAction do the row work, and every call uses the database handle the
 * caller passes in.
 */
package com.quadevan.met.messages;

import static com.quadevan.met.storage.MailSync.ACTION_DELETE;
import static com.quadevan.met.storage.MailSync.ACTION_INBOX;
import static com.quadevan.met.storage.MailSync.ACTION_READ;
import static com.quadevan.met.storage.MailSync.ACTION_SPAM;
import static com.quadevan.met.storage.MailSync.ACTION_STAR;
import static com.quadevan.met.storage.MailSync.ACTION_TRASH;
import static com.quadevan.met.storage.MailSync.ACTION_UNREAD;
import static com.quadevan.met.storage.MailSync.ACTION_UNSTAR;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.met.providers.MessageQueryColumns;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public final class MessageActions
{
  /**
   * Action values not listed in the switch fall through it and change nothing.
   */
  public static void applyAction(SQLiteDatabase database, long messageId, int action)
  {
      Set ids;
      Cursor cursor;
      String clause;
      Iterator iterator;
      
      switch (action)
      {
          case ACTION_DELETE:

        // drop every pending action of the message, then queue the deletion
        
        ids = new HashSet();
        // The join matches action rows on all three key columns, so only actions filed under one
        // of this message's uids are collected.
        cursor = database.query(
               "message_actions join message_uids on message_uids.account_id=message_actions.account_id and message_uids.folder_id=message_actions.folder_id and message_uids.uid=message_actions.uid", 
            MessageQueryColumns.ID_PROJECTION, 
               "message_uids.message_id=?", 
            new String[] { Long.toString(messageId) }, 
                      null, 
                      null, 
                      null);
      
        try
        {      
              while (cursor.moveToNext())
              {
                  // Column 0 of ID_PROJECTION is taken as the message_actions _id; the set drops
                  // any id the join returns twice.
                  ids.add(Long.valueOf(cursor.getLong(0)));
              }
          }
        finally
        {
              cursor.close();
          }
          
          clause = "_id=?";
        
          if (ids.size() != 0)
        {
          iterator = ids.iterator();
          while (iterator.hasNext())
            {
              database.delete("message_actions", clause, new String[] { Long.toString(((Long) iterator.next()).longValue()) });
            }
          }

      // The deletion replaces every queued action of the message.
      MessageActions.insertAction(database, messageId, ACTION_DELETE);
      break;
    case ACTION_READ:
        case ACTION_UNREAD:
      // The value removed is 1 - action; when a queued row with that value exists it is dropped
      // and nothing is queued, otherwise this action is added.
      if (MessageActions.removeAction(database, messageId, 1 - action) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
              
          break;
        
        // Spam is queued without cancelling anything, so repeated calls add repeated rows.
        case ACTION_SPAM:
          MessageActions.insertAction(database, messageId, ACTION_SPAM);
        break;
        
    case ACTION_INBOX:
    {
          // A queued trash move is removed first. Because of short-circuiting, a spam move is
          // checked only if no trash move was removed.
          MessageActions.removeAction(database, messageId, ACTION_DELETE);
          
      if ((MessageActions.removeAction(database, messageId, ACTION_TRASH) == false) && 
                 (MessageActions.removeAction(database, messageId, ACTION_SPAM) == false))
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
      }
    case ACTION_TRASH:
          // Queued delete and spam rows are dropped whatever the outcome of the inbox check below.
          MessageActions.removeAction(database, messageId, ACTION_DELETE);
          MessageActions.removeAction(database, messageId, ACTION_SPAM);
          
          // A queued inbox move, its opposite, is removed instead of adding a trash move.
          if (MessageActions.removeAction(database, messageId, ACTION_INBOX) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
    case ACTION_STAR:
        case ACTION_UNSTAR:
            // Same pattern as read and unread, with 15 - action as the value cancelled.
            if (MessageActions.removeAction(database, messageId, 15 - action) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
    }
  }
  
  /**
   * Deletes every queued row with the given action value for the message and returns true when at
   * least one was found, false when none.
   */
  private static boolean removeAction(SQLiteDatabase database, long messageId, int action)
  {   
      Set ids;
      Cursor cursor;
      String clause;
      Iterator iterator;
      
      ids = new HashSet();
      
      cursor = database.query(
            "message_actions join message_uids on message_uids.account_id=message_actions.account_id and message_uids.folder_id=message_actions.folder_id and message_uids.uid=message_actions.uid", 
            MessageQueryColumns.ID_PROJECTION, 
            "message_uids.message_id=? and message_actions.action=?", 
            new String[] { Long.toString(messageId), Integer.toString(action) }, 
            null, 
            null, 
            null);
    
      try
      {
            while (cursor.moveToNext())
            {
                ids.add(Long.valueOf(cursor.getLong(0)));
            }
      }
      finally
      {
            cursor.close();
      }
      
      clause = "_id=?";
      if (ids.size() == 0)
      {
          return false;
      }
    
      iterator = ids.iterator();
      while (iterator.hasNext())
      {
          database.delete("message_actions", clause, new String[] { Long.toString(((Long) iterator.next()).longValue()) });
      }
      
      return true;
  }
  
  /**
   * Copies each message_uids row of the message into message_actions with the given action, so a
   * message with two uids gets two rows and one with none gets nothing.
   */
  private static void insertAction(SQLiteDatabase database, long messageId, int action)
  {
    // Locale.US keeps the %d action value in ASCII digits whatever the device locale; the message
    // id itself is bound as a parameter.
    String query = String.format(Locale.US, "insert into %s (%s, %s, %s, %s) select  %s, %s, %s, %d from %s where %s = ?", new Object[] { 
        "message_actions", 
                "account_id", 
                "folder_id", 
                "uid", 
                "action", 
                "account_id", 
                "folder_id", 
                "uid", 
                Integer.valueOf(action), 
                "message_uids", 
                "message_id" });
    
    database.execSQL(query, new Long[] { Long.valueOf(messageId) });
  }
}
