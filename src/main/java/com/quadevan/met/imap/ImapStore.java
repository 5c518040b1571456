/*
 * Speaks IMAP over the inherited connection to list, select, search, fetch, flag, copy and expunge
 * messages by UID, and to watch a folder with IDLE. connect creates the protocol reader, so
 * connect or login must run before any command. Each command gets a numeric tag from sendCommand.
 * runCommand reads until the tagged reply, lets handleUntagged absorb EXISTS, UIDNEXT and
 * CAPABILITY data into fields, and returns the rest. fetchMessages and fetchRecipients read their
 * own replies so they can stream literals. Folder operations call selectFolder first, which caches
 * the selection and its mode and checks UIDVALIDITY. Idling runs on its own thread under lock and
 * is coordinated through the atomic flags.
 */
package com.quadevan.met.imap;

import com.beetstra.jutf7.CharsetProvider;
import com.quadevan.contacts.AppUtils;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.storage.DeleteListener;
import com.quadevan.met.storage.MessageSaver;
import com.quadevan.met.storage.StreamProcessor;
import com.quadevan.transport.store.FetchedUidStore;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.io.EOLConvertingInputStream;

public final class ImapStore extends ImapConnection implements ImapFolder {

    /**
     * Left part of the URI user info; login sends it without quoting.
     */
    private String             username;

    /**
     * Right part of the URI user info; login escapes it into a quoted string.
     */
    private String             password;

    /**
     * Parser on the socket. Each connect builds a new one, and every reply is read through it.
     */
    private ImapProtocol       reader;

    /**
     * Set by handleUntagged when an untagged CAPABILITY line arrives; login then skips its own
     * CAPABILITY command.
     */
    private boolean            capabilitiesKnown  = false;

    /**
     * Id of the selected folder, or null when none is known: after connect, during a select until
     * it succeeds, and after idling stops. null forces selectFolder to reissue its command.
     */
    private String             selectedFolderId;

    /**
     * Cache filled by listFolders; a refresh clears and refills the same object.
     */
    private FolderList         folders;

    /**
     * Mode of the current selection: true after EXAMINE, false after SELECT.
     */
    private boolean            readOnly;

    /**
     * Last EXISTS count. It starts at 0 and is -1 after selectFolder resets it or when a count
     * does not parse.
     */
    private int                messageCount;

    /**
     * UIDNEXT from the last selection, or -1 after a reset or an unparseable value.
     */
    private int                uidNext;

    /**
     * Next command tag; connect resets it to 1.
     */
    private int                tagCounter;

    /**
     * True when the server's CAPABILITY text contains IDLE; isIdling reports this field.
     */
    private boolean            idleSupported      = false;

    /**
     * True while an IdleRunnable loop runs; setIdle compares the requested state with it.
     */
    protected AtomicBoolean    idling             = new AtomicBoolean(false);

    /**
     * Ends the idle loop; it is checked before each IDLE is issued.
     */
    protected AtomicBoolean    idleStopRequested  = new AtomicBoolean(false);

    /**
     * Makes the change listener fire at most once per idle session; setIdle clears it when idling
     * starts.
     */
    protected AtomicBoolean    idleNotified       = new AtomicBoolean(false);

    /**
     * The idle thread holds this for its whole loop. When setIdle stops idling it takes the lock,
     * which waits until that loop has ended.
     */
    protected ReentrantLock    lock               = new ReentrantLock();

    /**
     * Listener given to setIdle. handleIdleResponse calls it with idleSince on the first change
     * seen while idling.
     */
    private DeleteListener     idleListener       = null;

    /**
     * Time passed to setIdle; it is -1 until idling has been started once.
     */
    private long               idleSince          = -1L;

    /**
     * Modified UTF-7 charset for IMAP mailbox names; decodeAscii uses it to build display names.
     */
    private Charset            charset;

    public ImapStore(URI uri) throws UnsupportedSchemeException {
        super(uri);

        // The user info must be exactly "user:password" (getUserInfo() has already decoded it), so
        // a ':' in either part gives more than two pieces and is rejected.
        String userInfo = uri.getUserInfo();

        if (userInfo != null) {
            String uinfo[] = userInfo.split(":");
            // split drops trailing empty strings, so "user:" yields one piece and is rejected.
            // ":pass" yields two pieces with an empty username.
            if (uinfo.length == 2) {
                username = uinfo[0];
                password = uinfo[1];
            } else {
                throw new UnsupportedSchemeException("IMAP: Strange userinfo");
            }
        } else {
            throw new UnsupportedSchemeException("IMAP: No user info");
        }

        charset = new CharsetProvider().charsetForName("X-RFC-3501");
    }

