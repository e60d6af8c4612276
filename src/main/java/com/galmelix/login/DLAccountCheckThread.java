/*
 * Sends the type 6 account check from a background thread; unlike type 0, it also carries the user
 * agent and IMEI. It blocks until the request ends, then gives the request and all its inputs to
 * LoginHandler.onDLAccountCheckResult on this thread.
 */
package com.galmelix.login;

final class DLAccountCheckThread extends Thread {
	private final String userAgent;
	private final String password;
	private final String imei;
	private final String version;
	private final String userId;

	DLAccountCheckThread(String userId, String password,
			String userAgent, String version, String imei) {
		this.userId = userId;
		this.password = password;
		this.userAgent = userAgent;
		this.version = version;
		this.imei = imei;
	}

	public void run() {
		ApiRequest request = new ApiRequest(6);
		request.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", "", this.userAgent, this.version, this.imei);
		request.start();
		request.waitForCompletion();
		LoginHandler.onDLAccountCheckResult(request, this.userId,
				this.password, this.userAgent, this.version, this.imei);
	}
}
