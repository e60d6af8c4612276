package com.galmelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * A stand-in for the game's sign-in service, for local runs and tests. It listens on loopback and
 * answers the client's GET /datacenter/userCenter.php?do=... requests (login.ApiRequest) with
 * "key:value" records joined by "</br>", keeping the accounts in memory. Its server list has one
 * open server: the game server (or its stand-in) at the host and port given to start().
 */
public final class SignInServer {
	static final String PATH = "/datacenter/userCenter.php";
	static final String SERVER_ID = "1";
	// Handshake bytes 0 and 1 the client sends on connect (SocketClient's own defaults).
	static final int AUTH_CODE1 = 89;
	static final int AUTH_CODE2 = 102;

	private final HttpServer server;
	private final String gameHost;
	private final int gamePort;
	// user_id -> { password, super password }
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final SecureRandom random = new SecureRandom();
	private int nextAutoId = 10000;

	private SignInServer(int port, String gameHost, int gamePort) throws IOException {
		this.gameHost = gameHost;
		this.gamePort = gamePort;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** Starts the service on loopback; port 0 takes any free port. */
	public static SignInServer start(int port, String gameHost, int gamePort) throws IOException {
		return new SignInServer(port, gameHost, gamePort);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The client URL-encodes its values in UTF-8, so the raw query is split, then each part decoded.
		Map<String, String> q = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0)
					q.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String body = answer(q.get("do"), q);
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private synchronized String answer(String op, Map<String, String> q) {
		if (op == null)
			return null;
		String userId = value(q, "user_id");
		String[] account = accounts.get(userId);
		switch (op) {
			case "register":
				if (!valid(userId) || !valid(value(q, "password")))
					return records("success", "10016");
				if (account != null)
					return records("success", "10004");
				accounts.put(userId, new String[] { value(q, "password"), value(q, "superpasswd") });
				return records("success", "0");
			case "checkAccount":
				return check(account, value(q, "password"), serverList());
			case "checkDLAccount":
				// The client sends the typed account prefixed "dl_"; the rest names an account here.
				if (!userId.startsWith("dl_"))
					return records("success", "10020");
				return check(accounts.get(userId.substring(3)), value(q, "password"), serverList());
			case "autoCheckAccount":
				return check(account, value(q, "password"),
						records("status", SERVER_ID.equals(value(q, "server_id")) ? "1" : "0"));
			case "all_lines":
				return account == null ? records("success", "10001") : records("success", "0") + "</br>" + serverList();
			case "autoRegister":
				do {
					userId = "u" + nextAutoId++;
				} while (accounts.containsKey(userId));
				String password = String.valueOf(100000 + random.nextInt(900000));
				accounts.put(userId, new String[] { password, "" });
				return records("success", "0", "status", "1", "user_id", userId, "password", password,
						"server_id", SERVER_ID, "ip", gameHost, "port", String.valueOf(gamePort),
						"authenticationCode1", String.valueOf(AUTH_CODE1),
						"authenticationCode2", String.valueOf(AUTH_CODE2));
			case "modifyPassBySuperPs":
				if (account == null)
					return records("success", "10001");
				// flag "2": oldpasswd is the super password; otherwise ("1") the account password.
				String expected = "2".equals(value(q, "flag")) ? account[1] : account[0];
				if (expected.length() == 0 || !expected.equals(value(q, "oldpasswd")))
					return records("success", "10005");
				if (!valid(value(q, "newpassword")))
					return records("success", "10016");
				account[0] = value(q, "newpassword");
				return records("success", "0");
			default:
				return null;
		}
	}

	private static String check(String[] account, String password, String onSuccess) {
		if (account == null)
			return records("success", "10001");
		if (!account[0].equals(password))
			return records("success", "10005");
		return records("success", "0") + "</br>" + onSuccess;
	}

	private String serverList() {
		return records("listNum", "1", "ip_0", gameHost, "port_0", String.valueOf(gamePort),
				"server_id_0", SERVER_ID, "server_nm_0", "Local" + SERVER_ID, "status_0", "1",
				"authenticationCode1_0", String.valueOf(AUTH_CODE1),
				"authenticationCode2_0", String.valueOf(AUTH_CODE2), "serverType_0", "0");
	}

	/** Joins key/value pairs as the client parses them: "k:v" records, "</br>" between, none at the end. */
	private static String records(String... keysAndValues) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			if (i > 0)
				sb.append("</br>");
			sb.append(keysAndValues[i]).append(':').append(keysAndValues[i + 1]);
		}
		return sb.toString();
	}

	private static String value(Map<String, String> q, String key) {
		String v = q.get(key);
		return v == null ? "" : v;
	}

	private static boolean valid(String s) {
		return s.matches("[A-Za-z0-9]{3,15}");
	}
}
