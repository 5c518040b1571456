/*
 * Turns a JSON array of method results into transport URI strings. Only entries whose method is
 * "get_transport_confs" count, and only the first config in each. The first IMAP or POP3 config
 * sets incomingUri, the first SMTP config sets outgoingUri, and later ones for a filled slot are
 * skipped. A slot that no entry supplies stays null, and missing keys or bad values surface as
 * JSONException or URISyntaxException.
 */
package com.quadevan.contacts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TransportConfigParser
{
	public String incomingUri = null, outgoingUri = null;

	TransportConfigParser(JSONArray transportConfigs) throws URISyntaxException, JSONException
	{
		for (int i = 0; i < transportConfigs.length(); i++)
		{
			JSONObject object = transportConfigs.getJSONObject(i);
			
			if (!object.getString("method").equalsIgnoreCase("get_transport_confs"))
				continue;
			
			JSONArray data = object.getJSONArray("data");
			
			if (data.length() == 0)
				continue;
			
			// The first element of data is itself a JSON string that is parsed again; any further
			// elements are ignored.
			JSONObject config = new JSONObject(data.getString(0));
			String confType = config.getString("conf_type");
			
			if (confType.equalsIgnoreCase("imap") || confType.equalsIgnoreCase("pop3"))
			{
				if (incomingUri != null)
					continue;
				
				String flags;
				switch (config.getInt("c_ml_cp_SslType"))
				{
				case 1:
					flags = "+ssl";
					break;
				case 2:
					flags = "+tls";
					break;
				default:
					flags = null;
					break;
				}
				
				URI uri = new URI(confType.toLowerCase(Locale.US), null, config.getString("c_ml_cp_Host"), config.getInt("c_ml_cp_Port"), null, null, flags);
				incomingUri = uri.toString();
			}
			else if (confType.equalsIgnoreCase("smtp"))
			{
				if (outgoingUri != null)
					continue;
				
				String flags;
				switch (config.getInt("sokSMTP_SslType"))
				{
				case 1:
					flags = "+ssl";
					break;
				case 2:
					flags = "+tls";
					break;
				default:
					flags = null;
					break;
				}
				
				// Auth is appended to the flags, so TLS with auth gives "+tls+auth" and auth alone
				// gives "+auth".
				if (config.getBoolean("sokSMTP_Auth"))
					if (flags == null)
						flags = "+auth";
					else
						flags += "+auth";
				
				URI uri = new URI(confType.toLowerCase(Locale.US), null, config.getString("sokSMTP_Host"), config.getInt("sokSMTP_Port"), null, null, flags);
				outgoingUri = uri.toString();
			}
			// if it is not an enumerated transport type, skip
		}
	}
}
