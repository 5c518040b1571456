package com.quadevan.met.imap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class ImapProtocolTest {
    private static ImapProtocol reader(String text) throws Exception {
        final InputStream in = new ByteArrayInputStream(text.replace("\n", "\r\n").getBytes("UTF-8"));
        return new ImapProtocol(new Socket() {
            @Override
            public InputStream getInputStream() {
                return in;
            }
        });
    }

    @Test
    public void tokensListsQuotedAndLiterals() throws Exception {
        ImapProtocol reader = reader("* OK [UIDVALIDITY 42] ok\n"
                + "* LIST (\\HasNoChildren \\NoSelect) \"/\" \"a \\\"b\\\\c\"\n"
                + "* 3 FETCH (UID 7 FLAGS (\\Seen) RFC822.SIZE 5 BODY[] {5}\nhello)\n"
                + "+ idling\n"
                + "a1 NO [ALERT] bad (really)\n");
        ImapResponse ok = reader.readResponse();
        assertNull(ok.tag);
        assertEquals("[UIDVALIDITY", ok.get(1));
        assertEquals("42]", ok.getString(2));

        ImapResponse list = reader.readResponse();
        assertTrue(list.getList(1).hasFlag("\\noselect"));
        assertEquals("a \"b\\c", list.getString(3));

        ImapResponse fetch = reader.readResponse();
        assertFalse(fetch.isComplete());
        ResponseList items = fetch.getListAfter("FETCH");
        assertEquals("7", items.getValue("uid"));
        assertEquals(5, items.getLong("RFC822.SIZE"));
        assertEquals("\\Seen", items.getList("FLAGS").getString(0));
        InputStream literal = items.getLiteral(items.size() - 1);
        assertEquals(5, literal.available());
        assertEquals("hel", new String(IOUtils.toByteArray(literal, 3), "UTF-8"));
        assertFalse(fetch.readMore());
        try {
            items.getLong("MODSEQ");
            throw new AssertionError("no NumberFormatException");
        } catch (NumberFormatException expected) {
        }

        ImapResponse continuation = reader.readResponse();
        assertNull(continuation.tag);
        assertEquals("+", continuation.get(0));

        ImapResponse tagged = reader.readResponse();
        assertEquals("a1", tagged.tag);
        assertEquals("[ALERT] bad (really)", tagged.getText());
        assertTrue(ImapProtocol.matches(tagged.get(0), "no"));
    }
}
