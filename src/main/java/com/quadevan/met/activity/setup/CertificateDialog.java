/*
 * Runnable posted by AccountCheckActivity.handleError. It builds a text listing of each
 * certificate's subject, its alternative names that match the checked host, and its issuer, then
 * shows it with accept and reject buttons. Accept goes through AcceptCertListener to
 * trustCertificate with the first certificate; reject goes through CancelCertListener, which
 * finishes the activity.
 */
package com.quadevan.met.activity.setup;

import android.content.Context;
import android.net.Uri;

import com.quadevan.contacts.R;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

// Shows the rejected certificate chain and lets the user accept or reject it
final class CertificateDialog
  implements Runnable
{
  final AccountCheckActivity activity;
  final String message;
  final X509Certificate[] certificates;
  final Context context;
  final String title;
  
  CertificateDialog(AccountCheckActivity activity, String message, X509Certificate[] certificates, Context context, String title)
  {
    this.activity = activity;
    this.message = message;
    this.certificates = certificates;
    this.context = context;
    this.title = title;
  }
  
  @Override
  public final void run()
  {
    // The runnable executes later than it was posted, so the activity may already be gone, in
    // which case nothing is shown.
    if (this.activity.destroyed) {
      return;
    }
    // Switches the progress bar out of indeterminate mode while the user decides.
    this.activity.progressBar.setIndeterminate(false);
    StringBuilder msg_builder = new StringBuilder();
    msg_builder.append(this.message).append("\n\nCertificate chain:\n");
    // The checked host is used below to filter the alternative names.
    String str_uri = this.activity.getIntent().getStringExtra("uriToCheck");
    String str_host = Uri.parse(str_uri).getHost();
    for (int i = 0; i < this.certificates.length; i++)
    {
      msg_builder.append("Certificate #").append(i).append("\n");
      msg_builder.append("Subject: ").append(this.certificates[i].getSubjectDN().toString()).append("\n");
      try
      {
        Collection<List<?>> altNames = this.certificates[i].getSubjectAlternativeNames();
        if (altNames != null)
        {
          msg_builder.append("Subject alternative names count: ").append(altNames.size()).append("\n");
          for (List<?> altNameEntry : altNames)
          {
            // Element 0 of each entry is the GeneralName tag and element 1 its value; tags 1, 2, 6
            // and 7 (email, DNS name, URI, IP address) carry String values, and other tags are
            // skipped.
            switch (((Integer)altNameEntry.get(0)).intValue())
            {
            case 1: 
            case 2: 
            case 6: 
            case 7: 
              // only the names that match the checked host are listed
              String altName = (String)altNameEntry.get(1);
              if (altName.equalsIgnoreCase(str_host))
              {
                msg_builder.append("Subject(alt): ").append(altName).append(", ...\n");
              }
              else if (altName.startsWith("*."))
              {
                // The mask *.example.org gives example.org, so the host mail.example.org gets the
                // name listed.
                String domain_from_mask = altName.substring(2);
                if (str_host.endsWith(domain_from_mask)) {
                  msg_builder.append("Subject(alt): ").append(altName).append(", ...\n");
                }
              }
              break;
            default: 
              break;
            }
          }
        }
      }
      catch (Exception e)
      {
        // unreadable alternative names are left out
      }
      msg_builder.append("Issuer: ").append(this.certificates[i].getIssuerDN().toString()).append("\n");
    }
    msg_builder.append("\nYou can accept or reject this certificate");
    
    AccountCheckActivity.buildErrorDialog(this.context, this.title, msg_builder.toString())
        .setPositiveButton(this.activity.getString(R.string.btn_accept), new AcceptCertListener(this))
        .setNegativeButton(this.activity.getString(R.string.btn_reject), new CancelCertListener(this))
        .show();
  }
}
