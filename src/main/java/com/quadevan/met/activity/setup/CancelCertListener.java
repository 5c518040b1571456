/*
 * Negative button handler of the certificate dialog: rejecting the chain finishes the whole check
 * activity without trusting anything.
 */
package com.quadevan.met.activity.setup;

import android.content.DialogInterface;

final class CancelCertListener
  implements DialogInterface.OnClickListener
{
  final CertificateDialog owner;

  CancelCertListener(CertificateDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.activity.finish();
  }
}
