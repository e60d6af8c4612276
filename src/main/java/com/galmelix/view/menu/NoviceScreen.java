/*
 * Runs one menu or tutorial screen: it holds child sprites, paints them, ticks them, and turns
 * keys and touches into actions chosen by the numeric screenId. Touch handling mostly converts
 * tapped regions into synthetic key codes through GameView.pressKey, and handleKeys then consumes
 * those codes like real keys. Confirm, back and paging keys often read fields of child widgets
 * found by findChildById, build a Packet and send it through SocketClient, then pop the screen
 * from GameContext. Input the screen does not handle goes to currentChild, the focused child.
 * Static state such as lastTab is shared by every instance, so it carries over between screens.
 */
package com.galmelix.view.menu;

import com.galmelix.dispatch.DataIds;
import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.SpriteMath;

import java.util.Vector;

/**
 * Children stay in the order addChild received them. That order decides which child findChildById
 * returns first, which child paints on top, and which child handleTouch tests first when it moves
 * the focus.
 */
public final class NoviceScreen extends BaseSprite {

	private static int lastSelection = -1;
	private static Image cachedImage = null;
	private int pendingState;
	/**
	 * Child sprites in insertion order. getChildren returns this same Vector, so changes a caller
	 * makes to it change this screen directly.
	 */
	private Vector children = new Vector();
	private int scrollOffset = 0;
	public int selectedIndex = -1;
	/**
	 * paint draws nothing unless this is true.
	 */
	public boolean active = false;
	private byte state = 0;
	/**
	 * The child that has the focus. Key, drag, release and most touch input is forwarded to it.
	 * handleTouch moves the focus by replacing this reference.
	 */
	public BaseSprite currentChild = null;
	/**
	 * When set, it decides whether ItemPanel is drawn behind the children, and its navWidth places
	 * the left and right touch buttons on several screens in handleScreenAction.
	 */
	public PageTextWidget bottomBar = null;
	/**
	 * Static, so it is shared by every screen. It holds the index of the tab last requested on
	 * screens 6, 7 and 8. Touching that same tab again sends nothing. Leaving those screens with
	 * the back key resets it to 0.
	 */
	private static int lastTab = 0;
	/**
	 * Selects the screen-specific branches in handleKeys, handleTouch and handleScreenAction, and
	 * lets LayoutLoader.hidesBottomBar decide whether page text widgets are painted.
	 */
	public int screenId;
	/**
	 * While isActive() reports true, it takes every key before any other handling runs, and paint
	 * draws it after all children.
	 */
	InputHandler inputHandler;

	// Maps touches on the on-screen direction pad to the arrow keys.
	private static void handleDirectionTouch() {
		// Each hit box is 90 by 90, with its position scaled from design coordinates to the real
		// screen. For example, x = screenWidth * 100 / designWidth. The else-if chain presses at
		// most one key per call, checking in the order 11, 13, 10, 12. The key 11 box sits above
		// the key 13 box, and the key 10 box sits left of the key 12 box.
		if (GameView.consumeTouchIn((GameView.screenWidth * 100) / Constants.designWidth, (GameView.screenHeight * 80) / Constants.designHeight, 90, 90)) {
			GameView.pressKey(11);
		} else {
			if (GameView.consumeTouchIn((GameView.screenWidth * 100) / Constants.designWidth, (GameView.screenHeight * 173) / Constants.designHeight, 90, 90)) {
				GameView.pressKey(13);
			} else {
				if (GameView.consumeTouchIn((GameView.screenWidth * 51) / Constants.designWidth, (GameView.screenHeight * 125) / Constants.designHeight, 90, 90)) {
					GameView.pressKey(10);
				} else {
					if (GameView.consumeTouchIn((GameView.screenWidth * 149) / Constants.designWidth, (GameView.screenHeight * 125) / Constants.designHeight, 90, 90)) {
						GameView.pressKey(12);
					}
				}
			}
		}
	}

	// Copies the price entered on one screen into a price field of another screen.
	private static void applyPrice(int sourceScreen, int targetScreen, int targetId) {
		// Fields 155 and 156 on the source screen hold the integer and fraction parts. The lookups
		// are casts with no null check, so both fields must exist on that screen.
		TaskHelper integerField = (TaskHelper) GameContext.getInstance().getScreen(sourceScreen).findChildById(155);
		TaskHelper fractionField = (TaskHelper) GameContext.getInstance().getScreen(sourceScreen).findChildById(156);
		String integerText = integerField.getText();
		String fractionText = fractionField.getText();
		// The shown text joins both parts with fixed markup. The raw parts are also stored on the
		// target, because the auction confirm on screen 46 parses integerPart and fractionPart,
		// not the shown text.
		String priceText = integerText + "</&<16><16>103></#ffff00>" + fractionText + "</&<16><16>102></#ffff00>";
		TaskHelper target = (TaskHelper) GameContext.getInstance().getScreen(targetScreen).findChildById(targetId);
		target.setText(priceText);
		target.integerPart = integerText;
		target.fractionPart = fractionText;
		// The screen popped here is whichever screen is current. The callers run from handleKeys
		// on the source screen itself.
		GameContext.getInstance().popScreen();
	}

	// Sends the role creation request together with the chosen attribute points.
	static void sendCreateRole(String roleName) {
		// Reads four TextList counters from the current screen. The selectedIndex of the first
		// counter gives the category byte, and the counter values give the points.
		NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
		TextList firstCounter = (TextList) screen.findChildById(60);
		TextList secondCounter = (TextList) screen.findChildById(61);
		TextList thirdCounter = (TextList) screen.findChildById(59);
		TextList fourthCounter = (TextList) screen.findChildById(62);
		byte category = (byte) firstCounter.selectedIndex;
		int firstPoints = firstCounter.getValue();
		int secondPoints = secondCounter.getValue();
		int thirdPoints = thirdCounter.getValue();
		int fourthPoints = fourthCounter.getValue();
		int firstValue = SpriteMath.partCode(1, secondPoints, firstPoints, thirdPoints);
		int secondValue = SpriteMath.partCode(3, 0, firstPoints, thirdPoints);
		int thirdValue = SpriteMath.partCode(0, fourthPoints, firstPoints, thirdPoints);
		int fourthValue = SpriteMath.partCode(2, thirdPoints, firstPoints, 0);
		// Field order in the packet: category, role name, first and third points, then four pairs
		// each made of a tag byte and an int. The tags are 2, 0, 1 and 3, written before the
		// values from partCode calls 1, 3, 0 and 2. A receiver reads them in this exact order.
		Packet packet = new Packet((byte) 0);
		packet.write(category);
		packet.write(roleName);
		packet.write(firstPoints);
		packet.write(thirdPoints);
		packet.write((byte) 2);
		packet.writeInt(firstValue);
		packet.write((byte) 0);
		packet.writeInt(secondValue);
		packet.write((byte) 1);
		packet.writeInt(thirdValue);
		packet.write((byte) 3);
		packet.writeInt(fourthValue);
		SocketClient.getInstance().sendCommand(131075, packet);
		// Input stays locked after the request is sent.
		GameView.lockInput();
	}

