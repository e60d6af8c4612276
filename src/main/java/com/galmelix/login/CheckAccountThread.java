package com.galmelix.login;

final class CheckAccountThread extends Thread {
	private final String password;
	private final String version;
	private final String userId;

	CheckAccountThread(String paramString1, String paramString2,
			String paramString3) {
		this.userId = paramString1;
		this.password = paramString2;
		this.version = paramString3;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(0);
		localApiRequest.buildUrl(this.userId, this.password, "2011", "", "",
				"", "", "", "", "", this.version, "");
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onCheckAccountResult(localApiRequest, this.userId,
				this.password, this.version);
	}
}
