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

	RegisterThread(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			String paramString6, String paramString7, String paramString8) {
		this.userId = paramString1;
		this.password = paramString2;
		this.productId = paramString3;
		this.channelId = paramString4;
		this.superPassword = paramString5;
		this.userAgent = paramString6;
		this.version = paramString7;
		this.imei = paramString8;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(1);
		localApiRequest.buildUrl(this.userId, this.password, this.productId,
				this.channelId, "", "", this.superPassword, "", "",
				this.userAgent, this.version, this.imei);
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onRegisterResult(localApiRequest, this.userId, this.channelId,
				this.password, this.superPassword, this.userAgent,
				this.version, this.imei);
	}
}