	public NoviceScreen(short width, short height) {
		// The screen starts at 0,0 with the given size and no parent-provided extra object. The
		// input handler gets this screen as its owner.
		super((byte) -1, (short) 0, (short) 0, width, height, null);
		this.inputHandler = new InputHandler(this);
	}

	/**
	 * Maps chat channel indexes 0 to 4 onto bit positions 2 to 6. Any other index gives bit 0. For
	 * example, channel 3 gives bit 5, which is mask value 32.
	 */
	public static int channelBit(int channel) {
		switch (channel) {
		case 0:
			return 2;
		case 1:
			return 3;
		case 2:
			return 4;
		case 3:
			return 5;
		case 4:
			return 6;
		default:
			return 0;
		}
	}

	/**
	 * Advances the page of GuildPanel 176 and wraps to 0 after the last page. With pageCount 3,
	 * index 2 becomes 0. The pager is then refreshed to show the new page.
	 */
	private void cyclePage() {
		GuildPanel panel = (GuildPanel) this.findChildById(176);
		++panel.pageIndex;
		if (panel.pageIndex > panel.pageCount - 1) {
			panel.pageIndex = 0;
		}

		panel.pager.refresh();
	}

	/**
	 * Input is checked in priority order: the key-setup screen 218, then an active input handler,
	 * then a child with an open menu, then screen-level back, confirm, paging and tutorial keys.
	 * Only after all of those does currentChild.handleKeys run. Keys taken by consumeKey in the
	 * earlier switches never reach the child in the same frame.
	 */
	@Override
	public final void handleKeys() {
		boolean handled = false;
		// Screen 218 takes over handleKeys completely. All other input handling is skipped, even in
		// frames where no key was pressed.
		if (this.screenId == 218) {
			// Key mapping setup: each step records the pressed key and asks for the next one.
			NoviceScreen keyScreen = GameContext.getInstance().getScreen(218);
			PlayerStatusSprite keySetup = (PlayerStatusSprite) keyScreen.findChildById(213);
			// The step stored on sprite 213 decides which key is being recorded. Steps 0 to 6 each
			// wait until consumeAnyKey reports a key, store the pending key in the matching
			// GameView field and in mapping slot number step, then move to the next step. Step 7
			// saves the mapping and closes the screen.
			int step = keySetup.getStep();
			switch (step) {
			case 0:
				if (GameView.consumeAnyKey()) {
					GameView.softLeftKey = GameView.getPendingKey();
					GameView.setKeyMapping(0, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>右软键。");
					keySetup.setStep(1);
				}
				break;
			case 1:
				if (GameView.consumeAnyKey()) {
					GameView.softRightKey = GameView.getPendingKey();
					GameView.setKeyMapping(1, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>导航键上。");
					keySetup.setStep(2);
				}
				break;
			case 2:
				if (GameView.consumeAnyKey()) {
					GameView.upKey = GameView.getPendingKey();
					GameView.setKeyMapping(2, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>导航键下。");
					keySetup.setStep(3);
				}
				break;
			case 3:
				if (GameView.consumeAnyKey()) {
					GameView.downKey = GameView.getPendingKey();
					GameView.setKeyMapping(3, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>导航键左。");
					keySetup.setStep(4);
				}
				break;
			case 4:
				if (GameView.consumeAnyKey()) {
					GameView.leftKey = GameView.getPendingKey();
					GameView.setKeyMapping(4, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>导航键右。");
					keySetup.setStep(5);
				}
				break;
			case 5:
				if (GameView.consumeAnyKey()) {
					GameView.rightKey = GameView.getPendingKey();
					GameView.setKeyMapping(5, GameView.getPendingKey());
					keySetup.loadIcon("</&<16><19>107>正在进行手机键值设定，请按下：</#0xffff00>导航键的中间确认键。");
					keySetup.setStep(6);
				}
				break;
			case 6:
				if (GameView.consumeAnyKey()) {
					GameView.centerKey = GameView.getPendingKey();
					GameView.setKeyMapping(6, GameView.getPendingKey());
					keySetup.loadIcon("</#0xffff00>键值设置完成，请按下任意键继续游戏！");
					keySetup.setStep(7);
				}
				break;
			case 7:
				if (GameView.consumeAnyKey()) {
					GameView.saveKeyInfo();
					GameContext.getInstance().popScreen();
				}
			}

			handled = true;
		}

		if (!handled) {
			// The handler is reset before handleInput on each frame it is active. Nothing else on
			// the screen sees keys during that frame.
			if (this.inputHandler.isActive()) {
				this.inputHandler.reset();
				this.inputHandler.handleInput();
			} else {
				if (this.currentChild != null && this.currentChild.isMenuOpen()) {
					this.currentChild.handleMenuKeys();
				} else {
					// Key 18 is the back key. handleTouch also presses it for the right soft
					// button. Most cases close the screen, and some first undo a sub-mode instead.
					if (consumeKey(18)) {
						switch (this.screenId) {
						case 0: {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							BackpackGrid grid = (BackpackGrid) screen.findChildById(10);
							BoardScreen pack = grid.selectedSlot;
							// Back first cancels a move in progress on the selected bag stack.
							// Only a second back, with nothing moving, closes the bag.
							if (pack.moving) {
								pack.stopMoving();
							} else {
								GameContext.getInstance().popScreen();
							}
							break;
						}
						case 1:
							SocketClient.getInstance().sendCommand(655370);
							break;
						case 5:
							GameContext.getInstance().popScreen();
							break;
						case 6:
						case 7:
						case 8:
							lastTab = 0;
							GameContext.getInstance().popScreen();
							break;
						case 9: {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							BoardScreen board = (BoardScreen) screen.findChildById(17);
							// While an amount is being chosen on board 17, back only ends the
							// choosing, so the screen stays open.
							if (board.choosingAmount) {
								board.endChoosing();
							} else {
								GameContext.getInstance().popScreen();
							}
							break;
						}
						case 16:
							if (HudController.getInstance().isProgressShown()) {
								HudController.getInstance().cancelProgress();
							}

							GameContext.getInstance().popScreen();
							break;
						case 20:
							GameView.setScreenMode(4);
							GameContext.getInstance().popScreen();
							break;
						case 21:
							SocketClient.getInstance().close(true);
							// Unlike the other cases, this one pops nothing. It closes the
							// connection with close(true) and resets the whole GameContext.
							GameContext.getInstance().reset();
							break;
						case 24:
							SocketClient.getInstance().sendCommand(1048587);
							GameContext.getInstance().popScreen();
							break;
						case 26:
							LayoutLoader.getInstance();
							LayoutLoader.storePacks(HudController.nextScene);
							GameContext.getInstance().popScreen();
							break;
						case 31:
							GameView.lockInput();
							SocketClient.getInstance().sendCommand(589847);
							GameContext.getInstance().popScreen();
							break;
						case 33:
						case 73:
							if (!HudController.inputActive) {
								ChatInput.show(ChatInput.formTitle, null, ChatInput.text);
							}

							GameContext.getInstance().popScreen();
							break;
						case 34:
							SocketClient.getInstance().sendCommand(1376267);
							GameContext.getInstance().popScreen();
							break;
						case 37: {
							NoviceScreen shopScreen = GameContext.getInstance().getScreen(37);
							BackpackGrid grid = (BackpackGrid) shopScreen.findChildById(121);
							ShortcutItemWidget shortcuts = (ShortcutItemWidget) shopScreen.findChildById(105);
							// When the grid holds the focus, back returns the focus to the
							// shortcut widget and unfocuses the selected grid slot without
							// closing. The right label is set in both branches.
							if (grid.focused) {
								shortcuts.setFocused(true, shopScreen);
								grid.setFocused(false, shopScreen);
								int selected = grid.getSelectedIndex();
								grid.slots[selected].setFocused(false, shopScreen);
							} else {
								SocketClient.getInstance().sendCommand(1376267);
								GameContext.getInstance().popScreen();
							}

							shopScreen.bottomBar.setRightLabel("返回");
							break;
						}
						case 46:
							DataIds.sellSlot = 0;
							DataIds.sellItemId = 0;
							DataIds.sellCount = 0;
							GameContext.getInstance().popScreen();
							break;
						case 48:
							GameContext.getInstance().popScreen();
							break;
						case 51:
							DataIds.buySlot = 0;
							DataIds.buyCount = 0;
							GameContext.getInstance().popScreen();
							break;
						case 65: {
							GameContext.getInstance().popScreen();
							// The screen is popped before actionCode is read. The read still works
							// because this instance keeps its children. Action 1 loads another
							// layout, 2 sends a request, and any other value does nothing.
							int actionCode = ((GuildPanel) this.findChildById(163)).actionCode;
							switch (actionCode) {
							case 1:
								LayoutLoader loader = LayoutLoader.getInstance();
								loader.loadLayout("ui/dat/noviceMM.ui", 102, true, "ui/dat/noviceMM.dat");
								break;
							case 2:
								SocketClient.getInstance().sendCommand(131242);
								break;
							default:
								break;
							}

							break;
						}
						case 75:
						case 79:
						case 86:
						case 87:
						case 88:
						case 89:
						case 90:
						case 92:
						case 94:
						case 97:
						case 102:
						case 217:
							// For these screens the back key is consumed but nothing happens, so
							// the screen stays open.
							break;
						case 76: {
							Packet packet = new Packet((byte) 0);
							int[] chatFlags = LayoutLoader.getInstance().chatFlags;
							// The mask starts with every bit set, and each channel whose flag is 0
							// has its bit flipped off. For example, flags {1, 0, 1, 1, 1} clear
							// only bit 3 (channel 1), which gives -1 ^ 8 = -9. The same mask is
							// sent to the server and saved locally.
							int mask = -1;
							for (int index = 0; index < chatFlags.length; ++index) {
								if (chatFlags[index] == 0) {
									mask ^= 1 << channelBit(index);
								}
							}

							packet.writeInt(mask);
							SocketClient.getInstance().sendCommand(524291, packet);
							com.galmelix.markup.DialogHelper.saveIntArray(new int[] { mask }, DataIds.chatFlagsKey);
							GameContext.getInstance().popScreen();
							break;
						}
						case 80:
							SocketClient.getInstance().sendCommand(131243);
							GameContext.getInstance().popScreen();
							break;
						case 85:
						case 207: {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							BoardScreen firstBoard = (BoardScreen) screen.findChildById(174);
							BoardScreen secondBoard = (BoardScreen) screen.findChildById(175);
							// Back closes only when neither board 174 nor board 175 is choosing an
							// amount. Otherwise it ends choosing on both boards and the screen
							// stays.
							if (!firstBoard.choosingAmount && !secondBoard.choosingAmount) {
								SocketClient.getInstance().sendCommand(1900560);
								GameContext.getInstance().popScreen();
							} else {
								firstBoard.endChoosing();
								secondBoard.endChoosing();
							}
							break;
						}
						case 93:
							GameContext.getInstance().popScreen();
							HudController.showMenu();
							// Before the next tutorial layout loads under screen id 94, the HUD
							// menu is shown with its selection set to row 1, column 1. Case 96
							// does the same for id 97.
							HudController.selRow = 1;
							HudController.selCol = 1;
							LayoutLoader.getInstance().loadLayout("ui/dat/noviceMenuSelect.ui", 94, true, "ui/dat/noviceMenuSelect.dat");
							break;
						case 95: {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							PlayerStatusSprite status = (PlayerStatusSprite) screen.findChildById(198);
							// The request is sent only while status sprite 198 is enabled.
							// Otherwise back does nothing and the screen stays open.
							if (status.enabled) {
								SocketClient.getInstance().sendCommand(1966087);
								GameView.lockInput();
							}
							break;
						}
						case 96:
							GameContext.getInstance().popScreen();
							HudController.showMenu();
							HudController.selRow = 1;
							HudController.selCol = 1;
							LayoutLoader.getInstance().loadLayout("ui/dat/noviceMenuSelect.ui", 97, true, "ui/dat/noviceMenuSelect.dat");
							break;
						case 98: {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							PlayerStatusSprite status = (PlayerStatusSprite) screen.findChildById(198);
							if (status.enabled) {
								SocketClient.getInstance().sendCommand(1966090);
								GameView.lockInput();
							}
							break;
						}
						case 215:
							GameContext.getInstance().popScreen();
							break;
						case 216:
							GameView.activity.showExitDialog();
							break;
						case 228: {
							Packet packet = new Packet((byte) 0);
							byte[] refuseFlags = LayoutLoader.getInstance().refuseFlags;
							for (int index = 0; index < refuseFlags.length; ++index) {
								// Each flag byte is widened and written as a full int, so the
								// packet holds four bytes per flag in array order.
								packet.writeInt(refuseFlags[index]);
							}

							SocketClient.getInstance().sendCommand(327704, packet);
							com.galmelix.markup.DialogHelper.saveBytes(refuseFlags, DataIds.refuseFlagsKey);
							GameContext.getInstance().popScreen();
							break;
						}
						default:
							GameContext.getInstance().popScreen();
						}
					}

					// Key 17 is confirm, which handleTouch presses for the menu button. Some
					// tutorial screens also accept key 14. This switch runs after the back switch
					// in the same frame.
					switch (this.screenId) {
					case 1:
						if (consumeKey(17)) {
							MessageBox.show("是否确认交易!", "确定", "取消", 655373, 0);
						}
						break;
					case 10:
						if (consumeKey(17)) {
							Packet packet = new Packet((byte) 0);
							TaskHelper nameField = (TaskHelper) GameContext.getInstance().getScreen(10).findChildById(36);
							GuildPanel iconPanel = (GuildPanel) GameContext.getInstance().getScreen(10).findChildById(37);
							// The guild name field 36 and the text of panel 37 must both be
							// non-empty. Otherwise a message is shown, and the break leaves the
							// switch without sending.
							if (nameField.getText().length() == 0 || iconPanel.getText().length() == 0) {
								MessageBox.show("创建帮会信息不完整，请继续输入。", "确定", "返回", 0, 0);
								break;
							}

							packet.write(nameField.getText());
							packet.write(iconPanel.getText());
							SocketClient.getInstance().sendCommand(917506, packet);
						}
						break;
					case 22:
						if (consumeKey(17)) {
							// The role name form is handed to a separate UI activity.
							// RoleNameConfirmListener receives both buttons, the name item and the
							// empty-name warning, so it can respond to confirm and back.
							FormHolder form = new FormHolder("角色名");
							TextItem nameItem = new TextItem("请输入角色名：", "", 6, 0);
							DialogHelper warning = new DialogHelper("警告", "角色名不能为空", Placeholder.EMPTY);
							ButtonItem confirmButton = new ButtonItem("确认", 0, 0);
							ButtonItem backButton = new ButtonItem("返回", 1, 1);
							form.addFormItem(nameItem);
							form.addFormItem(confirmButton);
							form.addFormItem(backButton);
							form.setDataHandler(new RoleNameConfirmListener(confirmButton, nameItem, warning, backButton));
							FormHolder.launchUIActivity();
						}
						break;
					case 23:
						if (consumeKey(17)) {
							NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
							screen.findChildById(58);
							Packet packet = new Packet((byte) 0);
							SocketClient.getInstance().sendCommand(131075, packet);
						}
						break;
					case 46:
						if (consumeKey(17)) {
							BoardScreen board = (BoardScreen) GameContext.getInstance().getScreen(46).findChildById(128);
							TaskHelper startPrice = (TaskHelper) GameContext.getInstance().getScreen(46).findChildById(131);
							TaskHelper buyoutPrice = (TaskHelper) GameContext.getInstance().getScreen(46).findChildById(132);
							TextList durationCounter = (TextList) GameContext.getInstance().getScreen(46).findChildById(130);
							// Checks run in this order: an item must sit in the first slot of
							// board 128, both prices must parse, the start price must be positive,
							// and a positive buyout must exceed the start. A buyout of 0 passes.
							// For example, start 12345 with buyout 12000 is rejected, while buyout
							// 13000 is accepted.
							if (board.itemIds[0] == -1) {
								MessageBox.show("请放上物品!", "确定", "", 0, 0);
								break;
							}

							Packet packet = new Packet((byte) 0);
							packet.write(DataIds.sellItemId);
							packet.write((short) DataIds.sellCount);
							// A price is the integer part times 1000 plus the fraction part, so
							// "12" and "345" give 12345. A part left empty or never entered only
							// shows a message.
							int start;
							int buyout;
							try {
								start = Integer.parseInt(startPrice.integerPart) * 1000 + Integer.parseInt(startPrice.fractionPart);
								buyout = Integer.parseInt(buyoutPrice.integerPart) * 1000 + Integer.parseInt(buyoutPrice.fractionPart);
							} catch (NumberFormatException e) {
								MessageBox.show("请输入价格!", "确定", "", 0, 0);
								break;
							}
							if (start <= 0) {
								MessageBox.show("起拍价必须大于0", "确定", "", 0, 0);
								break;
							}

							if (buyout > 0 && buyout <= start) {
								MessageBox.show("一口价必须大于起拍价!", "确定", "", 0, 0);
								break;
							}

							// The duration sent is the counter index plus one, so the first option
							// sends 1. The price parts are sent as the raw strings, not as the
							// combined numbers.
							packet.write(durationCounter.selectedIndex + 1);
							packet.write(startPrice.integerPart);
							packet.write(startPrice.fractionPart);
							packet.write(buyoutPrice.integerPart);
							packet.write(buyoutPrice.fractionPart);
							MessageBox.show("拍卖物品会相应的收取手续费，是否进行拍卖？", "确定", "返回", 1441795, 0);
							MessageBox.getInstance();
							// The packet is attached to the message box shown above through
							// setCallback and is not sent in this method.
							MessageBox.current().setCallback(packet);
						}
						break;
					case 54:
						if (consumeKey(17)) {
							// The split amount (line n of "n/count") of the stack the bag cursor is on.
							BoardScreen pack = ((BackpackGrid) GameContext.getInstance().getScreen(0).findChildById(10)).selectedSlot;
							Packet packet = new Packet((byte) 0);
							packet.writeByte(pack.owner);
							// The stack is identified by the owner byte plus the position of the
							// cell at the selected row and column. The screen is popped before the
							// request goes out, and input is locked afterwards.
							packet.writeShort(pack.positions[pack.slotAt(pack.selectedRow, pack.selectedColumn)]);
							packet.writeByte(((TextList) findChildById(144)).selectedIndex + 1);
							GameContext.getInstance().popScreen();
							SocketClient.getInstance().sendCommand(393219, packet);
							GameView.lockInput();
						}
						break;
					case 58:
						if (consumeKey(17)) {
							TaskHelper integerField = (TaskHelper) GameContext.getInstance().getScreen(58).findChildById(155);
							TaskHelper fractionField = (TaskHelper) GameContext.getInstance().getScreen(58).findChildById(156);
							Packet packet = new Packet((byte) 0);
							packet.write(integerField.getText());
							packet.write(fractionField.getText());
							SocketClient.getInstance().sendCommand(655395, packet);
							GameContext.getInstance().popScreen();
							GameView.lockInput();
						}
						break;
					case 61:
						if (consumeKey(17)) {
							SocketClient.getInstance().sendCommand(1769481);
							GameView.lockInput();
						}
						break;
					case 63:
						if (consumeKey(17)) {
							// Screen 63 fills price field 91 on screen 26. Screens 71 and 72 fill
							// the buyout field 132 and the start field 131 on auction screen 46.
							applyPrice(63, 26, 91);
						}
						break;
					case 71:
						if (consumeKey(17)) {
							applyPrice(71, 46, 132);
						}
						break;
					case 72:
						if (consumeKey(17)) {
							applyPrice(72, 46, 131);
						}
						break;
					case 87:
						if (consumeKey(14) || consumeKey(17)) {
							GameContext.getInstance().popScreen();
							SocketClient.getInstance().sendCommand(1966083);
							// This is the only confirm that also disables input through
							// setInputDisabled, besides locking it.
							GameView.setInputDisabled(true);
							GameView.lockInput();
						}
						break;
					case 94:
						if (consumeKey(14) || consumeKey(17)) {
							HudController.hideMenu();
							GameContext.getInstance().popScreen();
							SocketClient.getInstance().sendCommand(1966085);
							GameView.lockInput();
						}
						break;
					case 97:
						if (consumeKey(14) || consumeKey(17)) {
							HudController.hideMenu();
							GameContext.getInstance().popScreen();
							SocketClient.getInstance().sendCommand(1966088);
							GameView.lockInput();
						}
						break;
					case 102:
						if (consumeKey(14) || consumeKey(17)) {
							GameContext.getInstance().popScreen();
							LayoutLoader loader = LayoutLoader.getInstance();
							loader.loadLayout("ui/dat/noviceMove.ui", 86, true, "ui/dat/noviceMove.dat");
						}
						break;
					case 215:
						if (consumeKey(14) || consumeKey(17)) {
							GameView.activity.showExitDialog();
						}
						break;
					case 216:
						if (consumeKey(14) || consumeKey(17)) {
							GameView.activity.finish();
							// Confirm on screen 216 finishes the activity and then ends the
							// process with System.exit.
							System.exit(0);
						}
					}

					switch (this.screenId) {
					case 85:
						// Keys 15 and 16 page GuildPanel 176 backwards and forwards on screen 85.
						// Touch reaches the same panel through cyclePage.
						if (consumeKey(15)) {
							((GuildPanel) GameContext.getInstance().getScreen(85).findChildById(176)).previousPage();
						}
						break;
					default:
					}

					switch (this.screenId) {
					case 85:
						if (consumeKey(16)) {
							((GuildPanel) GameContext.getInstance().getScreen(85).findChildById(176)).nextPage();
						}
						break;
					default:
					}

					switch (this.screenId) {
					case 86: {
						// Movement tutorial: each direction has to be pressed several times.
						NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
						if (screen == null) {
							break;
						}

						PlayerStatusSprite upTip = (PlayerStatusSprite) screen.findChildById(178);
						PlayerStatusSprite downTip = (PlayerStatusSprite) screen.findChildById(179);
						PlayerStatusSprite leftTip = (PlayerStatusSprite) screen.findChildById(180);
						PlayerStatusSprite rightTip = (PlayerStatusSprite) screen.findChildById(181);
						if (upTip.enabled || downTip.enabled || leftTip.enabled || rightTip.enabled) {
							if (wasKeyPressed(11) && upTip.enabled) {
								// Each branch turns the player toward its direction, makes sure
								// state 2 is set, and moves one step. The break limits the
								// tutorial to one move per frame.
								if (ObjectManager.getPlayer().direction != 0) {
									ObjectManager.getPlayer().direction = 0;
								}

								if (ObjectManager.getPlayer().getState() != 2) {
									ObjectManager.getPlayer().setState((byte) 2);
								}

								ObjectManager.getPlayer().moveForward(0);
								// Each accepted press counts toward the tip. On the fifth press,
								// delay reaches 5 and the tip is disabled, so that direction is
								// ignored from then on.
								++upTip.delay;
								if (upTip.delay >= 5) {
									upTip.enabled = false;
								}
								break;
							}

							if (wasKeyPressed(13) && downTip.enabled) {
								if (ObjectManager.getPlayer().direction != 1) {
									ObjectManager.getPlayer().direction = 1;
									ObjectManager.getPlayer().setState((byte) 2);
								}

								if (ObjectManager.getPlayer().getState() != 2) {
									ObjectManager.getPlayer().setState((byte) 2);
								}

								ObjectManager.getPlayer().moveForward(1);
								++downTip.delay;
								if (downTip.delay >= 5) {
									downTip.enabled = false;
								}
								break;
							}

							if (wasKeyPressed(10) && leftTip.enabled) {
								if (ObjectManager.getPlayer().direction != 2) {
									ObjectManager.getPlayer().direction = 2;
									ObjectManager.getPlayer().setState((byte) 2);
								}

								if (ObjectManager.getPlayer().getState() != 2) {
									ObjectManager.getPlayer().setState((byte) 2);
								}

								ObjectManager.getPlayer().moveForward(2);
								++leftTip.delay;
								if (leftTip.delay >= 5) {
									leftTip.enabled = false;
								}
								break;
							}

							if (wasKeyPressed(12) && rightTip.enabled) {
								if (ObjectManager.getPlayer().direction != 3) {
									ObjectManager.getPlayer().direction = 3;
									ObjectManager.getPlayer().setState((byte) 2);
								}

								if (ObjectManager.getPlayer().getState() != 2) {
									ObjectManager.getPlayer().setState((byte) 2);
								}

								ObjectManager.getPlayer().moveForward(3);
								++rightTip.delay;
								if (rightTip.delay >= 5) {
									rightTip.enabled = false;
								}
								break;
							}

							// If no enabled direction was pressed this frame, the player goes back
							// to state 0.
							if (ObjectManager.getPlayer().getState() != 0) {
								ObjectManager.getPlayer().setState((byte) 0);
							}
						} else {
							// Once all four tips are disabled, the tutorial pops itself, loads the
							// next layout as screen 87, and leaves the player in state 0.
							GameContext.getInstance().popScreen();
							LayoutLoader.getInstance().loadLayout("ui/dat/noviceTipsNPC.ui", 87, true, "ui/dat/noviceTipsNPC.dat");
							ObjectManager.getPlayer().setState((byte) 0);
						}
						break;
					}
					case 87:
					case 88:
					case 89:
					case 90:
					case 92:
					case 93:
					case 94:
					case 95:
					case 96:
					case 97:
					case 98:
					case 102:
						// Swallow direction keys on tutorial tip screens.
						consumeKey(11);
						consumeKey(13);
						consumeKey(10);
						consumeKey(12);
						break;
					default:
					}

					if (this.currentChild != null) {
						// Runs last, so the child only sees keys that the screen switches above
						// did not consume.
						this.currentChild.handleKeys();
					}
				}
			}
		}

	}

	/**
	 * Only stores the value. Nothing shown in this class reads pendingState.
	 */
	public final void setPendingState(int state) {
		this.pendingState = state;
	}

	@Override
	public final void paint(CanvasPainter painter) {
		if (this.active) {
			if (this.bottomBar != null && this.bottomBar.isTouchable()) {
				// ItemPanel is drawn before any child, so it lies behind them.
				ItemPanel.draw(painter);
			}

			// Each of the three passes covers every child before the next pass starts. Output from
			// paintMenu therefore lies over every child's paint output, and
			// paintOverlay lies over both. The input handler is drawn last.
			int count = this.children.size();

			int index;
			BaseSprite child;
			for (index = 0; index < count; ++index) {
				child = (BaseSprite) this.children.elementAt(index);
				// Page text widgets are skipped when LayoutLoader.hidesBottomBar is true for this
				// screen id.
				if (child instanceof PageTextWidget) {
					LayoutLoader.getInstance();
					if (LayoutLoader.hidesBottomBar(this.screenId)) {
						continue;
					}
				}

				child.paint(painter);
			}

			// The size is read again for each pass, so a child added during painting is included
			// in the later passes of the same frame.
			count = this.children.size();

			for (index = 0; index < count; ++index) {
				child = (BaseSprite) this.children.elementAt(index);
				child.paintMenu(painter);
			}

			count = this.children.size();

			for (index = 0; index < count; ++index) {
				child = (BaseSprite) this.children.elementAt(index);
				child.paintOverlay(painter);
			}

			this.inputHandler.paint(painter);
		}

	}

	@Override
	public final void onFocusLost(BaseSprite child) {
	}

	/**
	 * Linear search in insertion order that compares getType() with id. It returns the first match
	 * or null. Many callers cast the result without a null check, so the ids they use must exist
	 * on the screen.
	 */
	public final BaseSprite findChildById(int id) {
		for (int index = 0; index < this.children.size(); ++index) {
			BaseSprite child = (BaseSprite) this.children.elementAt(index);
			if (child.getType() == id) {
				return child;
			}
		}

		return null;
	}

	/**
	 * Returns the internal Vector itself, not a copy.
	 */
	public final Vector getChildren() {
		return this.children;
	}

	@Override
	public final void paintOverlay(CanvasPainter painter) {
	}

	@Override
	protected final boolean isMenuOpen() {
		// The screen itself never reports an open menu. Only children block input this way.
		return false;
	}

	public final void addChild(BaseSprite child) {
		this.children.addElement(child);
	}

	/**
	 * Only reserves capacity in the Vector and adds no children.
	 */
	public final void setControlCount(int count) {
		this.children.ensureCapacity(count);
	}

	public final BaseSprite getCurrentChild() {
		return this.currentChild;
	}

	@Override
	public final void paintMenu(CanvasPainter painter) {
	}

	@Override
	public final void handleMenuKeys() {
	}

	/**
	 * Runs onFocusGained on the focused child again without changing which child has the focus. It
	 * does nothing when no child is focused.
	 */
	public final void resetCurrentChild() {
		if (this.currentChild != null) {
			this.currentChild.onFocusGained();
		}

	}

	public final int getScreenId() {
		return this.screenId;
	}

	@Override
	public final void tick() {
		// The count is read once, so a child added during a tick is first ticked on the next call.
		int count = this.children.size();

		for (int index = 0; index < count; ++index) {
			BaseSprite child = (BaseSprite) this.children.elementAt(index);
			child.tick();
		}

	}

	@Override
	protected final void handleTouch() {
		// Touch buttons become key presses, menu as 17 (confirm) and right as 18 (back), which
		// handleKeys consumes.
		if (GameView.isMenuButtonHit()) {
			GameView.pressKey(17);
		}

		if (GameView.isRightButtonHit()) {
			GameView.pressKey(18);
		}

		switch (this.screenId) {
		case 86:
			handleDirectionTouch();
			break;
		case 87:
			// A fixed pixel area on screen 87 presses key 14, which handleKeys accepts as confirm on
			// that screen.
			if (GameView.consumeTouchIn(713, 401, 71, 44)) {
				GameView.pressKey(14);
			}
			break;
		default:
			break;
		}

		// A blocking child gets handleMenuTouch, and no screen-level touch handling runs.
		if (this.currentChild != null) {
			if (this.currentChild.isMenuOpen()) {
				this.currentChild.handleMenuTouch();
			} else {
				switch (this.screenId) {
				case 29:
					// Bottom-centre button area. The shift applies to the whole difference, so x =
					// (screenWidth - buttonWidth) / 2. For example, width 800 with button width
					// 226 gives x 287. The area is 226 by 50 at the bottom 50 pixels.
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						GameView.pressKey(0);
					}
					break;
				case 85:
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						this.cyclePage();
					}
					break;
				case 225:
				case 227:
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						// Same wrap-around paging as cyclePage, applied to GuildPanel 224 instead
						// of 176.
						GuildPanel panel = (GuildPanel) this.findChildById(224);
						++panel.pageIndex;
						if (panel.pageIndex > panel.pageCount - 1) {
							panel.pageIndex = 0;
						}

						panel.pager.refresh();
					}
					break;
				default:
					break;
				}

				// When the focused child is a board, shortcut or grid widget, the bottom button
				// presses key 0.
				if ((this.currentChild instanceof BoardScreen || this.currentChild instanceof ShortcutItemWidget || this.currentChild instanceof BackpackGrid)
						&& GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
					GameView.pressKey(0);
				}

				// A true result means the screen-specific handler took the touch, and this stops
				// the remaining focus handling.
				if (this.handleScreenAction()) {
					return;
				}

				switch (this.screenId) {
				case 29:
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						GameView.pressKey(0);
					}
					break;
				case 58:
				case 63:
				case 71:
				case 72:
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						GameView.pressKey(16);
					}
					break;
				case 85:
					if (GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
						this.cyclePage();
					}
					break;
				default:
					break;
				}

				if ((this.currentChild instanceof BoardScreen || this.currentChild instanceof ShortcutItemWidget || this.currentChild instanceof BackpackGrid)
						&& GameView.consumeTouchIn(GameView.screenWidth - ImageAssets.largeButton1.getWidth() >> 1, GameView.screenHeight - 50, 226, 50)) {
					GameView.pressKey(0);
				}

				if (this.handleScreenAction()) {
					return;
				}

				// A touch inside the focused child, or on the left or top-right button, goes to
				// that child, and the focus stays where it is.
				if (GameView.isTouchIn(this.currentChild.posX, this.currentChild.posY, this.currentChild.getWidth(), this.currentChild.getHeight())
						|| GameView.isLeftButtonHit() || GameView.isTopRightButtonHit()) {
					this.currentChild.handleTouch();
					return;
				}

				// Move the focus to the topmost touched child that accepts it.
				for (int index = this.children.size() - 1; index >= 0; --index) {
					BaseSprite child = (BaseSprite) this.children.elementAt(index);
					int hitX = child.posX;
					short posY = child.posY;
					int hitWidth = child.getWidth();
					short hitHeight = child.getHeight();
					int hitY;
					switch (this.screenId) {
					// On screens 22 and 79, counters get a wider touch area of fixed height: 110
					// px extra on each side, 44 high, and raised by lineHeight + 2. Other children
					// fall through to their own bounds.
					case 22:
					case 79:
						if (child instanceof TextList) {
							hitX -= 110;
							hitY = posY - GameView.lineHeight - 2;
							hitWidth += 220;
							hitHeight = 44;
							break;
						}
						// other children fall through to the default area
					default:
						hitY = posY;
						break;
					}

					// The old child is unfocused and told about the new one through onFocusLost
					// before focus moves. currentChild cannot be null here because of the check
					// further up.
					if (GameView.isTouchIn(hitX, hitY, hitWidth, hitHeight) && child.isFocusable() && child.enabled) {
						this.currentChild.focused = false;
						this.currentChild.onFocusLost(child);
						this.currentChild = child;
						child.focused = true;
						child.onFocusGained();
						return;
					}
				}
			}
		}

	}

