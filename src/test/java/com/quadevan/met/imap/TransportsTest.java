package com.quadevan.met.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.quadevan.TestSupport;
import com.quadevan.contacts.CertChainException;
import com.quadevan.contacts.TransportFactory;
import com.quadevan.contacts.UnsupportedSchemeException;
import com.quadevan.met.messages.AddressFormatter;
import com.quadevan.met.storage.MessageSaver;
import com.quadevan.met.storage.StreamProcessor;
import com.quadevan.transport.store.FetchedUidStore;
import com.quadevan.transport.store.Folder;
import com.quadevan.transport.store.FolderList;

import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.message.MessageImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportsTest {
    static final String IMAP = "imap://ann:se%25cret@127.0.0.1:3143";
    static final String POP3 = "pop3://ann:se%25cret@127.0.0.1:3110";
    private GreenMail mail;
    private GreenMailUser user;

    /** Keeps what the store saves: raw text by uid. */
    static final class Saved implements MessageSaver, StreamProcessor {
        final Map<String, String> messages = new LinkedHashMap<String, String>();

        @Override
        public void saveMessage(long accountId, Folder folder, String uid, InputStream body, boolean canCache, boolean read,
                boolean starred, long size, boolean upgrading) throws IOException {
            messages.put(uid, IOUtils.toString(body));
        }

        @Override
        public void removeStoredUids(long accountId, String folderId, List uidList) {
        }

        @Override
        public void addRecipient(String to) {
        }

        @Override
        public void processStream(long rowId, Folder folder, InputStream stream, boolean upgrading) throws IOException {
            messages.put(Long.toString(rowId), IOUtils.toString(stream));
        }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mail = new GreenMail(ServerSetupTest.ALL);
        mail.start();
        user = mail.setUser("ann@example.org", "ann", "se%cret");
    }

    @After
    public void tearDown() {
        mail.stop();
    }

    private void deliver(String subject) {
        GreenMailUtil.sendTextEmail("ann@example.org", "bob@example.org", subject, "text of " + subject, ServerSetupTest.SMTP);
    }

    @Test
    public void checkIncomingServers() throws Exception {
        ImapFolder imap = TransportFactory.createIncoming(IMAP);
        imap.open();
        FolderList folders = imap.listFolders(false);
        assertEquals(1, folders.filterByType(1).size());
        assertTrue(imap.needsFolderConfiguration());
        imap.close();

        ImapFolder pop3 = TransportFactory.createIncoming(POP3);
        pop3.open();
        assertEquals("INBOX", pop3.listFolders(false).getFolder(0).name);
        assertFalse(pop3.needsFolderConfiguration());
        pop3.close();

        for (String uri : new String[] { "imap://ann:wrong@127.0.0.1:3143", "pop3://ann:wrong@127.0.0.1:3110" }) {
            ImapFolder store = TransportFactory.createIncoming(uri);
            try {
                store.open();
                fail("logged in");
            } catch (UnsupportedSchemeException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith("Login error. "));
            } finally {
                store.close();
            }
        }
    }

    @Test
    public void untrustedCertificateUntilAccepted() throws Exception {
        for (String uri : new String[] { "imap://ann:se%25cret@127.0.0.1:3993#+ssl", "pop3://ann:se%25cret@127.0.0.1:3995#+ssl" }) {
            ImapFolder store = TransportFactory.createIncoming(uri);
            try {
                store.open();
                fail("untrusted certificate accepted");
            } catch (SSLException e) {
                CertChainException chain = (CertChainException) e.getCause();
                TrustRegistry.certificateTrust.add("127.0.0.1", Integer.parseInt(uri.substring(uri.lastIndexOf(':') + 1, uri.indexOf('#'))), chain.chain[0]);
            } finally {
                store.close();
            }
            store = TransportFactory.createIncoming(uri);
            store.open();
            assertEquals(1, store.listFolders(true).filterByType(1).size());
            store.close();
        }
    }

    @Test
    public void checkOutgoingServersAndSend() throws Exception {
        ImapConnection plain = TransportFactory.createOutgoing("smtp://127.0.0.1:3025", IMAP);
        plain.open();
        plain.close();
        ImapConnection own = TransportFactory.createOutgoing("smtp://ann:se%25cret@127.0.0.1:3025#+auth", IMAP);
        own.open();
        own.close();
        try {
            ImapConnection wrong = TransportFactory.createOutgoing("smtp://ann:bad@127.0.0.1:3025#+auth", IMAP);
            wrong.open();
            fail("logged in");
        } catch (UnsupportedSchemeException e) {
            assertTrue(e.getMessage().startsWith("Login error. 535"));
        }

        Message message = new MessageImpl();
        message.setFrom(AddressFormatter.parseMailbox("Ann <ann@example.org>"));
        message.setTo(AddressFormatter.parseAddressList("to1@example.org, To Two <to2@example.org>"));
        message.setCc(AddressFormatter.parseAddressList("cc@example.org"));
        message.setBcc(AddressFormatter.parseAddressList("hidden@example.org"));
        message.setSubject("Hello");
        com.quadevan.met.messages.MessageUtils.setTextContent(message, "first line\n.dot line\n");
        SmtpTransport smtp = (SmtpTransport) TransportFactory.createOutgoing("smtp://127.0.0.1:3025#+auth+usein", IMAP);
        smtp.open();
        smtp.send(message);
        smtp.close();
        assertTrue(mail.waitForIncomingEmail(5000, 4));
        MimeMessage[] received = mail.getReceivedMessages();
        assertEquals(4, received.length);
        assertEquals("Hello", received[0].getSubject());
        assertNull(received[0].getHeader("Bcc"));
        assertEquals("first line\r\n.dot line", GreenMailUtil.getBody(received[0]).trim());
        assertEquals("[to1@example.org, hidden@example.org]", Arrays.asList(
                mail.getReceivedMessagesForDomain("to1@example.org")[0].getAllRecipients()[0].toString(),
                mail.getManagers().getUserManager().getUser("hidden@example.org").getEmail()).toString());
    }

    @Test
    public void imapMailboxWork() throws Exception {
        deliver("one");
        deliver("two");
        mail.getManagers().getImapHostManager().createMailbox(user, "Trash");
        ImapStore store = (ImapStore) TransportFactory.createIncoming(IMAP);
        store.open();
        FolderList folders = store.listFolders(true);
        Folder inbox = folders.filterByType(1).getFolder(0);
        FetchedUidStore uids = new FetchedUidStore(RuntimeEnvironment.getApplication(), 7);
        Saved saved = new Saved();
        store.syncMessages(7, inbox, System.currentTimeMillis() - 86400000L, false, -1, uids, saved);
        assertEquals(2, saved.messages.size());
        uids.reload();
        deliver("three");
        Saved more = new Saved();
        store.syncMessages(7, inbox, 0, false, -1, uids, more);
        assertEquals(1, more.messages.size());
        assertTrue(more.messages.values().iterator().next().contains("Subject: three"));

        List<String> all = Arrays.asList(new String[] { "1", "2", "3" });
        assertEquals(3, store.searchUids(inbox, "1:*", "").size());
        store.setFlags(inbox, Collections.singletonList("2"), "\\Flagged", true);
        assertEquals("[2]", store.searchUidsByList(inbox, all, "FLAGGED").toString());
        Saved fetched = new Saved();
        assertTrue(store.fetchUidsBody(42, inbox, "2", fetched, false));
        assertTrue(fetched.messages.get("42").contains("Subject: two"));

        store.moveMessages(inbox, Collections.singletonList("1"), folders.filterByType(4));
        store.deleteMessages(inbox, Collections.singletonList("3"));
        assertEquals("[2]", store.searchUids(inbox, "1:*", "").toString());
        assertEquals(1, mail.getManagers().getImapHostManager().getFolder(user, "Trash").getMessageCount());

        final List<Long> idle = new java.util.ArrayList<Long>();
        assertTrue(store.isIdling());
        store.setIdle(true, 99, inbox, rowId -> { synchronized (idle) { idle.add(rowId); } });
        Thread.sleep(300);
        deliver("four");
        for (int i = 0; i < 50 && idle.isEmpty(); i++) Thread.sleep(100);
        assertEquals("[99]", idle.toString());
        store.setIdle(false, 0, inbox, null);
        assertEquals(2, store.searchUids(inbox, "1:*", "").size());
        store.close();
    }

    @Test
    public void pop3MailboxWork() throws Exception {
        deliver("one");
        deliver("two");
        ImapFolder pop3 = TransportFactory.createIncoming(POP3);
        pop3.open();
        Folder inbox = pop3.listFolders(false).getFolder(0);
        FetchedUidStore uids = new FetchedUidStore(RuntimeEnvironment.getApplication(), 8);
        Saved saved = new Saved();
        pop3.syncMessages(8, inbox, 0, false, -1, uids, saved);
        assertEquals(2, saved.messages.size());
        uids.reload();
        Saved again = new Saved();
        pop3.syncMessages(8, inbox, 0, false, -1, uids, again);
        assertEquals(0, again.messages.size());
        String first = saved.messages.keySet().iterator().next();
        Saved fetched = new Saved();
        assertTrue(pop3.fetchUids(5, inbox, first, fetched));
        assertTrue(fetched.messages.get("5").contains("Subject: one"));
        pop3.deleteMessages(inbox, Collections.singletonList(first));
        pop3.close();
        pop3 = TransportFactory.createIncoming(POP3);
        pop3.open();
        Collection left = pop3.searchUidsByList(inbox, saved.messages.keySet(), null);
        assertEquals(1, left.size());
        pop3.close();
    }
}
