package com.quadevan.met.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Date;

import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.message.DefaultMessageBuilder;
import org.apache.james.mime4j.message.MessageImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.quadevan.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MessageUtilsTest {
    static Message parse(String text) throws Exception {
        return new DefaultMessageBuilder().parseMessage(new ByteArrayInputStream(text.replace("\n", "\r\n").getBytes("UTF-8")));
    }

    @Test
    public void datesHashesAndThreadKeys() throws Exception {
        Message received = parse("Received: from a by b; Mon, 2 Mar 2020 10:00:00 +0000\n"
                + "Received: from c by d; Tue, 3 Mar 2020 11:00:00 +0000\n"
                + "From: Ann Lee <ann@example.org>\nTo: bob@example.org\nSubject: hi\n\nbody\n");
        assertEquals(Date.UTC(120, 2, 3, 11, 0, 0), MessageUtils.getDateOr(received, 5));
        Message noDate = parse("From: ann@example.org\nReceived: broken\n\nx\n");
        assertEquals(5, MessageUtils.getDateOr(noDate, 5));
        Message dated = parse("From: ann@example.org\nDate: Wed, 4 Mar 2020 12:00:00 +0000\n\nx\n");
        assertEquals(Date.UTC(120, 2, 4, 12, 0, 0), MessageUtils.getDateOr(dated, 5));

        String hash = MessageUtils.buildHash(received);
        assertEquals(hash, MessageUtils.buildHash(parse("Received: from a by b; Mon, 2 Mar 2020 10:00:00 +0000\n"
                + "Received: from c by d; Tue, 3 Mar 2020 11:00:00 +0000\n"
                + "From: Ann  Lee <ann@example.org>\nTo:  bob@example.org\nSubject: other\n\nother\n")));
        assertNotEquals(hash, MessageUtils.buildHash(parse("From: Ann Lee <ann@example.org>\nMessage-ID: <1@x>\n\nx\n")));

        assertEquals("ann@example.org", MessageUtils.getThreadKey(received));
        assertEquals("<list.example.org>", MessageUtils.getThreadKey(parse("From: a@x\nList-Id: <list.example.org>\n\nx\n")));
    }

    @Test
    public void headersAndTextContent() throws Exception {
        Message message = new MessageImpl();
        MessageUtils.setHeader(message, "X-Test", "one");
        MessageUtils.setHeader(message, "X-Test", "two");
        assertEquals("two", AddressFormatter.getHeaderValue(message, "x-test", true, null));
        MessageUtils.setHeader(message, "X-Test", "");
        assertNull(AddressFormatter.getHeaderValue(message, "X-Test", true, null));
        MessageUtils.setTextContent(message, "Grüße\nline <2>");
        assertEquals("Grüße\nline <2>", AddressFormatter.getBodyText(message, false, false));
        assertEquals("Grüße<br>line &lt;2&gt;", AddressFormatter.getBodyText(message, true, true));
    }

    @Test
    public void addressesAndAlternatives() throws Exception {
        Message message = parse("From: =?UTF-8?Q?J=C3=BCrgen?= <jurgen@example.org>\nTo: a@example.org, Bo <b@example.org>\n"
                + "Subject: =?UTF-8?Q?Gr=C3=BC=C3=9Fe?=\n"
                + "Content-Type: multipart/alternative; boundary=XX\n\n--XX\nContent-Type: text/plain\n\nplain text\n"
                + "--XX\nContent-Type: text/html\n\n<p>html <b>text</b></p>\n--XX--\n");
        assertEquals("Jürgen <jurgen@example.org>", AddressFormatter.formatAddresses(message.getFrom()));
        String to = AddressFormatter.formatAddresses(message.getTo());
        assertEquals("a@example.org, Bo <b@example.org>", to);
        assertEquals(2, AddressFormatter.parseAddressList(to).size());
        assertEquals("b@example.org", AddressFormatter.extractAddress("Bo <b@example.org>"));
        assertEquals("Bo", AddressFormatter.extractDisplayName("Bo <b@example.org>"));
        assertEquals("a@example.org", AddressFormatter.extractDisplayName("a@example.org"));
        assertEquals("Grüße", AddressFormatter.getHeaderValue(message, "Subject", true, null));
        assertEquals("plain text", AddressFormatter.getBodyText(message, false, false).trim());
        assertEquals("<p>html <b>text</b></p>", AddressFormatter.getBodyText(message, true, true).trim());
    }

    @Test
    public void headerSavedAndLoadedBack() throws Exception {
        TestSupport.resetSingletons();
        Message message = parse("Received: from a by b; Tue, 3 Mar 2020 11:00:00 +0000\n"
                + "Date: Wed, 4 Mar 2020 12:00:00 +0000\nFrom: Ann Lee <Ann@Example.org>\nTo: bob@example.org\n"
                + "Cc: cy@example.org\nSubject: =?UTF-8?Q?caf=C3=A9?=\nMessage-ID: <m1@example.org>\nIn-Reply-To: <m0@example.org>\n\nx\n");
        MessageHeader header = new MessageHeader(RuntimeEnvironment.getApplication());
        header.loadFromMessage(message, true);
        header.setRead(false);
        long rowId = header.save();
        MessageHeader loaded = new MessageHeader(RuntimeEnvironment.getApplication(), rowId);
        assertEquals(Date.UTC(120, 2, 3, 11, 0, 0), loaded.date);
        assertEquals("café", loaded.subject);
        assertEquals("Ann Lee <Ann@Example.org>", loaded.from);
        assertEquals("cy@example.org", loaded.cc);
        assertEquals(MessageUtils.buildHash(message), loaded.hash);
        assertEquals("<m1@example.org>", loaded.messageIdHeader);
        assertEquals(false, loaded.isRead());
        assertEquals("Ann@Example.org", loaded.getSenderKey());

        MessageHeader list = new MessageHeader(RuntimeEnvironment.getApplication());
        list.loadFromMessage(parse("From: a@example.org\nList-Id: <news.example.org>\n\nx\n"), false);
        assertEquals("<news.example.org>", list.getSenderKey());
    }
}
