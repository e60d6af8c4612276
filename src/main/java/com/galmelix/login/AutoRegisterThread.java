/*
 * Runs an automatic registration off the calling thread. It builds a type 2 request with the
 * channel, user agent, version and IMEI, starts it, and blocks until it finishes. It then hands
 * the request and its own inputs to LoginHandler.onAutoRegisterResult on this same worker thread.
 */
package com.galmelix.login;

import android.util.Log;

final class AutoRegisterThread extends Thread {
	private final String userAgent;
	private final String imei;
	private final String version;
	private final String channelId;

	AutoRegisterThread(String channelId, String userAgent,
			String version, String imei) {
		this.channelId = channelId;
		this.userAgent = userAgent;
		this.version = version;
		this.imei = imei;
	}

	public void run() {
		Log.d("http", "开始");
		ApiRequest request = new ApiRequest(2);
		request.buildUrl("", "", "2011", this.channelId, "", "", "",
				"", "", this.userAgent, this.version, this.imei);
		request.start();
		request.waitForCompletion();
		Log.d("http", "结束");
		LoginHandler.onAutoRegisterResult(request, this.channelId,
				this.userAgent, this.version, this.imei);
	}
}
