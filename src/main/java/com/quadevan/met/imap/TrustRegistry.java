/*
 * Keeps one CertificateTrust for the whole process; MailSync's constructor sets its certificate
 * directory.
 */
package com.quadevan.met.imap;

/**
 * Holds the certificate trust that the SSL connections of all transports use.
 */
public final class TrustRegistry {

    public static final CertificateTrust certificateTrust = new CertificateTrust();
}
