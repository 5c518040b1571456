package com.quadevan.met.activity.setup;

import android.content.Intent;

import com.quadevan.contacts.TransportFactory;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.imap.ImapConnection;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Opens the outgoing server to check that the connection and login succeed; nothing is sent.
 */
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
    android.os.Process.setThreadPriority(10);
    ImapConnection connection = null;
    try
    {
      try
      {
        Intent intent = this.activity.getIntent();
        String uri = intent.getStringExtra("uriToCheck");
        String incoming_uri = intent.getStringExtra("incomingUri");
        // The incoming URI is passed along with the outgoing one.
        connection = TransportFactory.createOutgoing(uri, incoming_uri);
        connection.open();
        // A destroyed activity is left alone; a stopped one finishes without a result.
        if (this.activity.destroyed) {
          return;
        }
        if (this.activity.stopped)
        {
          this.activity.finish();
          return;
        }
        // Success carries no extras; -1 is RESULT_OK.
        this.activity.setResult(-1);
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