	@Override
	protected final void handleDrag() {
		// Drag, like release further down, goes only to the focused child. Nothing happens when no
		// child has the focus.
		if (this.currentChild != null) {
			this.currentChild.handleDrag();
		}

	}

	public final PageTextWidget getBottomBar() {
		return this.bottomBar;
	}

	@Override
	protected final void handleMenuTouch() {
	}

	@Override
	public final void onFocusGained() {
	}

	@Override
	protected final void handleRelease() {
		if (this.currentChild != null) {
			this.currentChild.handleRelease();
		}

	}

	public final void alignChildren() {
		BaseSprite header = this.findChildById(5);
		BaseSprite footer = this.findChildById(7);
		if (header == null || footer == null) {
			return;
		}

		short headerY = header.posY;
		short headerHeight = header.height;
		short footerHeight = footer.height;
		// Moves every child by the same amount so that the header lands at y = (screenHeight -
		// headerHeight - footerHeight) / 2, keeping relative positions. For example, screenHeight
		// 480, heights 40 and 60 and header y 100 give shift -90, so every child moves down 90.
		// Without both child 5 and child 7, nothing moves.
		int shift = headerY - (GameView.screenHeight - (headerHeight + footerHeight) >> 1);
		int count = this.children.size();

		for (int index = 0; index < count; ++index) {
			((BaseSprite) this.children.elementAt(index)).posY = (short) (((BaseSprite) this.children.elementAt(index)).posY - shift);
		}

	}