    /**
     * Turns UID strings into an IMAP sequence set. It parses and sorts them, writes each run of
     * three or more consecutive numbers as first:last, and writes shorter runs as single numbers.
     * Example: {5,1,2,3,7,8} sorts to 1,2,3,5,7,8 and yields "1:3,5,7,8". A duplicate breaks a run
     * and appears twice, so {3,3} gives "3,3". If any string is not a plain number, such as
     * "10:*", the input is joined with commas, unsorted and unchanged.
     */
    private static String toSequenceSet(Collection collection) {
        String sequenceSet = null;
        List uidlist = new ArrayList();
        List outputList = new ArrayList();
        Iterator uidi;
        String uid;

        try {
            uidi = collection.iterator();
            while (uidi.hasNext()) {
                uid = (String)uidi.next();
                uidlist.add(Long.parseLong(uid));
            }
            Collections.sort(uidlist);

            List sequence = new ArrayList();
            // Starting at -1 means the first UID lands in the empty run either way, because
            // flushing an empty sequence adds nothing.
            long last = -1;
            uidi = uidlist.iterator();
            while (uidi.hasNext()) {
                final long current = (Long)uidi.next();
                if (current - last == 1) {
                    sequence.add(Long.toString(current));
                } else {
                    int s = sequence.size();
                    if (s > 2) {
                        outputList.add((String)sequence.get(0)+":"+(String)sequence.get(s - 1));
                    } else {
                        // If s == 1, means this sequence contains just 1 number,
                        // if s == 2, no ranges, still 2 numbers in output list
                        outputList.addAll(sequence);
                    }
                    sequence.clear();
                    sequence.add(Long.toString(current));
                }
                last = current;
            }
            // Flushes the last run; inside the loop a run is written out only when a gap follows
            // it.
            int s = sequence.size();
            if (s > 2) {
                outputList.add((String)sequence.get(0)+":"+
                        (String)sequence.get(s - 1));
            } else {
                outputList.addAll(sequence);
            }

            sequenceSet = AppUtils.joinList(outputList, ",");
        } catch (java.lang.NumberFormatException e) {
            sequenceSet = AppUtils.joinList(collection, ",");
        }

        return sequenceSet;
    }

    /**
     * Sends UID STORE to add (+) or remove (-) flags; the .silent form asks the server not to echo
     * the new flags. Example: "1:3", "\Seen", true gives uid store 1:3 +flags.silent (\Seen). It
     * throws through runCommand unless the tagged reply is OK.
     */
    private void storeFlags(String uids,
                                   String flags, boolean set) throws UnsupportedSchemeException, IOException {

        String command = String.format("uid store %s %sflags.silent (%s)",
                                       uids, (set ? "+" : "-"), flags);
        runCommand(command);
    }

    /**
     * Appends every UID from each untagged SEARCH reply to list, in reply order, without removing
     * duplicates; other responses are ignored.
     */
    @SuppressWarnings("unchecked")
    private static void collectSearchResults(List responses,
            List list) {
        Iterator responsesIterator = responses.iterator();
        ImapResponse resp;
        String uid;
        while (responsesIterator.hasNext()) {
            resp = (ImapResponse)responsesIterator.next();
            if ("SEARCH".equals(resp.get(0))) {
                int s = resp.size();
                for (int i = 1; i < s; i++) {
                    uid = resp.getString(i);
                    list.add(uid);
                }
            }
        }
    }

    /**
     * Issues UID FETCH for uids and streams each returned message to saver, or to processor when
     * saver is null, recording each UID in uidStore when one is given. Returns true when at least
     * one FETCH reply arrived and throws unless the tagged reply is OK. It reads replies itself
     * rather than through readResponses so the body literal can be streamed. Untagged replies
     * other than FETCH are skipped without reaching handleUntagged.
     */
    private boolean fetchMessages(int limit, String uids,
                                         long accountId, Folder folder,
                                         MessageSaver saver,
                                         StreamProcessor processor,
                                         FetchedUidStore uidStore,
                                         long syncTime,
                                         long rowId,
                                         boolean textOnly) throws UnsupportedSchemeException, IOException {
        boolean result = false;

        String fields;
        // limit -1 fetches whole messages, or only the body text when textOnly is set. Any other
        // value fetches only the listed header fields. saveMessage is also told whether limit was
        // -1.
        if (limit==-1) {
           // Get body part
           fields = textOnly ? "body.peek[TEXT]" : "body.peek[]";
        } else {
           // Section names in upper case: some servers only know them so.
           fields = "body.peek[HEADER.FIELDS (from subject reply-to received date " +
                    "to bcc cc message-id in-reply-to list-id sender mime-version " +
                    "content-type)]";
        }

        String command =
            "uid fetch " + uids + " (uid flags rfc822.size " + fields + ")";
        sendCommand(command);

        ImapResponse response;
        String uid;
        long messageSize;

        do {
            response = reader.readResponse();

            // Untagged FETCH replies look like * 12 FETCH (...), so index 1 holds FETCH; the
            // tagged reply ends the loop.
            if (response.tag == null) {
                if (response.get(1).equals("FETCH")) {
                    ResponseList fetchList = (ResponseList)response.getListAfter("FETCH");
                    uid = fetchList.getValue("UID");
                    // Stays -1 when RFC822.SIZE does not parse as a number.
                    messageSize = -1;
                    try {
                        messageSize = fetchList.getLong("RFC822.SIZE");
                    } catch (NumberFormatException e) {

                    }
                    boolean read = false;
                    boolean flagged = false;
                    ResponseList flagsList = fetchList.getList("FLAGS");
                    if (flagsList != null) {
                        int s =  flagsList.size();
                        String flag;
                        for (int i = 0; i < s; i++) {
                           flag = flagsList.getString(i);
                           // Flag names are compared without regard to case; any other flag is
                           // ignored.
                           if (flag.equalsIgnoreCase("\\seen")) {
                              read = true;
                           } else if (flag.equalsIgnoreCase("\\flagged")) {
                              flagged = true;
                           }
                        }
                    }
                    // The requested body section is the last item of the fetch list, a literal,
                    // and it is handed on with line endings converted.
                    InputStream literalStream = fetchList.getLiteral(fetchList.size() - 1);
                    EOLConvertingInputStream bodyStream = new EOLConvertingInputStream(literalStream);
                    if (saver != null) {
                        saver.saveMessage(accountId, folder, uid, bodyStream, limit==-1,
                                read, flagged, messageSize, false);
                    } else if (processor != null) {
                        processor.processStream(rowId, folder, bodyStream, false);
                    }
                    result = true;
                    // The UID is stored with syncTime only after the saver or processor has
                    // returned.
                    if (uidStore != null) {
                       uidStore.insertUid(folder.id, uid, syncTime);
                    }
                }
            }

            while (response.readMore() == true) {
                continue;
            }

        } while (response.tag == null);

        if (response.size() <= 0 || ! response.get(0).equals("OK")) {
            throw new UnsupportedSchemeException("Fetch error. " + response.getText());
        }

        return result;
    }

