/*
 * An in-memory HTTP server on loopback that takes the json field of each POST form and runs the
 * batch in order. It sends back one response per request, each with result 0 or an error code, and
 * any parse failure gives status 400. Users, aliases, hashes, contacts and the transport table
 * live only in this object and are guarded by its lock.
 */
package com.quadevan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the sign-in server that keeps users and their contact priorities (the maker's
 * server cannot be had). An HTTP server on loopback that takes "POST json=<batch>" and answers
 * each method QuadeVanApi sends, with its state in memory. Transport settings come from a table
 * given at start, so that a run can point a domain at a local mail server.
 */
public final class SignInServer implements HttpHandler
{
	private static final class User
	{
		String password;
		final List<String> aliases = new ArrayList<String>();
		final Map<String, JSONObject> hashes = new HashMap<String, JSONObject>();
		final Map<String, JSONObject> contacts = new HashMap<String, JSONObject>();
	}

	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, List<JSONObject>> transports = new HashMap<String, List<JSONObject>>();
	/** The addresses that asked for a password reset, in order. */
	public final List<String> resetRequests = new ArrayList<String>();
	private HttpServer server;

	/**
	 * Serves get_transport_confs for the domain: type "imap", "pop3" or "smtp", sslType 0 none, 1
	 * SSL, 2 STARTTLS.
	 */
	public synchronized SignInServer addTransport(String domain, String type, String host, int port, int sslType, boolean auth)
			throws JSONException
	{
		JSONObject conf = new JSONObject().put("conf_type", type);
		if (type.equalsIgnoreCase("smtp"))
			conf.put("sokSMTP_Host", host).put("sokSMTP_Port", port).put("sokSMTP_SslType", sslType).put("sokSMTP_Auth", auth);
		else
			conf.put("c_ml_cp_Host", host).put("c_ml_cp_Port", port).put("c_ml_cp_SslType", sslType);
		List<JSONObject> list = transports.get(domain.toLowerCase());
		if (list == null)
			transports.put(domain.toLowerCase(), list = new ArrayList<JSONObject>());
		list.add(conf);
		return this;
	}

	/** Listens on 127.0.0.1 (port 0 picks a free one) and returns the URL to give the app. */
	public String start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/batch";
	}

	/** The aliases the user added. */
	public synchronized List<String> aliases(String email)
	{
		return new ArrayList<String>(users.get(email.toLowerCase()).aliases);
	}

	public void stop()
	{
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] answer;
		int status = 200;
		try
		{
			String form = read(exchange.getRequestBody());
			String json = null;
			for (String pair : form.split("&"))
				if (pair.startsWith("json="))
					json = URLDecoder.decode(pair.substring(5), "UTF-8");
			answer = batch(new JSONArray(json)).toString().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			status = 400;
			answer = String.valueOf(e).getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static String read(InputStream in) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);
		return bytes.toString("UTF-8");
	}

	/** Runs the requests in order; every method after login acts for the signed-in user. */
	synchronized JSONArray batch(JSONArray requests) throws JSONException
	{
		JSONArray responses = new JSONArray();
		User user = null;
		for (int i = 0; i < requests.length(); i++)
		{
			JSONObject request = requests.getJSONObject(i);
			String method = request.getString("method");
			JSONObject data = request.optJSONObject("data");
			JSONObject response = new JSONObject().put("method", method).put("result", 0);
			responses.put(response);
			if (method.equals("login"))
			{
				user = users.get(data.getString("login").toLowerCase());
				if (user == null || !user.password.equals(data.getString("pass")))
				{
					user = null;
					error(response, 1, "Wrong login or password");
				}
			}
			else if (method.equals("add_user"))
			{
				String email = data.getString("email").toLowerCase();
				if (users.containsKey(email))
					error(response, 2, "User already exists");
				else
				{
					User added = new User();
					added.password = data.getString("password");
					users.put(email, added);
				}
			}
			else if (method.equals("forgot_password"))
			{
				if (users.containsKey(data.getString("email").toLowerCase()))
					resetRequests.add(data.getString("email"));
				else
					error(response, 4, "Not found");
			}
			else if (method.equals("get_transport_confs"))
				response.put("data", transportConfs(data));
			else if (user == null)
				error(response, 3, "Not logged in");
			else if (method.equals("set_user_password"))
			{
				if (user.password.equals(data.getString("old")))
					user.password = data.getString("password");
				else
					error(response, 1, "Wrong password");
			}
			else if (method.equals("add_user_alias"))
				user.aliases.add(data.getString("alias").toLowerCase());
			else if (method.equals("set_hash"))
			{
				JSONObject values = user.hashes.get(data.getString("name"));
				if (values == null)
					user.hashes.put(data.getString("name"), values = new JSONObject());
				JSONObject given = data.getJSONObject("values");
				for (Iterator keys = given.keys(); keys.hasNext(); )
				{
					String key = (String) keys.next();
					values.put(key, given.get(key));
				}
			}
			else if (method.equals("get_hash"))
			{
				JSONObject values = user.hashes.get(data.getString("name"));
				response.put("data", new JSONObject().put("values", values == null ? new JSONObject() : values));
			}
			else if (method.equals("set_contact"))
			{
				String alias = data.getString("alias").toLowerCase();
				JSONObject contact = user.contacts.get(alias);
				if (contact == null)
					user.contacts.put(alias, contact = new JSONObject().put("alias", alias).put("official", 0));
				for (String key : new String[] { "significance", "sys_significance" })
					if (data.has(key))
						contact.put(key, data.get(key));
			}
			else if (method.equals("get_contact"))
			{
				JSONObject contact = user.contacts.get(data.getString("alias").toLowerCase());
				if (contact == null)
					error(response, 4, "Not found");
				else
					response.put("data", new JSONObject(contact.toString()).put("degree", data.optInt("degree", 0)));
			}
			else
				error(response, 5, "Unknown method");
		}
		return responses;
	}

	private JSONArray transportConfs(JSONObject data) throws JSONException
	{
		JSONArray result = new JSONArray();
		List<JSONObject> list = transports.get(data.getString("domain").toLowerCase());
		JSONArray types = data.getJSONArray("conf_types");
		int limit = data.has("limit") ? data.getInt("limit") : Integer.MAX_VALUE;
		if (list != null)
			for (JSONObject conf : list)
				for (int t = 0; t < types.length() && result.length() < limit; t++)
					if (conf.getString("conf_type").equalsIgnoreCase(types.getString(t)))
						result.put(conf.toString());
		return result;
	}

	private static void error(JSONObject response, int code, String message) throws JSONException
	{
		response.put("result", code).put("errormsg", message);
	}

	/** Runs on its own: java SignInServer [port]; prints the URL to give the app. */
	public static void main(String[] args) throws Exception
	{
		System.out.println(new SignInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}
}
