/*
 * Limits reads from the shared connection stream to one literal's length, so a consumer can't read
 * into the next response. skipRest drains whatever the consumer left.
 */
package com.quadevan.met.imap;

import java.io.IOException;
import java.io.InputStream;

/**
 * The bytes of one IMAP literal, read straight from the connection; available() is the number of
 * its bytes not read yet.
 */
public final class LiteralStream extends InputStream {

    private final InputStream in;

    private int left;

    LiteralStream(InputStream in, int size) {
        this.in = in;
        this.left = size;
    }

    @Override
    public int read() throws IOException {
        // At the end it returns -1 without touching the underlying stream.
        if (left <= 0) {
            return -1;
        }
        int b = in.read();
        if (b < 0) {
            throw new IOException("IMAP: connection closed inside a literal");
        }
        left--;
        return b;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (left <= 0) {
            return -1;
        }
        // The request is capped at what remains, so the bytes after the literal stay in the
        // connection stream.
        int n = in.read(buffer, offset, Math.min(length, left));
        if (n < 0) {
            throw new IOException("IMAP: connection closed inside a literal");
        }
        left -= n;
        return n;
    }

    @Override
    public int available() {
        return left;
    }

    /**
     * Reads what is left, so the connection stands after the literal.
     */
    void skipRest() throws IOException {
        byte[] buffer = new byte[4096];
        // Loops until read returns -1, which happens once left reaches zero.
        while (read(buffer, 0, buffer.length) > 0) {
            continue;
        }
    }
}