    /**
     * Tries UID COPY to each destination in order and stops at the first that answers OK, so only
     * one folder receives the copy. A non-OK reply is printed and the next folder is tried; an
     * IOException propagates. Returns false for an empty list or when every destination refused.
     */
    private boolean copyMessages(String uids,
                                    FolderList folders) throws IOException {
        boolean result = false;

        Iterator i = folders.iterator();
        while (i.hasNext() && ! result) {
            Folder folder = (Folder)i.next();
            String escapedName = quote(folder.name);
            String command = String.format("uid copy %s %s",
                                           uids, escapedName);
            try {
                runCommand(command);
                result = true;
            } catch (UnsupportedSchemeException e) {
                e.printStackTrace();
                result = false;
            }
        }

        return result;
    }

    /**
     * Decodes a mailbox name as sent on the wire through the mailbox-name charset. The input comes
     * back unchanged if the US-ASCII conversion throws.
     */
    private String decodeAscii(String ascii) {
        String string = ascii;
        try {
            byte[] bytes = ascii.getBytes("US-ASCII");
            CharBuffer charBuffer = charset.decode(ByteBuffer.wrap(bytes));
            string = charBuffer.toString();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return string;
    }

    /**
     * Asks STATUS for one folder's UIDVALIDITY. In a reply such as * STATUS INBOX (UIDVALIDITY
     * 17), the list is at index 2 and the value at index 1 of that list, giving "17". Throws when
     * no STATUS reply carries a non-empty value.
     */
    private String getUidValidity(String folderPath) throws UnsupportedSchemeException, IOException {
        String result = "";
        List responses;
        String command = "STATUS "+quote(folderPath)+" (UIDVALIDITY)";
        responses = runCommand(command);
        Iterator i = responses.iterator();
        ImapResponse resp;
        while (i.hasNext()) {
            resp = (ImapResponse)i.next();
            if (ImapProtocol.matches(resp.get(0), "STATUS")) {
                ResponseList getRes = resp.getList(2);
                String val = getRes.getString(1);
                if (val != null && val.length() > 0) {
                    result = val;
                    break;
                }
            }
        }

        if (result.equals("")) {
            throw new UnsupportedSchemeException("Error getting uidvalidity from "+responses.toString());
        }

        return result;
    }

    /**
     * Builds an IMAP quoted string. Backslashes are doubled before quotes are escaped, so the
     * backslash added before a quote is not doubled again: a"b\c becomes "a\"b\\c". CR and LF
     * cannot appear in a quoted string, hence the IOException.
     */
    private static String quote(String value) throws IOException {
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IOException("IMAP: line break in quoted string");
        }
        return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Writes one tagged command line and returns the tag, which is the counter value before the
     * increment, so the caller can recognise the matching tagged reply.
     */
    private String sendCommand(final String command) throws IOException {
        final String tag = Integer.toString(tagCounter++);
        writeLine(tag + " " + command);
        return tag;
    }

    /**
     * Sends a command and collects its replies, letting handleUntagged absorb the updates it
     * knows. Throws unless the tagged reply is OK.
     */
    private List runCommand(final String command) throws UnsupportedSchemeException, IOException {
        return readResponses(command, new StoreResponseFilter(this));
    }

    /**
     * Returns the cached list unless it is absent or refresh is set. Otherwise it runs LIST "" *
     * for all mailboxes, skips those flagged \NoSelect, and issues one STATUS per remaining
     * mailbox for its UIDVALIDITY. A failing command throws before the cache is touched, leaving
     * the old list in place.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final FolderList listFolders(boolean refresh) throws UnsupportedSchemeException, IOException {
        if (folders == null || refresh) {

            List folderInfos = new ArrayList();

            final String listCommmand = "LIST \"\" *";

            List responses;

            responses = runCommand(listCommmand);
            Iterator i = responses.iterator();

            ImapResponse resp;
            while (i.hasNext()) {
               resp = (ImapResponse)i.next();
               if (ImapProtocol.matches(resp.get(0), "LIST")) {
                   ResponseList flags = resp.getList(1);
                   if (!flags.hasFlag("\\NoSelect")) {
                       // In * LIST (flags) "/" name, index 1 is the flag list, 2 the delimiter and
                       // 3 the name.
                       String path = resp.getString(3);
                       String uidval = getUidValidity(path);
                       folderInfos.add(new FolderInfo(this, path, flags, uidval));
                   }
               }
            }

            // clear keeps the same FolderList object, so callers holding the earlier result see
            // the refill.
            if (folders == null) {
                folders = new FolderList();
            } else {
                folders.clear();
            }

            int typenum;
            Iterator folderInfosIterator = folderInfos.iterator();
            while (folderInfosIterator.hasNext()) {
                final FolderInfo fi = (FolderInfo)folderInfosIterator.next();
                // The checks run in this order and the first match wins; name tests are prefix
                // tests on the lower-cased full path. Example: INBOX.Trash without a \Trash flag
                // is not taken as trash and falls to type 1. Bin is 4, but Binary is 0.
                String lowerName = fi.name.toLowerCase();
                // Folder types: 1 inbox, 2 sent, 3 spam, 4 trash, 5 drafts, 0 other
                if (fi.flags.hasFlag("\\Sent") || lowerName.startsWith("sent")) {
                    typenum=2;
                } else if (fi.flags.hasFlag("\\Drafts") || lowerName.startsWith("draft")) {
                    typenum=5;
                } else if (fi.flags.hasFlag("\\Trash") ||  lowerName.equals("bin") ||
                           lowerName.startsWith("trash") || lowerName.startsWith("deleted")) {
                    typenum=4;
                } else if (fi.flags.hasFlag("\\Junk") || lowerName.startsWith("spam") || lowerName.startsWith("junk") || lowerName.startsWith("bulk")) {
                    typenum=3;
                } else if (lowerName.equalsIgnoreCase("inbox") || lowerName.startsWith("inbox.")) {
                    typenum=1;
                } else {
                    typenum = 0;
                }

                // The id joins UIDVALIDITY and raw name, such as 17_INBOX, so it changes whenever
                // UIDVALIDITY changes. Both the raw name and its decoded form are passed on.
                folders.add(new Folder(fi.uidValidity+"_"+fi.name, fi.name,
                                   fi.store.decodeAscii(fi.name), typenum));
            }
        }
        return folders;
    }


    /**
     * Selects the folder read-only, runs UID SEARCH UID fromUid toUid and returns the UIDs as a
     * set. toUid is placed after the UID set as more search text, so searchUidsByList passes
     * criteria there: "1:3,5" with "UNSEEN" gives UID SEARCH UID 1:3,5 UNSEEN. An empty toUid is
     * trimmed away. Returns null, not an empty set, when either argument is null or fromUid is
     * empty.
     */
    @Override
    public final Collection searchUids(Folder folder,
            String fromUid,
            String toUid) throws UnsupportedSchemeException, IOException {
        Collection result = null;
        if (fromUid != null && toUid != null && ! "".equals(fromUid)) {
            String command = String.format("UID SEARCH UID %s %s", fromUid, toUid).trim();
            selectFolder(folder, true);
            result = new HashSet();
            List responses = runCommand(command);
            Iterator i = responses.iterator();
            ImapResponse resp;
            String uid;

            while (i.hasNext()) {
                resp = (ImapResponse)i.next();
                if (resp.get(0).equals("SEARCH")) {
                  int s = resp.size();
                  for (int j = 1; j < s; j++) {
                      uid = resp.getString(j);
                      result.add(uid);
                  }
                }
            }
        }
        return result;
    }

    /**
     * Compresses the UID list with toSequenceSet and passes criteria as the trailing search text.
     */
    @Override
    public final Collection searchUidsByList(Folder folder,
                                           Collection uidList,
                                           String criteria) throws UnsupportedSchemeException, IOException {
       return searchUids(folder, toSequenceSet(uidList), criteria);
    }

    /**
     * Sends command under a fresh tag and reads until a tagged reply arrives. Each reply is
     * offered to untaggedHandler and kept if not accepted; the tagged reply is offered and kept
     * the same way. Throws UnsupportedSchemeException with the reply text unless that reply begins
     * with OK.
     */
    @SuppressWarnings("unchecked")
    protected final List readResponses(String command,
            ResponseFilter untaggedHandler) throws UnsupportedSchemeException, IOException {

        ArrayList responses = new ArrayList();
        ImapResponse response;
        ImapResponse lastResponse = null;

        final String tag = sendCommand(command);

        do {
            // A literal still pending at the end of the previous reply is read into a String, in
            // the platform default charset, and put in its place before the next read.
            if (lastResponse != null && ! lastResponse.isComplete()) {
                int lastResponseIndex = lastResponse.size() - 1;
                if (lastResponseIndex >= 0) {
                    Object lastObj = lastResponse.get(lastResponseIndex);
                     if (lastObj instanceof LiteralStream) {
                        LiteralStream lastStream = (LiteralStream)lastObj;
                        int sz = lastStream.available();
                        byte[] literalBuff = new byte[sz];
                        lastStream.read(literalBuff);
                        String literal = new String(literalBuff);
                        lastResponse.set(lastResponseIndex, literal);
                    }
                }
            }
            response = reader.readResponse();

            // While the previous reply is incomplete, a reply carrying some other tag is taken as
            // its continuation. It is appended to that reply and its tag is cleared, which also
            // keeps the loop going.
            if (response.tag != null && !response.tag.equals(tag) && lastResponse != null && !lastResponse.isComplete()) {
                lastResponse.appendResponse(response);
                response.tag = null;
            } else {
                if (untaggedHandler.accept(response) == false) {
                    responses.add(response);
                }
                lastResponse = response;
            }

        } while (response.tag == null);

        if (response.size() <= 0 || ! response.get(0).equals("OK")) {
            throw new UnsupportedSchemeException(response.getText());
        }

        return responses;
    }

    /**
     * Selects read-only, then decides which UIDs to fetch. In delete mode, the server's messages
     * since "since" that are not stored for the folder yet are fetched.
     * Otherwise, if UIDs are already stored, only newer ones are fetched. With none stored, it
     * fetches recent messages plus older unread or flagged ones.
     */
    @Override
    @SuppressWarnings("unchecked")
    public final void syncMessages(long accountId,
            Folder folder, long since, boolean delete,
            int limit, FetchedUidStore uidStore,
            MessageSaver messageSaver) throws UnsupportedSchemeException, IOException {

        List responses;
        String command;

        selectFolder(folder, true);

        // Highest UID stored for the folder. In non-delete mode a negative value takes the branch
        // for a folder with no history.
        int maxUid = uidStore.maxUid(folder.id);
        String uids = "";

        if (delete) {
           ArrayList serverUidList = new ArrayList();
           // IMAP dates are day, English month abbreviation and year, hence Locale.US.
           SimpleDateFormat dfmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
           String stringDate = dfmt.format(new Date(since));
           command = "UID SEARCH SINCE "+stringDate+" UNDELETED";
           responses = runCommand(command);
           collectSearchResults(responses, serverUidList);

           // Leaves the UIDs not stored yet; when none is left there is nothing to fetch.
           messageSaver.removeStoredUids(accountId, folder.id, serverUidList);

           if (serverUidList.size() == 0) {
               return;
           } else {
               uids = toSequenceSet(serverUidList);
           }
        } else {
            if (maxUid >= 0) {
                // A range n:* also matches the highest UID when that is below n. The loop
                // therefore skips UIDs under maxUid: with maxUid 40 and a server reply of SEARCH
                // 38, 38 breaks out and nothing is fetched.
                command = "UID SEARCH UID "+Integer.toString(maxUid + 1) +":* UNDELETED";
                responses = runCommand(command);
                Iterator i = responses.iterator();
                ImapResponse resp;
                searchLoop:
                while (i.hasNext()) {
                    resp = (ImapResponse)i.next();
                    if ("SEARCH".equals(resp.get(0))) {
                        int s = resp.size();
                        for (int j = 1; j < s; j++) {
                            String uidStr = resp.getString(j);
                            if (maxUid >= 0) {
                                try {
                                    // Older uids mean nothing new in this response
                                    if (Integer.parseInt(uidStr) < maxUid) {
                                        // Leaves only this reply's UID loop; later SEARCH replies
                                        // are still scanned.
                                        break;
                                    }
                                } catch (java.lang.NumberFormatException e) {

                                }
                            }
                            boolean exists = uidStore.containsUid(folder.id, uidStr);
                            if (!exists) {
                                // The fetch range starts at this reply's first UID, not at the
                                // missing one, and runs to the end of the mailbox.
                                uids = resp.getString(1)+":*";
                                break searchLoop;
                            }
                        }
                    }
                }
            } else {
                ArrayList serverUidList = new ArrayList();
                SimpleDateFormat dfmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
                String stringDate = dfmt.format(new Date(since));
                command = "UID SEARCH SINCE "+stringDate+" UNDELETED";
                responses = runCommand(command);
                collectSearchResults(responses, serverUidList);

                // Search keys are combined with AND, and OR takes the next two keys, so this finds
                // undeleted messages before the date that are unseen or flagged. SINCE includes
                // the date and BEFORE excludes it, so the two searches do not overlap.
                command = "UID SEARCH BEFORE "+stringDate+" OR UNSEEN FLAGGED UNDELETED";
                responses = runCommand(command);
                collectSearchResults(responses, serverUidList);

                if (serverUidList.size() == 0) {
                    return;
                } else {
                    uids = toSequenceSet(serverUidList);
                }
            }
        }

        long syncTime;
        if (!uids.equals("")) {
           // freeze date just before fetch is performed
           syncTime = System.currentTimeMillis();
           // The steps run as mark, fetch, then deleteFolder; an exception from fetchMessages
           // skips deleteFolder. uids is empty only when the stored-UID search found nothing new.
           uidStore.markFolderScanned(folder.id);
           fetchMessages(limit, uids, accountId, folder, messageSaver, null, uidStore, syncTime, -1, false);
           uidStore.deleteFolder(folder.id);
        }
    }

    /**
     * Plain SEARCH and FETCH use message sequence numbers, not UIDs. The To header is fetched from
     * the first match of the last three months through the end of the mailbox, and each value is
     * passed to addRecipient.
     */
    @Override
    public final void fetchRecipients(Folder folder,
            MessageSaver messageSaver) throws UnsupportedSchemeException, IOException {
        List responses;

        selectFolder(folder, true);

        Calendar cal = Calendar.getInstance();
        final int months = -3;
        cal.add(Calendar.MONTH, months);

        SimpleDateFormat dfmt = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);
        String stringDate = dfmt.format(cal.getTime());

        String command = String.format("search since %s", stringDate);

        responses = runCommand(command);

        ImapResponse response;
        Iterator i = responses.iterator();
        String fetchCommand = "";
        while (i.hasNext()) {
            response = (ImapResponse)i.next();
            // Only the first SEARCH number is used. FETCH then covers it through the last message,
            // so every later message is included whether or not it matched.
            if ("SEARCH".equals(response.get(0)) && response.size() > 1) {
                fetchCommand = String.format("fetch %s:* (body.peek[header.fields (to)])", response.getString(1));
                break;
            }
        }

        String email;
        ImapResponse fetchResponse;
        ResponseList fetchList;
        if (!fetchCommand.equals("")) {
           // Replies are read here rather than through readResponses so header literals can be
           // streamed; non-FETCH untagged replies do not reach handleUntagged.
           sendCommand(fetchCommand);
           do {
            fetchResponse = reader.readResponse();

            if (fetchResponse.tag == null) {
                if (fetchResponse.get(1).equals("FETCH")) {
                    fetchList = (ResponseList)fetchResponse.getListAfter("FETCH");
                    InputStream headerStream = fetchList.getLiteral(fetchList.size() - 1);

                    email = IOUtils.toString(new EOLConvertingInputStream(headerStream));
                    // The prefix test is case-sensitive, so a header written as TO: or an empty
                    // section is skipped. Everything after the prefix, line endings included, goes
                    // to addRecipient.
                    if (email.startsWith("To: ")) {
                       email = email.substring(4);
                       messageSaver.addRecipient(email);
                    }
                }
            }

            while (fetchResponse.readMore() == true) {
                continue;
            }

           } while (fetchResponse.tag == null);

          if (fetchResponse.size() <= 0 || ! fetchResponse.get(0).equals("OK")) {
              throw new UnsupportedSchemeException("Fetch error. " + fetchResponse.getText());
          }
        }
    }

