package com.galmelix.view.canvas;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.SplashScreen;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;

/**
 * Static state machine for the in-game modes. Only modes 2, 3 and 14 do any work in update, and
 * only mode 3 handles input.
 */
public final class GameFlow {
	private static int mode;
	private static boolean paused;
	private static GameFlow instance;

	static {
		instance = null;
		paused = false;
		mode = 0;
	}

	/**
	 * The game loop calls this once per frame while the screen mode is 14.
	 */
	public static void update() {
		switch (mode) {
			case 2:
				SplashScreen.getInstance().advanceResourceLoad();
				break;
			case 3:
			{
				// 更新 HUD
				HudController.getInstance();
				HudController.updateAllPanels();
				HudController.updateShake();

				// 更新所有 Entity
				ObjectManager.clearVisibleObjects();
				ObjectManager.objectList.rewind();
				Entity entity = ObjectManager.objectList.current();
				while (true) {
					if (entity != null) {
						if (entity.removable) {
							ObjectManager.objectList.removeCurrent();
							entity = ObjectManager.objectList.next();
							continue;
						}
						entity.update();
						ObjectManager.addVisibleObject(entity);
						ObjectManager.addSortedObject(entity);
						entity = ObjectManager.objectList.next();
						continue;
					}
					break;
				}

				// 更新 GameContext（打开时）
				if (GameContext.getInstance().isOpen()) {
					GameContext.getInstance().tick();
				}
				break;
			}
			case 14:
				SplashScreen.getInstance().advanceGameInit();
				break;
		}
	}

