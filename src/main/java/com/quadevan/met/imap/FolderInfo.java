/*
 * Holds one selectable mailbox from a LIST reply, with its raw name, flag list and UIDVALIDITY,
 * while listFolders builds Folder entries.
 */
package com.quadevan.met.imap;

final class FolderInfo {

    final ImapStore store;

    String name;

    ResponseList flags;

    String uidValidity;

    public FolderInfo(ImapStore store, String name, ResponseList flags,
               String uidValidity) {
        this.store = store;
        this.name = name;
        this.flags = flags;
        this.uidValidity = uidValidity;
    }
}
