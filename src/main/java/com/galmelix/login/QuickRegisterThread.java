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

	QuickRegisterThread(String paramString1, String paramString2,
			String paramString3, String paramString4, String paramString5,
			String paramString6, String paramString7, String paramString8,
			String paramString9) {
		this.userId = paramString1;
		this.password = paramString2;
		this.serverId = paramString3;
		this.version = paramString4;
		this.ip = paramString5;
		this.port = paramString6;
		this.authCode1 = paramString7;
		this.authCode2 = paramString8;
		this.roleId = paramString9;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(5);
		localApiRequest.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", this.serverId, "", this.version, "");
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onQuickRegisterResult(localApiRequest, this.userId,
				this.password, this.ip, this.port, this.serverId,
				this.authCode1, this.authCode2, this.roleId, this.version);
	}
}
