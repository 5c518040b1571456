/*
 * Builds transport objects from URI strings by scheme. createIncoming maps "imap" and "pop3" to
 * their transport classes, while createOutgoing accepts only "smtp" and also hands the incoming
 * URI to the SMTP transport. Any other scheme raises UnsupportedSchemeException, and malformed
 * strings raise URISyntaxException.
 */
package com.quadevan.contacts;

import com.quadevan.met.imap.ImapConnection;
import com.quadevan.met.imap.ImapFolder;
import com.quadevan.met.imap.ImapStore;
import com.quadevan.met.imap.Pop3Transport;
import com.quadevan.met.imap.SmtpTransport;

import java.net.URI;
import java.net.URISyntaxException;

public final class TransportFactory
{
	public static ImapFolder createIncoming(String uriString) throws UnsupportedSchemeException, URISyntaxException
	{
		URI uri = new URI(uriString);
		String scheme = uri.getScheme();
		ImapFolder transport;
		
		switch (scheme)
		{
		case "imap":
			transport = new ImapStore(uri);
			break;
		case "pop3":
			transport = new Pop3Transport(uri);
			break;
		default:
			throw new UnsupportedSchemeException("No incoming transport for " + scheme);
		}
		
		return transport;
	}
	
	public static ImapConnection createOutgoing(String outgoingUriString, String incomingUriString) throws UnsupportedSchemeException, URISyntaxException
	{
		URI outgoingUri = new URI(outgoingUriString);
		String scheme = outgoingUri.getScheme();

		if (scheme.equals("smtp"))
		{
			// The incoming URI is parsed only once the outgoing scheme is known to be smtp.
			URI incomingUri = new URI(incomingUriString);
			return new SmtpTransport(outgoingUri, incomingUri);
		}
		else
			throw new UnsupportedSchemeException("No outgoing transport for " + scheme);
	}
}
