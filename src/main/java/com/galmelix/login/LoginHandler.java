package com.galmelix.login;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ActionButton;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.ItemList;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.ListItem;
import com.galmelix.view.menu.MessageBox;
import com.galmelix.view.menu.NoviceScreen;
import com.galmelix.view.menu.PasswordScreen;
import com.galmelix.view.menu.TaskHelper;

/**
 * Handles responses to account API requests. On an unrecognised code, each handler resends the
 * same request up to 3 times. All handlers share one retryCount for this.
 */
public final class LoginHandler {
	public static int pendingRequests = 0;
	public static int requestCount = 0;
	// 请求失败时的重试次数,最多重试3次
	static int retryCount = 0;

	private static String[] serverNames;
	private static String[] serverIps;
	private static String[] serverPorts;
	private static String[] serverIds;
	private static String[] serverStatuses;
	private static String[] authCodes1;
	private static String[] authCodes2;
	private static String[] serverTypes;

	static String downloadAddress;

	/**
	 * Counts the servers. listNum caps the count, and counting stops at the first missing ip_
	 * index. With listNum 5 and only ip_0 to ip_2 present, the count is 3. If listNum is missing,
	 * not a number or negative, the count stays 1.
	 */
	private static void parseServerList(ApiRequest response) {
		pendingRequests++;
		int listCount = 1; // 默认只有一个服务器

        try {
            int declaredCount = Integer.parseInt(response.getValue("listNum"));
            if (declaredCount >= 0) {
                listCount = 0;
                while (listCount < declaredCount && response.getValue("ip_" + listCount) != null) {
                    listCount++;
                }
            }
        } catch (Exception e) {
        }
        // All eight arrays have the same length. populateServerList reads them in parallel by
        // index.
        serverNames = new String[listCount];
		serverIps = new String[listCount];
		serverPorts = new String[listCount];
		serverIds = new String[listCount];
		serverStatuses = new String[listCount];
		authCodes1 = new String[listCount];
		authCodes2 = new String[listCount];
		serverTypes = new String[listCount];

		for (int i = 0; i < listCount; i++) {
			String ip = response.getValue("ip_" + i);
			String port = response.getValue("port_" + i);
			serverIps[i] = ip;
			serverPorts[i] = port;
			serverIds[i] = response.getValue("server_id_" + i);
			serverNames[i] = response.getValue("server_nm_" + i);
			serverStatuses[i] = response.getValue("status_" + i);
			authCodes1[i] = response.getValue("authenticationCode1_" + i);
			authCodes2[i] = response.getValue("authenticationCode2_" + i);
			serverTypes[i] = response.getValue("serverType_" + i);
		}

		// Callers load the server list layout before this, so the list component exists here.
		ItemList serverListCmp = (ItemList) GameContext.getInstance().getCurrentScreen().findChildById(164);
		populateServerList(serverListCmp);
	}

