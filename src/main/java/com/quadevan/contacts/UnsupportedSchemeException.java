/*
 * Checked exception signalling that no transport exists for a URI scheme.
 */
package com.quadevan.contacts;

public final class UnsupportedSchemeException extends Exception
{
    public UnsupportedSchemeException(String message)
    {
        super(message);
    }
}
