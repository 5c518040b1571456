/*
 * Runs the check of an outgoing server in the background. It builds a connection from the
 * uriToCheck and incomingUri extras and opens it; if the activity still exists and was not
 * cancelled, it reports RESULT_OK and finishes. Opening is the only test made, and a created
 * connection is closed before any listed failure reaches handleError.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.quadevan.contacts.TransportFactory;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.imap.ImapConnection;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

final class OutgoingCheckThread
  extends Thread
{
  final AccountCheckOutgoing activity;

  OutgoingCheckThread(AccountCheckOutgoing activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    ImapConnection connection = null;
    try
    {
      try
      {
        Intent intent = this.activity.getIntent();
        String uri = intent.getStringExtra("uriToCheck");
        String incomingUri = intent.getStringExtra("incomingUri");
        connection = TransportFactory.createOutgoing(uri, incomingUri);
        connection.open();
        if (this.activity.destroyed) {
          return;
        }
        // A cancel does not interrupt open; stopped is looked at only afterwards, and a cancelled
        // check finishes without setting a result.
        if (this.activity.stopped)
        {
          this.activity.finish();
          return;
        }
        // Success carries no extras.
        this.activity.setResult(Activity.RESULT_OK);
        this.activity.finish();
      }
      finally
      {
        // the connection is closed before any error is reported
        if (connection != null) {
          connection.close();
        }
      }
    }
    catch (URISyntaxException | UnsupportedSchemeException | KeyManagementException | IOException | NoSuchAlgorithmException e)
    {
      this.activity.handleError(e);
    }
  }
}
