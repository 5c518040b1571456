/*
 * Implements the incoming-store contract over POP3 on an ImapConnection socket. login connects and
 * authenticates with USER and PASS taken from the URI's user info. Every later call that needs
 * messages starts with a fresh UIDL listing that maps uids to this session's message numbers, then
 * uses those numbers for RETR and DELE. Each message is read wholly into memory through
 * readMultiLine. close sends QUIT, which ends the session.
 */
package com.quadevan.met.imap;

import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.storage.DeleteListener;
import com.quadevan.met.storage.MessageSaver;
import com.quadevan.met.storage.StreamProcessor;
import com.quadevan.transport.store.FetchedUidStore;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POP3 client. The mailbox is one folder, the inbox; messages are known by their UIDL and stay on
 * the server until deleteMessages removes them.
 */
public final class Pop3Transport extends ImapConnection implements ImapFolder {

    private final String username;

    private final String password;

    /**
     * The single folder that listFolders returns.
     */
    private final Folder inbox = new Folder("0_INBOX", "INBOX", "Inbox", 1);

    /** Message number by uid, as the last UIDL listed them. */
    private Map<String, Integer> numbers;

    public Pop3Transport(URI uri) throws UnsupportedSchemeException {
        super(uri);
        // The user info must contain exactly one colon; a missing user info, or a password
        // containing a colon, gives a length other than 2 and is refused.
        String[] userInfo = uri.getUserInfo() == null ? new String[0] : uri.getUserInfo().split(":");
        if (userInfo.length != 2) {
            throw new UnsupportedSchemeException("POP3: No user info");
        }
        username = userInfo[0];
        password = userInfo[1];
    }

    /**
     * Sends a command (none for the greeting) and returns the "+OK" line, or throws with the
     * server's error.
     */
    private String command(String command) throws UnsupportedSchemeException, IOException {
        // A null command only reads a reply, which is how the greeting is checked.
        if (command != null) {
            writeLine(command);
        }
        String reply = readLine();
        if (!reply.startsWith("+OK")) {
            // The -ERR prefix is cut so only the server's message is raised; any other line that
            // isn't +OK is raised whole.
            throw new UnsupportedSchemeException(reply.startsWith("-ERR") ? reply.substring(4).trim() : reply);
        }
        return reply;
    }

