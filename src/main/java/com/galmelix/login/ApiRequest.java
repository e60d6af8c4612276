/*
 * Runs one call to the account service on its own thread and turns the reply into key/value pairs.
 * A caller constructs it with a request type and calls buildUrl to pick the action and fill the
 * query. It then calls start, so run fetches the URL and parses the body, and blocks in
 * waitForCompletion until status says the fetch finished or failed. After that, getValue looks up
 * fields by key, ignoring case. status and parsedPairs are the state shared between the worker
 * thread and the waiting caller.
 */
package com.galmelix.login;

import android.util.Log;

import com.galmelix.markup.ByteQueue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

public final class ApiRequest extends Thread implements Runnable {
	/**
	 * Chooses the action in buildUrl: 0 to 6 each map to one endpoint. Any other value leaves
	 * requestUrl null, so run fails and sets status 1.
	 */
	private int requestType = 0;
	private String requestUrl = "";
	private String[][] parsedPairs = null;
	/**
	 * Stays 0 until run ends, then becomes 2 after a parsed reply or 1 after any exception;
	 * waitForCompletion polls for those two values.
	 */
	private int status = 0;
	private static String apiPath = "/datacenter/userCenter.php?do=";
	/**
	 * Read once from the galmelix.api system property when the class loads, with a built-in host
	 * as the fallback.
	 */
	private static String baseUrl = System.getProperty("galmelix.api", "http://203.0.113.10");
	
	public ApiRequest(int requestType) {
		this.requestType = requestType;
		this.status = 0;
	}

	/**
	 * Cursor and input length used by parseResponse; both are reset at the start of every call.
	 */
	private int parseIndex = 0;
	private int parseLength = 0;
	// Records are separated by "</br>"; each record is a "key:value" pair.
	private void parseResponse(String rawData) {
		Log.d("http", "解码");
		parseLength = rawData.length();
		parseIndex = 0;
		ByteQueue byteQueue = new ByteQueue();
		String segment = "";
		// A '<' that does not start a full separator, or a separator with nothing after it, is
		// copied as ordinary text. So "a:1</br>" yields the single record "a:1</br>", whose value
		// is "1</br>".
		while (parseIndex < parseLength) {
			boolean isEndOfRecord = false;
			int scanIndex = parseIndex;
			if (scanIndex < parseLength && '<' == rawData.charAt(scanIndex)) {
				scanIndex++;
				if (scanIndex < parseLength && '/' == rawData.charAt(scanIndex)) {
					scanIndex++;
					if (scanIndex < parseLength && 'b' == rawData.charAt(scanIndex)) {
						scanIndex++;
						if (scanIndex < parseLength && 'r' == rawData.charAt(scanIndex)) {
							scanIndex++;
							if (scanIndex < parseLength && '>' == rawData.charAt(scanIndex)) {
								scanIndex++;
								if (scanIndex < parseLength) {
									parseIndex = scanIndex;
									isEndOfRecord = true;
								}
							}
						}
					}
				}
			}
			if (isEndOfRecord) {
				byteQueue.add(segment);
				segment = "";
				continue;
			}
			if (parseIndex >= parseLength)
				break;
			char currentChar = rawData.charAt(parseIndex);
			segment = segment + currentChar;
			parseIndex++;
		}
		// The text after the last separator is always added. Input with no separator therefore
		// yields one record, and empty input yields one empty record.
		byteQueue.add(segment);
		String[] recordArray = new String[byteQueue.size()];
		for (int i = 0; i < recordArray.length; i++) {
			recordArray[i] = (String) byteQueue.get(i);
		}
		Log.d("http", "解码结束");
		// Creates one row per record, each holding two nulls. For example, "a:1</br>b: x:y" gives
		// [a,1] and [b,x:y]: each record is split at its first colon and both sides are trimmed. A
		// record without a colon keeps a null key and value, and getValue skips it.
		this.parsedPairs = ((String[][]) Array.newInstance(String.class, new int[] { recordArray.length, 2 }));
		for (int i = 0; i < recordArray.length; i++) {
			if (recordArray[i].indexOf(':') != -1) {
				this.parsedPairs[i][0] = recordArray[i].substring(0, recordArray[i].indexOf(':')).trim();
				this.parsedPairs[i][1] = recordArray[i].substring(recordArray[i].indexOf(':', 0) + 1).trim();
			}
		}
		Log.d("http", "赋值结束");
	}


