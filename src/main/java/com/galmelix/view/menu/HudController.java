/*
 * Keeps the in-game overlay's state in static fields and turns key and touch input into actions,
 * server commands and drawing. Touch handlers such as handleSideButtons, handleSlotTouch and the
 * list-menu touch methods mostly turn a touched area into GameView.pressKey. The key-driven update
 * methods later consume those codes and dispatch to handleMenuAction, handleMenuCommand,
 * handleQuickAction, handleChatCommand or handlePanelClick, which send SocketClient commands, open
 * a ListMenu, form or layout, or fire a skill slot. Skill slots sit in a two-row slots table;
 * selectSlotRow points hotbar at one row, and drawSlots places each slot where handleSlotTouch
 * expects it. The single instance from getInstance holds title, subtitle, rank and a frame-counted
 * progress panel, and its drawHud paints the whole overlay each frame.
 */
package com.galmelix.view.menu;

import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.StateMessageHandler;
import com.galmelix.net.handler.ServerMessageHandler;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.Packet;
import com.galmelix.dispatch.EffectLoader;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.map.MapView;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.EffectLayer;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.SkillSlot;
import com.galmelix.view.sprite.UnitActor;
import com.galmelix.view.canvas.GameView;

/**
 * Almost all state is static and shared by every caller; the private constructor means the only
 * object is the one built by getInstance, which carries the per-instance progress panel, rank and
 * images used by drawHud.
 */
public final class HudController {
	// ── Fields: skill slot / effect animation ──
	private static int touchIndex;
	/**
	 * Index into frameBlits and frameOffsets for drawFocusMarker; it runs 0 to 3 and wraps,
	 * independent of touchIndex.
	 */
	private static int focusIndex;
	/**
	 * Experience fill scaled against 1920 in drawHud: the fill width is screenWidth * expProgress
	 * / 1920, so 0 or less draws only the frame.
	 */
	private static int expProgress;
	/**
	 * Slot acted on by handlePanelClick, isTargetInRange, flashCurrentPanel and clickCurrentPanel;
	 * those methods dereference it, so it must be set, either by setCurrentPanel or by
	 * selectSlotFromKey, before any of them runs.
	 */
	private static SkillSlot currentPanel;

	/**
	 * Only stored by setHoveredPanel and returned by getHoveredPanel; nothing in this class reads
	 * it otherwise.
	 */
	private static SkillSlot hoveredPanel;

	/**
	 * Counter advanced by drawFireCursor, wrapping to 0 once it reaches the length of fireSprites
	 * (6); dustIndex does the same for drawDustCursor.
	 */
	private static int fireIndex;
	private static int dustIndex;

	/**
	 * Advanced by 2 per updateShake call; with six shakeOffsets entries a shake ends on the third
	 * update (0, 2, 4, then 6 stops it).
	 */
	private static int shakeIndex;

	/**
	 * While true, drawScreenBorder and drawEdges fill areas with the painter's current colour;
	 * startShake sets it and updateShake clears it.
	 */
	private static boolean shaking;
	/**
	 * Drawn as qualityIcons[quality] in the bottom-right corner of drawHud; values outside 0 to 2
	 * draw nothing.
	 */
	private static int quality;

	// ── Fields: team roster display arrays ──
	public static int entryCount;
	/**
	 * Roster arrays are read in parallel by drawRoster for indices 0 to entryCount - 1, so every
	 * array must hold at least entryCount entries before entryCount is raised.
	 */
	public static String[] names;
	/**
	 * A true entry draws itemIcons[63] at x 75 and pushes that row's name to x 95; false keeps the
	 * name at x 75.
	 */
	public static boolean[] flags;
	/**
	 * Each value indexes ImageAssets.itemIcons for the roster row's icon at x 16, so it must be a
	 * valid index into that array.
	 */
	public static int[] iconIds;
	public static int[] levels;
	/**
	 * Fed to drawBar with the matching maxValues entry; a max of 0 or less leaves the row's health
	 * fill empty.
	 */
	public static int[] currentValues;
	public static int[] maxValues;
	/**
	 * Chooses the roster name colours: true draws 0xBFEFFF with 0x8B8B shadow, false 0xDADADA with
	 * 0x818181.
	 */
	public static boolean[] selected;

	// ── Fields: menu navigation cursor ──
	public static int selRow;
	/**
	 * Together with selRow this is the cursor in the 4 x 3 grid of menuLabels and menuActions;
	 * handleMenuNavigation clamps rows to 0-3 and columns to 0-2, and handleMenuTouch sets both
	 * from a tapped cell.
	 */
	public static int selCol;

	/**
	 * Shows or hides the grid menu drawn by drawMenuPanel; openMenu clears it while a list menu
	 * replaces the grid, and popping playerMenu back sets it true again.
	 */
	public static boolean menuOpen;

	// ── Fields: chat target ──
	public static boolean inputActive = false;
	/**
	 * Target of the private chat form; set together with chatTargetName by openChatDialog,
	 * including the path from handleChatCommand.
	 */
	public static int chatTargetId = 0;

	public static String chatTargetName = "";

	public static boolean chatOpen = false;

	/**
	 * Created lazily by getInstance on its first call and reused afterwards.
	 */
	private static HudController instance;

	// ── Fields: touch marker ──
	private static int touchX;
	/**
	 * World coordinates of the last touch marker; drawTouchMarker subtracts the camera position to
	 * turn them into screen coordinates.
	 */
	private static int touchY;

	/**
	 * Set by startTouchEffect and cleared by drawTouchMarker after one pass through the four
	 * frames, so each touch shows the marker once.
	 */
	private static boolean touchPending;
	/**
	 * Receives effects from addEffect and addLayer, is advanced by updateAllPanels, and is drawn
	 * by drawOverlay and by drawHud through its drawOverlay method.
	 */
	private static EffectLayer effectLayer = new EffectLayer();
	private static int[] frameIds = new int[] { 0, 1, 2, 1 };// 点移动动画帧

	/**
	 * Read by the same index as frameIds or focusIndex: frame i draws focusTipIcons[frameBlits[i]]
	 * lowered by frameOffsets[i] pixels, so the sequence 0, 2, 4, 2 makes the marker bob.
	 */
	private static int[] frameBlits = new int[] { 0, 1, 2, 1 };
	private static int[] frameOffsets = new int[] { 0, 2, 4, 2 };

	// 镜像画布
	private static Image portrait = Image.create(40, 40);
	// 缺省颜色
	private static int colorGreen = 0xff00;
	private static int colorYellow = 0xffff00;
	private static int colorWhite = 0xffffff;
	// 小地图偏移
	private static int scrollOffset = 0;
	/**
	 * Minimap scroll in pixels, recomputed in drawHud; when the player's minimap position is
	 * between 20 and 40 neither branch fires and the previous offset stays in effect.
	 */
	public static int mapOffsetX = 0;
	public static int mapOffsetY = 0;
	// ── Static array: skill slot rows and hotbar ──
	private static SkillSlot[][] slots = new SkillSlot[2][9];
	/**
	 * Starts as its own empty array, so nothing is drawn or selectable until selectSlotRow points
	 * it at a row of slots.
	 */
	private static SkillSlot[] hotbar = new SkillSlot[9];

	/**
	 * Every registered SkillSlot, whether or not it sits on the hotbar; getPanelById searches it,
	 * updatePanels and updateAllPanels walk it each update.
	 */
	private static ByteQueue panels = new ByteQueue();

	// ── Static array: effect animations and misc ──
	private static int[] fireSprites = new int[] { 0, 0, 1, 1, 2, 2 };// 火花动画

	private static int[] dustSprites = new int[] { 0, 0, 1, 1, 2, 2 };

	/**
	 * Only its length is read here; it sets how long a shake lasts in updateShake.
	 */
	private static int[] shakeOffsets = new int[] { -3, -3, 3, 3, -3, -3 };

	// 菜单标签/动作表 3列
	private static String[][] menuLabels = new String[][] { { "1.人物", "2.任务", "3.技能" }, { "4.社交", "5.背包", "6.队伍" },
			{ "7.邮件", "8.商城", "9.地图" }, { "*.设置", "0.退出", "#.服务" } };

	private static int[][] menuActions = new int[][] { { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 9, 10, 11 } };
	// 菜单面板大小/位置
	private static int menuWidth = 490;
	private static int menuHeight = 270;
	private static int cellWidth = 100;
	private static int cellHeight = 36;
	private static int cellGap = 31;
	private static int cellOffsetX = 65;
	private static int cellOffsetY = 18;

	// 下一个跳转的UI界面
	public static BackpackGrid nextScene = null;

	/**
	 * Three list menus with separate dispatch: playerMenu commands go to handleMenuCommand,
	 * chatMenu commands to handleChatCommand, and systemMenu commands to handleQuickAction.
	 */
	public static ListMenu playerMenu = new ListMenu();
	public static ListMenu chatMenu = new ListMenu();
	public static ListMenu systemMenu = new ListMenu();

	/**
	 * Cycled 0, 1, 2 by nextBattleMode and shown as gameTipsIcons[battleMode] in drawHud; other
	 * values set through setBattleMode draw no icon.
	 */
	private static int battleMode = 1;

	/**
	 * Selects tdmxIcons[rank - 1] in drawRankIcon; only 1 to 4 draw anything.
	 */
	private int rank;

	private Image titleImage;

	private Image subtitleImage;

	/**
	 * Length of the progress panel in drawHud frames, because each drawHud call adds one to
	 * progressTick.
	 */
	private int progressMax;

	/**
	 * Command sent with pendingMessage when the progress panel completes; -1 means nothing is
	 * sent.
	 */
	private int progressMsgId;

	private String progressText = "";

	private Packet pendingMessage;

	/**
	 * While true drawHud draws the progress panel, and showProgress ignores new requests until it
	 * turns false again.
	 */
	private boolean progressShown;

	/**
	 * When set, the next drawHud shows the interrupted text for a single frame and closes the
	 * panel without sending the pending command.
	 */
	private boolean progressCancelled;

