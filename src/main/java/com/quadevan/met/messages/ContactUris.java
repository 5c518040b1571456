/*
 * Holds the provider URI for contacts, formed by appending the "contacts" segment to the base
 * content URI.
 */
package com.quadevan.met.messages;

import android.net.Uri;

import com.quadevan.met.providers.MessagesContentProvider;

public final class ContactUris
{
   public static final Uri contactsUri       =
   
        Uri.withAppendedPath(MessagesContentProvider.CONTENT_URI, "contacts");
}
