/*
 * Runs a quick-register request on its own thread: it builds an ApiRequest of kind 5, starts it
 * and blocks until it completes, then hands the finished request to
 * LoginHandler.onQuickRegisterResult. Only the account, password, server and version go into the
 * request; the address, port, auth codes and role id are carried only to be passed on to that
 * callback.
 */
package com.galmelix.login;

final class QuickRegisterThread extends Thread {
	private final String userId;
	private final String password;
	private final String serverId;
	private final String version;
	private final String ip;
	private final String port;
	private final String authCode1;
	private final String authCode2;
	private final String roleId;

	QuickRegisterThread(String userId, String password,
			String serverId, String version, String ip,
			String port, String authCode1, String authCode2,
			String roleId) {
		this.userId = userId;
		this.password = password;
		this.serverId = serverId;
		this.version = version;
		this.ip = ip;
		this.port = port;
		this.authCode1 = authCode1;
		this.authCode2 = authCode2;
		this.roleId = roleId;
	}

	public void run() {
		ApiRequest request = new ApiRequest(5);
		request.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", this.serverId, "", this.version, "");
		request.start();
		// The wait blocks this thread only, so the thread that called start() is not held up.
		request.waitForCompletion();
		LoginHandler.onQuickRegisterResult(request, this.userId,
				this.password, this.ip, this.port, this.serverId,
				this.authCode1, this.authCode2, this.roleId, this.version);
	}
}
