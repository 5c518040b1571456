package com.quadevan.met.storage;

/**
 * Exception for internal error handling
 */
final class SyncException extends Exception
{
  /**
   * Holds the MailSync given at construction. No message or cause is set.
   */
  final MailSync owner;
  
  public SyncException(MailSync owner)
  {
    this.owner = owner;
  }
}
