/*
 * Holds one parsed IMAP line, plus the state needed to resume it after a literal: the lists still
 * open, the pending literal and whether the line end was seen. ImapProtocol writes these fields
 * directly, and readMore hands control back to it.
 */
package com.quadevan.met.imap;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One IMAP response. tag is null for an untagged ("*") or continuation ("+") line; "+" then
 * stands as the first item. Parsing stops at a literal, which the caller reads from the stream;
 * readMore() goes on with the rest of the line.
 */
public final class ImapResponse extends ResponseList {

    public String tag;

    private final ImapProtocol protocol;

    /** The lists still open where parsing stopped, innermost first. */
    final Deque<ResponseList> open = new ArrayDeque<ResponseList>();

    /**
     * Set by parse on the line's LF; from then on readMore does nothing.
     */
    boolean complete = false;

    /**
     * The literal that stopped parsing; it is skipped before parsing resumes, so the stream stands
     * past it.
     */
    LiteralStream pending = null;

    ImapResponse(ImapProtocol protocol) {
        this.protocol = protocol;
    }

    public ResponseList getListAfter(String key) {
        return getList(key);
    }

    /**
     * Skips what is left of the pending literal and parses on to the next literal or the end of
     * the line. True while the response is still incomplete.
     */
    public boolean readMore() throws IOException {
        if (complete) {
            return false;
        }
        // Skipping first keeps bytes the caller left unread from being parsed as tokens.
        if (pending != null) {
            pending.skipRest();
            pending = null;
        }
        protocol.parse(this);
        return !complete;
    }

    public boolean isComplete() {
        return complete;
    }

    /**
     * The response text after the status word, e.g. "[ALERT] Wrong password" of "a1 NO [ALERT]
     * Wrong password".
     */
    public String getText() {
        StringBuilder text = new StringBuilder();
        // Starts at 1 because item 0 is the status word; the tag is not among the items.
        for (int i = 1; i < size(); i++) {
            text.append(i > 1 ? " " : "").append(get(i));
        }
        return text.toString();
    }

    /**
     * Adds the items of the line that followed a literal of this response.
     */
    public void appendResponse(ImapResponse rest) {
        // A continuation line's first atom was read as its tag, so it is put back as an item; an
        // empty tag means the line began with a separator.
        if (rest.tag != null && rest.tag.length() > 0) {
            items.add(rest.tag);
        }
        items.addAll(rest.items);
        // Takes over the rest's end state, so a further literal is read through this response.
        complete = rest.complete;
        pending = rest.pending;
    }

    @Override
    public String toString() {
        return (tag == null ? "*" : tag) + " " + super.toString();
    }
}
