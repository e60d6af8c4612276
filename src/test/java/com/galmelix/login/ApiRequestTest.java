/*
 * Runs ApiRequest against a local HTTP server that answers every path with the text in body, then
 * checks how getValue reads records from that answer. Each test sets body, builds and starts a
 * request, and blocks until it completes, so each test sees only its own answer. The server's port
 * goes into the galmelix.api property before any request is built.
 */
package com.galmelix.login;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sign-in answer parsing, through a real request to a local server (ApiRequest logs with android.util.Log). */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
	private static HttpServer server;
	/**
	 * Volatile because the server's handler thread reads it while the test thread writes it.
	 */
	private static volatile String body;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 takes a free port, on the loopback interface only.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		System.setProperty("galmelix.api", "http://127.0.0.1:" + server.getAddress().getPort());
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	private static ApiRequest answer(String response) {
		body = response;
		ApiRequest request = new ApiRequest(0);
		// The arguments are fixed; only the answer text differs between tests.
		request.buildUrl("u", "p", "2011", "", "", "", "", "", "", "", "2.0.0.0", "");
		request.start();
		request.waitForCompletion();
		return request;
	}

	@Test(timeout = 30000)
	public void recordsAreKeyValuePairsSplitOnBr() {
		// Keys match case-insensitively and with spaces trimmed. Values lose surrounding spaces
		// and the line break, and a value keeps any colons after the first one.
		ApiRequest r = answer("success:0</br> Status : 1 </br>ip:http://10.0.2.2:80/x\r\n</br>listNum:2");
		assertEquals("0", r.getValue("success"));
		assertEquals("1", r.getValue("status"));
		assertEquals("1", r.getValue("STATUS"));
		assertEquals("http://10.0.2.2:80/x", r.getValue("ip"));
		assertEquals("2", r.getValue("listNum"));
	}

	@Test(timeout = 30000)
	public void aMissingKeyGivesNoDataAndAFinalSeparatorStaysInTheValue() {
		ApiRequest r = answer("success:10001</br>status:1</br>");
		// A key missing from the answer yields the key, a colon and a fixed text, not null.
		assertEquals("port:没有数据", r.getValue("port"));
		// Only separators between records split, so the trailing one stays in the last value.
		assertEquals("1</br>", r.getValue("status"));
	}

	@Test(timeout = 30000)
	public void emptyRecordsDoNotHideTheKeysAfterThem() {
		ApiRequest r = answer("</br>success:0</br></br>status:1");
		assertEquals("0", r.getValue("success"));
		assertEquals("1", r.getValue("status"));
	}
}