    /**
     * Selects read-write, flags the UIDs \Deleted and runs EXPUNGE, which removes every \Deleted
     * message in the folder, not only these. A null or empty list does nothing.
     */
    @Override
    public final void deleteMessages(Folder folder,
            Collection uidList) throws UnsupportedSchemeException, IOException {
        if (uidList != null && uidList.size() != 0) {
            selectFolder(folder, false);
            String uids = toSequenceSet(uidList);
            storeFlags(uids, "\\Deleted", true);
            runCommand("expunge");
        }
    }

    /**
     * Copies the messages to the first destination that accepts them (see copyMessages), then
     * deletes and expunges as deleteMessages does. With no destinations the messages are deleted
     * without a copy; if every copy fails they stay in place.
     */
    @Override
    public final void moveMessages(Folder folder,
            Collection uidList,
            FolderList dstFolders) throws UnsupportedSchemeException, IOException {
        if (uidList != null && uidList.size() != 0) {
            selectFolder(folder, false);
            String uids = toSequenceSet(uidList);

            boolean result = true;
            if (dstFolders != null && dstFolders.size() > 0) {
                result = copyMessages(uids, dstFolders);
            }

            if (result) {
                storeFlags(uids, "\\Deleted", true);
                runCommand("expunge");
            }
        }
    }

