/*
 * Runs the whole client on one SurfaceView and its own game thread. Touch and key callbacks on the
 * UI thread only record state in static flags and bit masks, which the loop's screen handlers
 * later read and consume. Each loop pass handles input for the current screenMode, pumps the
 * socket client, updates the screen and draws it. Drawing goes into a 533×320 design buffer and an
 * 800×480 logical buffer, and both are scaled onto the locked surface canvas. surfaceCreated must
 * run before the loop: it computes the scales, creates the buffers and starts the thread, and
 * surfaceDestroyed stops and joins it. Settings are saved and loaded as named arrays through
 * DialogHelper.
 */
package com.galmelix.view.canvas;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.TextStyle;
import com.galmelix.dispatch.MessageDispatcher;
import com.galmelix.net.SocketClient;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.ImageAssets;
import com.galmelix.view.menu.MessageBox;
import com.galmelix.view.menu.SplashScreen;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.sprite.ChatPanel;

/**
 * Android 主视图：负责触摸输入、游戏主循环与 SurfaceView 渲染。
 */
public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	/**
	 * Set by the constructor; showExitDialog builds its dialog on it and ExitClickListener
	 * finishes it.
	 */
	public static GameActivity activity = null;

	/** 连接时为 true：每 50 帧发送一次心跳 */
	public static boolean heartbeatOn = false;

	// 方向状态
	public static boolean dirUp = false;
	/**
	 * The four direction flags are set only by updateTouchDirection, which sets one per call
	 * without clearing the others; clearDirections and ACTION_UP reset them together.
	 */
	public static boolean dirDown = false;
	public static boolean dirLeft = false;
	public static boolean dirRight = false;
	/** 帧计时器 */
	public static int frameCount;
	public static int softLeftKey = 1024, softRightKey = 1024, upKey = 1024;
	public static int downKey = 1024, leftKey = 1024;
	public static int rightKey = 1024, centerKey = 1024;
	/** 字体渲染 */
	public static TextStyle textStyle;
	/** 原始屏幕缓冲区（设计分辨率） */
	public static Image screenBuffer;
	/** 原始屏幕绘制器 */
	public static CanvasPainter screenGraphics;
	/** 字体宽度（一个 CJK 字符宽度） */
	public static int charWidth;
	/** 字体行高 */
	public static int lineHeight;
	/** 是否为绘制启用位图过滤 */
	public static boolean needsDrawFilter;
	/** 屏幕尺寸（创建 Surface 后为逻辑分辨率） */
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	/** 触摸坐标（逻辑分辨率） */
	private static int touchX, touchY;
	/** 触摸坐标（设计分辨率）及拖拽位移 */
	public static int scaledTouchX, scaledTouchY, dragY;
	/** 上次计算方向时的触摸坐标 */
	public static int lastTouchX, lastTouchY;
	/** 触摸角度 */
	public static int touchAngle;

	// --- 输入状态 ---
	/** 输入锁 */
	private static boolean inputDisabled = false;
	private static boolean touchHandled = false;
	/** 按键位图 */
	private static int keysDown = 0;
	/**
	 * keysPressed and keysDown are bit masks indexed by game key number, so key 17 is bit 1 << 17;
	 * pressKey sets the bit in both.
	 */
	private static int keysPressed = 0;
	private static int keysHeld = 0;

	// --- 设备标识 ---
	public static String clientId = "10010002";
	private static String serverUrl = "http://wap.portal.example";
	public static String platform = "android";
	public static String deviceId = "";

	// --- 服务器地址 ---
	private static String serverHost = "192.168.1.18";
	private static String serverPort = "20971";

	// --- 登录信息 ---
	/** 数组（用户名、密码等） */
	private static String[] loginInfo = { "", "", "", "", "", "", "", "", "", "" };
	private static boolean autoLogin = true;

	// --- 画质设置 ---
	private static int[] quality = { 1 };

	// --- 持久化键 ---
	private static String[] imeiInfo = { "" };
	/**
	 * One-element arrays like this one, quality and netType let DialogHelper save and load each
	 * setting as an int array under its own name.
	 */
	private static int[] saveLogin = new int[1];

	// --- 其他持久化数据 ---
	private static int[] netType = { -1 };
	/**
	 * Slots follow the order of gameKeys in onKeyDown; every slot starts at 1024 and matches only
	 * a key event with that code until setKeyMapping or loadKeyInfo replaces it.
	 */
	private static int[] keyMap = { 1024, 1024, 1024, 1024, 1024, 1024, 1024, 1024 };
	/** 设计分辨率 */
	public static int designWidth = 533;
	/**
	 * screenBuffer is created at this 533×320 size and stretched onto the surface by screenScale.
	 */
	public static int designHeight = 320;
	/** 设计分辨率缩放及其倒数 */
	private static float screenScale = 1.0f;
	/**
	 * Maps raw surface pixels to design pixels for scaledTouchX and scaledTouchY; surfaceCreated
	 * sets it to the reciprocal of screenScale.
	 */
	private static float inverseScale = 1.0f;
	/** 逻辑分辨率 */
	private static int logicWidth = 800;
	/**
	 * gameBuffer size; surfaceCreated overwrites screenWidth and screenHeight with these, so all
	 * hit rectangles are in 800×480 coordinates.
	 */
	private static int logicHeight = 480;
	/** 逻辑分辨率到屏幕的绘制缩放 */
	private static float drawScaleX = 1.0f;
	/**
	 * Stretch gameBuffer to the full surface on each axis independently, so its aspect ratio can
	 * change.
	 */
	private static float drawScaleY = 1.0f;
	/** 屏幕到逻辑分辨率的触摸缩放 */
	private static float touchScaleX = 1.0f;
	/**
	 * Inverse of drawScale: on a 1080-pixel-wide landscape surface, a touch at x 540 gives touchX
	 * 540 × 800 / 1080 = 400.
	 */
	private static float touchScaleY = 1.0f;
	/** 菜单按钮矩形 */
	private static int[][] buttonRects = {
			{ 45, 15, 100, 44 },
			{ 45, 81, 100, 44 },
			{ 45, 147, 100, 44 },
			{ 45, 213, 100, 44 },
			{ 45, 279, 100, 44 }
	};
	/** 绘制工具 */
	private static Paint paint;
	/** 游戏主缓冲区（800×480） */
	private static Image gameBuffer;
	/** 游戏主缓冲区绘制器 */
	private static CanvasPainter gameGraphics;
	/** 屏幕状态模式 */
	private static int screenMode = 0;
	private static boolean keyHandled = false;
	/**
	 * Last Android key code seen by onKeyDown, mapped or not; read through getPendingKey.
	 */
	private static int pendingKey;
	/** 按下时的触摸纵坐标 */
	private static int startTouchY;
	/** UI 锁定标记（显示等待图标） */
	private static boolean uiBusy = false;
	/** 暂停主循环 */
	private static boolean paused = false;
	/** 停止主循环 */
	private static boolean stopped = false;

	// --- 触摸事件标志 ---
	/** 抬起标志 */
	private static boolean touchUpFlag = false;
	/** 按下标志，消费触摸后清除 */
	private static boolean touchDown = false;
	/** 拖拽标志 */
	private static boolean touchMoved = false;
	/**
	 * Held only between lockCanvas and unlockCanvasAndPost inside one frame of the game thread.
	 */
	private Canvas lockedCanvas;
	/**
	 * Null until surfaceCreated starts a thread, and null again after surfaceDestroyed joins it,
	 * so only one loop runs at a time.
	 */
	private Thread gameThread = null;
	/** 帧输出绘制器 */
	private CanvasPainter frameRenderer = new CanvasPainter();
	/** 触摸节流锁 */
	private byte[] touchLock = new byte[0];
	private String pendingText = "";
	private SurfaceHolder surfaceHolder;
	private static GameView instance;

	/**
	 * Sets the static activity and instance first, measures font metrics, chooses the draw filter
	 * and resolves a device id before registering for surface callbacks; the loop does not start
	 * until surfaceCreated.
	 */
	public GameView(GameActivity context) {
		super(context);
		instance = this;
		activity = context;
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		textStyle = new TextStyle();
		// Measured with a CJK character so that layouts sized in charWidth fit Chinese text.
		charWidth = textStyle.charWidth('国');
		lineHeight = textStyle.lineHeight();
		frameRenderer.setStyle(textStyle);

		// 初始屏幕模式
		setScreenMode(0);

		// 判断是否需要位图过滤
		String sysVer = android.os.Build.VERSION.SDK;
		// Build.VERSION.SDK is the API level as a string; levels 3 to 7 skip the filter, and any
		// other value turns on antialias and bitmap filtering when buffers are scaled.
		needsDrawFilter = !("3".equals(sysVer) || "4".equals(sysVer)
				|| "5".equals(sysVer) || "6".equals(sysVer) || "7".equals(sysVer));

		// read device id
		String[] deviceIds = DialogHelper.loadStringArray("imeiInfo", imeiInfo.length);
		// A stored id is used first; otherwise the telephony id is tried, and any exception from
		// that lookup is ignored.
		if (deviceIds != null) {
			imeiInfo = deviceIds;
		}
		if (imeiInfo[0] != null && !"".equals(imeiInfo[0])) {
			deviceId = imeiInfo[0];
		} else {
			String id = "";
			try {
				TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
				id = tm.getDeviceId();
			} catch (Exception e) {
			}
			// A null or blank telephony id falls back to the current time in milliseconds, which
			// is saved so later starts reuse the same id.
			if (id == null || "".equals(id.trim())) {
				id = String.valueOf(System.currentTimeMillis());
			}
			imeiInfo[0] = id;
			DialogHelper.saveStringArray(imeiInfo, "imeiInfo");
			deviceId = id;
		}

		// Registering this view as the callback is what later triggers surfaceCreated and with it
		// the game thread.
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// Lets the view take focus so key events reach onKeyDown.
		setFocusableInTouchMode(true);
	}

	/** 判断是否按下下方 */
	public static boolean isDirDown() {
		return dirDown;
	}

	public static boolean isDirLeft() {
		return dirLeft;
	}

	public static boolean isDirRight() {
		return dirRight;
	}

	/** 重置所有触摸标志 */
	public static void resetTouch() {
		// Called at the start of every touch event and by consumeTouchIn after a hit, so one tap
		// triggers at most one consuming handler.
		touchUpFlag = false;
		touchDown = false;
		touchMoved = false;
	}

	/** 切换屏幕模式并重载对应资源 */
	public static void setScreenMode(int mode) {
		// Only mode 4 does work here, loading the menu image; every other mode just records the
		// value that run and onTouchEvent switch on.
		screenMode = mode;
		switch (mode) {
			case 0:
				break;
			case 1:
			case 2:
				break;
			case 3:
				break;
			case 4:
				ImageAssets.loadMenuImage();
				break;
			case 5:
			case 6:
				break;
			case 7:
			case 8:
			case 9:
				break;
			case 10:
				break;
			case 11:
			case 12:
			case 13:
				break;
			case 14:
				break;
			case 15:
				break;
		}
	}

	/** 设置按键映射 */
	public static void setKeyMapping(int index, int value) {
		// index must be 0 to 7, the length of keyMap, or an ArrayIndexOutOfBoundsException is
		// thrown.
		keyMap[index] = value;
	}

	/** 设置登录信息数组项 */
	public static void setLoginInfo(int index, String value) {
		// index must be 0 to 9, the length of loginInfo.
		loginInfo[index] = value;
	}

	/** 禁用/启用输入 */
	public static void setInputDisabled(boolean disabled) {
		// While set, onTouchEvent returns false and wasKeyPressed, consumeKey and consumeAnyKey
		// report nothing, but pressKey still sets bits.
		inputDisabled = disabled;
	}

	/** 检查并消费：左下按钮点击 */
	public static boolean isMenuButtonHit() {
		// Uses a 140×50 area when a GameContext screen or a HUD menu is up, otherwise a 76×55
		// corner, which at height 480 is x 0–76, y 425–480. A hit clears the touch flags.
		if (GameContext.getInstance().getCurrentScreen() == null) {
			if (HudController.menuOpen || HudController.chatMenu.isOpen()
					|| HudController.playerMenu.isOpen() || HudController.systemMenu.isOpen()) {
				return consumeTouchIn(0, screenHeight - 60, 140, 50);
			}
			return consumeTouchIn(0, screenHeight - 55, 76, 55);
		}
		return consumeTouchIn(0, screenHeight - 60, 140, 50);
	}

	/** 触摸在指定矩形内 */
	public static boolean isTouchIn(int x, int y, int w, int h) {
		// All bounds are inclusive; unlike consumeTouchIn it ignores touchDown and clears nothing,
		// so it also matches the last up or move position.
		if (touchX < x)
			return false;
		if (touchX > x + w)
			return false;
		if (touchY < y)
			return false;
		return touchY <= y + h;
	}

	public static boolean isTouchInRect(int[] r) {
		// r holds x, y, width and height in its first four entries.
		return consumeTouchIn(r[0], r[1], r[2], r[3]);
	}

	/** 检查并消费：右侧按钮点击 */
	public static boolean isRightButtonHit() {
		// In the plain game view the area at width 800 is x 724–800, y 425–480; the hit is
		// consumed.
		if (GameContext.getInstance().getCurrentScreen() == null) {
			if (HudController.menuOpen || HudController.chatMenu.isOpen()
					|| HudController.playerMenu.isOpen() || HudController.systemMenu.isOpen()) {
				return consumeTouchIn(screenWidth - 140, screenHeight - 56, 140, 56);
			}
			return consumeTouchIn(screenWidth - 76, screenHeight - 55, 76, 55);
		}
		return consumeTouchIn(screenWidth - 140, screenHeight - 56, 140, 56);
	}

	/** 检查按键：单次按下会被消费，持续按下不消费 */
	public static final boolean wasKeyPressed(int key) {
		// A one-shot press bit is cleared when reported, but keysDown stays set, so the same key
		// keeps returning true on later calls until clearKeys runs.
		if (inputDisabled)
			return false;
		// Shift binds tighter than &, so this tests bit key of keysPressed.
		if ((keysPressed >>> key & 1) == 1) {
			keysPressed &= ~(1 << key);
			return true;
		}
		return (keysDown >>> key & 1) == 1;
	}

	/** 按下的触摸落在矩形内时消费该触摸 */
	public static boolean consumeTouchIn(int x, int y, int w, int h) {
		// Only an ACTION_DOWN touch counts, and a hit clears touchDown, so a second check in the
		// same pass fails even for an overlapping rectangle.
		if (!touchDown)
			return false;
		if (touchX < x)
			return false;
		if (touchX > x + w)
			return false;
		if (touchY < y)
			return false;
		if (touchY > y + h)
			return false;
		resetTouch();
		return true;
	}

	/** 检查左侧按钮点击 */
	public static boolean isLeftButtonHit() {
		// Not consuming: the touch stays available for other checks.
		if (GameContext.getInstance().getCurrentScreen() == null) {
			if (HudController.menuOpen || HudController.chatMenu.isOpen()
					|| HudController.playerMenu.isOpen() || HudController.systemMenu.isOpen()) {
				return isTouchIn(0, 50, 140, 50);
			}
			return isTouchIn(0, 55, 76, 55);
		}
		return isTouchIn(0, 50, 140, 50);
	}

	/** 检查并消费：按键点击 */
	public static boolean consumeKey(int key) {
		// A hit clears every key bit, not only this key, so any other key pressed in the same
		// frame is lost; with neither bit set nothing changes.
		if (inputDisabled)
			return false;
		if ((keysPressed >>> key & 1) == 1) {
			keysPressed &= ~(1 << key);
			clearKeys();
			return true;
		}
		if ((keysDown >>> key & 1) == 1) {
			clearKeys();
			return true;
		}
		return false;
	}

	/** 设置按键位图 */
	public static void pressKey(int key) {
		// Java masks int shift counts to five bits, so keys 32 and above wrap: 1 << 33 equals 1 <<
		// 1.
		keysPressed |= 1 << key;
		keysDown |= 1 << key;
	}

	/** 检查右上按钮区域触摸 */
	public static boolean isTopRightButtonHit() {
		// Not consuming, and it ignores touchDown, like isTouchIn.
		if (GameContext.getInstance().getCurrentScreen() == null) {
			if (HudController.menuOpen || HudController.chatMenu.isOpen()
					|| HudController.playerMenu.isOpen() || HudController.systemMenu.isOpen()) {
				return isTouchIn(screenWidth - 140, 56, 140, 56);
			}
			return isTouchIn(screenWidth - 76, 55, 76, 55);
		}
		return isTouchIn(screenWidth - 140, 36, 100, 36);
	}

	/** 获取登录信息 */
	public static String getLoginInfo(int index) {
		return loginInfo[index];
	}

	/** 清除按键状态 */
	public static void clearKeys() {
		keysPressed = 0;
		keysDown = 0;
	}

	/** 设置画质 */
	public static void setQuality(int q) {
		quality[0] = q;
	}

	/** 检查并消费：任意按键 */
	public static boolean consumeAnyKey() {
		if (inputDisabled)
			return false;
		// Reports and clears any pending key, including bit 19 that onKeyDown sets for every key.
		if (keysPressed != 0 || keysDown != 0) {
			clearKeys();
			return true;
		}
		return false;
	}

	/** 锁定 UI */
	public static void lockInput() {
		// While set, run and onTouchEvent skip screen input, and each frame clears the keys and
		// draws the waiting icon.
		uiBusy = true;
	}

	/** 设置网络类型 */
	public static void setNetType(int type) {
		netType[0] = type;
	}

	/** 解锁 UI */
	public static void unlockInput() {
		uiBusy = false;
	}

	/** 设置并保存登录保存标志 */
	public static void setSaveLogin(int flag) {
		saveLogin[0] = flag;
		// Saved at once, unlike setQuality and setNetType, which need saveQuality or saveNetInfo.
		DialogHelper.saveIntArray(saveLogin, "saveLoginInfo");
	}

	/** 保存登录信息 */
	public static void saveLoginInfo() {
		DialogHelper.saveStringArray(loginInfo, "loginInfo");
	}

	/** 加载登录信息 */
	public static void loadLoginInfo() {
		// A null result keeps the current values; otherwise the returned array replaces loginInfo
		// entirely.
		String[] stored = DialogHelper.loadStringArray("loginInfo", loginInfo.length);
		if (stored != null)
			loginInfo = stored;
	}

	/** 清除登录信息 */
	public static void clearLoginInfo() {
		// Clears the fields in place and saves the empty array right away.
		for (int i = 0; i < loginInfo.length; i++)
			loginInfo[i] = "";
		DialogHelper.saveStringArray(loginInfo, "loginInfo");
	}

	/** 获取画质 */
	public static int getQuality() {
		return quality[0];
	}

	/** 保存画质设置 */
	public static void saveQuality() {
		DialogHelper.saveIntArray(quality, "qualityInfo");
	}

	/** 加载画质设置 */
	public static void loadQuality() {
		int[] stored = DialogHelper.loadIntArray("qualityInfo", quality.length);
		if (stored != null)
			quality = stored;
	}

	/** 获取网络类型 */
	public static int getNetType() {
		return netType[0];
	}

	/** 保存网络信息 */
	public static void saveNetInfo() {
		DialogHelper.saveIntArray(netType, "netInfo");
	}

	/** 加载网络信息 */
	public static void loadNetInfo() {
		int[] stored = DialogHelper.loadIntArray("netInfo", netType.length);
		if (stored != null)
			netType = stored;
	}

	/** 加载登录保存标志 */
	public static int loadSaveLogin() {
		int[] stored = DialogHelper.loadIntArray("saveLoginInfo", saveLogin.length);
		if (stored != null)
			saveLogin = stored;
		// If nothing was ever stored and the load returns null, this is the array's default 0.
		return saveLogin[0];
	}

	/** 保存按键信息 */
	public static void saveKeyInfo() {
		DialogHelper.saveIntArray(keyMap, "keyInfo");
	}

	/** 加载按键信息 */
	public static void loadKeyInfo() {
		int[] stored = DialogHelper.loadIntArray("keyInfo", keyMap.length);
		if (stored != null)
			keyMap = stored;
	}

	/** 获取待处理按键 */
	public static int getPendingKey() {
		return pendingKey;
	}

	/** 显示退出确认对话框 */
	public static void showExitDialog() {
		// onKeyDown calls this on the UI thread, where the dialog must be shown.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("提示");
		builder.setMessage("确定要退出游戏吗？");
		builder.setPositiveButton("确定", new ExitClickListener());
		builder.setNegativeButton("取消", new CancelClickListener());
		builder.show();
	}

	/** 更新触摸方向角度 */
	public static void updateTouchDirection() {
		// Measures the touch angle around the dial centre (100, 300) in logical coordinates,
		// counterclockwise from the right.
		lastTouchX = touchX;
		lastTouchY = touchY;

		// 以 (100, 300) 为原点计算角度
		int dx = lastTouchX - 100;
		// Screen y grows downward, so it is flipped to make up positive.
		int dy = 300 - lastTouchY;
		double dist = Math.sqrt(dx * dx + dy * dy);
		int angle;
		if (dist == 0) {
			angle = 0;
		} else {
			// acos only gives 0 to π, so touches below the centre are mirrored to 2π − rad,
			// covering 180 to 360 degrees.
			double rad = Math.acos(dx / dist);
			if (lastTouchY > 300) {
				rad = 6.2832 - rad;
			}
			// A touch at (100, 200) gives dx 0, dy 100, rad π/2 and angle 90, which sets dirUp; a
			// touch exactly on the centre gives angle 0 and sets dirRight.
			angle = (int) (rad * 180.0 / 3.1416);
		}
		touchAngle = angle;

		// 角度转方向
		if (angle > 45 && angle <= 315) {
			if (angle <= 135 && angle > 45) {
				dirUp = true;
			} else if (angle <= 225 && angle > 135) {
				dirLeft = true;
			} else if (angle <= 315 && angle > 225) {
				dirDown = true;
			}
		} else {
			dirRight = true;
		}
	}

	/** 清除所有方向 */
	public static void clearDirections() {
		dirUp = false;
		dirDown = false;
		dirLeft = false;
		dirRight = false;
	}

	/** 触摸在摇杆区域 */
	public static boolean isTouchInDial() {
		// Uses the same centre as updateTouchDirection, passing 90 and 1 to ImageLoader.inRange.
		return ImageLoader.inRange(100, 300, 90, touchX, touchY, 1);
	}

	public static boolean hasDirection() {
		return dirUp || dirDown || dirLeft || dirRight;
	}

	/** 方向 Getter */
	public static boolean isDirUp() {
		return dirUp;
	}

	/** 按键处理 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key counts as a press (bit 19, no game key) and is kept for the key mapping screen 218.
		pendingKey = keyCode;
		pressKey(19);
		// A key mapped on screen 218 presses its game key: the soft keys, up, down, left, right, the centre.
		int[] gameKeys = { 17, 18, 11, 13, 10, 12, 14 };
		// The first matching slot wins and returns, so a key mapped to a slot no longer reaches
		// the back key branch; a mapped back key does not open the exit dialog.
		for (int i = 0; i < gameKeys.length; i++) {
			if (keyMap[i] == keyCode) {
				pressKey(gameKeys[i]);
				return true;
			}
		}
		// Of the others only the back key (code 4) is handled, and it always asks before exiting.
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				showExitDialog();
				return true;
		}
		// Returning false leaves unhandled keys to other handlers.
		return false;
	}

	/** 触摸事件处理 */
	@Override
	public final boolean onTouchEvent(android.view.MotionEvent event) {
		// Runs on the UI thread; returning false for a down event means the view gets no more
		// events of that gesture.
		if (inputDisabled)
			return false;
		// Flags are reset on every event so they describe only the latest action.
		resetTouch();
		if (event.getAction() == android.view.MotionEvent.ACTION_DOWN) {
			touchDown = true;
			// touchX and touchY are in 800×480 logical coordinates; scaledTouchX and scaledTouchY
			// are in 533×320 design coordinates.
			touchX = (int) (event.getX() * touchScaleX);
			touchY = (int) (event.getY() * touchScaleY);
			startTouchY = touchY;
			scaledTouchX = (int) (event.getX() * inverseScale);
			scaledTouchY = (int) (event.getY() * inverseScale);

			// 检查消息框
			MessageBox.getInstance();
			// A visible MessageBox takes the touch before any screen.
			if (MessageBox.isVisible()) {
				MessageBox.getInstance();
				MessageBox.handleTouch();
			} else if (!uiBusy) {
				switch (screenMode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 15:
					default:
						break;
					case 4:
						if (GameContext.getInstance().isOpen()) {
							GameContext.getInstance().handleTouch();
						} else {
							// 菜单按钮触摸
							for (int i = 0; i < ImageAssets.labelTexts.length; i++) {
								// Menu items are 100×36 at x 31, y 51 + i × 86: item 0 spans y
								// 51–87 and item 1 y 137–173. The first tap selects an item and a
								// second tap on the selected item runs its stage.
								if (consumeTouchIn(31, 51 + i * 86, 100, 36)) {
									if (SplashScreen.menuIndex != i) {
										SplashScreen.menuIndex = i;
									} else {
										SplashScreen.runStage(ImageAssets.menuStages[i]);
									}
								}
							}
						}
						break;
					case 14:
						// Game touches are routed here on the UI thread, while GameFlow.handleKeys
						// and update run on the game thread.
						GameFlow.handleTouch();
						break;
				}
			}
		} else if (event.getAction() == android.view.MotionEvent.ACTION_UP) {
			// Lifting the finger clears all directions, so the dial stops moving the player.
			touchUpFlag = true;
			touchX = (int) (event.getX() * touchScaleX);
			touchY = (int) (event.getY() * touchScaleY);
			scaledTouchX = (int) (event.getX() * inverseScale);
			scaledTouchY = (int) (event.getY() * inverseScale);

			// 清除方向
			clearDirections();

			// 检查消息框
			MessageBox.getInstance();
			if (MessageBox.isVisible()) {
				MessageBox.getInstance();
				MessageBox.handleTouch();
			} else {
				if (uiBusy) {
				} else if (GameContext.getInstance().isOpen()) {
					GameContext.getInstance().handleRelease();
				}
			}
		} else if (event.getAction() == android.view.MotionEvent.ACTION_MOVE) {
			touchMoved = true;
			touchX = (int) (event.getX() * touchScaleX);
			touchY = (int) (event.getY() * touchScaleY);
			// Vertical drag since ACTION_DOWN in logical units; positive when dragging down.
			dragY = (int) (event.getY() * touchScaleY - startTouchY);

			// 检查消息框
			MessageBox.getInstance();
			if (!MessageBox.isVisible() && !uiBusy) {
				switch (screenMode) {
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 7:
					case 8:
					case 9:
					case 11:
					case 12:
					case 13:
					case 15:
					default:
						break;
					case 5:
						break;
					case 6:
						break;
					case 10:
						break;
					case 14:
						GameFlow.handleDrag();
						break;
				}
			}
		}
		// 限制触摸事件处理频率
		synchronized (touchLock) {
			try {
				// touchLock is private and never notified in this class, so each event blocks the
				// UI thread for the full 120 ms, limiting handling to about eight events a second.
				touchLock.wait(120L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Returning true keeps the rest of the gesture coming to this view.
			return true;
		}
	}

	/** 游戏主循环 */
	@Override
	public final void run() {
		// Each pass handles input, then network, chat and screen updates, the heartbeat, then
		// drawing, and finally waits out a frame of about 120 ms.
		while (!stopped) {
			try {
				long start = System.currentTimeMillis();
				if (!paused) {
					// 输入处理
					MessageBox.getInstance();
					// A visible MessageBox takes key input before any screen.
					if (MessageBox.isVisible()) {
						MessageBox.getInstance();
						MessageBox.handleInput();
					} else {
						if (uiBusy) {
						} else {
							switch (screenMode) {
								case 0:
								case 1:
								case 2:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 10:
								case 11:
								case 12:
								case 13:
								case 15:
								default:
									break;
								case 3:
									SplashScreen.getInstance();
									SplashScreen.enterMenuIfReady();
									break;
								case 4:
									if (GameContext.getInstance().isOpen()) {
										GameContext.getInstance().handleKeys();
									} else {
										SplashScreen.getInstance();
										SplashScreen.handleMenuInput();
									}
									break;
								case 14:
									GameFlow.handleKeys();
									break;
							}
						}
					}
					// Incoming messages are dispatched before outgoing ones are flushed, all under
					// the view's monitor.
					synchronized (this) {
						SocketClient.getInstance().dispatchIncoming();
						SocketClient.getInstance().flushOutgoing();
						MessageDispatcher.getInstance().start();
					}
					// 聊天面板更新
					ChatPanel.getInstance().update();
					// 屏幕模式更新
					switch (screenMode) {
						case 1:
							SplashScreen.getInstance().advanceLoadStep();
							break;
						case 2:
						case 10:
						case 11:
						case 12:
						case 13:
						case 15:
						default:
							break;
						case 3:
							SplashScreen.getInstance();
							break;
						case 4:
							SplashScreen.getInstance();
							break;
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
							break;
						case 14:
							GameFlow.update();
							break;
					}
					// 连接后每 50 帧发送一次心跳
					if (heartbeatOn && frameCount % 50 == 0 && !SplashScreen.isResourceMissing()) {
						System.currentTimeMillis();
						SplashScreen.getCount();
						SocketClient.getInstance().sendCommand(0x10003);
					}
					// paint
					try {
						// lockCanvas can return null while the surface is not ready; the frame
						// then skips drawing but the loop keeps running.
						lockedCanvas = surfaceHolder.lockCanvas();
						if (lockedCanvas != null) {
							// 画质设置
							if (needsDrawFilter) {
								lockedCanvas.setDrawFilter(new PaintFlagsDrawFilter(0,
										Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
							}

							// 缓冲区就绪
							gameBuffer.clear();
							CanvasPainter painter = gameGraphics;

							switch (screenMode) {
								case 0:
									SplashScreen.getInstance().drawLogo(painter);
									break;
								case 1:
									SplashScreen.getInstance().drawTip(painter);
									break;
								case 3:
									gameBuffer.clear();
									SplashScreen.getInstance();
									SplashScreen.drawPressAnyKey(painter);
									break;
								case 4:
									SplashScreen.getInstance().drawMenu(painter);
									GameContext.getInstance().render(painter);
									break;
								case 14:
									GameFlow.render(painter);
									break;
								case 15:
									// Mode 15 ends the loop after this frame, and because stopped
									// stays true, surfaceDestroyed will not restart it.
									paused = true;
									stopped = true;
									break;
								default:
									break;
							}

							// 绘制对话框
							DialogHelper.resetClip(painter);

							// 绘制等待图标
							if (uiBusy) {
								// Keys pressed while busy are dropped every frame.
								clearKeys();
								Image waitImg = ImageAssets.waitingIcon;
								// The waiting icon holds four frames side by side; for a
								// 128-pixel-wide sheet the frames are 32 wide at x 0, 32, 64 and
								// 96, chosen by frameCount % 4.
								int frameW = waitImg.getWidth() >> 2;
								int frameH = waitImg.getHeight();
								painter.drawRotated(waitImg, (frameCount % 4) * frameW, frameW, frameH, 0, 700, 20, 20);
							}

							// 绘制 MessageBox
							MessageBox.getInstance();
							MessageBox.drawAll(painter);
							// screenBuffer is drawn first with uniform scaling, then gameBuffer is
							// stretched over it, so whatever gameBuffer holds is painted on top.
							frameRenderer.bind(lockedCanvas, paint);
							frameRenderer.drawScaled(screenBuffer, screenScale);
							frameRenderer.drawScaledXY(gameBuffer, drawScaleX, drawScaleY);
						}
					} catch (Exception e) {
						// A failed frame is only logged; the finally block still posts the canvas
						// so the surface is not left locked.
						Log.v("surfaceview", "draw is Error!");
					} finally {
						if (lockedCanvas != null) {
							surfaceHolder.unlockCanvasAndPost(lockedCanvas);
						}
					}
					postInvalidate();
					synchronized (this) {
						// Waits out the rest of a 120 ms frame, at least 1 ms, since wait(0) would
						// block until notified: a 30 ms frame waits 90 ms.
						wait(Math.max(1L, 120L - (System.currentTimeMillis() - start)));
					}
				}
			} catch (InterruptedException e) {
				// An interrupt ends the thread at once, without the final frameCount step or
				// System.gc.
				return;
			}
			// Also counts passes made while paused.
			frameCount++;
		}
		System.gc();
	}

	/** 开始动画 */
	@Override
	public final void startAnimation(Animation anim) {
		super.startAnimation(anim);
	}

	/**
	 * Size changes after creation do not recompute scales; only surfaceCreated does.
	 */
	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	/** 计算缩放、创建缓冲区并启动游戏线程 */
	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// The longer side is always taken as the width, so the game stays landscape however the
		// view reports its size.
		if (getWidth() > getHeight()) {
			screenWidth = getWidth();
			screenHeight = getHeight();
		} else {
			screenWidth = getHeight();
			screenHeight = getWidth();
		}

		// 计算缩放比例
		if ((float) screenWidth / (float) designWidth > (float) screenHeight / (float) designHeight) {
			screenScale = (float) screenWidth / (float) designWidth;
			inverseScale = (float) designWidth / (float) screenWidth;
		} else {
			screenScale = (float) screenHeight / (float) designHeight;
			inverseScale = (float) designHeight / (float) screenHeight;
		}
		drawScaleX = (float) screenWidth / (float) logicWidth;
		touchScaleX = (float) logicWidth / (float) screenWidth;
		drawScaleY = (float) screenHeight / (float) logicHeight;
		touchScaleY = (float) logicHeight / (float) screenHeight;
		// From here on screenWidth and screenHeight hold 800×480, not surface pixels.
		screenWidth = logicWidth;
		screenHeight = logicHeight;

		// 创建原始缓冲区
		if (screenBuffer == null) {
			// RGB_565 has no alpha channel.
			Bitmap bmp = Bitmap.createBitmap(designWidth, designHeight, Bitmap.Config.RGB_565);
			Canvas bufferCanvas = new Canvas(bmp);
			Paint bufferPaint = new Paint();
			bufferPaint.setAntiAlias(true);
			screenBuffer = new Image(bmp, bufferCanvas, bufferPaint);
			screenGraphics = screenBuffer.getPainter();
			screenGraphics.setStyle(textStyle);
		}

		// 创建游戏缓冲区
		if (gameBuffer == null) {
			gameBuffer = Image.create(logicWidth, logicHeight);
			gameGraphics = gameBuffer.getPainter();
			gameGraphics.setStyle(textStyle);
			if (needsDrawFilter) {
				gameGraphics.getCanvas().setDrawFilter(new PaintFlagsDrawFilter(0,
						Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			}
		}

		// 启动游戏线程
		if (gameThread == null) {
			// surfaceDestroyed joins and nulls this thread, so a recreated surface starts a fresh
			// one.
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		// The loop must not touch the surface once this returns, so it ends here and
		// surfaceCreated starts a new one. A loop that mode 15 ended stays ended.
		if (!stopped) {
			stopped = true;
			try {
				// Blocks the UI thread until the loop finishes its current pass, which may include
				// up to 120 ms of frame wait.
				gameThread.join();
			} catch (InterruptedException e) {
			}
			// Clearing the flag lets the thread started by the next surfaceCreated run its loop.
			stopped = false;
			gameThread = null;
		}
	}
}
