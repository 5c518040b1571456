package com.quadevan.met.messages;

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
   * Queues pending server actions for a message. Opposite pairs cancel instead of stacking. Codes
   * with no case are ignored.
   */
  public static void applyAction(SQLiteDatabase database, long messageId, int action)
  {
      Set ids;
      Cursor cursor;
      String clause;
      Iterator iterator;
      
      switch (action)
      {
          case 4:

        // drop every pending action of the message, then queue action 4
        
        ids = new HashSet();
        // The join links queued actions to this message through account, folder and uid.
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

      // Action 4 replaces every queued action of the message.
      MessageActions.insertAction(database, messageId, 4);
      break;
    case 0:
        case 1:
      // Example: action 0 removes a queued 1 and vice versa (1 - action). An insert happens only
      // if nothing was removed.
      if (MessageActions.removeAction(database, messageId, 1 - action) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
              
          break;
        
        case 6:
          MessageActions.insertAction(database, messageId, 6);
        break;
        
    case 3:
    {
          // A queued 2 is removed first. Because of short-circuiting, 6 is checked only if no 2
          // was removed.
          MessageActions.removeAction(database, messageId, 4);
          
      if ((MessageActions.removeAction(database, messageId, 2) == false) && 
                 (MessageActions.removeAction(database, messageId, 6) == false))
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
      }
    case 2:
          MessageActions.removeAction(database, messageId, 4);
          MessageActions.removeAction(database, messageId, 6);
          
          // A queued 3, its opposite, is removed instead of adding a 2.
          if (MessageActions.removeAction(database, messageId, 3) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
    case 7:
        case 8:
            // Example: 15 - 7 = 8 and 15 - 8 = 7, so 7 and 8 cancel each other.
            if (MessageActions.removeAction(database, messageId, 15 - action) == false)
      {
        MessageActions.insertAction(database, messageId, action);
      }
      
      break;
    }
  }
  
  /**
   * Returns true if at least one matching row was deleted.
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
  
  private static void insertAction(SQLiteDatabase database, long messageId, int action)
  {
    // Inserts one row per uid of the message, so a message with no uids gets no action. Locale.US
    // keeps the number in ASCII digits.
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