    /**
     * flags goes inside the parentheses as given, so several flags are space-separated, as in
     * \Seen \Flagged. Nothing is sent for an empty UID list or empty flags.
     */
    @Override
    public final void setFlags(Folder folder,
            Collection uidList, String flags,
            boolean set) throws UnsupportedSchemeException, IOException {
        if (uidList != null && uidList.size() != 0 && flags.length() != 0) {
            selectFolder(folder, false);
            String uids = toSequenceSet(uidList);
            storeFlags(uids, flags, set);
        }
    }

    /**
     * readOnly true opens the folder with EXAMINE; false opens it read-write with SELECT.
     * The command is reissued for a different folder, or when read-write is needed and the current
     * selection is read-only. A read-write selection also serves read-only requests.
     */
    @Override
    public final void selectFolder(Folder folder, boolean readOnly) throws UnsupportedSchemeException, IOException {
        if (selectedFolderId == null || ! selectedFolderId.equals(folder.id) || (this.readOnly != readOnly && this.readOnly)) {
            // State is reset before the command so a failure leaves no folder marked selected and
            // the next call reissues it. messageCount and uidNext are refilled by handleUntagged
            // from the untagged replies.
            selectedFolderId = null;
            messageCount = -1;
            uidNext = -1;
            String escapedName = quote(folder.name);
            String command = String.format("%s %s", (readOnly ? "EXAMINE" : "SELECT"), escapedName);
            List responses = runCommand(command);

            // Find uidvalidity
            Iterator i = responses.iterator();
            ImapResponse resp;
            String uidvalid = null;
            while (i.hasNext()) {
                resp = (ImapResponse)i.next();
                if (resp.tag == null) {
                    if (resp.size() > 1) {
                       Object item = resp.get(1);
                       // A reply such as * OK [UIDVALIDITY 17] has "[UIDVALIDITY" at index 1 and
                       // "17]" at index 2, which becomes "17" once the bracket is removed.
                       if (ImapProtocol.matches("[UIDVALIDITY",item) || ImapProtocol.matches("UIDVALIDITY", item)) {
                          uidvalid = "";
                          if (resp.size() > 2) {
                             uidvalid = resp.getString(2);
                             uidvalid = uidvalid.replace("]","");
                          }
                          // A UIDVALIDITY that differs from folder.idPrefix throws and leaves
                          // the folder unselected; a value-less code compares as "".
                          if (!uidvalid.equals(folder.idPrefix)) {
                              throw new UnsupportedSchemeException(String.format(
                                   "IMAP: folder \"%s\" uidvalidity \"%s\" not equals \"%s\"",folder.name,folder.idPrefix,uidvalid));
                          }
                       }
                    }
                }
            }

            // Reached without any check when no UIDVALIDITY reply came.
            selectedFolderId = folder.id;
            this.readOnly = readOnly;
        }
    }

