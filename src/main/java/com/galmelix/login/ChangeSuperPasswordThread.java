/*
 * Sends the same type 3 password-change request as ChangePasswordThread, but always with flag "1"
 * instead of one supplied by the caller. After waiting, it reports to
 * LoginHandler.onChangeSuperPasswordResult from this worker thread.
 */
package com.galmelix.login;

final class ChangeSuperPasswordThread extends Thread {
	private final String newPassword;
	private final String oldPassword;
	private final String userId;

	ChangeSuperPasswordThread(String userId, String oldPassword,
			String newPassword) {
		this.userId = userId;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;
	}

	public void run() {
		ApiRequest request = new ApiRequest(3);
		request.buildUrl(this.userId, "", "2011", "", "1",
				this.oldPassword, "", this.newPassword, "", "", "", "");
		request.start();
		request.waitForCompletion();
		LoginHandler.onChangeSuperPasswordResult(request, this.userId,
				this.oldPassword, this.newPassword);
	}
}
