package com.galmelix.login;

final class ChangePasswordThread extends Thread {
	private final String newPassword;
	private final String oldPassword;
	private final String flag;
	private final String userId;

	ChangePasswordThread(String paramString1, String paramString2,
			String paramString3, String paramString4) {
		this.userId = paramString1;
		this.flag = paramString2;
		this.oldPassword = paramString3;
		this.newPassword = paramString4;
	}

	public void run() {
		ApiRequest localApiRequest = new ApiRequest(3);
		localApiRequest.buildUrl(this.userId, "", "2011", "", this.flag,
				this.oldPassword, "", this.newPassword, "", "", "", "");
		localApiRequest.start();
		localApiRequest.waitForCompletion();
		LoginHandler.onChangePasswordResult(localApiRequest, this.userId,
				this.flag, this.oldPassword, this.newPassword);
	}
}
