/*
 * Speaks SMTP over the connection that ImapConnection sets up. login() connects, reads the
 * greeting, sends EHLO and, with "+auth", AUTH PLAIN. send() then runs MAIL FROM, one RCPT TO per
 * recipient, DATA and the message text. Every exchange goes through command(), which skips
 * continuation lines and checks the reply code, throwing UnsupportedSchemeException on any other
 * code. Credentials are chosen once in the constructor, from the outgoing or the incoming URI.
 */
package com.quadevan.met.imap;

import android.util.Base64;

import com.quadevan.contacts.UnsupportedSchemeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.james.mime4j.dom.Message;
import org.apache.james.mime4j.dom.address.AddressList;
import org.apache.james.mime4j.dom.address.Mailbox;
import org.apache.james.mime4j.message.DefaultMessageWriter;

/**
 * SMTP client. Fragment flags of the outgoing URI: "+ssl" or "+tls" for security, "+auth" to log
 * in, "+usein" to log in with the incoming URI's user and password instead of its own.
 */
public final class SmtpTransport extends ImapConnection {

    private final String username;

    private final String password;

    public SmtpTransport(URI outgoingUri, URI incomingUri) {
        super(outgoingUri);
        // With "+usein" the user and password come from the incoming URI, so both servers share
        // one login.
        String userInfo = hasFlag("+usein") ? incomingUri.getUserInfo() : outgoingUri.getUserInfo();
        // The split is at the first colon only: "ann:pa:ss" gives user "ann" and password "pa:ss".
        // With no user info the user is null and the password is empty.
        String[] parts = userInfo == null ? new String[0] : userInfo.split(":", 2);
        username = parts.length > 0 ? parts[0] : null;
        password = parts.length > 1 ? parts[1] : "";
    }

    /**
     * Sends a command (none for the greeting) and returns the last line of the reply, or throws
     * with the reply when its code is not the expected one.
     */
    private String command(String command, int expected) throws UnsupportedSchemeException, IOException {
        if (command != null) {
            writeLine(command);
        }
        String reply;
        // A line such as "250-SIZE" has '-' after its code and announces more lines. The loop
        // stops at the first line without it, such as "250 OK", or at a line of three characters
        // or fewer.
        while ((reply = readLine()).length() > 3 && reply.charAt(3) == '-') {
            continue;
        }
        // This is a prefix test, so an expected 25 accepts any 25x code.
        if (!reply.startsWith(Integer.toString(expected))) {
            throw new UnsupportedSchemeException(reply);
        }
        return reply;
    }

    private String ehlo() throws UnsupportedSchemeException, IOException {
        // The local IP in square brackets serves as the client's name in the greeting.
        return command("EHLO [" + socket.getLocalAddress().getHostAddress() + "]", 250);
    }

    @Override
    protected void startTls() throws IOException, KeyManagementException, NoSuchAlgorithmException {
        try {
            // Reads the greeting, sends EHLO and then asks for STARTTLS. A refusal is turned into
            // an IOException, which MailSync.sync counts as a connection failure (2).
            command(null, 220);
            ehlo();
            command("STARTTLS", 220);
        } catch (UnsupportedSchemeException e) {
            throw new IOException("STARTTLS refused: " + e.getMessage());
        }
        secure();
    }

    @Override
    public void login() throws UnsupportedSchemeException, IOException, KeyManagementException, NoSuchAlgorithmException {
        connect();
        // Under "+tls" the greeting is read by startTls instead of here.
        if (!hasFlag("+tls")) {
            command(null, 220);
        }
        // EHLO is sent here even after the one in startTls, because the session starts over once
        // TLS is on.
        ehlo();
        if (hasFlag("+auth")) {
            // SASL PLAIN credentials are an empty authorization id, the user and the password,
            // each preceded by a NUL byte. NO_WRAP keeps the Base64 on one command line.
            byte[] plain = ("\0" + username + "\0" + password).getBytes("UTF-8");
            try {
                command("AUTH PLAIN " + Base64.encodeToString(plain, Base64.NO_WRAP), 235);
            } catch (UnsupportedSchemeException e) {
                // The "Login error." prefix is what MailSync.sync checks to report result 3
                // instead of 4.
                throw new UnsupportedSchemeException("Login error. " + e.getMessage());
            }
        }
    }

    private static void addAddresses(List<String> recipients, AddressList list) {
        if (list != null) {
            for (Mailbox mailbox : list.flatten()) {
                recipients.add(mailbox.getAddress());
            }
        }
    }

    /**
     * Delivers the message to its To, Cc and Bcc addresses, without its Bcc header, from its
     * first From address (the login when it has none).
     */
    public void send(Message message) throws UnsupportedSchemeException, IOException {
        List<String> recipients = new ArrayList<String>();
        addAddresses(recipients, message.getTo());
        addAddresses(recipients, message.getCc());
        // Duplicates are kept, so an address listed twice gets two RCPT TO commands.
        addAddresses(recipients, message.getBcc());
        if (recipients.isEmpty()) {
            throw new UnsupportedSchemeException("No recipients");
        }
        // The first From mailbox's address is used, or the login user name when the message has no
        // From.
        String from = message.getFrom() == null || message.getFrom().isEmpty() ? username : message.getFrom().get(0).getAddress();
        command("MAIL FROM:<" + from + ">", 250);
        for (String recipient : recipients) {
            // An expected 25 accepts both 250 and 251 replies.
            command("RCPT TO:<" + recipient + ">", 25);
        }
        command("DATA", 354);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        new DefaultMessageWriter().writeMessage(message, text);
        OutputStream out = socket.getOutputStream();
        boolean inHeader = true;
        boolean skipping = false;
        // ISO-8859-1 maps each byte to one char and back unchanged, so the bytes sent equal those
        // the writer produced. One final line break is removed, because split with -1 would
        // otherwise yield an empty last element that would go out as an extra blank line.
        String data = text.toString("ISO-8859-1").replaceAll("\r?\n$", "");
        for (String line : data.split("\r?\n", -1)) {
            if (inHeader) {
                // The first blank line ends the header and is itself sent, since skipping is false
                // for it.
                inHeader = line.length() > 0;
                // A Bcc field and its folded continuation lines, which start with a space or a
                // tab, are dropped. skipping carries over only through such continuation lines.
                skipping = line.regionMatches(true, 0, "Bcc:", 0, 4) || skipping && (line.startsWith(" ") || line.startsWith("\t"));
                if (skipping) {
                    continue;
                }
            }
            // A leading dot is doubled so that no body line reads as the end-of-data marker. Every
            // line is sent with CRLF, whatever ending it had before.
            out.write(((line.startsWith(".") ? "." : "") + line + CRLF).getBytes("ISO-8859-1"));
        }
        // Flushing puts the whole body on the wire before the terminating dot is sent through
        // command().
        out.flush();
        command(".", 250);
    }

    @Override
    public void close() {
        try {
            if (isConnected()) {
                // QUIT is sent only on a live connection. Any failure of it is ignored, so
                // super.close always runs.
                command("QUIT", 221);
            }
        } catch (Exception e) {
            // closing anyway
        }
        super.close();
    }
}
