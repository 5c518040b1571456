/*
 * Sorts each processed row id into one of two lists by whether MailSync.SPAM_PATTERN occurs
 * anywhere in its stream; the lists grow across calls for the owner to read.
 */
package com.quadevan.met.storage;

import com.quadevan.transport.store.Folder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Sorts row ids by whether their stream matches the owner's pattern.
 *
 */
public final class StreamClassifier implements StreamProcessor
{
  final MailSync owner;
  List nonMatchingIds;
  List matchingIds;
 
  protected StreamClassifier(MailSync owner)
  {
    this.owner = owner;
    
    nonMatchingIds = new ArrayList();
    matchingIds = new ArrayList();
  }
  
  @Override
  public final void processStream(long rowId, Folder folder, InputStream stream, boolean upgrading)
  {
    // A horizon of 0 lets Scanner search the whole stream, which is left open for the caller.
    if ((new Scanner(stream)).findWithinHorizon(MailSync.SPAM_PATTERN, 0) == null)
    {
      nonMatchingIds.add(Long.valueOf(rowId));
    }
    else
    {
      matchingIds.add(Long.valueOf(rowId));
    }
  }
}
