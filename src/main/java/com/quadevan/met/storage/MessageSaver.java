/*
 * The contract DefaultMessageSaver fulfils: store one message from a stream, prune already stored
 * uids from a fetch list, and record a recipient address.
 */
package com.quadevan.met.storage;

import com.quadevan.transport.store.Folder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Receives downloaded messages of a folder.
 *
 */
public interface MessageSaver
{
  void saveMessage(long accountId, Folder folder, String uid, InputStream requestedBody, boolean canCache, boolean headerRead, boolean headerStarred, long headerSize, boolean upgrading) throws IOException;
  void removeStoredUids(long accountId, String folderId, List uidList);
  void addRecipient(String address);
}
