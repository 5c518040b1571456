/*
 * Holds three provider URIs, for headers, the header list and the unread header list, each
 * appended to the base content URI.
 */
package com.quadevan.met.messages;

import android.net.Uri;

import com.quadevan.met.providers.MessagesContentProvider;

public final class MessageUris
{
   public static final Uri headersUri       =
   
        Uri.withAppendedPath(MessagesContentProvider.CONTENT_URI, "headers");
    
    public static final Uri headerListUri   =
    
        Uri.withAppendedPath(MessagesContentProvider.CONTENT_URI, "headerlist");

    public static final Uri headerListUnreadUri   =
    
        Uri.withAppendedPath(MessagesContentProvider.CONTENT_URI, "headerlistunread");
}