	static void onCheckAccountResult(ApiRequest response, String accountName, String password, String extra) {
		String result = response.getValue("success");
		// Both "0" and "10002" lead to the server list.
		if (!"0".equals(result) && !"10002".equals(result)) {
			if ("10001".equals(result)) {
				pendingRequests++;
				MessageBox.show("用户不存在", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10002".equals(result)) {
				pendingRequests++;
				MessageBox.show("用户已经在线", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10005".equals(result)) {
				pendingRequests++;
				MessageBox.show("密码不正确", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10007".equals(result)) {
				pendingRequests++;
				MessageBox.show("该账号已被封，请与客服联系", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10017".equals(result)) {
				pendingRequests++;
				downloadAddress = response.getValue("downloadAddress");
				// downloadAddress is stored before the prompt is shown.
				MessageBox.show("客户端版本不符，是否下载最新客户端？", "确定", "取消", 167837749, 0);
				GameView.unlockInput();
			} else {
				// Unrecognised code: resend, up to 3 times. The return skips the reset below, so
				// the count carries into the next callback.
				if (retryCount < 3) {
					retryCount++;
					startLoginThread(accountName, password, extra);
					return;
				}
				pendingRequests++;
				MessageBox.show("登录超时请重试", "确定", null, 0, 0);
				GameView.unlockInput();
			}
		} else {
			LayoutLoader.getInstance().loadLayout("ui/dat/serverList.ui", 42, true, "ui/dat/serverList.dat");
			parseServerList(response);
			GameView.unlockInput();
		}
		// Reset after a final outcome: success, a known error, or giving up. The next request then
		// gets 3 fresh retries.
		retryCount = 0;
	}

	static void onAutoRegisterResult(ApiRequest response, String deviceId, String channelId, String clientVersion,
			String platform) {
		String result = response.getValue("success");
		if ("0".equals(result)) {
			// Success also requires status "1". If it is not "1", the method resets retryCount and
			// returns.
			if (!"1".equals(response.getValue("status"))) {
				MessageBox.show("服务器尚未开启", "确定", null, 0, 0);
				GameView.unlockInput();
				retryCount = 0;
				return;
			}
			String userId = response.getValue("user_id");
			String password = response.getValue("password");
			String serverId = response.getValue("server_id");
			String ip = response.getValue("ip");
			String port = response.getValue("port");
			String authCode1 = response.getValue("authenticationCode1");
			String authCode2 = response.getValue("authenticationCode2");
			// Stores account, password and server details in record slots 0 to 5 and 7. The socket
			// client is then pointed at the same address and auth codes.
			GameView.setLoginInfo(0, userId);
			GameView.setLoginInfo(1, password);
			GameView.setLoginInfo(2, ip);
			GameView.setLoginInfo(7, port);
			GameView.setLoginInfo(3, serverId);
			GameView.setLoginInfo(4, authCode1);
			GameView.setLoginInfo(5, authCode2);
			GameView.saveLoginInfo();
			GameView.setSaveLogin(1);
			SocketClient.setServerAddress(ip, port);
			SocketClient.setHeaderBytes(authCode1, authCode2);
			LayoutLoader.getInstance().loadLayout("ui/dat/quickNewPlayer_5800.ui", 79, true,
					"ui/dat/quickNewPlayer_5800.dat");
			GameView.unlockInput();
		} else if ("10001".equals(result)) {
			MessageBox.show("用户不存在", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10002".equals(result)) {
			MessageBox.show("用户已经在线", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10005".equals(result)) {
			MessageBox.show("密码不正确", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10007".equals(result)) {
			MessageBox.show("该账号已被封，请与客服联系", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10017".equals(result)) {
			pendingRequests++;
			downloadAddress = response.getValue("downloadAddress");
			MessageBox.show("客户端版本不符，是否下载最新客户端？", "确定", "取消", 167837749, 0);
			GameView.unlockInput();
		} else {
			if (retryCount < 3) {
				retryCount++;
				startRegisterThread(deviceId, channelId, clientVersion, platform);
				return;
			}
			MessageBox.show(" 快速注册超时请重试", "确定", null, 0, 0);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	static void onDLAccountCheckResult(ApiRequest response, String accountName, String password, String extra,
			String deviceId, String channelId) {
		String result = response.getValue("success");
		if (!"0".equals(result) && !"10002".equals(result)) {
			if ("10001".equals(result)) {
				pendingRequests++;
				MessageBox.show("用户不存在", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10002".equals(result)) {
				pendingRequests++;
				MessageBox.show("用户已经在线", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10005".equals(result)) {
				pendingRequests++;
				MessageBox.show("密码不正确", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10007".equals(result)) {
				pendingRequests++;
				MessageBox.show("该账号已被封，请与客服联系", "确定", null, 0, 0);
				GameView.unlockInput();
			} else if ("10017".equals(result)) {
				pendingRequests++;
				downloadAddress = response.getValue("downloadAddress");
				MessageBox.show("客户端版本不符，是否下载最新客户端？", "确定", "取消", 167837749, 0);
				GameView.unlockInput();
			} else if ("10020".equals(result)) {
				pendingRequests++;
				MessageBox.show("登录失败", "确定", null, 0, 0);
				GameView.unlockInput();
			} else {
				if (retryCount < 3) {
					retryCount++;
					startQuickLoginThread(accountName, password, extra, deviceId, channelId);
					return;
				}
				pendingRequests++;
				MessageBox.show("登录超时请重试", "确定", null, 0, 0);
				GameView.unlockInput();
			}
		} else {
			// Same flow as the account check, but the layout uses a different id.
			LayoutLoader.getInstance().loadLayout("ui/dat/serverList.ui", 221, true, "ui/dat/serverList.dat");
			parseServerList(response);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	static void onRegisterResult(ApiRequest response, String accountName, String channelId, String password,
			String deviceId, String clientVersion, String extra, String platform) {
		String result = response.getValue("success");
		if ("0".equals(result)) {
			NoviceScreen screen = GameContext.getInstance().getScreen(20);
			TaskHelper accountField = (TaskHelper) screen.findChildById(51);
			TaskHelper passwordField = (TaskHelper) screen.findChildById(52);
			ActionButton rememberBox = (ActionButton) screen.findChildById(67);
			accountField.setText(accountName);
			passwordField.setText(password);
			rememberBox.expanded = true;
			// Records are cleared first, then only slots 0 and 1 are rewritten.
			GameView.clearLoginInfo();
			GameView.setLoginInfo(0, accountName);
			GameView.setLoginInfo(1, password);
			GameView.saveLoginInfo();
			GameView.setSaveLogin(1);
			// A successful registration logs in at once with the same credentials.
			startLoginThread(accountName, password, extra);
		} else if ("10004".equals(result)) {
			MessageBox.show("用户ID已存在", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10016".equals(result)) {
			MessageBox.show("用户名和密码不合法，请输入3至15位英文或数字。", "确定", null, 0, 0);
			GameView.unlockInput();
		} else {
			if (retryCount < 3) {
				retryCount++;
				// Every retry sends client code "2011", because the code first used is not a
				// parameter here.
				startCreateRoleThread(accountName, channelId, "2011", password, deviceId, clientVersion, extra, platform);
				return;
			}
			MessageBox.show("注册超时请重试", "确定", null, 0, 0);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	static void onQuickRegisterResult(ApiRequest response, String accountName, String password, String ip, String port,
			String serverId, String authCode1, String authCode2, String roleId, String roleName) {
		String result = response.getValue("success");
		if ("0".equals(result)) {
			if (!"1".equals(response.getValue("status"))) {
				MessageBox.show("服务器尚未开启", "确定", null, 0, 0);
				GameView.unlockInput();
				retryCount = 0;
				return;
			}
			// A non-numeric roleId stops the flow before any connection is made.
			int parsedRoleId;
			try {
				parsedRoleId = Integer.parseInt(roleId);
			} catch (Exception e) {
				MessageBox.show("角色ID错误！", "确定", null, 0, 0);
				GameView.unlockInput();
				retryCount = 0;
				return;
			}
			// The write order is the packet layout: version, platform, screen width, screen
			// height, account, server id, role id.
			Packet packet = new Packet((byte) 0);
			packet.writeString("2.0.0.0");
			packet.writeString(GameView.platform);
			packet.writeInt(GameView.screenWidth);
			packet.writeInt(GameView.screenHeight);
			packet.writeString(accountName);
			packet.writeString(serverId);
			packet.writeInt(parsedRoleId);
			// Address and auth codes must be set before connect() so the connection uses this
			// server.
			SocketClient.setServerAddress(ip, port);
			SocketClient.setHeaderBytes(authCode1, authCode2);
			SocketClient.getInstance().connect();
			SocketClient.getInstance().sendCommand(131088, packet);
			GameView.setScreenMode(14);
			GameFlow.setMode(14);
			GameView.unlockInput();
		} else if ("10001".equals(result)) {
			MessageBox.show("用户不存在", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10002".equals(result)) {
			MessageBox.show("用户已经在线", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10005".equals(result)) {
			MessageBox.show("密码不正确", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10007".equals(result)) {
			MessageBox.show("该账号已被封，请与客服联系", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10017".equals(result)) {
			pendingRequests++;
			downloadAddress = response.getValue("downloadAddress");
			MessageBox.show("客户端版本不符，是否下载最新客户端？", "确定", "取消", 167837749, 0);
			GameView.unlockInput();
		} else {
			if (retryCount < 3) {
				retryCount++;
				startQuickRegisterThread(accountName, password, ip, port, serverId, authCode1, authCode2, roleId,
						roleName);
				return;
			}
			MessageBox.show("快速进入超时请重试", "确定", null, 0, 0);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	/**
	 * Builds two cells per server: the name in green, and a status label picked by serverType. Any
	 * type outside 0 to 4 shows as 异常. For example, type "3" gives a red 维护.
	 */
	private static void populateServerList(ItemList serverListCmp) {
		String[][] items = new String[serverNames.length][2];

		for (int i = 0; i < items.length; i++) {
			items[i][0] = "</#00ff00>" + serverNames[i];

			if ("0".equals(serverTypes[i])) {
				items[i][1] = "</#00ff00>正常";
			} else if ("1".equals(serverTypes[i])) {
				items[i][1] = "</#00ff00>推荐";
			} else if ("2".equals(serverTypes[i])) {
				items[i][1] = "</#00ff00>新服";
			} else if ("3".equals(serverTypes[i])) {
				items[i][1] = "</#ff0000>维护";
			} else if ("4".equals(serverTypes[i])) {
				items[i][1] = "</#666666>离线";
			} else {
				items[i][1] = "</#666666>异常";
			}
		}

		LayoutLoader.getInstance();
		// Must run before the loop below, which reads the rows this creates.
		LayoutLoader.addOptionRows(serverListCmp, items, null);

		// Row i is matched to array index i. Every row must be a ListItem for the cast to hold.
		for (int i = 0; i < serverListCmp.items.size(); i++) {
			ListItem serverEntry = (ListItem) serverListCmp.items.get(i);
			serverEntry.setIp(serverIps[i]);
			serverEntry.setPort(serverPorts[i]);
			serverEntry.setServerId(serverIds[i]);
			serverEntry.setStatus(serverStatuses[i]);
			serverEntry.setAuthCode1(authCodes1[i]);
			serverEntry.setAuthCode2(authCodes2[i]);
		}

	}

	public static void startLoginThread(String accountName, String password, String extra) {
		new CheckAccountThread(accountName, password, extra).start();
	}

	public static void startRegisterThread(String deviceId, String channelId, String clientVersion, String platform) {
		new AutoRegisterThread(deviceId, channelId, clientVersion, platform).start();
	}

	public static void startQuickLoginThread(String accountName, String password, String extra, String deviceId,
			String channelId) {
		new DLAccountCheckThread(accountName, password, extra, deviceId, channelId).start();
	}

	public static void startCreateRoleThread(String accountName, String channelId, String clientCode, String password,
			String deviceId, String clientVersion, String extra, String platform) {
		// The thread constructor takes password, clientCode, channelId in that order. This differs
		// from this method's parameter order, so keep the mapping when editing.
		new RegisterThread(accountName, password, clientCode, channelId, deviceId, clientVersion, extra, platform).start();
	}

	public static void startQuickRegisterThread(String accountName, String password, String ip, String port,
			String serverId, String authCode1, String authCode2, String roleId, String roleName) {
		// The constructor order differs from this method's: serverId and roleName come before ip
		// and port, and roleId comes last.
		new QuickRegisterThread(accountName, password, serverId, roleName, ip, port, authCode1, authCode2, roleId).start();
	}

	/**
	 * On success, the new password replaces stored record slot 1.
	 */
	static void onChangeSuperPasswordResult(ApiRequest response, String accountName, String superPassword,
			String newPassword) {
		if ("0".equals(response.getValue("success"))) {
			PasswordScreen.close();
			GameView.setLoginInfo(1, newPassword);
			GameView.saveLoginInfo();
			GameView.unlockInput();
		} else {
			if (retryCount < 3) {
				retryCount++;
				startPasswordUpdate(accountName, superPassword, newPassword);
				return;
			}
			MessageBox.show("修改密码超时请重试", "确定", null, 0, 0);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	static void onChangePasswordResult(ApiRequest response, String accountName, String superPassword,
			String oldPassword, String newPassword) {
		String result = response.getValue("success");
		if ("0".equals(result)) {
			// If screen 80 is present it is closed; otherwise a success box is shown. Both paths
			// then save the new password to slot 1.
			if (GameContext.getInstance().getScreen(80) != null) {
				PasswordScreen.close();
			} else {
				MessageBox.show("密码修改成功", "确定", null, 0, 0);
			}
			GameView.setLoginInfo(1, newPassword);
			GameView.saveLoginInfo();
			GameView.unlockInput();
		} else if ("10001".equals(result)) {
			MessageBox.show("用户不存在", "确定", null, 0, 0);
			GameView.unlockInput();
		} else if ("10005".equals(result)) {
			MessageBox.show("密码不正确", "确定", null, 0, 0);
			GameView.unlockInput();
		} else {
			if (retryCount < 3) {
				retryCount++;
				startPasswordUpdateWithOld(accountName, superPassword, oldPassword, newPassword);
				return;
			}
			MessageBox.show("修改密码超时请重试", "确定", null, 0, 0);
			GameView.unlockInput();
		}
		retryCount = 0;
	}

	public static void startPasswordUpdate(String accountName, String superPassword, String newPassword) {
		new ChangeSuperPasswordThread(accountName, superPassword, newPassword).start();
	}

	public static void startPasswordUpdateWithOld(String accountName, String superPassword, String oldPassword,
			String newPassword) {
		new ChangePasswordThread(accountName, superPassword, oldPassword, newPassword).start();
	}

}