    /**
     * The lines of a multi-line reply up to the "." line, with the leading dot of stuffed lines
     * taken off, each ended by CRLF.
     */
    private byte[] readMultiLine() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reads one byte at a time into the current line.
        for (int c; (c = input.read()) >= 0; ) {
            line.write(c);
            if (c == '\n') {
                byte[] bytes = line.toByteArray();
                line.reset();
                // A leading dot is dot-stuffing: "..abc\r\n" is stored as ".abc\r\n".
                int skip = bytes[0] == '.' ? 1 : 0;
                // A line of just "." followed by LF or CRLF ends the reply and is not part of the
                // data.
                if (skip == 1 && (bytes.length == 2 || bytes.length == 3 && bytes[1] == '\r')) {
                    return data.toByteArray();
                }
                data.write(bytes, skip, bytes.length - skip);
            }
        }
        // Reached only when the stream ends before the terminating line.
        throw new IOException("Connection closed by " + uri.getHost());
    }

    @Override
    protected void startTls() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Reads the greeting before STLS, which is why login skips it when +tls is set.
        readLine();
        writeLine("STLS");
        String reply = readLine();
        if (!reply.startsWith("+OK")) {
            throw new IOException("STLS refused: " + reply);
        }
        // Unlike the IMAP version, nothing is sent after the handshake.
        secure();
    }

    @Override
    public void login() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException {
        connect();
        try {
            // With +tls, startTls already read the greeting during connect.
            if (!hasFlag("+tls")) {
                command(null);
            }
            command("USER " + username);
            command("PASS " + password);
        } catch (UnsupportedSchemeException e) {
            // Keeps the exception type but prefixes the message; IO and TLS failures pass through
            // unchanged.
            throw new UnsupportedSchemeException("Login error. " + e.getMessage());
        }
    }

    private Map<String, Integer> listUids() throws UnsupportedSchemeException, IOException {
        command("UIDL");
        // Replaced on each call, so getMessageCount follows the latest listing; LinkedHashMap
        // keeps the server's order.
        numbers = new LinkedHashMap<String, Integer>();
        for (String line : new String(readMultiLine(), "UTF-8").split(CRLF)) {
            // A line "1 abc" maps uid abc to message 1; lines with another number of parts are
            // skipped.
            String[] parts = line.trim().split(" ");
            if (parts.length == 2) {
                numbers.put(parts[1], Integer.valueOf(parts[0]));
            }
        }
        return numbers;
    }

    private InputStream retrieve(int number) throws UnsupportedSchemeException, IOException {
        command("RETR " + number);
        // The whole message is buffered in memory, so available() gives its full size.
        return new ByteArrayInputStream(readMultiLine());
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public FolderList listFolders(boolean refresh) {
        FolderList folders = new FolderList();
        folders.add(inbox);
        return folders;
    }

    @Override
    public boolean needsFolderConfiguration() {
        return false;
    }

    @Override
    public void selectFolder(Folder folder, boolean readOnly) {
    }

    /**
     * The uids of the comma-separated list that the server still holds.
     */
    @Override
    public Collection searchUids(Folder folder, String uids, String criteria) throws UnsupportedSchemeException, IOException {
        // Splits on commas without trimming, so the uids must be listed without spaces.
        return searchUidsByList(folder, Arrays.asList(uids.split(",")), criteria);
    }

    @Override
    public Collection searchUidsByList(Folder folder, Collection uids, String criteria) throws UnsupportedSchemeException, IOException {
        // The server's uids in listing order, reduced to those found in the given collection.
        List<String> found = new ArrayList<String>(listUids().keySet());
        found.retainAll(uids);
        return found;
    }

    /**
     * Downloads every message whose uid the store doesn't hold yet; POP3 gives no dates, so
     * since is not used. With delete, the server's uids go through removeStoredUids first.
     */
    @Override
    public void syncMessages(long accountId, Folder folder, long since, boolean delete, int limit, FetchedUidStore uidStore,
            MessageSaver saver) throws UnsupportedSchemeException, IOException {
        Map<String, Integer> uids = listUids();
        if (delete) {
            // The full list of server uids goes to the saver before any message is downloaded.
            saver.removeStoredUids(accountId, folder.id, new ArrayList<String>(uids.keySet()));
        }
        // One timestamp for every uid recorded in this pass.
        long syncTime = System.currentTimeMillis();
        for (Map.Entry<String, Integer> entry : uids.entrySet()) {
            if (!uidStore.containsUid(folder.id, entry.getKey())) {
                InputStream message = retrieve(entry.getValue());
                // Passes limit == -1 as a flag; available() gives the size of the buffered
                // message.
                saver.saveMessage(accountId, folder, entry.getKey(), message, limit == -1, false, false, message.available(), false);
                // The uid is recorded only after saveMessage returns, so a message whose save
                // throws is not marked as fetched.
                uidStore.insertUid(folder.id, entry.getKey(), syncTime);
            }
        }
    }

    @Override
    public void fetchRecipients(Folder folder, MessageSaver saver) {
    }

    @Override
    public boolean fetchUids(long rowId, Folder folder, String uids, StreamProcessor processor) throws UnsupportedSchemeException, IOException {
        return fetchUidsBody(rowId, folder, uids, processor, false);
    }

    /**
     * Streams each message of the comma-separated uids that the server holds into the processor.
     */
    @Override
    public boolean fetchUidsBody(long rowId, Folder folder, String uids, StreamProcessor processor, boolean textOnly)
            throws UnsupportedSchemeException, IOException {
        boolean result = false;
        Map<String, Integer> numbers = listUids();
        for (String uid : uids.split(",")) {
            // Uids the server no longer lists are skipped; the result is true if at least one
            // message was streamed.
            if (numbers.containsKey(uid)) {
                processor.processStream(rowId, folder, retrieve(numbers.get(uid)), false);
                result = true;
            }
        }
        return result;
    }

    @Override
    public void setFlags(Folder folder, Collection uids, String flags, boolean set) {
    }

    @Override
    public void moveMessages(Folder folder, Collection uids, FolderList destinations) {
    }

    /**
     * Marks the messages deleted; the server removes them when close() ends the session.
     */
    @Override
    public void deleteMessages(Folder folder, Collection uids) throws UnsupportedSchemeException, IOException {
        Map<String, Integer> numbers = listUids();
        for (Object uid : uids) {
            if (numbers.containsKey(uid)) {
                // DELE takes the number from the fresh UIDL listing, since message numbers hold
                // only within a session.
                command("DELE " + numbers.get(uid));
            }
        }
    }

    @Override
    public boolean supportsUids() {
        return true;
    }

    @Override
    public boolean setIdle(boolean idling, long since, Folder folder, DeleteListener listener) {
        return false;
    }

    @Override
    public boolean isIdling() {
        return false;
    }

    @Override
    public int getMessageCount() {
        // -1 until a UIDL listing has run in this instance.
        return numbers == null ? -1 : numbers.size();
    }

    @Override
    public int getUidNext() {
        return -1;
    }

    @Override
    public void close() {
        try {
            if (isConnected()) {
                // QUIT is sent only on a live socket, and any failure is ignored so the socket is
                // still closed.
                command("QUIT");
            }
        } catch (Exception e) {
            // closing anyway
        }
        super.close();
    }
}
