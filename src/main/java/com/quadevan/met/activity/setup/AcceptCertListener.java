/*
 * Positive button handler of the certificate dialog: it trusts the first certificate of the shown
 * chain, which then restarts the account check.
 */
package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

final class AcceptCertListener
  implements DialogInterface.OnClickListener
{
  final CertificateDialog owner;

  AcceptCertListener(CertificateDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.activity.trustCertificate(this.owner.certificates[0]);
  }
}
