/*
 * Callback that readResponses offers replies to; returning true keeps a reply out of the returned
 * list.
 */
package com.quadevan.met.imap;

public interface ResponseFilter {

  boolean accept(ImapResponse response);

}