	private int progressTick;

	private HudController() {
	}

	/**
	 * Moves the system menu selection, then handles confirm (key 14 or 17), back (18) and number
	 * keys. Keys 1 to 9 run entries 0 to 8 and key 0 runs entry 9, so a shortcut works without
	 * moving the selection. The || stops after the first confirm key consumed, leaving the other
	 * for a later call, and the confirm and number checks are separate, so one call can run two
	 * actions.
	 */
	public static void updateSystemMenu() {
		systemMenu.moveSelection();
		if (GameView.consumeKey(14) || GameView.consumeKey(17)) {
			systemMenu.moveSelection();
			handleQuickAction(systemMenu.getSelectedCommand());
		}

		if (GameView.consumeKey(18)) {
			systemMenu.pop();
		}
		// 选择快速操作
		if (GameView.consumeKey(1)) {
			handleQuickAction(systemMenu.getCommandId(0));
		} else if (GameView.consumeKey(2)) {
			handleQuickAction(systemMenu.getCommandId(1));
		} else if (GameView.consumeKey(3)) {
			handleQuickAction(systemMenu.getCommandId(2));
		} else if (GameView.consumeKey(4)) {
			handleQuickAction(systemMenu.getCommandId(3));
		} else if (GameView.consumeKey(5)) {
			handleQuickAction(systemMenu.getCommandId(4));
		} else if (GameView.consumeKey(6)) {
			handleQuickAction(systemMenu.getCommandId(5));
		} else if (GameView.consumeKey(7)) {
			handleQuickAction(systemMenu.getCommandId(6));
		} else if (GameView.consumeKey(8)) {
			handleQuickAction(systemMenu.getCommandId(7));
		} else if (GameView.consumeKey(9)) {
			handleQuickAction(systemMenu.getCommandId(8));
		} else if (GameView.consumeKey(0)) {
			handleQuickAction(systemMenu.getCommandId(9));
		}
	}

	/**
	 * A touch on the already selected entry runs it; a right-button hit is turned into key 18 for
	 * updateSystemMenu to consume later; any other touch goes to the menu itself, which can move
	 * the selection.
	 */
	public static void handleSystemTouch() {
		if (systemMenu.isSelectedTouched()) {
			handleQuickAction(systemMenu.getSelectedCommand());
		} else if (GameView.isRightButtonHit()) {
			GameView.pressKey(18);
		} else {
			systemMenu.handleTouch();
		}
	}

	/**
	 * Closes all three list menus and the grid menu together, so no menu is left drawn by drawHud.
	 */
	public static void resetMenus() {
		playerMenu.close();
		systemMenu.close();
		chatMenu.close();
		menuOpen = false;
	}

	public static int getQuality() {
		return quality;
	}

	/**
	 * Battle modes cycle 0, 1, 2, and each switch asks the player to path again.
	 */
	public static void nextBattleMode() {
		battleMode = battleMode + 1;
		if (battleMode >= 3) {
			battleMode = 0;
		}
		ObjectManager.getPlayer().setAutoSearch(true);
	}

	public static int getBattleMode() {
		return battleMode;
	}

