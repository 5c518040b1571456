/*
 * Runs the check of an incoming server URI in the background. It opens the store named by the
 * uriToCheck extra, lists its folders, and returns them as JSON together with a flag telling
 * whether the folders need configuring. After each blocking step it returns quietly if the
 * activity was destroyed, and finishes the activity if the user cancelled. Each listed failure
 * reaches handleError only after the store is closed.
 */
package com.quadevan.met.activity.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;

import com.quadevan.contacts.TransportFactory;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.imap.ImapFolder;
import com.quadevan.transport.store.FolderList;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

final class IncomingCheckThread
  extends Thread
{
  final AccountCheckIncoming activity;

  IncomingCheckThread(AccountCheckIncoming activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    // Background priority keeps this network work below the UI thread.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    ImapFolder store = null;
    try
    {
      try
      {
        store = TransportFactory.createIncoming(this.activity.getIntent().getStringExtra("uriToCheck"));
        
        store.open();
        // destroyed is checked again after each blocking call, so a destroyed activity is given no
        // result and is not finished.
        if (this.activity.destroyed) {
          return;
        }
        if (this.activity.stopped)
        {
          this.activity.finish();
          return;
        }
        FolderList folders = store.listFolders(false);
        if (this.activity.destroyed) {
          return;
        }
        if (this.activity.stopped)
        {
          this.activity.finish();
          return;
        }
        Intent intent = new Intent();
        intent.putExtra("folders", folders.toJson());
        // Both extras go to whoever started the check, which reads them from the result Intent.
        intent.putExtra("configure_folders", store.needsFolderConfiguration());

        this.activity.setResult(Activity.RESULT_OK, intent);
        this.activity.finish();
      }
      finally
      {
        // the connection is closed before any error is reported
        if (store != null) {
          store.close();
        }
      }
    }
    catch (UnsupportedSchemeException | URISyntaxException | KeyManagementException | NoSuchAlgorithmException | IOException e)
    {
      this.activity.handleError(e);
    }
  }
}
