package com.quadevan.met.storage;

public interface DeleteListener
{
  /**
   * Receives the row id of a deleted message.
   */
  void onDeleted(long rowId);
}
