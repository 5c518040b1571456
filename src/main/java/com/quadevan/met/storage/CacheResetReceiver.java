/*
 * Broadcast receiver bound to one MailSync that drops the owner's cached message builder, body
 * factory and storage provider.
 */
package com.quadevan.met.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Clears the owner's cached objects when a broadcast is received.
 *
 */
final class CacheResetReceiver extends BroadcastReceiver
{
  final MailSync owner;
  
  CacheResetReceiver(final MailSync owner)
  {
    this.owner = owner;
  }
  
  /**
   * Synchronized on the receiver, so two broadcasts never clear the fields at once.
   */
  @Override
  public final synchronized void onReceive(final Context context, final Intent intent)
  {
    this.owner.messageBuilder = null;
    this.owner.bodyFactory = null;
    this.owner.storageProvider = null;
  }
}
