/*
 * Tokenises IMAP server responses from a socket stream into an ImapResponse tree. readResponse
 * takes the tag from the first token, then parse fills nested lists until the line ends or a
 * literal starts. At a literal, the stream is left at its first byte inside a LiteralStream.
 * ImapResponse.readMore later calls parse again to continue the line. All lookahead relies on
 * BufferedInputStream mark and reset.
 */
package com.quadevan.met.imap;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Reads IMAP responses from a connection: atoms (brackets are plain characters, so
 * "[UIDVALIDITY 5]" gives "[UIDVALIDITY" and "5]"), quoted strings with backslash escapes,
 * parenthesised lists and {n} literals.
 */
public final class ImapProtocol {

    private final InputStream in;

    public ImapProtocol(Socket socket) throws IOException {
        in = new BufferedInputStream(socket.getInputStream());
    }

    /**
     * Case-insensitive equality of two tokens; false when either is not text.
     */
    public static boolean matches(Object token, Object other) {
        return token instanceof String && other instanceof String && ((String) token).equalsIgnoreCase((String) other);
    }

    public ImapResponse readResponse() throws IOException {
        ImapResponse response = new ImapResponse(this);
        // Peeks one byte without consuming it, so the atom reader still receives it.
        in.mark(1);
        int c = read();
        in.reset();
        // A line beginning with a separator is treated as the rest of a line cut by a literal; its
        // empty tag sets it apart from an untagged line's null tag, which appendResponse relies
        // on.
        if (c == ' ' || c == '(' || c == ')' || c == '"' || c == '\r' || c == '\n') {
            // the rest of a line that a literal cut
            response.tag = "";
        } else {
            String first = readAtom(read());
            // "+" is kept as the first item and the tag stays null.
            if (first.equals("+")) {
                response.items.add(first);
            } else if (!first.equals("*")) {
                response.tag = first;
            }
        }
        parse(response);
        return response;
    }

    /**
     * Parses into the response until a literal or the end of the line.
     */
    void parse(ImapResponse response) throws IOException {
        // Resumes inside the innermost list still open, so items after a literal in "(BODY[]
        // {5}...)" land in the same list.
        ResponseList list = response.open.isEmpty() ? response : response.open.peek();
        while (true) {
            int c = read();
            // CR is skipped so that the LF alone ends the line.
            if (c == ' ' || c == '\r') {
                continue;
            } else if (c == '\n') {
                // Lists still unclosed are dropped at the line end.
                response.open.clear();
                response.complete = true;
                return;
            } else if (c == '(') {
                ResponseList nested = new ResponseList();
                list.items.add(nested);
                response.open.push(nested);
                list = nested;
            } else if (c == ')') {
                // A stray ')' with nothing open is ignored.
                if (!response.open.isEmpty()) {
                    response.open.pop();
                }
                list = response.open.isEmpty() ? response : response.open.peek();
            } else if (c == '"') {
                list.items.add(readQuoted());
            } else {
                // A '{' that doesn't start a valid literal header becomes the first byte of an
                // ordinary atom.
                int size = c == '{' ? readLiteralSize() : -1;
                if (size >= 0) {
                    response.pending = new LiteralStream(in, size);
                    list.items.add(response.pending);
                    // Parsing stops so the caller can read the literal's bytes straight from the
                    // stream.
                    return;
                }
                list.items.add(readAtom(c));
            }
        }
    }

    private int read() throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new IOException("IMAP: connection closed");
        }
        return c;
    }

    private String readAtom(int first) throws IOException {
        ByteArrayOutputStream atom = new ByteArrayOutputStream();
        atom.write(first);
        while (true) {
            in.mark(1);
            int c = read();
            // The separator is pushed back so parse sees it; quotes are not separators, so a"b
            // stays one atom.
            if (c == ' ' || c == '(' || c == ')' || c == '\r' || c == '\n') {
                in.reset();
                return atom.toString("UTF-8");
            }
            atom.write(c);
        }
    }

    private String readQuoted() throws IOException {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        while (true) {
            in.mark(1);
            int c = read();
            if (c == '"') {
                return text.toString("UTF-8");
            } else if (c == '\r' || c == '\n') {
                in.reset();
                return text.toString("UTF-8");
            } else if (c == '\\') {
                // The escaped byte is written as is, so \" gives a quote and \\ a backslash.
                c = read();
            }
            text.write(c);
        }
    }

    /**
     * After "{": the size of a literal "{n}" CRLF, or -1 (nothing read) when it is not one.
     */
    private int readLiteralSize() throws IOException {
        // 16 bytes cover up to ten digits, '}', CR and LF, so reset can always undo the attempt.
        in.mark(16);
        int size = 0;
        int digits = 0;
        int c;
        // An eleventh digit stops the loop on a digit, so the check below fails and the input is
        // reset.
        while ((c = read()) >= '0' && c <= '9' && digits < 10) {
            size = size * 10 + (c - '0');
            digits++;
        }
        if (digits > 0 && c == '}' && read() == '\r' && read() == '\n') {
            return size;
        }
        in.reset();
        return -1;
    }
}
