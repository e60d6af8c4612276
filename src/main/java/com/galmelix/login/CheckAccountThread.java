/*
 * Checks an account in the background by sending a type 0 request with the user id, password,
 * version and product id "2011". After waiting, it calls LoginHandler.onCheckAccountResult with
 * the request and its inputs.
 */
package com.galmelix.login;

final class CheckAccountThread extends Thread {
	private final String password;
	private final String version;
	private final String userId;

	CheckAccountThread(String userId, String password,
			String version) {
		this.userId = userId;
		this.password = password;
		this.version = version;
	}

	public void run() {
		ApiRequest request = new ApiRequest(0);
		request.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", "", "", this.version, "");
		request.start();
		request.waitForCompletion();
		LoginHandler.onCheckAccountResult(request, this.userId,
				this.password, this.version);
	}
}
