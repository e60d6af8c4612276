/*
 * Changes a password in the background by sending a type 3 request with the user id, flag, old and
 * new password and product id "2011". After waiting for it, it passes the request and its inputs
 * to LoginHandler.onChangePasswordResult from this worker thread.
 */
package com.galmelix.login;

final class ChangePasswordThread extends Thread {
	private final String newPassword;
	private final String oldPassword;
	private final String flag;
	private final String userId;

	ChangePasswordThread(String userId, String flag,
			String oldPassword, String newPassword) {
		this.userId = userId;
		this.flag = flag;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public void run() {
		ApiRequest request = new ApiRequest(3);
		request.buildUrl(this.userId, "", "2011", "", this.flag,
				this.oldPassword, "", this.newPassword, "", "", "", "");
		request.start();
		request.waitForCompletion();
		LoginHandler.onChangePasswordResult(request, this.userId,
				this.flag, this.oldPassword, this.newPassword);
	}
}