	/**
	 * Fires currentPanel according to its mode. Modes 0 and 2 always cast. Mode 1 needs a hostile
	 * target in range: types 0, 3, 4 and friendly type 1 flash red, while type 1 or 2 in range
	 * casts and stops auto-search. Mode 3 casts on most types but flashes red for a friendly type
	 * 1 out of range. Where neither casts nor flashes, the player is sent toward the target.
	 */
	private static void handlePanelClick() {
		switch (currentPanel.getMode()) {
		case 0:
			currentPanel.onClick();
			break;
		case 1: {
			// 如果没有目标,默认瞄准自己
			if (ObjectManager.getCurrentTarget() == null) {
				ObjectManager.setCurrentTarget(ObjectManager.getPlayer());
			}
			Entity target = ObjectManager.getCurrentTarget();
			switch (target.type) {
			case 0:
				currentPanel.startRedFlash();
				return;
			case 1:
				// isFriendly only rejects relation 3, so in mode 1 a type 1 target can be cast on
				// only when its relation is 3.
				if (isFriendly(target)) {
					currentPanel.startRedFlash();
					return;
				}
				if (isTargetInRange(target)) {
					currentPanel.onClick();
					ObjectManager.getPlayer().setAutoSearch(false);
					return;
				}
				break;
			case 2:
				if (isTargetInRange(target)) {
					currentPanel.onClick();
					ObjectManager.getPlayer().setAutoSearch(false);
					return;
				}
				break;
			case 3:
			case 4:
				currentPanel.startRedFlash();
				return;
			default:
				break;
			}
			// Reached when a type 1 or 2 target is out of range, or for a type not listed; the
			// player records the target as owner and paths to its screen coordinates.
			int targetX = target.screenX;
			int targetY = target.screenY;

			// 设置自动寻路目标
			ObjectManager.getPlayer().setOwner(target);
			ObjectManager.getPlayer().setTarget(targetX, targetY);
			break;
		}
		case 2:
			currentPanel.onClick();
			break;
		// Unlike mode 1, this mode casts on types 0, 2, 3 and 4 and on non-friendly type 1
		// targets, with range checked only for friendly type 1.
		case 3: {
			if (ObjectManager.getCurrentTarget() == null) {
				ObjectManager.setCurrentTarget(ObjectManager.getPlayer());
			}
			Entity target = ObjectManager.getCurrentTarget();
			switch (target.type) {
			case 0:
				currentPanel.onClick();
				break;
			case 1:
				if (isFriendly(target)) {
					// A friendly target must be within range; when it is, auto-search is turned
					// off before casting, while non-friendly targets cast without the range check.
					if (!isTargetInRange(target)) {
						currentPanel.startRedFlash();
						break;
					}
					ObjectManager.getPlayer().setAutoSearch(false);
				}
				currentPanel.onClick();
				break;
			case 2:
			case 3:
			case 4:
				currentPanel.onClick();
				break;
			default: {
				int targetX = target.screenX;
				int targetY = target.screenY;
				// 设置自动寻路目标
				ObjectManager.getPlayer().setOwner(target);
				ObjectManager.getPlayer().setTarget(targetX, targetY);
				break;
			}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Only the progress panel, rank, title and subtitle belong to the instance; drawHud,
	 * showProgress and cancelProgress must be called on the object returned here.
	 */
	public static HudController getInstance() {
		if (instance == null) {
			instance = new HudController();
		}
		return instance;
	}

	public static void setExpProgress(int progress) {
		expProgress = progress;
	}

	// 触发点按效果
	public static void startTouchEffect(int x, int y) {
		// Restarts the marker at frame 0 even when one is already playing; x and y are world
		// coordinates, converted to screen coordinates at draw time.
		touchPending = true;
		touchX = x;
		touchY = y;
		touchIndex = 0;
	}

	// 添加
	public static void addEffect(int frameId, int screenX, int screenY, int secondEffectId) {
		effectLayer.add(frameId, screenX, screenY, secondEffectId);
	}

	public static void setSlot(int rowIndex, int colIndex, SkillSlot value) {
		// rowIndex must be 0 or 1 and colIndex 0 to 8; if that row is the one selected into
		// hotbar, the slot appears on the next drawSlots.
		slots[rowIndex][colIndex] = value;
	}

	// 瞄准 目标特效
	public static void drawFocusMarker(CanvasPainter g, int x, int y) {
		// focusIndex advances on every call and wraps after four frames, so the animation speed
		// follows the draw rate.
		int animationIndex = frameBlits[focusIndex];
		// The focus icon is drawn at y plus 0, 2, 4, 2 in turn, bobbing up to 4 px below the given
		// point.
		int offset = frameOffsets[focusIndex] + y;
		g.drawAligned(ImageAssets.focusTipIcons[animationIndex], x, offset, 33);
		if (++focusIndex >= frameBlits.length) {
			focusIndex = 0;
		}
	}

	/**
	 * Draws itemIcons[60] as a backdrop and the value 20 px right of x in a 12-size font; the font
	 * is then set to 20, not to whatever size it was before.
	 */
	private static void drawCounter(CanvasPainter g, int x, int y, int value) {
		g.drawAligned(ImageAssets.itemIcons[60], x, y, 20);
		GameView.textStyle.setFontSize(12);
		// 数值 小图显示
		g.setColor(0xFFFFFF);
		g.drawText(value + "", x + 20, y - 1, 0);
		GameView.textStyle.setFontSize(20);
	}

	private static void drawHpBar(CanvasPainter painter, int x, int y, int max,
			int value) {
		drawBar(painter, x, y, ImageAssets.hpBar, max, value);
	}

	/**
	 * Draws the part of image proportional to value / total by clipping, 1 px inside (x, y);
	 * nothing is drawn when total is 0 or less. A value above total makes the clip wider than the
	 * image, so the whole image shows.
	 */
	private static void drawBar(CanvasPainter g, int x, int y, Image image, int total, int value) {
		if (total > 0) {
			int barX = x + 1;
			int barY = y + 1;
			int imageWidth = image.getWidth();
			int imageHeight = image.getHeight();
			// Integer division truncates: with a 100 px image and total 300, value 150 gives 50 px
			// and value 2 gives 0, which the next check lifts to 1 px so any positive value stays
			// visible.
			int barWidth = imageWidth * value / total;
			if (barWidth == 0) {
				barWidth = value > 0 ? 1 : 0;
			}
			// 按比例裁剪
			g.clipRect(barX, barY, barWidth, imageHeight);
			g.drawAligned(image, barX, barY, 20);
			// The clip is reset after each bar so the next draw is not cut to the bar's rectangle.
			com.galmelix.markup.DialogHelper.resetClip(g);
		}
	}

	/**
	 * Draws one icon per array entry, 22 px apart from startX; an id of 0 draws nothing but still
	 * keeps its 22 px gap, and a null array draws nothing.
	 */
	private static void drawIcons(CanvasPainter painter, int startX, int baseY, int[] iconIds) {
		if (iconIds != null) {
			int realY = baseY + 0;
			int count = iconIds.length;
			int index = 0;

			while (true) {
				if (index >= count) {
					return;
				}

				int realX = index * 22 + startX;
				int iconId = iconIds[index];
				if (iconId != 0) {
					painter.drawAligned(ImageAssets.itemIcons[iconId], realX, realY, 20);
				}

				++index;
			}
		}
	}

	/**
	 * Two icon rows, the second 22 px below the first, using the entity's upper and lower status
	 * icon arrays.
	 */
	private static void drawUnitStats(CanvasPainter painter, Entity target, int startX, int y) {
		drawIcons(painter, startX, y + 0, target.getStatusIcons());
		drawIcons(painter, startX, y + 22, target.getLowerStatusIcons());
	}

	private static void drawMenuCell(CanvasPainter g, String label, int x, int y, boolean selected) {

		// Centre the label in the cell. The subtraction binds tighter than the shift, so label
		// width 60 gives (100 - 60) >> 1 = 20. GameView.lineHeight is used as the text height.
		int textX = (cellWidth - GameView.textStyle.stringWidth(label) >> 1) + x;
		int textY = (cellHeight - GameView.lineHeight >> 1) + y;
		// Both branches draw the label in the same colour; only the cell background differs
		// between focusButton and smallButton.
		if (selected) {
			g.drawAligned(ImageAssets.focusButton, x, y, 0);
			g.setColor(0xFACD8A);
			g.drawText(label, textX, textY, 20);
		} else {
			g.drawAligned(ImageAssets.smallButton, x, y, 0);
			g.setColor(0xFACD8A);
			g.drawText(label, textX, textY, 20);
		}
	}

	public static void addLayer(IconSprite item) {
		effectLayer.add(item);
	}

	/**
	 * No duplicate check is made; if the same skill id is added twice, getPanelById returns the
	 * first one added.
	 */
	public static void addPanel(SkillSlot panel) {
		panels.add(panel);
	}

	/**
	 * Opens the chat form for a target. Names longer than 8 characters are cut to their first 8,
	 * and an empty name gives the generic prompt instead of one naming the target. The target id
	 * and shortened name are stored in the static chat fields before the form is built, and the
	 * form starts with ChatInput.text as its input text.
	 */
	public static void openChatDialog(String nickName, int targetId) {
		// 构建提示语
		String targetName;
		// For example, a 10-character name keeps its first 8 characters, and the shortened name is
		// also what is stored in chatTargetName.
		if (nickName.length() > 8) {
			targetName = nickName.substring(0, 8);
		} else {
			targetName = nickName;
		}

		String sendTo;
		if ("".equals(targetName)) {
			sendTo = "信息 : ";
		} else {
			sendTo = "发送给 : " + targetName;
		}
		// 发送对象
		chatTargetId = targetId;
		chatTargetName = targetName;

		FormHolder form = new FormHolder("聊天");
		// 输入框
		TextItem input = new TextItem(sendTo, ChatInput.text, 30, 0);
		// 按钮
		ButtonItem sendBtn = new ButtonItem("发送", 8, 0);
		ButtonItem itemBtn = new ButtonItem("插入道具", 8, 1);
		ButtonItem faceBtn = new ButtonItem("插入表情", 8, 1);
		ButtonItem backBtn = new ButtonItem("返回", 1, 1);
		// 注册
		form.addFormItem(input);
		form.addTextItem("右键进入菜单可以选择在对话中插入表情和道具，丰富你的聊天内容。");
		form.addFormItem(sendBtn);
		form.addFormItem(itemBtn);
		form.addFormItem(faceBtn);
		form.addFormItem(backBtn);
		// The listener gets the four buttons, the input and the target id, and is registered as
		// the form's data handler before the form is launched.
		ChatMenuListener listener = new ChatMenuListener(sendBtn, targetId, input, itemBtn, faceBtn, backBtn);
		form.setDataHandler(listener);
		// 转场跳转
		FormHolder.launchUIActivity();
	}

	// 单栏菜单打开
	public static void openMenu(String[] labels, int[] commands) {
		// The list menu is filled before it is opened, and the grid menu is hidden while it shows;
		// a later pop of playerMenu that returns true sets menuOpen back to true.
		playerMenu.show(labels, commands);
		playerMenu.open();
		menuOpen = false;
	}

	/**
	 * currentPanel.getItemId() serves as the range on both checks, so currentPanel must be set.
	 * The first test compares squared distances: dx 30 and dy 40 give 2500, inside a range of 60
	 * (3600). A target failing it still gets a second chance through ObjectManager.isInRange with
	 * the same screen points and value.
	 */
	public static boolean isTargetInRange(Entity target) {
		int playerX = ObjectManager.getPlayer().screenX;
		int playerY = ObjectManager.getPlayer().screenY;
		int targetX = target.screenX;
		int targetY = target.screenY;
		int dx = Math.abs(playerX - targetX);
		int dy = Math.abs(playerY - targetY);
		int range = currentPanel.getItemId();
		if (dx * dx + dy * dy < range * range) {
			return true;
		}

		return ObjectManager.isInRange(playerX, playerY, targetX, targetY, currentPanel.getItemId());
	}

	/**
	 * Each 50x50 area at x 713 matches an icon drawn in drawHud and becomes a key press. Only
	 * one button is taken per call.
	 */
	public static void handleSideButtons() {
		// 聊天
		if (GameView.consumeTouchIn(713, 221, 50, 50)) {
			GameView.pressKey(16);
		} else if (GameView.consumeTouchIn(713, 281, 50, 50)) {// 攻击
			GameView.pressKey(14);
		} else if (GameView.consumeTouchIn(713, 341, 50, 50)) {// 关注
			GameView.pressKey(15);
		} else {
			// Checked last; because of the else chain only the first matching button in the order
			// chat, attack, focus, auto-fight is taken per call.
			if (GameView.consumeTouchIn(713, 161, 50, 50)) {// 自动战斗
				GameView.pressKey(0);
			}
		}
	}

	/**
	 * Draws effectLayer with its draw method; drawHud separately calls effectLayer.drawOverlay
	 * near the end of the frame.
	 */
	public static void drawOverlay(CanvasPainter painter) {
		effectLayer.draw(painter);
	}

	/**
	 * Always draws EffectLoader.fireFrames[0] at the given screen point with anchor 3, then
	 * advances fireIndex, which wraps to 0 after six calls.
	 */
	public static void drawFireCursor(CanvasPainter painter, int screenX, int screenY) {
		painter.drawAligned(EffectLoader.fireFrames[0], screenX, screenY, 3);
		if (++fireIndex >= fireSprites.length) {
			fireIndex = 0;
		}
	}

	private static void drawMpBar(CanvasPainter g, int x, int y, int max, int value) {
		drawBar(g, x, y, ImageAssets.mpBar, max, value);
	}

	public static void setHoveredPanel(SkillSlot value) {
		hoveredPanel = value;
	}

	/**
	 * Only getRelation() == 3 counts as not friendly; every other value, including unknown ones, is
	 * friendly.
	 */
	private static boolean isFriendly(Entity entity) {
		switch (entity.getRelation()) {
		case 0:
		case 4:
			return true;
		case 1:
			return true;
		case 2:
			return true;
		case 3:
			return false;
		default:
			return true;
		}
	}

	/**
	 * Linear search over panels in insertion order; returns the first slot with that skill id, or
	 * null when none matches or the queue is empty.
	 */
	public static SkillSlot getPanelById(int skillId) {
		SkillSlot panel;
		for (int index = 0; index < panels.size(); index++) {
			panel = (SkillSlot) panels.get(index);
			if (panel.getSkillId() == skillId) {
				return panel;
			}
		}
		return null;
	}

	public static void clearPanels() {
		panels.clear();
	}

	// 点击位置的标记特效
	public static void drawTouchMarker(CanvasPainter painter) {
		// Each call draws one frame and advances touchIndex; after the fourth frame the marker
		// stops until startTouchEffect is called again. The pointer icon sits at the touch point
		// and the focus icon 4 px above it, offset downward by 0, 2, 4, 2.
		if (touchPending) {
			int frameId = frameIds[touchIndex];
			int bmpIdx = frameBlits[touchIndex];
			int offsetY = frameOffsets[touchIndex];
			int screenX = touchX - MapUtil.getCameraX();
			int screenY = touchY - MapUtil.getCameraY();
			// 目标位置点
			painter.drawAligned(ImageAssets.pointerTipIcons[frameId], screenX, screenY, 3);
			painter.drawAligned(ImageAssets.focusTipIcons[bmpIdx], screenX, offsetY + screenY - 4, 33);

			if (++touchIndex >= frameIds.length) {
				touchIndex = 0;
				touchPending = false;
			}
		}
	}

	/**
	 * Same pattern as drawFireCursor: always draws dustFrames[0] and advances dustIndex, wrapping
	 * after six calls.
	 */
	public static void drawDustCursor(CanvasPainter painter, int screenX, int screenY) {
		painter.drawAligned(EffectLoader.dustFrames[0], screenX, screenY, 3);
		if (++dustIndex >= dustSprites.length) {
			dustIndex = 0;
		}
	}

	public static void setCurrentPanel(SkillSlot value) {
		currentPanel = value;
	}

	/**
	 * Nulls every entry of both rows in place; since hotbar refers to a row after selectSlotRow,
	 * the hotbar empties too.
	 */
	public static void clearSlots() {
		for (int i = 0; i < slots.length; i++) {
			for (int j = 0; j < slots[0].length; j++) {
				slots[i][j] = null;
			}
		}
	}

	// 切换快捷栏
	public static void selectSlotRow(int index) {
		// index must be 0 or 1; hotbar then refers to that row array, so setSlot and clearSlots on
		// the row affect it directly.
		hotbar = slots[index];
	}

	/**
	 * While shaking, fills a rectangle twice the screen size starting half a screen up and left;
	 * an 800 x 480 screen gives (-400, -240, 1600, 960). The colour is whatever the painter
	 * currently holds.
	 */
	public static void drawScreenBorder(CanvasPainter painter) {
		if (shaking) {
			painter.fillRect(0 - (GameView.screenWidth >> 1), 0 - (GameView.screenHeight >> 1), GameView.screenWidth << 1,
					GameView.screenHeight << 1);
		}
	}

	public static SkillSlot getHoveredPanel() {
		return hoveredPanel;
	}

	public static void setQuality(int value) {
		quality = value;
	}

	/**
	 * While shaking, resets the clip and fills four 20 px strips just outside each screen edge
	 * with the painter's current colour.
	 */
	public static void drawEdges(CanvasPainter painter) {
		if (shaking) {
			com.galmelix.markup.DialogHelper.resetClip(painter);
			painter.fillRect(-20, 0, 20, GameView.screenHeight);
			painter.fillRect(GameView.screenWidth, 0, 20, GameView.screenHeight);
			painter.fillRect(0, -20, GameView.screenWidth, 20);
			painter.fillRect(0, GameView.screenHeight, GameView.screenWidth, 20);
		}
	}

	/**
	 * Number keys 1 to 9 select hotbar slots 0 to 8 and fire them through handlePanelClick; only
	 * the first consumed number key is handled, and a key for an empty slot is consumed with no
	 * action. handleSlotTouch feeds this method by pressing the same keys.
	 */
	public static void selectSlotFromKey() {
		if (GameView.consumeKey(1)) { // 1
			if (hotbar[0] != null) {
				currentPanel = hotbar[0];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(2)) { // 2
			if (hotbar[1] != null) {
				currentPanel = hotbar[1];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(3)) { // 3
			if (hotbar[2] != null) {
				currentPanel = hotbar[2];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(4)) { // 4
			if (hotbar[3] != null) {
				currentPanel = hotbar[3];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(5)) { // 5
			if (hotbar[4] != null) {
				currentPanel = hotbar[4];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(6)) { // 6
			if (hotbar[5] != null) {
				currentPanel = hotbar[5];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(7)) { // 7
			if (hotbar[6] != null) {
				currentPanel = hotbar[6];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(8)) { // 8
			if (hotbar[7] != null) {
				currentPanel = hotbar[7];
				handlePanelClick();
			}
		} else if (GameView.consumeKey(9)) { // 9
			if (hotbar[8] != null) {
				currentPanel = hotbar[8];
				handlePanelClick();
			}
		}
	}

	public static void setBattleMode(int value) {
		battleMode = value;
	}

	/**
	 * Draws each roster row 60 px below the previous one: frame at y 132, name at 131, health bar
	 * at 157 and level at 135, all plus index * 60. Row 2, for example, has its frame at y 252 and
	 * its bar at y 277.
	 */
	private static void drawRoster(CanvasPainter painter) {
		int iconX = 12;
		int textX = 75;
		for (int index = 0; index < entryCount; index++) {
			painter.drawAligned(ImageAssets.teamInfo, iconX, 132 + index * 60, 0);

			if (flags[index]) {
				painter.drawAligned(ImageAssets.itemIcons[63], 75, 131 + index * 60, 20);
				// Row flags decide the name position per row, so textX is reset in both branches
				// rather than carried over.
				textX = 95;
			} else {
				textX = 75;
			}
			int textColor;
			int shadowColor;
			if (selected[index]) {
				shadowColor = 0x8B8B;
				textColor = 0xBFEFFF;
			} else {
				shadowColor = 0x818181;
				textColor = 0xDADADA;
			}

			com.galmelix.markup.DialogHelper.drawText(painter, names[index], textX, 131 + index * 60, textColor, shadowColor, 20);
			int barY = index * 60 + 157;
			int current = currentValues[index];
			int maxValue = maxValues[index];
			painter.drawAligned(ImageAssets.teamBarBoard, 58, barY, 20);
			// The bar board is drawn first and the health fill clipped on top; a zero max leaves
			// only the board.
			drawBar(painter, 58, barY, ImageAssets.teamHpBar, maxValue, current);

			painter.drawAligned(ImageAssets.itemIcons[iconIds[index]], 16, 157 + index * 60, 20);
			// 绘制等级
			painter.drawAligned(ImageAssets.itemIcons[60], 22, 135 + index * 60, 20);
			// The level uses a 12-size font and the font is then set back to 20, the same pattern
			// as drawCounter.
			GameView.textStyle.setFontSize(12);
			painter.setColor(0xFFFFFF);
			painter.drawText(levels[index] + "", 40, 135 + index * 60, 0);
			GameView.textStyle.setFontSize(20);
		}
	}

	/**
	 * Consumes key 16, which handleSideButtons presses for the chat button, and loads the chat
	 * layout.
	 */
	public static void openChatUi() {
		if (GameView.consumeKey(16)) {
			LayoutLoader.getInstance().loadLayout("ui/dat/chat.ui", 29, false, null);
		}
	}

	/**
	 * Runs a grid action code 0 to 11 from menuActions or from the number keys in
	 * handleMenuNavigation. Server requests lock input first; the other codes replace the grid
	 * with a list menu through openMenu. Codes outside 0 to 11 do nothing.
	 */
	private static void handleMenuAction(int action) {
		switch (action) {
		case 0: {// 人物
			GameView.lockInput();
			// This request carries an int then a byte in its payload; the other server requests
			// here send no packet.
			Packet packet = new Packet((byte) 0);
			packet.writeInt(94);
			packet.writeByte(0);
			SocketClient.getInstance().sendCommand(327689, packet);
			break;
		}
		case 1:// 任务
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(983047);
			break;
		case 2:// 技能
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(1179652);
			break;
		case 3:// 社交
			openMenu(MenuActionTable.socialLabels, MenuActionTable.socialCodes);
			break;
		case 4:// 背包
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(393217);
			break;
		case 5:// 队伍
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(1245194);
			break;
		case 6:// 邮件
			openMenu(MenuActionTable.mailTabLabels, MenuActionTable.mailTabCodes);
			break;
		case 7:// 商城
			openMenu(MenuActionTable.rechargeLabels, MenuActionTable.rechargeCodes);
			break;

		case 8:// 地图
			openMenu(MenuActionTable.worldMapLabels, MenuActionTable.worldMapCodes);
			break;
		case 9:// 设置
			openMenu(MenuActionTable.settingLabels, MenuActionTable.settingCodes);
			break;
		case 10:// 退出
			openMenu(MenuActionTable.gameExitLabels, MenuActionTable.gameExitCodes);
			break;
		case 11:
			// 服务
			openMenu(MenuActionTable.unstuckLabels, MenuActionTable.unstuckCodes);
			break;
		default:
			break;
		}
	}

	/**
	 * Draws tdmxIcons[rank - 1] at (20, 3) for ranks 1 to 4; any other rank draws nothing.
	 */
	private void drawRankIcon(CanvasPainter painter) {
		switch (this.rank) {
		case 1:
			painter.drawAligned(ImageAssets.tdmxIcons[0], 20, 3, 17);
			break;
		case 2:
			painter.drawAligned(ImageAssets.tdmxIcons[1], 20, 3, 17);
			break;
		case 3:
			painter.drawAligned(ImageAssets.tdmxIcons[2], 20, 3, 17);
			break;
		case 4:
			painter.drawAligned(ImageAssets.tdmxIcons[3], 20, 3, 17);
			break;
		default:
			break;
		}
	}

	/**
	 * Hit-tests the same rectangles drawSlots uses: slot i spans x 83 + i * 74 for 54 px at y
	 * screenHeight - 50, so slot 3 starts at x 305. Only filled slots react, and the first touched
	 * one is turned into key i + 1 for selectSlotFromKey to consume.
	 */
	public static void handleSlotTouch() {
		int slotWidth = 54;// 技能格尺寸
		int slotHeight = slotWidth;
		int spacing = 20;
		int stride = slotWidth + spacing;
		int startX = 83;
		int y = GameView.screenHeight - 50;
		for (int index = 0, count = hotbar.length; index < count; ++index) {
			if (hotbar[index] != null) {
				if (GameView.consumeTouchIn((index * stride) + startX, y, slotWidth, slotHeight)) {
					switch (index + 1) {
					case 1: {
						GameView.pressKey(1);
						break;
					}
					case 2: {
						GameView.pressKey(2);
						break;
					}
					case 3: {
						GameView.pressKey(3);
						break;
					}
					case 4: {
						GameView.pressKey(4);
						break;
					}
					case 5: {
						GameView.pressKey(5);
						break;
					}
					case 6: {
						GameView.pressKey(6);
						break;
					}
					case 7: {
						GameView.pressKey(7);
						break;
					}
					case 8: {
						GameView.pressKey(8);
						break;
					}
					case 9: {
						GameView.pressKey(9);
						break;
					}
					default:
						break;
					}
					// Leaves the loop after the first consumed touch, so one call fires at most
					// one slot.
					break;
				}
			}
		}
	}

	// 主菜单选择项
	private static void handleMenuCommand(int command) {

		// Shared payload used only by the 1900567 commands further down, each writing a single
		// byte from 0 to 5 before sending.
		Packet packet = new Packet((byte) 0);
		switch (command) {
		// Some commands also pop playerMenu and some lock input; the pattern differs per command,
		// so each case keeps its own combination.
		case 131084: {
			SocketClient.getInstance().sendCommand(command);
			playerMenu.pop();
			GameView.lockInput();
			break;
		}
		case 196614: {
			SocketClient.getInstance().sendCommand(196614);
			playerMenu.pop();
			break;
		}
		case 589829:
			SocketClient.getInstance().sendCommand(command);
			GameView.lockInput();
			break;
		case 589843: {
			SocketClient.getInstance().sendCommand(command);
			// packPoints is set and a fresh BackpackGrid is stored in nextScene before it is
			// passed to LayoutLoader.syncPacks.
			BoardScreen.packPoints = 10;
			GameView.lockInput();
			nextScene = new BackpackGrid(-1, 1, 1, 4, null, 1, 1, null);
			LayoutLoader.getInstance();
			LayoutLoader.syncPacks(nextScene);
			break;
		}
		case 917508: {
			// The confirm box is handed 917508 as its command, so the leave action is sent only
			// through the box, not here.
			MessageBox.show("确定退出帮派?", "确定", "取消", 917508, 0);
			playerMenu.pop();
			break;
		}
		case 917516: {
			Packet guildPacket = new Packet((byte) 0);
			guildPacket.writeByte(0);
			// Payload is a zero byte followed by the player's guild id.
			guildPacket.writeInt(ObjectManager.player.getGuildId());// 帮会id
			SocketClient.getInstance().sendCommand(command, guildPacket);
			GameView.lockInput();
			break;
		}
		case 917518:
		case 917522:
		case 917669:
		case 917671:
		case 917696:
		case 1507329:
		case 1507330:
		case 1507331:
		case 1507332:
		case 1507333:
		case 1507334:
		case 1507335:
			SocketClient.getInstance().sendCommand(command);
			GameView.lockInput();
			break;
		case 1310721:
			SocketClient.getInstance().sendCommand(command);
			GameView.lockInput();
			break;
		case 1310722:
			// Only a type 1 target is accepted; its entity id is attached to the chat menu's
			// selected entry before sending, otherwise the player is told to pick another player.
			if (ObjectManager.currentTarget.type == 1) {
				Packet targetPacket = new Packet((byte) 0);
				targetPacket.writeInt(ObjectManager.getCurrentTarget().entityId);
				chatMenu.setSelectedCallback(targetPacket);
				chatMenu.sendSelected();
				break;
			}
			MessageBox.show("请选择其他玩家。", "确定", null, 0, 0);
			break;
		case 1310725:
		case 2097160:
		case 2097174:
			SocketClient.getInstance().sendCommand(command);
			GameView.lockInput();
			break;
		case 1376259:
			SocketClient.getInstance().sendCommand(command);
			GameView.lockInput();
			break;
		case 1900545:
			SocketClient.getInstance().sendCommand(1900545);
			GameView.lockInput();
			break;
		case 1900551: {
			Packet helpPacket = new Packet((byte) 0);
			helpPacket.writeString(GameView.clientId);// 标志码
			SocketClient.getInstance().sendCommand(1900551, helpPacket);
			GameView.lockInput();
			break;
		}
		case 1900555:
			SocketClient.getInstance().sendCommand(1900555);
			GameView.lockInput();
			break;
		case 2031617:
			SocketClient.getInstance().sendCommand(2031617);
			GameView.lockInput();
			break;
		case 2162695:
			SocketClient.getInstance().sendCommand(command);
			break;
		case 167837707:
			// 打开聊天对话框
			LayoutLoader.getInstance().loadLayout("ui/dat/chat.ui", 29, false, null);
			break;
		case 167837708:
			openMenu(MenuActionTable.friendCornerLabels, MenuActionTable.friendCornerCodes);
			break;
		case 167837709: {
			// A guild id of 0 stops here with a message. Otherwise guild rank chooses the menu:
			// rank 0 and rank 8 each get their own set, all other ranks share one. The menu is
			// refilled without calling open, and return is used where break would act the same.
			if (ObjectManager.player.getGuildId() == 0) {// 无帮会
				MessageBox.show("您没有帮会，请先加入帮会。", "确定", null, 0, 0);
				break;
			}
			switch (ObjectManager.player.getGuildRank()) {
			case 0:
				playerMenu.show(MenuActionTable.factionMemberHomeLabels, MenuActionTable.factionMemberHomeCodes);// 帮会
				return;
			case 8:
				playerMenu.show(MenuActionTable.factionHomeQuitLabels, MenuActionTable.factionHomeQuitCodes);// 帮会
				return;
			default:
				playerMenu.show(MenuActionTable.factionHomeLabels, MenuActionTable.factionHomeCodes);// 帮会
				return;
			}
		}
		case 167837711:
			openMenu(MenuActionTable.rankingLabels, MenuActionTable.rankingCodes);
			break;
		case 167837712:
			MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
			break;
		case 167837721:
			MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
			break;
		case 167837732:
			GameView.showExitDialog();
			break;
		case 167837733:
			MapView.getInstance().select(MapView.getInstance().getNextIndex(), true);
			SocketClient.getInstance().sendCommand(1572865);
			GameView.lockInput();
			break;
		case 167837734:
			LayoutLoader.getInstance().loadLayout("ui/dat/NPCList.ui", 62, true, "ui/dat/NPCList.dat");
			break;
		case 167837744:
			LayoutLoader.getInstance().loadLayout("ui/dat/quality.ui", 74, true, "ui/dat/quality.dat");
			break;
		case 167837745:
			LayoutLoader.getInstance().loadLayout("ui/dat/chatset.ui", 76, true, "ui/dat/chatset.dat");
			break;
		case 167837747:
			LayoutLoader.getInstance().loadLayout("ui/dat/focus.ui", 83, true, "ui/dat/focus.dat");
			break;
		case 167837751: {// 添加好友
			FormHolder form = new FormHolder("添加好友");
			// 输入框
			TextItem input = new TextItem("输入要添加的好友名", "", 6, 0);
			// 按钮
			ButtonItem sendBtn = new ButtonItem("确认", 0, 0);
			ButtonItem backBtn = new ButtonItem("返回", 1, 1);

			// 错误提示
			DialogHelper alert = new DialogHelper("警告", "角色名不能为空,请重新输入!", Placeholder.EMPTY);
			// 注册
			form.addFormItem(input);
			form.addFormItem(sendBtn);
			form.addFormItem(backBtn);
			ChatSubmitListener listener = new ChatSubmitListener(sendBtn, input, alert, backBtn);
			form.setDataHandler(listener);
			// 转场跳转
			FormHolder.launchUIActivity();
			break;
		}
		case 167837753: {// 返回
			// When pop returns true the grid menu is shown again, the same rule updatePlayerMenu
			// applies to key 18.
			if (playerMenu.pop()) {
				menuOpen = true;
			}
			break;
		}
		case 167837760:
			LayoutLoader.getInstance().loadLayout("ui/dat/otherset.ui", 228, true, "ui/dat/otherset.dat");
			break;
		case 167837761:
			// Five commands share command 1900567 with a one-byte payload from 1 to 5, and another
			// below sends byte 0; each pops playerMenu after sending.
			packet.writeByte(1);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		case 167837762:
			packet.writeByte(2);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		case 167837763:
			packet.writeByte(3);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		case 167837764:
			packet.writeByte(4);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		case 167837765:
			packet.writeByte(5);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		case 167837766:
			playerMenu.show(MenuActionTable.rechargeAwardLabels, MenuActionTable.rechargeAwardCodes);
			playerMenu.open();
			break;
		case 167837767:
			packet.writeByte(0);
			SocketClient.getInstance().sendCommand(1900567, packet);
			playerMenu.pop();
			break;
		default:
			// Any command not listed prints its code to standard output and shows the
			// not-available message.
			System.out.println("此功能暂未开放！" + command);
			MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
			break;
		}

	}

	/**
	 * Positions every filled hotbar slot before drawing it, using the same 74 px stride from x 83
	 * at y screenHeight - 50 that handleSlotTouch tests, so drawing and hit areas stay aligned.
	 */
	private static void drawSlots(CanvasPainter painter) {
		int slotWidth = 54;// 技能格尺寸
		int spacing = 20;
		int stride = slotWidth + spacing;
		int startX = 83;
		int y = GameView.screenHeight - 50;
		for (int index = 0, count = hotbar.length; index < count; ++index) {
			if (hotbar[index] != null) {
				hotbar[index].setX((index * stride) + startX);
				hotbar[index].setY(y);
				hotbar[index].draw(painter);
			}
		}
	}

	/**
	 * Walks panels with the queue's own cursor (rewind, first, next) and starts the cast of each
	 * slot whose confirm flag is set; an empty queue returns null from first and the loop does
	 * nothing.
	 */
	public static void updatePanels() {
		panels.rewind();
		SkillSlot panel = (SkillSlot) panels.first();
		while (panel != null) {
			if (panel.isConfirm()) {
				panel.startCast();
			}
			panel = (SkillSlot) panels.next();
		}
	}

	/**
	 * Commands from chatMenu. Most attach the current target's entity id to the selected entry and
	 * send it. After the switch chatMenu is popped, except when the 1310722/1310726 checks return
	 * early, which leave the menu open.
	 */
	private static void handleChatCommand(int command) {
		Packet packet = new Packet((byte) 0);
		switch (command) {
		// These cases read the current target's entity id directly, so a target must be selected
		// when they run.
		case 393233:
			packet.writeInt(ObjectManager.getCurrentTarget().entityId);
			chatMenu.setSelectedCallback(packet);
			chatMenu.sendSelected();
			break;
		case 655363:
		case 1245185:
		case 1245191:
		case 1245192:
			packet.writeInt(ObjectManager.getCurrentTarget().entityId);
			chatMenu.setSelectedCallback(packet);
			chatMenu.sendSelected();
			break;
		case 917509:
			if (ObjectManager.currentTarget.type != 1) {// 不是玩家
				MessageBox.show("请选择其他玩家。", "确定", null, 0, 0);
				break;
			}
			packet.writeInt(ObjectManager.getCurrentTarget().entityId);
			chatMenu.setSelectedCallback(packet);
			chatMenu.sendSelected();
			break;
		case 1310722:
		case 1310726: {
			// Both a missing target and a target that is not type 1 show the same message and
			// return before the final pop.
			if (ObjectManager.getCurrentTarget() == null) {
				MessageBox.show("请选择其他玩家。", "确定", null, 0, 0);
				return;
			}
			if (ObjectManager.currentTarget.type != 1) {
				MessageBox.show("请选择其他玩家。", "确定", null, 0, 0);
				return;
			}
			packet.writeInt(ObjectManager.getCurrentTarget().entityId);
			chatMenu.setSelectedCallback(packet);
			chatMenu.sendSelected();
			break;
		}
		case 167837721: {// 私聊目标玩家
			// Only type 1 targets open the private chat form, taking the target's entity id and
			// sprite name; touch state is reset in both branches.
			if (ObjectManager.currentTarget.type == 1) {
				chatTargetId = ObjectManager.currentTarget.entityId;
				chatTargetName = ObjectManager.currentTarget.spriteName;
				openChatDialog(chatTargetName, chatTargetId);
			} else {
				MessageBox.show("请选择其他玩家", "确定", null, 0, 0);
			}
			GameView.resetTouch();
			break;
		}
		case 167837753: {// 返回
			chatMenu.pop();
			break;
		}
		default:
			MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
			break;
		}
		chatMenu.pop();
	}

	// 九宫格菜单面板
	private static void drawMenuPanel(CanvasPainter painter) {
		// Draws every cell unselected, then redraws the cursor cell with the focus background on
		// top, so only one highlighted cell appears.
		if (!menuOpen) {
			return;
		}
		// Subtraction binds tighter than the shift, so this centres the panel: an 800 px screen
		// gives (800 - 490) >> 1 = 155.
		int panelX = GameView.screenWidth - menuWidth >> 1;
		int panelY = GameView.screenHeight - menuHeight >> 1;
		ItemPanel.drawFrame(painter, 13, panelX, panelY, menuWidth, menuHeight);
		// 绘制图标
		for (int row = 0; row < menuLabels.length; ++row) {
			for (int col = 0; col < menuLabels[0].length; ++col) {
				int drawX = (cellWidth + cellGap) * col + panelX + cellOffsetX;
				int drawY = (cellHeight + cellGap) * row + panelY + cellOffsetY;
				drawMenuCell(painter, menuLabels[row][col], drawX, drawY, false);
			}
		}
		int selectedX = selCol * (cellWidth + cellGap) + panelX + cellOffsetX;
		int selectedY = selRow * (cellHeight + cellGap) + panelY + cellOffsetY;
		drawMenuCell(painter, menuLabels[selRow][selCol], selectedX, selectedY, true);
		ItemPanel.draw(painter);
	}

	public static void flashCurrentPanel() {
		currentPanel.startRedFlash();
	}

	/**
	 * Runs a system-menu command. Codes 0 to 9 are the quick entries, 589843, 2031617 and
	 * 167837753 have their own handling, and every other value is sent to the server as the
	 * command id itself, with input locked.
	 */
	private static void handleQuickAction(int action) {
		switch (action) {
		case 0: {
			Packet packet = new Packet((byte) 0);
			packet.writeByte(0);
			SocketClient.getInstance().sendCommand(1769474, packet);
			GameView.lockInput();
			break;
		}
		case 1:// 聊天
			LayoutLoader.getInstance().loadLayout("ui/dat/chat.ui", 29, false, null);
			break;
		case 2:// NPC
			LayoutLoader.getInstance().loadLayout("ui/dat/NPCList.ui", 62, true, "ui/dat/NPCList.dat");
			break;
		case 3:
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(1376259);
			break;
		case 4: {
			Packet packet = new Packet((byte) 0);
			packet.writeString(GameView.clientId);// 标志码
			SocketClient.getInstance().sendCommand(1900551, packet);
			GameView.lockInput();
			break;
		}
		case 5:
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(262154);
			break;
		case 6:
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(1310721);
			break;
		case 7:
			systemMenu.show(MenuActionTable.factionWarLabels, MenuActionTable.factionWarCodes);
			break;
		case 8:
			MessageBox.show("此功能暂未开放！", "确定", null, 0, 0);
			break;
		case 9:
			systemMenu.show(MenuActionTable.rankingLabels, MenuActionTable.rankingCodes);
			break;
		case 589843:
			SocketClient.getInstance().sendCommand(589843);
			BoardScreen.packPoints = 10;
			nextScene = new BackpackGrid(-1, 1, 1, 4, null, 1, 1, null);
			LayoutLoader.getInstance();
			LayoutLoader.syncPacks(nextScene);
			GameView.lockInput();
			break;
		case 2031617:
			SocketClient.getInstance().sendCommand(2031617);
			GameView.lockInput();
			break;
		case 167837753:// 退出
			systemMenu.pop();
			break;
		default:
			GameView.lockInput();
			SocketClient.getInstance().sendCommand(action);
			break;
		}
	}

	public static void clickCurrentPanel() {
		currentPanel.onClick();
	}

	/**
	 * Only the row currently in hotbar is cleared of selection; the other row of slots is left as
	 * it is.
	 */
	public static void deselectSlots() {
		for (int i = 0; i < hotbar.length; ++i) {
			if (hotbar[i] != null) {
				hotbar[i].setSelected(false);
			}
		}
	}

	/**
	 * Ticks every registered slot by index, then advances the effect layer once per call.
	 */
	public static void updateAllPanels() {
		for (int i = 0; i < panels.size(); ++i) {
			((SkillSlot) (panels.get(i))).tick();
		}
		effectLayer.update();
	}

	public static void updateShake() {
		if (shaking) {
			shakeIndex += 2;
			if (shakeIndex >= shakeOffsets.length) {
				shaking = false;
			}
		}
	}

	/**
	 * A shake already running is not restarted, so repeated calls do not stretch it.
	 */
	public static void startShake() {
		if (!shaking) {
			shaking = true;
			shakeIndex = 0;
		}
	}

	/**
	 * Arrow keys 11, 13, 10, 12 move the grid cursor up, down, left and right, clamped to the
	 * grid; from row 2, moving down reaches 3 and stays there. Confirm (14 or 17) runs the cell's
	 * action, key 18 hides the grid, and number keys run actions directly: 1 to 9 give 0 to 8, 0
	 * gives 10, 15 gives 9 and 16 gives 11.
	 */
	public static void handleMenuNavigation() {
		if (GameView.consumeKey(11)) {
			selRow = selRow - 1;
			if (selRow < 0) {
				selRow = 0;
			}
		} else if (GameView.consumeKey(13)) {
			selRow = selRow + 1;
			if (selRow >= menuLabels.length - 1) {
				selRow = menuLabels.length - 1;
			}
		} else if (GameView.consumeKey(10)) {
			selCol = selCol - 1;
			if (selCol < 0) {
				selCol = 0;
			}
		} else if (GameView.consumeKey(12)) {
			selCol = selCol + 1;
			if (selCol >= menuLabels[0].length - 1) {
				selCol = menuLabels[0].length - 1;
			}
		}

		if (GameView.consumeKey(14) || GameView.consumeKey(17)) {
			handleMenuAction(menuActions[selRow][selCol]);
		} else {
			if (GameView.consumeKey(18)) {
				menuOpen = false;
			}
		}
		// 选择快速操作
		if (GameView.consumeKey(1)) {
			handleMenuAction(0);
		} else if (GameView.consumeKey(2)) {
			handleMenuAction(1);
		} else if (GameView.consumeKey(3)) {
			handleMenuAction(2);
		} else if (GameView.consumeKey(4)) {
			handleMenuAction(3);
		} else if (GameView.consumeKey(5)) {
			handleMenuAction(4);
		} else if (GameView.consumeKey(6)) {
			handleMenuAction(5);
		} else if (GameView.consumeKey(7)) {
			handleMenuAction(6);
		} else if (GameView.consumeKey(8)) {
			handleMenuAction(7);
		} else if (GameView.consumeKey(9)) {
			handleMenuAction(8);
		} else if (GameView.consumeKey(0)) {
			handleMenuAction(10);
		} else if (GameView.consumeKey(15)) {
			handleMenuAction(9);
		} else if (GameView.consumeKey(16)) {
			// 服务
			handleMenuAction(11);
		}
	}

	/**
	 * The first tap on a cell only moves the cursor there; a second tap on the same cell runs its
	 * action. A hit returns at once, so the right-button check below runs only when no cell was
	 * touched.
	 */
	public static void handleMenuTouch() {
		int panelX = GameView.screenWidth - menuWidth >> 1;
		int panelY = GameView.screenHeight - menuHeight >> 1;

		for (int row = 0; row < menuLabels.length; ++row) {
			for (int col = 0; col < menuLabels[0].length; ++col) {
				int hitX = (cellWidth + cellGap) * col + panelX + cellOffsetX;
				int hitY = (cellHeight + cellGap) * row + panelY + cellOffsetY;
				if (GameView.consumeTouchIn(hitX, hitY, cellWidth, cellHeight)) {
					if ((selRow != row) || (selCol != col)) {
						selRow = row;
						selCol = col;
					} else {
						handleMenuAction(menuActions[selRow][selCol]);
					}

					return;
				}
			}
		}

		// The right-button hit becomes key 18, which handleMenuNavigation consumes to hide the
		// grid.
		if (GameView.isRightButtonHit()) {
			GameView.pressKey(18);
		}
	}

	public static void showMenu() {
		menuOpen = true;
	}

	public static void hideMenu() {
		menuOpen = false;
	}

	/**
	 * Confirm runs the selected command; back pops the list and, when pop returns true, reopens
	 * the grid menu that openMenu hid.
	 */
	public static void updatePlayerMenu() {
		playerMenu.moveSelection();
		if (GameView.consumeKey(14) || GameView.consumeKey(17)) {
			handleMenuCommand(playerMenu.getSelectedCommand());
		} else if (GameView.consumeKey(18) && playerMenu.pop()) {
			menuOpen = true;
		}
	}

	/**
	 * Same three-way split as handleSystemTouch: run on a touch of the selected entry, key 18 on
	 * the right button, otherwise let the menu handle the touch.
	 */
	public static void handlePlayerTouch() {
		if (playerMenu.isSelectedTouched()) {
			handleMenuCommand(playerMenu.getSelectedCommand());
		} else if (GameView.isRightButtonHit()) {
			GameView.pressKey(18);
		} else {
			playerMenu.handleTouch();
		}
	}

	public static void openChatMenu() {
		chatMenu.open();
		chatMenu.show(MenuActionTable.chatPlayerLabels, MenuActionTable.chatPlayerCodes);
	}

	/**
	 * Differs from openChatMenu only in passing chatPlayerFlags, so some entries can be disabled.
	 */
	public static void openGuildMenu() {
		chatMenu.open();
		chatMenu.showWithEnabled(MenuActionTable.chatPlayerLabels, MenuActionTable.chatPlayerCodes,
				MenuActionTable.chatPlayerFlags);
	}

	/**
	 * Keyboard confirm runs a command only when the selected entry is enabled; handleChatTouch
	 * runs the selected command without that check.
	 */
	public static final void updateChatMenu() {
		chatMenu.moveSelection();
		// 点击菜单
		if (GameView.consumeKey(14) || GameView.consumeKey(17)) {
			if (chatMenu.isSelectedEnabled()) {
				handleChatCommand(chatMenu.getSelectedCommand());
			}
		} else if (GameView.consumeKey(18)) {
			chatMenu.pop();
		}
	}

	public static void handleChatTouch() {
		// 获取鼠标点击了哪一个条目
		if (chatMenu.isSelectedTouched()) {
			handleChatCommand(chatMenu.getSelectedCommand());
		} else if (GameView.isRightButtonHit()) {
			GameView.pressKey(18);
		} else {
			chatMenu.handleTouch();
		}
	}

	/**
	 * The system menu is filled before opening; its commands go to handleQuickAction.
	 */
	public static void openSystemMenu() {
		systemMenu.show(MenuActionTable.quickMenuLabels, MenuActionTable.quickMenuCodes);
		systemMenu.open();
	}

	/**
	 * Takes effect on the next drawHud: the panel shows the interrupted text once and closes
	 * without sending the pending command.
	 */
	public final void cancelProgress() {
		this.progressCancelled = true;
	}

	public final boolean isProgressShown() {
		return this.progressShown;
	}

	public final void drawHud(CanvasPainter painter) {
		// Player position on the minimap, two pixels per tile; with tiles 16 px wide, screenX 320
		// gives 40.
		int viewX = ObjectManager.player.screenX / MapUtil.tileWidth * 2;
		int viewY = ObjectManager.player.screenY / MapUtil.tileHeight * 2;
		int mapX = GameView.screenWidth - 60 - 34;
		int mapY = 42;
		int mapClipX = GameView.screenWidth - 60 - 31;
		int minimapWidth = MapUtil.mapWidth * 2;
		int minimapHeight = MapUtil.mapHeight * 2;
		// Scrolls the 60 px minimap window to follow the player. With a 200 px minimap and viewX
		// 190 the offset is first 150, then capped at 200 - 60 = 140. Below 20 the offset is 0,
		// and between 20 and 40 the previous value stays.
		if (viewX > 40) {
			mapOffsetX = viewX - 40;
			if (viewX + 20 > minimapWidth) {
				mapOffsetX = minimapWidth - 60;
			}
		}
		if (viewY > 40) {
			mapOffsetY = viewY - 40;
			if (viewY + 20 > minimapHeight) {
				mapOffsetY = minimapHeight - 60;
			}
		}
		if (viewX < 20) {
			mapOffsetX = 0;
		}
		if (viewY < 20) {
			mapOffsetY = 0;
		}
		// For a minimap at most 60 px wide, the horizontal offset applies only when mapX is below
		// 60; the vertical offset always applies.
		if (ServerMessageHandler.getInstance().getMinimapImage().getWidth() <= 60) {
			if (mapX < 60) {
				mapX -= mapOffsetX;
			}
			mapY -= mapOffsetY;
		} else {
			mapX -= mapOffsetX;
			mapY -= mapOffsetY;
		}
		// 背景
		// 清除剪裁区域
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		painter.drawAligned(ImageAssets.gameMap, 680, 4, 0);
		painter.drawAligned(titleImage, 720, 128, 20);
		// 打印坐标
		painter.setColor(0xFFFF00);
		// Prints the player's screen coordinates in a 12-size font, then sets the font back to 20.
		String coord = ObjectManager.player.screenX + "," + ObjectManager.player.screenY;
		GameView.textStyle.setFontSize(12);
		painter.drawText(coord, 740, 105, 17);
		GameView.textStyle.setFontSize(20);

		// Centres the subtitle in an 86 px area starting at screenWidth - 106; on an 800 px screen
		// a 46 px image lands at 694 + 20 = 714.
		painter.drawAligned(subtitleImage,
				GameView.screenWidth - 106 + (86 - subtitleImage.getWidth() >> 1), 7, 20);

		// 绘制地图
		painter.clipRect(mapClipX, 42, 60, 60);
		// The minimap and every dot drawn below are clipped to the 60 x 60 window set just above.
		painter.drawAligned(ServerMessageHandler.getInstance().getMinimapImage(),
				mapX, mapY, 0);
		// 绘制 动态元素
		ObjectManager.objectList.rewind();
		Entity entity = ObjectManager.objectList.first();

		// Marks entities on the minimap: type 1 only when relation is 4 (4 x 4 blue dot), type 3
		// by its quest mark, type 7 as a yellow dot; other types are skipped.
		while (entity != null) {
			switch (entity.type) {
			case 1: {
				if (entity.getRelation() == 4) {
					int px = entity.screenX / MapUtil.tileWidth * 2 + mapX;
					int py = entity.screenY / MapUtil.tileHeight * 2 + mapY;
					painter.setColor(0x80ff);
					painter.fillRect(px, py, 4, 4);
				}
				break;
			}
			case 3: {
				int px = entity.screenX / MapUtil.tileWidth * 2 + mapX;
				int py = entity.screenY / MapUtil.tileHeight * 2 + mapY;
				// Quest mark 0 is a white 2 x 2 dot, marks 1 to 6 are map tip icons, and other
				// values draw nothing.
				switch (entity.getQuestMark()) {
				case 0:
					painter.setColor(0xffffff);
					painter.fillRect(px, py, 2, 2);
					break;
				case 1:
					// Exp0
					painter.drawAligned(ImageAssets.mapTipE0, px, py, 33);
					break;
				case 2:
					// Exp1
					painter.drawAligned(ImageAssets.mapTipE1, px, py, 33);
					break;
				case 3:
					// Exp2
					painter.drawAligned(ImageAssets.mapTipE2, px, py, 33);
					break;
				case 4:
					// Quest0
					painter.drawAligned(ImageAssets.mapTipQ0, px, py, 33);
					break;
				case 5:
					// Quest1
					painter.drawAligned(ImageAssets.mapTipQ1, px, py, 33);
					break;
				case 6:
					// Quest2
					painter.drawAligned(ImageAssets.mapTipQ2, px, py, 33);
					break;
				default:
					break;
				}
				break;
			}
			case 7: {
				int px = entity.screenX / MapUtil.tileWidth * 2 + mapX;
				int py = entity.screenY / MapUtil.tileHeight * 2 + mapY;
				painter.setColor(0xffff00);
				painter.fillRect(px - 1, py - 2, 4, 4);
				break;
			}
			default:
				break;
			}
			entity = ObjectManager.objectList.next();
		}
		// The clip is reset first so the player's own marker is not cut off at the minimap edge.
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
		// 在地图上标记自己的位置
		if (GameView.frameCount % 10 > 5) {
			// Blinks the player marker: when frameCount % 10 is 6 to 9 it draws 2 x 2, otherwise 4
			// x 4.
			com.galmelix.markup.DialogHelper.drawMarker(painter, viewX + mapX - 1, mapY + viewY - 1, 2, 2, colorGreen);
		} else {
			com.galmelix.markup.DialogHelper.drawMarker(painter, viewX + mapX - 2, mapY + viewY - 2, 4, 4, colorGreen);
		}

		UnitActor player = ObjectManager.getPlayer();
		if (player != null) {
			// 头像框/面板
			painter.drawAligned(ImageAssets.autoFightIcon, 15, 5, 20);
			// 镜像绘制
			CanvasPainter portraitPainter = portrait.beginPaint();
			portrait.endPaint();
			// The player is drawn into the shared portrait at its horizontal centre and bottom
			// row, then copied doubled at (60, 65).
			player.drawAt(portraitPainter, portrait.getWidth() >> 1, portrait.getHeight() - 1, true);
			// 绘制
			painter.drawDoubled(portrait, 60, 65);
			// 重置 canvas 状态 防止串色
			com.galmelix.markup.DialogHelper.resetClip(painter);
			// 绘制 状态 条
			drawRankIcon(painter);
			drawHpBar(painter, 107, 28, player.getMaxHp(), player.getHp());
			drawMpBar(painter, 107, 38, player.getMaxMp(), player.getMp());
			// 绘制 能量条
			int energy = player.getEnergy();
			// Energy is shown against a fixed total of 10; at exactly 10 the focus overlay is
			// added on even frames so the full bar flashes.
			drawBar(painter, 107, 55, ImageAssets.xpBar, 10, energy);
			if (10 == energy) {
				if (GameView.frameCount % 2 == 0) {
					drawBar(painter, 107, 55, ImageAssets.xpBarFocus, 10, energy);
				}
			}
			drawRankIcon(painter);
			drawCounter(painter, 25, 71, player.getLevel());
			drawUnitStats(painter, player, 107, 80);
			// 重置 canvas 状态 防止串色
			com.galmelix.markup.DialogHelper.resetClip(painter);
		}
		// ========界面按钮========
		painter.drawAligned(ImageAssets.chatScreen, 713, 221, 20);
		painter.drawAligned(ImageAssets.focusScreen, 713, 341, 20);
		painter.drawAligned(ImageAssets.autoFightScreen, 713, 161, 20);
		// The button at y 281 changes with the target type: talk for 1 and 3, attack for 2,
		// collect for 4; without a target nothing is drawn there.
		if (ObjectManager.getCurrentTarget() != null) {
			switch (ObjectManager.getCurrentTarget().type) {
			case 1:
			case 3: {// 交谈样式
				painter.drawAligned(ImageAssets.talkScreen, 713, 281, 20);
				break;
			}
			case 2: {
				painter.drawAligned(ImageAssets.attackScreen, 713, 281, 20);
				break;
			}
			case 4: {// 采集样式
				painter.drawAligned(ImageAssets.collectionScreen, 713, 281, 20);
				break;
			}
			default:
				break;
			}
		}

		// =======目标==========
		Entity target = ObjectManager.getCurrentTarget();
		// The target panel reuses the same portrait image after the player, so the player portrait
		// must already be copied to the screen at this point.
		if (target != null && target.type != 0) {
			//// 头像框/面板
			painter.drawAligned(ImageAssets.playerInfo, 341, 5, 20);
			// 镜像绘制
			CanvasPainter portraitPainter = portrait.beginPaint();
			portrait.endPaint();
			target.drawAt(portraitPainter, portrait.getWidth() >> 1, portrait.getHeight() - 1, false);
			// 绘制
			painter.drawDoubled(portrait, 540, 65);
			// 重置 canvas 状态 防止串色
			com.galmelix.markup.DialogHelper.resetClip(painter);
			// 绘制 状态 条
			drawHpBar(painter, 357, 35, target.getMaxHp(), target.getHp());
			drawMpBar(painter, 357, 46, target.getMaxMp(), target.getMp());
			drawCounter(painter, 541, 73, target.getLevel());
			drawUnitStats(painter, target, 382, 65);
			// 重置 canvas 状态 防止串色
			com.galmelix.markup.DialogHelper.resetClip(painter);
		}

		// 绘制 Tab 菜单
		switch (battleMode) {
		// Only battle modes 0 to 2 have an icon.
		case 0:
			painter.drawAligned(ImageAssets.gameTipsIcons[0], 71, 88, 17);
			break;
		case 1:
			painter.drawAligned(ImageAssets.gameTipsIcons[1], 71, 88, 17);
			break;
		case 2:
			painter.drawAligned(ImageAssets.gameTipsIcons[2], 71, 88, 17);
			break;
		default:
			break;
		}

		// Only quality values 0-2 have an icon.
		int x = GameView.screenWidth - 18;
		int y = GameView.screenHeight - 60;
		switch (quality) {
		case 0:
			painter.drawAligned(ImageAssets.qualityIcons[0], x, y, 40);
			break;
		case 1:
			painter.drawAligned(ImageAssets.qualityIcons[1], x, y, 40);
			break;
		case 2:
			painter.drawAligned(ImageAssets.qualityIcons[2], x, y, 40);
			break;
		default:
			break;
		}
		// 新邮件提示
		if (StateMessageHandler.getInstance().enabled) {
			// Alternates between two mail icons on even and odd frames while the state handler's
			// flag is set.
			if (GameView.frameCount % 2 == 0) {
				painter.drawAligned(ImageAssets.newMail1, 650, 70, 0);
			} else {
				painter.drawAligned(ImageAssets.newMail2, 650, 70, 0);
			}
		}
		// Drawn every frame; with entryCount 0 no rows appear.
		drawRoster(painter);
		// /系统消息
		ChatPanel.getInstance().drawMessages(painter);
		ChatPanel.getInstance().drawScrollAreas(painter);
		// ================下部按钮===================
		int bottomY = GameView.screenHeight;
		// 重置 canvas 状态 防止串色
		com.galmelix.markup.DialogHelper.resetClip(painter);
		// The game bar is drawn before the hotbar so the skill slots sit on top of it.
		painter.drawAligned(ImageAssets.gameBar, 0, bottomY, 36);
		drawSlots(painter);
		// 绘制经验条
		// 宽度根据百分比重绘
		int width = GameView.screenWidth;
		int progress = expProgress;
		if (progress > 0) {
			// The experience fill width is screenWidth * expProgress / 1920 and is applied as
			// a clip. For example, width 800 and progress 960 give a 400 px fill. Zero or negative
			// progress draws only the frame.
			int fillWidth = width * progress / 1920;
			painter.clipRect(138, 415, fillWidth, 8);
			painter.drawAligned(ImageAssets.exp, 138, 411, 0);
			com.galmelix.markup.DialogHelper.resetClip(painter);
		}
		painter.drawAligned(ImageAssets.expFrame, 138, 411, 20);
		// 重置 canvas 状态 防止串色
		com.galmelix.markup.DialogHelper.resetClip(painter);
		// 无方向输入时摇杆归位
		if ((GameView.dirUp || GameView.dirDown || GameView.dirLeft || GameView.dirRight) == false) {
			// With no direction held, the knob returns to the joystick centre at (100, 300).
			GameView.lastTouchX = 100;
			GameView.lastTouchY = 300;
		}
		int knobX = GameView.lastTouchX;
		int knobY = GameView.lastTouchY;

		int angle = GameView.touchAngle;
		// 限制摇杆在半径90内 (中心点x+R*cos∠A，中心点y-R*sin∠A）
		int radius = (int) Math.abs(Math.abs(knobX - 100) / Math.cos(angle * 3.1416 / 180.0));
		if (radius > 90) {
			knobX = (int) (Math.cos(angle * 3.1416 / 180.0) * 90.0) + 100;
			knobY = (int) (0.0 - Math.sin(angle * 3.1416 / 180.0) * 90.0) + 300;
		}
		painter.drawAligned(ImageAssets.joystickBoard, 100, 300, 3);
		painter.drawAligned(ImageAssets.joystick, knobX, knobY, 3);

		// The item panel is drawn when any menu is open, before the menus themselves;
		// drawMenuPanel calls it again for the grid.
		if (menuOpen || chatMenu.isOpen() || playerMenu.isOpen() || systemMenu.isOpen()) {
			ItemPanel.draw(painter);
		}

		// Draw order sets layering: chat menu, grid, player menu, system menu, game context,
		// effect overlay, then banners and messages, with the progress panel last.
		chatMenu.draw(painter);

		drawMenuPanel(painter);
		playerMenu.draw(painter);
		systemMenu.draw(painter);
		GameContext.getInstance().render(painter);

		effectLayer.drawOverlay(painter);
		ChatPanel.getInstance().drawBanner(painter);
		ChatPanel.getInstance().drawSystemMessage(painter);
		// 绘制 进度面板
		if (progressShown) {
			// The board height is read but not kept; only the width is used to centre the board.
			int boardWidth = ImageAssets.loadingBoard.getWidth();
			ImageAssets.loadingBoard.getHeight();
			int boardX = GameView.screenWidth - boardWidth >> 1;
			// The progress text sits at three quarters of the screen height; 480 px gives y 360.
			int boardY = GameView.screenHeight - (GameView.screenHeight >> 2);
			int centerX = GameView.screenWidth >> 1;
			// A cancelled panel shows the text once, drawn in black 1 px offset and then in red,
			// and skips the tick count and the pending send.
			if (progressCancelled) {
				painter.setColor(0x000000);
				painter.drawText("打断！", centerX + 1, boardY + 1, 33);
				painter.setColor(0xFF0000);
				painter.drawText("打断！", centerX, boardY, 33);
			} else {
				// 绘制文字
				painter.setColor(0x000000);
				painter.drawText(progressText, centerX + 1, boardY + 1, 33);
				painter.setColor(0xFFFFFF);
				painter.drawText(progressText, centerX, boardY, 33);
				// 绘制进度条
				// 宽度根据百分比重绘
				int total = progressMax;
				int tick = progressTick;
				if (total > 0) {
					Image board = ImageAssets.loadingBoard;
					Image fill = ImageAssets.loadingImage;
					int bx = boardX + 14;
					int by = boardY + 3;
					// Same proportional clip as drawBar: a 200 px fill with progressMax 50 and
					// tick 10 gives 40 px, and a positive tick that rounds to 0 gives 1 px.
					int barWidth = fill.getWidth() * tick / total;
					if (barWidth == 0) {
						barWidth = tick > 0 ? 1 : 0;
					}
					painter.drawAligned(board, boardX, boardY, 0);
					painter.clipRect(bx, by, barWidth, fill.getHeight());
					painter.drawAligned(fill, bx, by, 0);
				}
				// Each drawHud call advances the bar by one tick, so progressMax is measured
				// in frames. While ticks remain the method returns early and the panel stays
				// shown. When progressMax is 0 or less, no bar is drawn and the panel finishes on
				// its first frame.
				++progressTick;
				if (progressTick < progressMax) {
					return;
				}
				// 进度完成后发送待发消息
				if (progressMsgId != -1) {
					// The pending packet is sent once, on the frame the tick count reaches
					// progressMax.
					SocketClient.getInstance().sendCommand(progressMsgId, pendingMessage);
				}
			}
			// Both completion and cancellation close the panel, after which showProgress accepts a
			// new request.
			progressShown = false;
		}

	}

	/**
	 * Drawn by drawHud at (720, 128) every frame.
	 */
	public final void setTitleImage(Image image) {
		this.titleImage = image;
	}

	/**
	 * Ignored while a panel is already showing; otherwise it stores the text, length in frames,
	 * command and packet, and restarts the tick count at 0 with cancellation cleared.
	 */
	public final void showProgress(String text, int total, int commandId, Packet message) {
		if (!this.progressShown) {
			// 更新文字信息
			this.progressText = text;
			this.progressMax = total;
			// 完成后发送的命令
			this.progressMsgId = commandId;
			this.pendingMessage = message;
			// 重置
			this.progressTick = 0;
			// 开启绘制
			this.progressShown = true;
			this.progressCancelled = false;
		}
	}

	/**
	 * Read by drawRankIcon, where only values 1 to 4 draw an icon.
	 */
	public final void setRank(int value) {
		this.rank = value;
	}

	/**
	 * Centred by drawHud in the 86 px area near the top-right corner, using the image's width.
	 */
	public final void setSubtitleImage(Image image) {
		this.subtitleImage = image;
	}
}
