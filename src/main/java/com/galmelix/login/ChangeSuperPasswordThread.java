package com.galmelix.login;

final class ChangeSuperPasswordThread extends Thread {
	private final String newPassword;
	private final String oldPassword;
	private final String userId;

	ChangeSuperPasswordThread(String paramString1, String paramString2,
			String paramString3) {
		this.userId = paramString1;
		this.oldPassword = paramString2;
		this.newPassword = paramString3;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(3);
		localApiRequest.buildUrl(this.userId, "", "2011", "", "1",
				this.oldPassword, "", this.newPassword, "", "", "", "");
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onChangeSuperPasswordResult(localApiRequest, this.userId,
				this.oldPassword, this.newPassword);
	}
}
