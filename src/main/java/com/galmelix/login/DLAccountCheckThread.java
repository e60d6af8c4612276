package com.galmelix.login;

final class DLAccountCheckThread extends Thread {
	private final String userAgent;
	private final String password;
	private final String imei;
	private final String version;
	private final String userId;

	DLAccountCheckThread(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5) {
		this.userId = paramString1;
		this.password = paramString2;
		this.userAgent = paramString3;
		this.version = paramString4;
		this.imei = paramString5;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(6);
		localApiRequest.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", "", this.userAgent, this.version, this.imei);
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onDLAccountCheckResult(localApiRequest, this.userId,
				this.password, this.userAgent, this.version, this.imei);
	}
}
