/*
 * Base of the mail transports: owns the socket and its buffered input, connects plainly or over
 * TLS, and reads and writes CRLF-terminated lines. open only calls login, and Pop3Transport's
 * login begins with connect. startTls here speaks IMAP and is overridden for POP3. secure() is the
 * shared step that swaps the plain socket for a TLS one.
 */
package com.quadevan.met.imap;

import com.quadevan.contacts.UnsupportedSchemeException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocket;

/**
 * The connection under every mail transport: a plain socket, an SSL one ("+ssl" in the URI
 * fragment) or one upgraded with STARTTLS ("+tls"), checked against TrustRegistry. open() connects
 * and logs in.
 */
public abstract class ImapConnection {

    public static final String CRLF = "\r\n";

    protected final URI uri;

    protected Socket socket;

    protected InputStream input;

    public ImapConnection(URI uri) {
        this.uri = uri;
    }

    protected final boolean hasFlag(String flag) {
        // A plain substring test on the fragment, so "#+ssl+tls" sets both flags.
        return uri.getFragment() != null && uri.getFragment().contains(flag);
    }

    /**
     * The URI's port, else the usual one of its scheme.
     */
    public static int getPort(URI uri) {
        if (uri.getPort() >= 0) {
            return uri.getPort();
        }
        // The same test as hasFlag, repeated here because this method is static.
        boolean ssl = uri.getFragment() != null && uri.getFragment().contains("+ssl");
        switch (uri.getScheme()) {
            case "imap":
                return ssl ? 993 : 143;
            case "pop3":
                return ssl ? 995 : 110;
            default:
                return ssl ? 465 : 25;
        }
    }

    public void open() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException {
        login();
    }

    public abstract void login() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException;

    public void connect() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        if (hasFlag("+ssl")) {
            // The factory is built per host and port so the trust check uses the certificate
            // accepted for exactly this server. startHandshake runs that check now, so a rejected
            // chain throws from connect rather than on the first read.
            socket = TrustRegistry.certificateTrust.socketFactory(uri.getHost(), getPort(uri)).createSocket(uri.getHost(), getPort(uri));
            ((SSLSocket) socket).startHandshake();
        } else {
            socket = new Socket(uri.getHost(), getPort(uri));
        }
        // 60000 ms: a silent server makes reads fail after a minute instead of blocking forever.
        socket.setSoTimeout(60000);
        input = new BufferedInputStream(socket.getInputStream());
        // Runs after input is set, because startTls reads the greeting through readLine.
        if (hasFlag("+tls")) {
            startTls();
        }
    }

    /**
     * IMAP's STARTTLS: the greeting, STARTTLS, the TLS handshake, then a NOOP whose reply stands
     * in for the greeting that login reads next.
     */
    protected void startTls() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        readLine();
        writeLine("0 STARTTLS");
        String reply;
        // Untagged lines before the tagged "0 " reply are skipped.
        while (!(reply = readLine()).startsWith("0 ")) {
            continue;
        }
        if (!reply.toUpperCase().startsWith("0 OK")) {
            throw new IOException("STARTTLS refused: " + reply);
        }
        secure();
        // The NOOP reply is left unread here.
        writeLine("0 NOOP");
    }

    /**
     * Puts TLS over the connected socket.
     */
    protected final void secure() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        // Layers TLS over the existing socket; with autoClose true, closing the TLS socket also
        // closes the plain one.
        socket = TrustRegistry.certificateTrust.socketFactory(uri.getHost(), getPort(uri)).createSocket(socket, uri.getHost(), getPort(uri), true);
        ((SSLSocket) socket).startHandshake();
        // A fresh buffer is needed because the old one wraps the plain stream, which now carries
        // encrypted bytes.
        input = new BufferedInputStream(socket.getInputStream());
    }

    public boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    public final void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    /**
     * Reads one line, without its CRLF.
     */
    protected final String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads byte by byte so nothing past the LF is consumed; "a1 OK\r\n" yields "a1 OK", and a
        // line ended by a bare LF works too.
        while ((c = input.read()) != '\n') {
            if (c < 0) {
                throw new IOException("Connection closed by " + uri.getHost());
            }
            line.write(c);
        }
        // The bytes are decoded together, so multi-byte UTF-8 characters survive.
        String text = line.toString("UTF-8");
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    public final void writeLine(String line) throws IOException {
        // Each line gets CRLF appended and is flushed at once.
        socket.getOutputStream().write((line + CRLF).getBytes("UTF-8"));
        socket.getOutputStream().flush();
    }

    public void close() {
        if (socket != null) {
            try {
                // Errors are ignored; socket and input are not cleared, so isConnected turns false
                // through isClosed.
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
