/*
 * Owns the "messages" SQLite database, shared through one synchronized singleton. onCreate builds
 * the full schema of headers, uid mappings, pending actions, contacts, accounts and folders with
 * their indexes, and onUpgrade moves older databases forward in steps. Each upgrade block is
 * guarded by oldVersion alone, so a database several versions behind runs every later block in
 * order.
 */
package com.quadevan.met.providers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MessagesDatabaseHelper extends SQLiteOpenHelper {

	private static MessagesDatabaseHelper instance = null;

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, with the stored version
	 * passed as oldVersion.
	 */
	private static final int VERSION = 15;
	private static final String NAME = "messages";

	private MessagesDatabaseHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized MessagesDatabaseHelper getInstance(
			Context context) {
		// The Context from the first call is kept; later contexts are ignored.
		if (instance == null) {
			instance = new MessagesDatabaseHelper(context);
		}
		return instance;
	}

	@Override
	public final void onCreate(final SQLiteDatabase db) {
		// The flag_* columns hold 0 or 1 and default to 0; size defaults to -1.
		db.execSQL("create table message_headers(_id integer primary key autoincrement, hash text, flag_unread integer default 0, flag_star integer default 0, flag_revise integer default 0, flag_inbox integer default 0, flag_sent integer default 0, flag_draft integer default 0, flag_trash integer default 0, flag_spam integer default 0, flag_outbox integer default 0, contact_id integer, field_from text, field_to text, field_cc text, field_bcc text, field_replyto text, field_subject text, field_date integer, field_message_id text, field_in_reply_to text, internalreceived integer, size integer default -1, field_list_id text);");
		// The primary key spans all four columns with on conflict ignore, so re-inserting an
		// existing mapping is silently dropped, while one uid may still map to several message
		// ids.
		db.execSQL("create table message_uids(account_id integer, folder_id text, uid text, message_id integer, primary key (account_id,folder_id,uid,message_id) on conflict ignore);");
		db.execSQL("create table message_actions(_id integer primary key, account_id integer, folder_id text, uid text, action integer, action_params text);");
		// alias is unique, so inserting a second contact with the same alias fails.
		db.execSQL("create table contacts(_id integer primary key autoincrement, alias text unique, significance integer default -1, significance_sys integer default -1, circle integer, official integer, state integer default 0, category integer default 0,syncdate integer default 0, name text);");
		db.execSQL("create table accounts(_id integer primary key autoincrement, email text not null unique, description text, incoming_uri text, outgoing_uri text, params text, state integer not null default 0, lastcheck integer not null default 0);");
		// Re-inserting an (account_id, folder_id) pair replaces the whole row, resetting any
		// column not given to its default, such as -1 for existscount and uidnext.
		db.execSQL("create table folders(account_id integer, folder_id text, name text, dname text, type integer, existscount integer default -1, uidnext integer default -1, primary key (account_id,folder_id) on conflict replace);");
		db.execSQL("create index idx_contacts_category on contacts(category)");

		db.execSQL("create index idx_folders_type on folders(type)");
		db.execSQL("create index idx_headers_contact on message_headers(contact_id)");
		db.execSQL("create index idx_headers_date on message_headers(field_date desc)");
		db.execSQL("create index idx_uids_message_id on message_uids(message_id)");
		db.execSQL("create index idx_actions_action on message_actions(action)");
		db.execSQL("create index idx_headers_hash on message_headers(hash)");
		db.execSQL("create index idx_contacts_name on contacts(name)");
		db.execSQL("create index idx_actions_account on message_actions(account_id)");

		// Single-column indexes on each folder-style flag; flag_unread and flag_star get none.
		db.execSQL("create index idx_headers_inbox on message_headers(flag_inbox)");
		db.execSQL("create index idx_headers_outbox on message_headers(flag_outbox)");
		db.execSQL("create index idx_headers_spam on message_headers(flag_spam)");
		db.execSQL("create index idx_headers_sent on message_headers(flag_sent)");
		db.execSQL("create index idx_headers_trash on message_headers(flag_trash)");

	}

	@Override
	public final void onUpgrade(final SQLiteDatabase db,
			final int oldVersion, final int newVersion) {
		// Below 14, the flag columns are added and filled from the older flags and type bitmasks,
		// then the indexes that go with them are created.
		if (oldVersion < 14) {
			db.execSQL("alter table message_headers add column flag_unread integer default 0;");
			db.execSQL("alter table message_headers add column flag_star integer default 0;");
			db.execSQL("alter table message_headers add column flag_revise integer default 0;");
			db.execSQL("alter table message_headers add column flag_inbox integer default 0;");
			db.execSQL("alter table message_headers add column flag_sent integer default 0;");
			db.execSQL("alter table message_headers add column flag_draft integer default 0;");
			db.execSQL("alter table message_headers add column flag_trash integer default 0;");
			db.execSQL("alter table message_headers add column flag_spam integer default 0;");
			db.execSQL("alter table message_headers add column flag_outbox integer default 0;");
			// In SQLite & binds tighter than =, so each flag reads one bit. flags = 3 gives unread
			// 0, star 1 and revise 0, while type = 9 gives inbox 1 and trash 1, with the others 0.
			db.execSQL("update message_headers set flag_unread = flags & 1 != 1, flag_star = flags & 2 = 2, flag_revise = flags & 4 = 4, flag_inbox = type & 1 = 1, flag_sent = type & 2 = 2, flag_draft = type & 4 = 4, flag_trash = type & 8 = 8, flag_spam = type & 16 = 16, flag_outbox = type & 32 = 32;");

			db.execSQL("create index idx_actions_action on message_actions(action)");
			db.execSQL("create index idx_headers_hash on message_headers(hash)");
			db.execSQL("create index idx_contacts_name on contacts(name)");
			db.execSQL("create index idx_actions_account on message_actions(account_id)");

			db.execSQL("create index idx_headers_inbox on message_headers(flag_inbox)");
			db.execSQL("create index idx_headers_outbox on message_headers(flag_outbox)");
			db.execSQL("create index idx_headers_spam on message_headers(flag_spam)");
			db.execSQL("create index idx_headers_sent on message_headers(flag_sent)");
			db.execSQL("create index idx_headers_trash on message_headers(flag_trash)");
		}
		if (oldVersion < 15) {
			// Queues one message_actions row with action 7 and null action_params for every
			// account, folder and uid mapped to a starred header; _id is filled automatically by
			// the integer primary key.
			db.execSQL("insert into message_actions (account_id, folder_id, uid, action) select account_id, folder_id, uid, 7 from message_uids join message_headers on message_uids.message_id=message_headers._id where message_headers.flag_star=1");
		}
	}

}
