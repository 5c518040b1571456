/*
 * Column lists handed to queries on the messages provider, from a bare count up to the header list
 * columns.
 */
package com.quadevan.met.providers;

import android.provider.BaseColumns;

public final class MessageQueryColumns {

	public static final String[] COUNT_PROJECTION = { BaseColumns._COUNT };
	
	public static final String[] ID_PROJECTION = {BaseColumns._ID};

	public static final String[] COUNT_ALL_PROJECTION = { "count(*)" };

	public static final String[] FOLDER_UID_PROJECTION = { "folder_id",
			"uid" };

	/**
	 * The last column gives 1 when the left join finds no contact or the category is below 1: null
	 * gives 1, 0 gives 1, 3 gives 3.
	 */
	public static final String[] HEADER_PROJECTION = { 

	"message_headers._id",

	"field_date",

	"field_subject",

	"field_from",

	"field_to",

	"flag_unread",

	"flag_star",

	"flag_draft",

	"flag_outbox",

	"flag_sent",

	"max(ifnull(contacts.category, 1), 1)" };

}
