package com.quadevan.met.storage;

public interface DeleteListener
{
  /**
   * Receives the time the IDLE session watches from, when its mailbox changed.
   */
  void onMailboxChanged(long since);
}