	/**
	 * Compares the lowercased key with each lowercased stored key and returns the trimmed value of
	 * the first match. A null key, or a lookup made before parsing while parsedPairs is still
	 * null, returns the key plus an error suffix. No match returns the key plus a no-data suffix,
	 * so callers always get a string back.
	 */
	public final String getValue(String key) {
		try {
			key = key.toLowerCase();
		} catch (Exception e) {
			key = key + ":数据异常";
			return key;
		}
		try {
			for (int i = 0; i < this.parsedPairs.length; i++) {
				if (this.parsedPairs[i][0] != null && key.equals(this.parsedPairs[i][0].toLowerCase())) {
					return this.parsedPairs[i][1].trim();
				}
			}
			return key + ":没有数据";
		} catch (Exception e) {
		}
		return key + ":数据异常";
	}

	/**
	 * Only the parameters used by the chosen type are encoded, and encode fails on null, so those
	 * parameters must be non-null; callers pass "" for the rest. For example, type 4 with user "a
	 * b" and product "2011" appends the all_lines action, then &user_id=a+b&product_id=2011.
	 */
	public final void buildUrl(String userId, String password, String productId, String channelId, String flag, String oldPassword, String superPassword, String newPassword, String serverId, String userAgent, String version, String imei) {
		String url = null;
		switch (this.requestType) {
			case 0:
				url = baseUrl + apiPath + "checkAccount" + "&user_id=" + encode(userId) + "&password=" + encode(password) + "&product_id=" + encode(productId) + "&version=" + encode(version);
				break;
			case 1:
				url = baseUrl + apiPath + "register" + "&user_id=" + encode(userId) + "&channel_id=" + encode(channelId) + "&product_id=" + encode(productId) + "&password=" + encode(password) + "&superpasswd=" + encode(superPassword) + "&ua=" + encode(userAgent) + "&version=" + encode(version) + "&imei=" + encode(imei);
				break;
			case 2:
				url = baseUrl + apiPath + "autoRegister" + "&channel_id=" + encode(channelId) + "&product_id=" + encode(productId) + "&ua=" + encode(userAgent) + "&version=" + encode(version) + "&imei=" + encode(imei);
				break;
			case 3:
				url = baseUrl + apiPath + "modifyPassBySuperPs" + "&user_id=" + encode(userId) + "&flag=" + encode(flag) + "&oldpasswd=" + encode(oldPassword) + "&newpassword=" + encode(newPassword) + "&product_id=" + encode(productId);
				break;
			case 4:
				url = baseUrl + apiPath + "all_lines" + "&user_id=" + encode(userId) + "&product_id=" + encode(productId);
				break;
			case 5:
				url = baseUrl + apiPath + "autoCheckAccount" + "&user_id=" + encode(userId) + "&password=" + encode(password) + "&product_id=" + encode(productId) + "&server_id=" + encode(serverId) + "&version=" + encode(version);
				break;
			case 6:
				url = baseUrl + apiPath + "checkDLAccount" + "&user_id=" + encode(userId) + "&password=" + encode(password) + "&product_id=" + encode(productId) + "&ua=" + encode(userAgent) + "&version=" + encode(version) + "&imei=" + encode(imei);
				break;
		}
		this.requestUrl = url;
	}

	// Each value goes into the query URL-encoded in UTF-8, Android's default charset, which the answer is read in.
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sleeps in 500 ms steps, so the caller waits at least that long even when the reply is
	 * instant. It returns true on success, on failure and on interruption alike, so the result
	 * says nothing about the outcome.
	 */
	public final boolean waitForCompletion() {
		try {
			while (true) {
				Thread.sleep(500);
				if (this.status == 2 || this.status == 1)
					break;
			}
			return true;
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Executes on the new thread once start is called; buildUrl must have run first or the URL is
	 * empty or null and status becomes 1.
	 */
	public final void run() {
		try {
			URL url = new URL(this.requestUrl);
			URLConnection connection = url.openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line = "";
			String response = "";
			try {
				// readLine drops line breaks, so lines are joined directly and only the </br>
				// markers split records.
				while ((line = reader.readLine()) != null)
					response = response + line;
			} finally {
				reader.close();
			}
			parseResponse(response);
			// Set only after parsing, so a waiter that sees 2 finds parsedPairs already filled.
			this.status = 2;
		} catch (Exception ex) {
			this.status = 1;
			ex.printStackTrace();
		}
	}
}
