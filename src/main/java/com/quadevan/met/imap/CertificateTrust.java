/*
 * Holds user-accepted server certificates by host and port, and builds TLS socket factories whose
 * check falls back to them when the platform trust store rejects a chain. add and setDirectory
 * fill one synchronized map, which the handshake reads through get. setDirectory both loads stored
 * files and writes out entries added earlier, so it may be called before or after add. File names
 * on disk are the map keys.
 */
package com.quadevan.met.imap;

import com.quadevan.contacts.CertChainException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts, plus the certificates the user accepted for a host and port.
 * Accepted certificates are kept in memory and, once setDirectory is called, as files there.
 */
public final class CertificateTrust {

    /**
     * Keyed by key(host, port); only one certificate is kept per entry.
     */
    private final Map<String, X509Certificate> accepted = new HashMap<String, X509Certificate>();

    /**
     * Null until setDirectory is called; while it is null, save writes nothing.
     */
    private File directory;

    private static String key(String host, int port) {
        // Host case is folded, so "Host" with port 993 gives "host_993"; the same string names the
        // file on disk.
        return host.toLowerCase() + "_" + port;
    }

    /**
     * Keeps the accepted certificates in this folder: those already there are loaded, those
     * accepted before are written.
     */
    public synchronized void setDirectory(File directory) throws IOException, CertificateException {
        this.directory = directory;
        directory.mkdirs();
        File[] files = directory.listFiles();
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        // A null listing is treated as an empty folder.
        for (File file : files == null ? new File[0] : files) {
            InputStream in = new FileInputStream(file);
            try {
                // A file whose content is not an X.509 certificate makes generateCertificate
                // throw, and setDirectory stops there with the directory already set.
                accepted.put(file.getName(), (X509Certificate) factory.generateCertificate(in));
            } finally {
                in.close();
            }
        }
        // Rewrites every entry, including those just loaded, so certificates added before a
        // directory existed reach disk.
        for (Map.Entry<String, X509Certificate> entry : accepted.entrySet()) {
            save(entry.getKey(), entry.getValue());
        }
    }

    private void save(String key, X509Certificate certificate) throws IOException, CertificateException {
        if (directory != null) {
            OutputStream out = new FileOutputStream(new File(directory, key));
            try {
                out.write(certificate.getEncoded());
            } finally {
                out.close();
            }
        }
    }

    public synchronized void add(String host, int port, X509Certificate certificate) throws CertificateException {
        // Stored in memory before the write, so the entry stays usable in this process even when
        // the write fails.
        accepted.put(key(host, port), certificate);
        try {
            save(key(host, port), certificate);
        } catch (IOException e) {
            // Wrapped so that callers handle a single exception type.
            throw new CertificateException(e);
        }
    }

    /**
     * Synchronized like add and setDirectory, so the handshake's lookup sees a consistent map.
     */
    synchronized X509Certificate get(String host, int port) {
        return accepted.get(key(host, port));
    }

    /**
     * Sockets for the host and port whose handshake fails with a CertChainException, carrying the
     * chain, when the server's certificate is neither trusted by the system nor accepted here.
     */
    SSLSocketFactory socketFactory(final String host, final int port) throws KeyManagementException, NoSuchAlgorithmException {
        final X509TrustManager system;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            factory.init((KeyStore) null);
            system = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (KeyStoreException e) {
            throw new KeyManagementException(e);
        }
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // The platform check runs first; an accepted certificate is consulted only
                    // when it fails.
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    X509Certificate trusted = get(host, port);
                    // Only an exact match between the server's first certificate and the one
                    // accepted for this host and port passes; a different certificate is rejected
                    // again.
                    if (trusted == null || chain.length == 0 || !trusted.equals(chain[0])) {
                        // Carries the full chain so the caller can show it and offer add().
                        throw new CertChainException(e.getMessage(), e, chain);
                    }
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers means no client certificate is sent; the null random source selects the
        // default one.
        context.init(null, new TrustManager[] { trustManager }, null);
        return context.getSocketFactory();
    }
}
