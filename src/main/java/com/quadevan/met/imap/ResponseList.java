/*
 * Holds one parsed IMAP list as ordered items that callers read by position or by key. A keyed
 * read finds the first item matching the key through indexOf and takes the item right after it, so
 * "(UID 12 FLAGS (\Seen))" gives "12" for UID and a nested ResponseList for FLAGS. getString reads
 * a literal into text only once and stores that text back in its place, so later reads return the
 * same text and the literal's stream is not read again.
 */
package com.quadevan.met.imap;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A parenthesised IMAP list: atoms and quoted strings as String, nested lists as ResponseList,
 * literals as LiteralStream.
 */
public class ResponseList {

    /**
     * Filled elsewhere in the package; getString and toString also cope with null items.
     */
    final List<Object> items = new ArrayList<Object>();

    public final Object get(int index) {
        return items.get(index);
    }

    public final void set(int index, Object value) {
        items.set(index, value);
    }

    public final int size() {
        return items.size();
    }

    /**
     * The item as text; a literal is read to its end.
     */
    public final String getString(int index) {
        Object item = items.get(index);
        if (item instanceof LiteralStream) {
            try {
                LiteralStream literal = (LiteralStream) item;
                // The buffer is sized from available(), and the loop is needed because one read
                // may return fewer bytes than were asked for.
                byte[] bytes = new byte[literal.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += literal.read(bytes, read, bytes.length - read);
                }
                item = new String(bytes, "UTF-8");
                // Once the String replaces the literal, later calls return it directly, and
                // getLiteral returns null for this index from then on.
                items.set(index, item);
            } catch (IOException e) {
                // On a read failure the item stays a literal and the caller gets null.
                return null;
            }
        }
        return item == null ? null : item.toString();
    }

    public final ResponseList getList(int index) {
        Object item = items.get(index);
        return item instanceof ResponseList ? (ResponseList) item : null;
    }

    /**
     * The item after the key, matched case-insensitively: "UID 12" gives "12" for "UID".
     */
    public final String getValue(String key) {
        int index = indexOf(key);
        // A key that is the last item has no value after it and gives null, as an absent key does.
        return index < 0 || index + 1 >= items.size() ? null : getString(index + 1);
    }

    /**
     * Throws NumberFormatException when the key is absent or its value is not a number.
     */
    public final long getLong(String key) {
        return Long.parseLong(getValue(key));
    }

    public final ResponseList getList(String key) {
        int index = indexOf(key);
        return index < 0 || index + 1 >= items.size() ? null : getList(index + 1);
    }

    public final InputStream getLiteral(int index) {
        Object item = items.get(index);
        return item instanceof InputStream ? (InputStream) item : null;
    }

    public final boolean hasFlag(String flag) {
        return indexOf(flag) >= 0;
    }

    /**
     * The first match wins, and -1 means no match; hasFlag and the keyed getters test for that.
     */
    final int indexOf(String key) {
        for (int i = 0; i < items.size(); i++) {
            if (ImapProtocol.matches(items.get(i), key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("(");
        for (Object item : items) {
            // A length above 1 means something past "(" is already written, so only items after
            // the first get a leading space. Literals print as a placeholder, so toString never
            // consumes their streams.
            text.append(text.length() > 1 ? " " : "").append(item instanceof LiteralStream ? "{literal}" : item);
        }
        return text.append(')').toString();
    }
}