    /**
     * Streams whole messages to processor, the same as fetchUidsBody with textOnly false.
     */
    @Override
    public final boolean fetchUids(long rowId,
            Folder folder,
            String uids,
            StreamProcessor processor) throws UnsupportedSchemeException, IOException {
        return fetchUidsBody(rowId,folder, uids, processor, false);
    }

    /**
     * Selects read-only and fetches whole messages, or only the text section when textOnly is set,
     * handing each to processor with rowId. No UIDs are recorded. Returns whether any FETCH reply
     * arrived.
     */
    @Override
    public final boolean fetchUidsBody(long rowId,
            Folder folder,
            String uids,
            StreamProcessor processor, boolean textOnly) throws UnsupportedSchemeException, IOException {
            selectFolder(folder, true);
            return fetchMessages(-1, uids,
                   -1, folder, null, processor, null, 0, rowId, textOnly);
    }

    @Override
    public final boolean supportsUids() {
        return true;
    }

    /**
     * Does nothing and returns true when the requested state matches idling. Starting selects the
     * folder read-only, stores listener and time, clears both flags, then starts a new
     * IdleRunnable thread, which sets idling itself. Stopping sets the stop flag before writing
     * DONE, so the loop ends after the tagged reply instead of reissuing IDLE. It then waits on
     * lock for that thread and clears the selection so the next selectFolder reissues its command.
     * Returns false on an IOException; a failed select throws.
     */
    @Override
    public final boolean setIdle(final boolean idling,
                                    final long since,
                                    final Folder folder,
                                    final DeleteListener listener) throws UnsupportedSchemeException {
        boolean result = true;

        if (this.idling.get() != idling) {
           try {
              if (idling) {
                 selectFolder(folder, true);
                 idleSince=since;
                 idleListener = listener;
                 idleStopRequested.set(false);
                 idleNotified.set(false);
                 new Thread(new IdleRunnable(this)).start();
              } else {
                 idleStopRequested.set(true);
                 writeLine("DONE");
                 lock.lock();
                 try {
                    selectedFolderId = null;
                 } finally {
                    lock.unlock();
                 }
             }
           } catch (IOException e) {
               result = false;
           }
        }
        return result;
    }

