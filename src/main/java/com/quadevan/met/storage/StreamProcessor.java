/*
 * Callback applied to the stream of a stored message, given its row id, folder and an upgrading
 * flag; StreamClassifier implements it.
 */
package com.quadevan.met.storage;

import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.transport.store.Folder;

import java.io.IOException;
import java.io.InputStream;

/**
 * Processes the stream of a stored message.
 *
 */
public interface StreamProcessor
{
  void processStream(final long rowId, final Folder folder, final InputStream stream, final boolean upgrading)
      throws UnsupportedSchemeException, IOException;
}
