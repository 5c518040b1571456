package com.quadevan.met.imap;

import static org.junit.Assert.assertEquals;

import com.quadevan.TestSupport;
import com.quadevan.contacts.TransportFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * "+tls" upgrades the connection with STARTTLS (GreenMail has no STARTTLS, so a scripted server on
 * loopback plays the server's side, with GreenMail's test certificate).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTlsTest {
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
    }

    /** Answers each line with the reply of the first script entry whose key it starts with. */
    private int serve(final String greeting, final String[][] script) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getClassLoader().getResourceAsStream("greenmail.p12"), "changeit".toCharArray());
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String alias = keys.aliases().nextElement();
        TrustRegistry.certificateTrust.add("127.0.0.1", server.getLocalPort(), (X509Certificate) keys.getCertificate(alias));
        new Thread(() -> {
            try (ServerSocket listening = server; Socket plain = listening.accept()) {
                Socket socket = plain;
                socket.getOutputStream().write((greeting + "\r\n").getBytes("UTF-8"));
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                for (String line; (line = in.readLine()) != null; ) {
                    heard.add((socket instanceof SSLSocket ? "tls " : "") + line);
                    for (String[] entry : script) {
                        if (line.startsWith(entry[0])) {
                            OutputStream out = socket.getOutputStream();
                            out.write((entry[1] + "\r\n").getBytes("UTF-8"));
                            out.flush();
                            if (line.endsWith("STARTTLS") || line.equals("STLS")) {
                                socket = tls.getSocketFactory().createSocket(plain, "127.0.0.1", plain.getPort(), true);
                                ((SSLSocket) socket).setUseClientMode(false);
                                in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                            }
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                heard.add(e.toString());
            }
        }).start();
        return server.getLocalPort();
    }

    @Test
    public void imapSmtpAndPop3UpgradeBeforeTheyLogIn() throws Exception {
        int port = serve("* OK ready", new String[][] { { "0 STARTTLS", "0 OK begin" }, { "0 NOOP", "0 OK noop" },
                { "1 LOGIN", "1 OK logged in" }, { "2 CAPABILITY", "* CAPABILITY IMAP4rev1 IDLE\r\n2 OK done" },
                { "3 LOGOUT", "* BYE\r\n3 OK bye" } });
        ImapFolder imap = TransportFactory.createIncoming("imap://ann:secret@127.0.0.1:" + port + "#+tls");
        imap.open();
        imap.close();
        TestSupport.waitUntil(() -> heard.size() >= 5);
        assertEquals("[0 STARTTLS, tls 0 NOOP, tls 1 LOGIN ann \"secret\", tls 2 CAPABILITY, tls 3 LOGOUT]", heard.toString());

        heard.clear();
        port = serve("220 ready", new String[][] { { "EHLO", "250-hi\r\n250 STARTTLS" }, { "STARTTLS", "220 go" },
                { "AUTH PLAIN", "235 ok" }, { "QUIT", "221 bye" } });
        ImapConnection smtp = TransportFactory.createOutgoing("smtp://ann:secret@127.0.0.1:" + port + "#+tls+auth", "imap://x:y@h");
        smtp.open();
        smtp.close();
        TestSupport.waitUntil(() -> heard.size() >= 5);
        assertEquals("STARTTLS", heard.get(1));
        assertEquals("tls AUTH PLAIN AGFubgBzZWNyZXQ=", heard.get(3));

        heard.clear();
        port = serve("+OK ready", new String[][] { { "STLS", "+OK go" }, { "USER", "+OK" }, { "PASS", "+OK in" }, { "QUIT", "+OK bye" } });
        ImapFolder pop3 = TransportFactory.createIncoming("pop3://ann:secret@127.0.0.1:" + port + "#+tls");
        pop3.open();
        pop3.close();
        TestSupport.waitUntil(() -> heard.size() >= 4);
        assertEquals("[STLS, tls USER ann, tls PASS secret, tls QUIT]", heard.toString());
    }
}
