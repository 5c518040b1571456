package com.quadevan.met.providers;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadevan.met.messages.ContactUris;
import com.quadevan.met.messages.MessageActions;
import com.quadevan.met.messages.MessageUris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesProviderTest {
    private Context context;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        db = MessagesDatabaseHelper.getInstance(context).getWritableDatabase();
        for (String table : new String[] { "message_headers", "message_uids", "message_actions", "contacts" }) {
            db.delete(table, null, null);
        }
    }

    private long message(int unread, long contactId) {
        ContentValues values = new ContentValues();
        values.put("flag_unread", unread);
        values.put("flag_inbox", 1);
        values.put("contact_id", contactId);
        long id = db.insert("message_headers", null, values);
        values = new ContentValues();
        values.put("account_id", 1);
        values.put("folder_id", "7_INBOX");
        values.put("uid", Long.toString(100 + id));
        values.put("message_id", id);
        db.insert("message_uids", null, values);
        return id;
    }

    private int count(android.net.Uri uri) {
        Cursor c = context.getContentResolver().query(uri, MessageQueryColumns.COUNT_PROJECTION, null, null, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private String actions(long id) {
        Cursor c = db.rawQuery("select action from message_actions where uid=? order by action",
                new String[] { Long.toString(100 + id) });
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext()) sb.append(c.getInt(0));
        c.close();
        return sb.toString();
    }

    @Test
    public void listsAndCountsThroughTheProvider() {
        ContentValues contact = new ContentValues();
        contact.put("alias", "ann@example.org");
        long contactId = db.insert("contacts", null, contact);
        message(1, contactId);
        message(0, contactId);
        message(1, -1);

        assertEquals(3, count(MessageUris.headerListUri));
        assertEquals(2, count(android.net.Uri.withAppendedPath(MessageUris.headerListUnreadUri, "inbox")));
        assertEquals(3, count(MessageUris.headersUri));
        Cursor c = context.getContentResolver().query(ContactUris.contactsUri,
                new String[] { "contacts.alias", "sum(message_headers.flag_unread)" }, null, null, null);
        c.moveToFirst();
        assertEquals("ann@example.org", c.getString(0));
        assertEquals(1, c.getInt(1));
        assertEquals(1, c.getCount());
        c.close();
        assertEquals("vnd.android.cursor.dir/com.quadevan.met.messageheader",
                context.getContentResolver().getType(MessageUris.headerListUri));
        assertEquals("vnd.android.cursor.dir/com.quadevan.met.messageheader",
                context.getContentResolver().getType(MessageUris.headersUri));
    }

    @Test
    public void oppositeActionsCancel() {
        long id = message(1, -1);
        MessageActions.applyAction(db, id, 0);
        assertEquals("0", actions(id));
        MessageActions.applyAction(db, id, 1);
        assertEquals("", actions(id));
        MessageActions.applyAction(db, id, 7);
        MessageActions.applyAction(db, id, 8);
        assertEquals("", actions(id));
        MessageActions.applyAction(db, id, 6);
        MessageActions.applyAction(db, id, 3);
        assertEquals("", actions(id));
        MessageActions.applyAction(db, id, 2);
        MessageActions.applyAction(db, id, 7);
        MessageActions.applyAction(db, id, 4);
        assertEquals("4", actions(id));
        MessageActions.applyAction(db, id, 2);
        assertEquals("2", actions(id));
    }
}