    /**
     * Acts only when not connected. It opens the connection, restarts tags at 1, builds a new
     * reader on the socket and forgets the selection, since a new session has none.
     */
    @Override
    public final void connect() throws IOException, KeyManagementException, java.security.NoSuchAlgorithmException {
        if (!isConnected()) {
            tagCounter = 1;

            super.connect();

            reader = new ImapProtocol(socket);

            selectedFolderId = null;
        }
    }

    /**
     * With doClose it sends LOGOUT first, printing and ignoring any failure; the connection is
     * closed either way. IdleRunnable passes false after an error.
     */
    public final void logout(boolean doClose) {
        if (doClose) {
            try {
                runCommand("LOGOUT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.close();
    }

    /**
     * Handles replies read during IDLE. EXISTS updates messageCount when its number differs or
     * does not parse, and EXPUNGE always counts as a change. Through idleNotified, the listener
     * hears only of the first change, with idleSince. Example: with a count of 10, EXISTS 11
     * notifies and sets 11; a later EXISTS 12 sets 12 without a call. Both kinds return true,
     * anything else false.
     */
    protected final boolean handleIdleResponse(final ImapResponse resp) {
        final boolean result;

        if (resp != null && resp.size() >= 2) {
            int num;
            String name = resp.getString(1);
            if (ImapProtocol.matches(name, "EXISTS")) {
                num = -1;
                try {
                    num = Integer.parseInt(resp.getString(0));
                } catch (NumberFormatException e) {

                }
                if (num < 0 || messageCount != num) {
                    messageCount = num;

                    if (!idleNotified.get()) {
                       if (idleListener!=null) {
                          idleListener.onMailboxChanged(idleSince);
                       }
                       idleNotified.set(true);
                    }
                }
                result = true;
            } else if (ImapProtocol.matches(name, "EXPUNGE")) {
                if (!idleNotified.get()) {
                  if (idleListener!=null) {
                     idleListener.onMailboxChanged(idleSince);
                  }
                  idleNotified.set(true);
                }
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Absorbs untagged updates during runCommand. EXISTS sets messageCount, or -1 if the number
     * does not parse. UIDNEXT, as in * OK [UIDNEXT 42], sets uidNext to 42 after the bracket is
     * dropped, or -1 if the value does not parse. A CAPABILITY line marks capabilities known and
     * sets idleSupported when its text contains IDLE. These return true and stay out of the
     * results; replies with fewer than two items are never handled.
     */
    protected final boolean handleUntagged(ImapResponse resp) {
        final boolean result;

        if (resp != null && resp.size() >= 2) {
            int num;
            Object check = resp.get(1);
            if (ImapProtocol.matches(check, "EXISTS")) {
                num = -1;
                try {
                    num = Integer.parseInt(resp.getString(0));
                } catch (NumberFormatException e) {

                }
                messageCount = num;
                result = true;
            } else if (ImapProtocol.matches("[UIDNEXT", check) || ImapProtocol.matches("UIDNEXT", check)) {
                if (resp.size() > 2) {
                   try {
                       String val = resp.getString(2);
                       val = val.replace("]","");
                       uidNext = Integer.parseInt(val);
                   } catch (NumberFormatException e) {
                       uidNext = -1;
                   }
                }
                result = true;
            } else if (ImapProtocol.matches(resp.get(0), "CAPABILITY")) {
                capabilitiesKnown = true;
                String caps = resp.toString();
                idleSupported = caps.contains("IDLE");
                result = true;
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }


    @Override
    public final int getType() {
           return 1;
    }

    /**
     * Reports whether the server advertised IDLE, not whether the idle loop is running; the idling
     * field tracks the loop.
     */
    @Override
    public final boolean isIdling() {
        return idleSupported;
    }

    @Override
    public final int getMessageCount() {
       return messageCount;
    }

    @Override
    public final int getUidNext() {
       return uidNext;
    }

    /**
     * Sends LOGOUT, then closes the connection.
     */
    @Override
    public final void close() {
       logout(true);
    }

    /**
     * Connects if needed and reads and discards the server greeting. It then sends LOGIN and, if
     * no CAPABILITY line has been seen, CAPABILITY. A failed LOGIN or CAPABILITY is rethrown with
     * a "Login error." prefix; connection errors propagate unchanged.
     */
    @Override
    public final void login() throws UnsupportedSchemeException, IOException, java.security.KeyManagementException, java.security.NoSuchAlgorithmException {
        connect();

        reader.readResponse();

        String name = username;
        String pass = password;

        try {
            // The regex replacements double each backslash and escape each quote, so a"b\c is sent
            // as "a\"b\\c". The username is sent as is.
            pass = pass.replaceAll("\\\\", "\\\\\\\\");
            pass = pass.replaceAll("\"", "\\\\\"");
            pass = '"' + pass + '"';
            runCommand("LOGIN " + name + " " + pass);
            if (!capabilitiesKnown) {
                runCommand("CAPABILITY");
            }
        } catch (UnsupportedSchemeException e) {
            throw new UnsupportedSchemeException("Login error. " + e.getMessage());
        }

    }


}