	/**
	 * The mode is stored before the side effects run. Modes 2 and 14 restart the load counter and
	 * pick a new tip; mode 3 drops the tip image. Mode 10 returns early, which has the same effect
	 * as break here.
	 */
	public static void setMode(int newMode) {
		mode = newMode;
		switch (newMode) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 15:
				break;
			case 2:
			case 14:
				SplashScreen.loadStep = 0;
				SplashScreen.getInstance().pickRandomTip();
				break;
			case 3:
				SplashScreen.getInstance().clearTipImage();
				break;
			case 10:
				return;
		}
	}

	public static void render(CanvasPainter painter) {
		switch (mode) {
			case 0:
			case 1:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 15:
				break;
			// Mode 10 still draws tip text, although update does nothing for it.
			case 2:
			case 10:
			case 14:
				SplashScreen.getInstance().drawTipText(painter);
				break;
			case 3:
			{
				// The map and sprites go to the design-resolution buffer. Only the progress bar at
				// the end uses the painter passed in.
				CanvasPainter g = GameView.screenGraphics;
				// 绘制 HUD 边框
				HudController.drawScreenBorder(g);

				// 绘制背景
				MapUtil.drawBackground(g);
				MapUtil.drawLayer(g);

				// 逐层交错 tile + sprite 绘制
				int objectCount = MapUtil.getObjectCount();
				int fromY = 0;
				int toY = 0;

				// Sprites whose screenY is in [previous object's depth, getObjectDepth(i)) are drawn
				// before map object i, so that object paints over them. With depths 32 and 64,
				// sprites at y 0–31 go before object 0 and those at 32–63 before object 1. This
				// relies on getObjectDepth growing with i.
				for (int i = 0; i < objectCount; i++) {
					// 绘制位于该行范围内的 sprite
					toY = MapUtil.getObjectDepth(i);
					ObjectManager.visibleObjectList.rewind();
					Entity e = ObjectManager.visibleObjectList.current();
					while (e != null) {
						int y = e.screenY;
						if (y >= fromY && y < toY) {
							e.draw(g);
						}
						e = ObjectManager.visibleObjectList.next();
					}
					MapUtil.drawObject(g, i);
					fromY = toY;
				}

				// 绘制剩余 sprite
				ObjectManager.visibleObjectList.rewind();
				Entity e = ObjectManager.visibleObjectList.current();
				while (e != null) {
					// This catches sprites at or below the last object's depth. With no objects, toY
					// stays 0 and every sprite with screenY >= 0 is drawn here. A negative screenY
					// is never drawn.
					if (e.screenY >= toY) {
						e.draw(g);
					}
					e = ObjectManager.visibleObjectList.next();
				}

				// 绘制当前目标
				if (ObjectManager.getCurrentTarget() != null) {
					ObjectManager.getCurrentTarget().drawAll(g);
				}

				// 绘制触摸标记
				HudController.drawTouchMarker(g);

				// 绘制边缘
				HudController.drawEdges(g);

				// 绘制遮罩
				HudController.drawOverlay(g);

				// 绘制前景 tile
				MapUtil.drawForeground(g);

				// 绘制进度
				HudController.getInstance().drawHud(painter);
				break;
			}
		}
	}

	/**
	 * Input is polled once per loop in screen mode 14. The first open panel takes it, so the order
	 * of the branches sets priority.
	 */
	public static void handleKeys() {
		switch (mode) {
			case 3:
				if (GameContext.getInstance().isOpen()) {
					GameContext.getInstance().handleKeys();
				} else if (HudController.menuOpen) {
					HudController.handleMenuNavigation();
				} else if (HudController.playerMenu.isOpen()) {
					HudController.updatePlayerMenu();
				} else if (HudController.systemMenu.isOpen()) {
					HudController.updateSystemMenu();
				} else if (HudController.chatMenu.isOpen()) {
					HudController.updateChatMenu();
				} else if (GameView.consumeKey(17)) {
					HudController.openSystemMenu();
				} else if (GameView.consumeKey(18)) {
					HudController.showMenu();
				} else {
					if (ObjectManager.player != null) {
						ObjectManager.player.onReset();
					}
					HudController.selectSlotFromKey();
					HudController.openChatUi();
				}
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				break;
		}
	}

	/**
	 * Runs on touch-down in screen mode 14. Each hit test consumes the touch, so only the first
	 * matching button reacts.
	 */
	public static void handleTouch() {
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				break;
			case 3:
				if (GameContext.getInstance().isOpen()) {
					GameContext.getInstance().handleTouch();
				} else if (GameView.isMenuButtonHit()) {
					// The menu button is turned into key 17, which handleKeys picks up through
					// consumeKey(17) to open the system menu.
					GameView.pressKey(17);
				} else if (HudController.menuOpen) {
					HudController.handleMenuTouch();
				} else if (HudController.playerMenu.isOpen()) {
					HudController.handlePlayerTouch();
				} else if (HudController.systemMenu.isOpen()) {
					HudController.handleSystemTouch();
				} else if (HudController.chatMenu.isOpen()) {
					HudController.handleChatTouch();
				} else if (GameView.isRightButtonHit()) {
					HudController.showMenu();
				} else if (GameView.isTouchInDial()) {
					GameView.updateTouchDirection();
				} else {
					HudController.handleSideButtons();
					if (ObjectManager.player != null) {
						ObjectManager.player.tryAutoTarget();
					}
					HudController.handleSlotTouch();
				}
		}
	}

	/**
	 * Runs on drag in screen mode 14. Only the joystick reacts, and only once touch-down in the
	 * dial has set a direction.
	 */
	public static void handleDrag() {
		switch (mode) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				break;
			case 3:
				if (GameContext.getInstance().isOpen()) {
					GameContext.getInstance().handleDrag();
				} else if (!GameView.isMenuButtonHit() && !HudController.menuOpen
						&& !HudController.playerMenu.isOpen()
						&& !HudController.systemMenu.isOpen()
						&& !HudController.chatMenu.isOpen()
						&& !GameView.isRightButtonHit()) {
					// 摇杆拖动 — 更新方向
					if (GameView.hasDirection()) {
						// updateTouchDirection only ever sets flags, so the old direction must be
						// cleared first.
						GameView.clearDirections();
						GameView.updateTouchDirection();
					}
				}
		}
	}
}
