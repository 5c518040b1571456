/*
 * Supplies address suggestions to an auto-complete field from two sources: the system contacts'
 * email filter when READ_CONTACTS is granted, and the app's own contacts table matched by name
 * prefix. runQueryOnBackgroundThread builds the cursor, bindView fills each row, and
 * convertToString turns the chosen row into the text placed in the field. Both sources are read by
 * column position, so their projections must line up.
 */
package com.quadevan.met.activity.view;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.content.ContextCompat;
import android.text.util.Rfc822Token;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.quadevan.contacts.R;
import com.quadevan.met.messages.ContactUris;

public final class ContactSuggestionAdapter extends ResourceCursorAdapter{
	
	private static ContactSuggestionAdapter instance = null;
	
	/**
	 * Columns are id, display name and email address; indexes 1 and 2 are what bindView and
	 * convertToString read.
	 */
	private static final String[] EMAIL_PROJECTION = new String[]{
		Email._ID,
		CommonDataKinds.Contactables.DISPLAY_NAME,
		CommonDataKinds.Contactables.DATA };
	
	/**
	 * Matches EMAIL_PROJECTION by position, so rows from either source can be read the same way
	 * after merging.
	 */
	private static final String[]CONTACT_PROJECTION = new String[]{
		"contacts._id",
		"\"\" as name",
		"contacts.name"};
	
	private Activity activity;
	private ContentResolver resolver;
	
	private ContactSuggestionAdapter(Activity activity) {
		super(activity, R.layout.contact_email, null, false);
		
		this.activity = activity;
		this.resolver = this.activity.getContentResolver();
		
	}
	
	/**
	 * Calls with the same Activity share one instance; another Activity gets a new instance bound
	 * to it.
	 */
	public static synchronized ContactSuggestionAdapter getInstance(Activity activity){
		if (instance == null || instance.activity != activity) {
			instance = new ContactSuggestionAdapter(activity);
		}
		
		return instance;
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		
		TextView nameTextView = (TextView)view.findViewById(R.id.name);
		nameTextView.setText(cursor.getString(1));
		
		TextView emailTextView =(TextView)view.findViewById(R.id.email);
		emailTextView.setText(cursor.getString(2));	
	}


	@Override
	public CharSequence convertToString(Cursor cursor) {				 
		// Turns the row into an RFC 822 name-address string, which is the text the field receives
		// when a suggestion is picked.
		Rfc822Token token = new Rfc822Token(cursor.getString(1), cursor.getString(2), null);
		return token.toString();	
	}


	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		Cursor cursor = null;
		
        // A null constraint gives a null cursor, so no suggestions appear.
        if (constraint != null) {
            String filter = constraint.toString();
           
            Cursor emailCursor = null;

            // Without the permission, only the app's own contacts are queried.
            if (ContextCompat.checkSelfPermission
                    (activity, Manifest.permission.READ_CONTACTS) == 
                    PackageManager.PERMISSION_GRANTED) {
                Uri uri = Uri.withAppendedPath(
                		CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(filter));

                emailCursor = resolver.query(uri, EMAIL_PROJECTION, null, null, null);
            }
         

            // The constraint is used as a prefix: "jo" is bound as "jo%" and matches names that
            // start with it.
            cursor = resolver.query(ContactUris.contactsUri, CONTACT_PROJECTION, "name like ?", new String[]{filter + "%"}, null);
            
            if (emailCursor != null) {
            	
            	// In the merged list, system contacts come first and the app's own matches follow.
            	cursor = new MergeCursor(new Cursor[]{emailCursor, cursor});
            }
            
        }        
        return cursor;
		               
	}
}