	// Handles screen specific touch areas; returns true when a dialog took the touch.
	private boolean handleScreenAction() {
		switch (this.screenId) {
		case 6:
		case 7:
		case 8: {
			NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
			// The three tabs are children 94, 95 and 96, and each request sends the tab's own id
			// followed by 1.
			ActionButton[] tabs = new ActionButton[] { (ActionButton) screen.findChildById(94), (ActionButton) screen.findChildById(95), (ActionButton) screen.findChildById(96) };

			for (int index = 0; index < 3; ++index) {
				ActionButton tab = tabs[index];
				// consumeTouchIn is called before the lastTab comparison, so a touch on the tab
				// already chosen is consumed even though nothing is sent.
				if (GameView.consumeTouchIn(tab.posX, tab.posY, tab.width, tab.height) && lastTab != index) {
					Packet packet;
					switch (index) {
					case 0:
						packet = new Packet((byte) 0);
						packet.writeInt(94);
						packet.write(1);
						SocketClient.getInstance().sendCommand(327689, packet);
						GameView.lockInput();
						break;
					case 1:
						packet = new Packet((byte) 0);
						packet.writeInt(95);
						packet.write(1);
						SocketClient.getInstance().sendCommand(327689, packet);
						GameView.lockInput();
						break;
					case 2:
						packet = new Packet((byte) 0);
						packet.writeInt(96);
						packet.write(1);
						SocketClient.getInstance().sendCommand(327689, packet);
						GameView.lockInput();
					}

					lastTab = index;
				}
			}
			break;
		}
		case 9: {
			NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
			BoardScreen board = (BoardScreen) screen.findChildById(17);
			boolean choosing = false;
			if (board.choosingAmount) {
				choosing = true;
				// The amount dialog is assumed to be half the screen wide and a sixth high,
				// centred. At 800 by 480, that gives dialogX 200 and middleY 240, so the left area
				// is (200, 220, 30, 50) and the right area is (555, 220, 40, 50), pressing keys 10
				// and 12.
				int dialogWidth = GameView.screenWidth >> 1;
				int dialogHeight = GameView.screenHeight / 6;
				int dialogX = GameView.screenWidth - dialogWidth >> 1;
				int dialogY = GameView.screenHeight - dialogHeight >> 1;
				int rightX = (dialogWidth >> 1) + dialogX + (dialogWidth - 30 >> 1);
				int middleY = (dialogHeight >> 1) + dialogY;
				if (GameView.consumeTouchIn(dialogX, middleY - 20, 30, 50)) {
					GameView.pressKey(10);
				} else if (GameView.consumeTouchIn(rightX - 30, middleY - 20, 40, 50)) {
					GameView.pressKey(12);
				}
			}

			// Returning true stops handleTouch from handling any other touch while the board is
			// choosing.
			if (choosing) {
				return true;
			}
			break;
		}
		case 12:
		case 35:
		case 40:
		case 44:
		case 47:
		case 50:
		case 60:
		case 62:
		case 78:
		case 203:
		case 204:
		case 211:
			if (this.bottomBar != null) {
				// Left and right buttons sit at a fixed y of 435, aligned with the edges of a bar
				// navWidth wide centred on screen. The right one is inset by the small button
				// width. Only one key is pressed per touch.
				int barWidth = this.bottomBar.navWidth;
				int buttonWidth = ImageAssets.smallButton.getWidth();
				int leftX = GameView.screenWidth - barWidth >> 1;
				int rightX = barWidth + (GameView.screenWidth - this.bottomBar.navWidth >> 1) - buttonWidth;
				if (GameView.consumeTouchIn(leftX, 435, 100, 40)) {
					GameView.pressKey(10);
				} else if (GameView.consumeTouchIn(rightX, 435, 100, 40)) {
					GameView.pressKey(12);
				}
			}
			break;
		case 22:
		case 79:
			// currentChild is not null here, because handleTouch calls this method only inside its
			// non-null branch.
			this.currentChild.handleTouch();
			break;
		case 37: {
			ActionButton label = (ActionButton) this.findChildById(208);
			// The touch area matches the drawn label text, one line high, and presses key 16.
			int textWidth = GameView.textStyle.stringWidth(label.getText());
			int textHeight = GameView.lineHeight;
			if (GameView.consumeTouchIn(label.posX, label.posY, textWidth, textHeight)) {
				GameView.pressKey(16);
			}
			break;
		}
		case 48: {
			int iconWidth = ImageAssets.dirIcon.getWidth();
			int iconHeight = ImageAssets.dirIcon.getHeight();
			int padX = 610;
			int padY = 290;
			// Five icons form a cross around a fixed pad. The columns are at padX, padX + w + 20
			// and padX + 2w + 40, and the rows are 20 pixels beyond the icon height above and
			// below. With icon size 40, up is at (670, 230), left at (610, 290), right at (730,
			// 290), down at (670, 350) and centre key 14 at (670, 290).
			if (GameView.consumeTouchIn(padX + iconWidth + 20, padY - iconHeight - 20, iconWidth, iconHeight)) {
				GameView.pressKey(11);
			} else if (GameView.consumeTouchIn(padX, padY, iconWidth, iconHeight)) {
				GameView.pressKey(10);
			} else if (GameView.consumeTouchIn(padX + (iconWidth << 1) + 40, padY, iconWidth, iconHeight)) {
				GameView.pressKey(12);
			} else if (GameView.consumeTouchIn(padX + iconWidth + 20, padY + iconHeight + 20, iconWidth, iconHeight)) {
				GameView.pressKey(13);
			} else if (GameView.consumeTouchIn(padX + iconWidth + 20, padY, iconWidth, iconHeight)) {
				GameView.pressKey(14);
			}
			break;
		}
		case 58:
		case 63:
		case 71:
		case 72:
			// Number pad: digits 1..9 followed by 0.
			for (int digit = 0; digit < 10; ++digit) {
				// Cells are 45 pixels apart starting at x 105 on row 215, and each uses the hit
				// size from EffectLoader. Cell k presses key k + 1, except the tenth cell, which
				// presses 0. For example, the cell at x 240 presses 4.
				if (GameView.consumeTouchIn(digit * 45 + 105, 215, EffectLoader.hitWidth, EffectLoader.hitHeight)) {
					switch (digit) {
					case 0:
						GameView.pressKey(1);
						break;
					case 1:
						GameView.pressKey(2);
						break;
					case 2:
						GameView.pressKey(3);
						break;
					case 3:
						GameView.pressKey(4);
						break;
					case 4:
						GameView.pressKey(5);
						break;
					case 5:
						GameView.pressKey(6);
						break;
					case 6:
						GameView.pressKey(7);
						break;
					case 7:
						GameView.pressKey(8);
						break;
					case 8:
						GameView.pressKey(9);
						break;
					case 9:
						GameView.pressKey(0);
					}
				}
			}
			break;
		case 85:
		case 207: {
			// The 110 by 40 areas in the top corners press 10 and 12 before the board check, so
			// they work even while an amount is being chosen.
			if (GameView.consumeTouchIn(0, 38, 110, 40)) {
				GameView.pressKey(10);
			} else if (GameView.consumeTouchIn(GameView.screenWidth - 110, 38, 110, 40)) {
				GameView.pressKey(12);
			}

			NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
			BoardScreen firstBoard = (BoardScreen) screen.findChildById(174);
			BoardScreen secondBoard = (BoardScreen) screen.findChildById(175);
			if (firstBoard.choosingAmount || secondBoard.choosingAmount) {
				int dialogWidth = GameView.screenWidth >> 1;
				int dialogHeight = GameView.screenHeight / 6;
				int dialogX = GameView.screenWidth - dialogWidth >> 1;
				int dialogY = GameView.screenHeight - dialogHeight >> 1;
				int rightX = (dialogWidth >> 1) + dialogX + (dialogWidth - 30 >> 1);
				int middleY = (dialogHeight >> 1) + dialogY;
				if (GameView.consumeTouchIn(dialogX, middleY - 20, 30, 50)) {
					GameView.pressKey(10);
				} else if (GameView.consumeTouchIn(rightX - 30, middleY - 20, 40, 50)) {
					GameView.pressKey(12);
				}

				// While either board is choosing, the touch counts as handled, and the focused
				// child does not receive it.
				return true;
			}

			this.currentChild.handleTouch();
			break;
		}
		case 86:
			handleDirectionTouch();
			break;
		default:
			break;
		}

		// Every case that does not return true earlier lets handleTouch continue with its own
		// checks.
		return false;
	}
}
