/*
 * Certificate exception that keeps a certificate chain alongside the message and cause, so
 * catchers can inspect it.
 */
package com.quadevan.contacts;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public final class CertChainException extends CertificateException
{
    public X509Certificate[] chain;

    public CertChainException(String message, Throwable cause, X509Certificate[] chain)
    {
        super(message, cause);

        this.chain = chain;
    }
}
