/*
 * Registers a named account in the background with a type 1 request carrying the user id,
 * password, channel, super password, user agent, version and IMEI. Unlike the other login threads,
 * it takes the product id from its caller instead of fixing it. It blocks until the request ends,
 * then calls LoginHandler.onRegisterResult with the request and its inputs on this worker thread.
 */
package com.galmelix.login;

final class RegisterThread extends Thread {
	private final String userAgent;
	private final String imei;
	private final String version;
	private final String password;
	private final String superPassword;
	private final String channelId;
	private final String productId;
	private final String userId;

	RegisterThread(String userId, String password,
			String productId, String channelId, String superPassword,
			String userAgent, String version, String imei) {
		this.userId = userId;
		this.password = password;
		this.productId = productId;
		this.channelId = channelId;
		this.superPassword = superPassword;
		this.userAgent = userAgent;
		this.version = version;
		this.imei = imei;
	}

	public void run() {
		ApiRequest request = new ApiRequest(1);
		request.buildUrl(this.userId, this.password, this.productId,
				this.channelId, "", "", this.superPassword, "", "",
				this.userAgent, this.version, this.imei);
		request.start();
		request.waitForCompletion();
		LoginHandler.onRegisterResult(request, this.userId, this.channelId,
				this.password, this.superPassword, this.userAgent,
				this.version, this.imei);
	}
}
