/*
 * Builds JSON batch requests for the remote API and posts them to a single endpoint. Each public
 * call assembles an array of method objects, most starting with a login entry that authenticates
 * the rest. It posts the array through postBatch and scans the returned array by method name. A
 * nonzero result in any entry becomes an UnsupportedSchemeException carrying the server's message
 * and code, which lets callers tell server refusals apart from IOException and JSONException.
 */
package com.quadevan.contacts;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QuadeVanApi {
	// The sign-in server; the system property quadevan.api.url points it elsewhere (a local stand-in).
	private static String API_URL = System.getProperty("quadevan.api.url", "https://www.mailhub.example/perl/mailhub.cgi/batch");

	/**
	 * Requests imap and pop3 settings when includeIncoming is set and smtp when includeSmtp is
	 * set, all in one batch. With both flags false nothing is sent and null is returned. The raw
	 * replies go to TransportConfigParser unchecked.
	 */
	public static TransportConfigParser getTransportConfigs(String domain, boolean includeIncoming, boolean includeSmtp)
			throws IOException, URISyntaxException, JSONException {
		TransportConfigParser result = null;
		JSONArray requests = new JSONArray();
		if (includeIncoming) {
			addTransportConfRequest(requests, "imap", domain);
			addTransportConfRequest(requests, "pop3", domain);
		}
		if (includeSmtp) {
			addTransportConfRequest(requests, "smtp", domain);
		}
		if (requests.length() > 0) {
			JSONArray responses = postBatch(requests);
			result = new TransportConfigParser(responses);
		}
		return result;
	}

	public static String getTrackedAccounts(String login, String password) throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		requests.put(new JSONObject()
				.accumulate("method", "get_hash")
				.accumulate("data", new JSONObject().accumulate("name", "tracked_accounts"))
		);

		JSONArray responses = postBatch(requests);
		for (int index = 0, count = responses.length(); index < count; index++) {
			JSONObject response = responses.getJSONObject(index);
			// The login reply is checked so that a refused sign-in throws instead of yielding an
			// empty list.
			if (response.getString("method").equalsIgnoreCase("login")) {
				checkResult(response);
			} else if (response.getString("method").equalsIgnoreCase("get_hash")) {
				JSONObject data = response.getJSONObject("data");
				if (data != null && data.has("values")) {
					JSONObject values = data.getJSONObject("values");
					if (values != null && values.length() > 0) {
						StringBuilder trackedAccounts = new StringBuilder();

						// Each key is an account name whose value is a JSON string. Only entries
						// whose method is add are kept, joined with commas and lower-cased, which
						// is the format trackAccount and setTrackedAccounts use. An empty hash, or
						// a reply without one, gives "".
						for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
							String accountName = keys.next();
							String jsonstruct = values.getString(accountName);
							if (new JSONObject(jsonstruct).getString("method").equalsIgnoreCase("add")) {
								if (trackedAccounts.length() > 0) {
									trackedAccounts.append(",");
								}
								trackedAccounts.append(accountName);
							}
						}

						return trackedAccounts.toString().toLowerCase();
					}
				}
			}
		}

		return "";
	}

	public static ArrayList<String> sendContacts(String login, String password, ArrayList<ContactInfo> contacts)
			throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		ArrayList<String> aliases = new ArrayList<String>();
		// Aliases are collected as the requests are built, so the returned list holds every alias
		// in the batch; only the login reply is checked afterwards.
		for (ContactInfo contact : contacts) {
			aliases.add(contact.alias);
			JSONObject data = new JSONObject().accumulate("alias", contact.alias);
			if (contact.hasSignificance()) data.accumulate("significance", contact.significance);
			if (contact.hasSysSignificance()) data.accumulate("sys_significance", contact.sysSignificance);
			requests.put(new JSONObject().accumulate("method", "set_contact").accumulate("data", data));
		}

		JSONArray responses = postBatch(requests);
		for (int index = 0, count = responses.length(); index < count; index++) {
			JSONObject response = responses.getJSONObject(index);
			if (response.getString("method").equalsIgnoreCase("login")) {
				checkResult(response);
			}
		}

		return aliases;
	}

	public static void forgotPassword(String login) throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		// Password reset and account creation send no login entry, so they need no credentials.
		requests.put(new JSONObject()
			.accumulate("method", "forgot_password")
			.accumulate("data", new JSONObject().accumulate("email", login).accumulate("lang", "en_EN"))
		);
		checkResponses(postBatch(requests));
	}

	public static void addUserAlias(String login, String password, String alias) throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		requests.put(new JSONObject()
			.accumulate("method", "add_user_alias")
			.accumulate("data", new JSONObject().accumulate("type", "email").accumulate("alias", alias))
		);

		checkResponses(postBatch(requests));
	}

	public static void addUser(String login, String password, String firstname, String lastname)
			throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		requests.put(new JSONObject()
			.accumulate("method", "add_user")
			.accumulate("data", new JSONObject()
					.accumulate("email", login)
					.accumulate("password", password)
					.accumulate("first_name", firstname)
					.accumulate("last_name", lastname)
					.accumulate("lang", "en_EN")
			)
		);
		checkResponses(postBatch(requests));
	}

	public static void setTrackedAccounts(String login, String password, String[] trackedAccounts) throws UnsupportedSchemeException, IOException, JSONException {
		long timestamp = System.currentTimeMillis();
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		JSONObject hashes = new JSONObject();
		for (String trackedAccount : trackedAccounts) {
			// Each account is stored under its own name as a JSON string with one shared
			// timestamp, which is the shape getTrackedAccounts parses back.
			String jsonstruct = String.format(Locale.US, "{\"method\":\"add\",\"name\":\"%s\",\"timestamp\":%d}", trackedAccount, timestamp);
			hashes.accumulate(trackedAccount, jsonstruct);
		}
		requests.put(new JSONObject()
			.accumulate("method", "set_hash")
			.accumulate("data", new JSONObject().accumulate("name", "tracked_accounts").accumulate("values", hashes))
		);
		checkResponses(postBatch(requests));
	}

	/**
	 * Throws on the first entry with a nonzero result, in reply order, so a refused login is
	 * reported before any later entry.
	 */
	private static void checkResponses(JSONArray responses) throws UnsupportedSchemeException, JSONException {
		for (int index = 0, count = responses.length(); index < count; index++) {
			JSONObject response = responses.getJSONObject(index);
			checkResult(response);
		}
	}

	private static void addLoginRequest(JSONArray requests, String login, String password) throws JSONException {
		requests.put(new JSONObject()
			.accumulate("method", "login")
			.accumulate("data", new JSONObject().accumulate("login", login).accumulate("pass", password))
		);
	}

	private static void checkResult(JSONObject response) throws UnsupportedSchemeException, JSONException {
		// A missing result counts as success. Otherwise a reply with errormsg "Not found" and
		// result 4 becomes "Not found (4)", the text getContact matches. A missing errormsg
		// becomes "error".
		int result = response.has("result") ? response.getInt("result") : 0;
		if (result != 0) {
			String errorMessage = response.has("errormsg") ? response.getString("errormsg") : "error";
			throw new UnsupportedSchemeException(String.format(Locale.US, "%s (%d)", errorMessage, result));
		}
	}

	/**
	 * Sends the whole batch as one form field named json, URL-encoded as UTF-8, and parses the
	 * full reply body as a JSON array. setDoOutput makes the connection write a request body, and
	 * the writer is closed before the reply is read.
	 */
	private static JSONArray postBatch(JSONArray requests) throws IOException, JSONException {
		URLConnection conn = new URL(API_URL).openConnection();
		conn.setDoOutput(true);

		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		try {
			writer.write("json=" + URLEncoder.encode(requests.toString(), "UTF-8"));
		} finally {
			writer.close();
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		IOUtils.copy(conn.getInputStream(), output);
		return new JSONArray(output.toString());
	}

	public static void verifyLogin(String login, String password) throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		JSONArray responses = postBatch(requests);

		for (int index = 0, count = responses.length(); index < count; index++) {
			JSONObject response = responses.getJSONObject(index);
			// Returns on the first login reply; a reply array without one throws instead.
			if (response.getString("method").equalsIgnoreCase("login")) {
				checkResult(response);
				return;
			}
		}

		throw new UnsupportedSchemeException("Wrong response from MailHub server");
	}

	public static void changeUserPassword(String login, String prevPassword, String newPassword)
			throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		// The old password both signs in and is repeated inside set_user_password.
		addLoginRequest(requests, login, prevPassword);
		requests.put(new JSONObject()
			.accumulate("method", "set_user_password")
			.accumulate("data", new JSONObject().accumulate("old", prevPassword).accumulate("password", newPassword))
		);

		checkResponses(postBatch(requests));
	}

	private static void addTransportConfRequest(JSONArray requests, String transportType, String domain) throws JSONException {
		// conf_types comes from parsing "[" + transportType + "]", which the lenient org.json
		// parser reads as a one-element array holding that unquoted word.
		requests.put(new JSONObject()
			.accumulate("method", "get_transport_confs")
			.accumulate("data", new JSONObject()
					.accumulate("domain", domain)
					.accumulate("limit", "1")
					.accumulate("conf_types", new JSONArray("[" + transportType + "]"))
			)
		);
	}

	/**
	 * Sends the request with degree 2 and returns the first get_contact reply whose alias matches
	 * case-insensitively, or null if none does. checkResponses runs first, so any refused entry
	 * throws before parsing.
	 */
	public static ContactInfo fetchContact(String login, String password, String alias) throws UnsupportedSchemeException, IOException, JSONException {
		JSONArray requests = new JSONArray();
		addLoginRequest(requests, login, password);
		requests.put(new JSONObject()
			.accumulate("method", "get_contact")
			.accumulate("data", new JSONObject().accumulate("alias", alias).accumulate("degree", 2))
		);

		JSONArray responses = postBatch(requests);
		checkResponses(responses);

		for (int index = 0, count = responses.length(); index < count; index++) {
			JSONObject response = responses.getJSONObject(index);

			if (!"get_contact".equalsIgnoreCase(response.getString("method"))) continue;

			JSONObject data = response.getJSONObject("data");
			if (!data.getString("alias").equalsIgnoreCase(alias)) continue;

			ContactInfo contactInfo = new ContactInfo(alias);
			// official is reduced to 1 or 0, so any other number counts as not official.
			contactInfo.official = data.has("official") && data.getInt("official") == 1 ? 1 : 0;

			if (data.has("degree")) contactInfo.degree = data.getInt("degree");

			// A significance that is not an int is skipped and stays -1, which hasSignificance
			// reads as no value.
			if (data.has("significance")) {
				try {
					contactInfo.significance = data.getInt("significance");
				} catch (Exception ignore) {
				}
			}

			if (data.has("sys_significance")) {
				try {
					contactInfo.sysSignificance = data.getInt("sys_significance");
				} catch (Exception ignore) {
				}
			}

			return contactInfo;
		}

		return null;
	}
}
