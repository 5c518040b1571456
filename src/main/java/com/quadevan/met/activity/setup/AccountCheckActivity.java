/*
 * Base for the screens that test a server URI. A failure becomes either a certificate
 * accept-or-reject dialog or a plain error dialog. An accepted certificate is stored for the URI's
 * host and port, and the subclass then reruns the check through restartCheck. The cancel button
 * only raises the stopped flag, and any child activity's result is passed straight up.
 */
package com.quadevan.met.activity.setup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quadevan.contacts.CertChainException;
import com.quadevan.contacts.R;
import com.quadevan.met.imap.CertificateTrust;
import com.quadevan.met.imap.ImapConnection;
import com.quadevan.met.imap.TrustRegistry;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

public abstract class AccountCheckActivity extends BaseAccountCheckActivity
  implements View.OnClickListener
{
  protected final void handleError(Throwable error)
  {
    // Only an SSL failure whose direct cause is a CertChainException offers the certificate
    // dialog; every other error becomes a plain error dialog.
    if ((error instanceof SSLException) && (error.getCause() instanceof CertChainException))
    {
      // the innermost cause carries the certificate problem description
      Throwable root_cause = error;
      while (root_cause.getCause() != null) {
        root_cause = root_cause.getCause();
      }
      String cert_error_str = root_cause.getMessage();
      X509Certificate[] chain = ((CertChainException)error.getCause()).chain;
      // Without a chain there is nothing to accept, so only the message is shown.
      if ((chain != null) && (chain.length > 0))
      {
        String title = getString(R.string.dialog_title_cert_error);
        String message = getString(R.string.dialog_cert_error_message_fmt, cert_error_str);
        // The dialog is posted as a Runnable through handler rather than shown here, because the
        // check threads in this package call handleError from their own thread.
        this.handler.post(new CertificateDialog(this, message, chain, this, title));
      }
      else
      {
        showErrorDialog(this, getString(R.string.dialog_title_cert_error), cert_error_str, false);
      }
    }
    else
    {
      String title = getString(R.string.dialog_title_error);
      // An exception without a message falls back to toString, which gives at least its class
      // name.
      String msg = (error.getMessage() == null) ? error.toString() : error.getMessage();
      showErrorDialog(this, title, msg, false);
    }
  }
  
  protected final void trustCertificate(X509Certificate certificate)
  {
    String str_uri = getIntent().getStringExtra("uriToCheck");
    Uri uri = Uri.parse(str_uri);
    CertificateTrust trust = TrustRegistry.certificateTrust;
    try
    {
      // Trust is kept per host and port of the checked URI; a URI without a port gives the one
      // the connection used.
      trust.add(uri.getHost(), ImapConnection.getPort(java.net.URI.create(str_uri)), certificate);
    }
    catch (CertificateException e)
    {
      showErrorDialog(this, getString(R.string.dialog_title_error), e.getMessage(), false);
    }
    // The check reruns even when storing the certificate failed, after the error dialog has been
    // put up.
    restartCheck();
  }
  
  protected abstract void restartCheck();
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Whatever a started activity returns is forwarded unchanged as this screen's own result.
    setResult(resultCode, data);
    finish();
  }
  
  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.cancel:
      // The check threads poll stopped only after each blocking step, so a cancel takes effect at
      // the next check.
      this.stopped = true;
      setStatusText(R.string.ac_setup_account_check_canceling);
      break;
    default:
      break;
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.initViews(savedInstanceState);
    findViewById(R.id.cancel).setOnClickListener(this);
  }
}
