/*
 * Drives 商人's shop, warehouse, enhancing, gems and auction house, plus a trade with 路人甲, using
 * keys, taps and money pads, and checks items and money through the boards, buttons and lists on
 * the GameContext screens. open sends the talk command for entity 59001 straight through
 * SocketClient, and pick then works through the dialog's rows; gems and auction add a second pick
 * or a button press on top, and sell fills both price pads in turn. Some tests log in as another
 * role with start and quickEnter to see a listing from outside. Native graphics mode lets drawn
 * pixels be compared against icons.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.key;
import static com.galmelix.Client.keys;
import static com.galmelix.Client.menu;
import static com.galmelix.Client.top;
import static com.galmelix.Client.until;
import static com.galmelix.view.sprite.CombatTest.actor;
import static com.galmelix.view.sprite.CombatTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.galmelix.Client;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shop, the warehouse, a trade, enhancing, gems and the auction house against the game-server stand-in (商人, id 59001). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {
	/**
	 * A single shared instance; getScreen returns null for a closed screen, which many waits rely
	 * on.
	 */
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void enter() throws Exception {
		Client.enter();
	}

	/** Talks to 商人 (as walking into him does) and picks row n of his dialog. */
	private void open(int row, int screen) throws Exception {
		// The packet holds only 商人's entity id; sending it opens his dialog without the walk.
		Packet p = new Packet((byte) 0);
		p.writeInt(59001);
		SocketClient.getInstance().sendCommand(0x00070001, p);
		until("the dialog", () -> stack.getScreen(4) != null);
		pick(row, screen);
	}

	/** Row n of the dialog open, then the screen it opens (a second dialog: 4 anew). */
	private void pick(int row, int screen) throws Exception {
		// Kept because a second-level dialog reuses screen id 4; the wait compares by identity.
		NoviceScreen dialog = stack.getScreen(4);
		for (int n = 0; n < row; n++) {
			key(13);
		}
		key(17);
		// For example, pick(0, 4) ends only when a different screen 4 has replaced the open one.
		until("screen " + screen, () -> stack.getScreen(screen) != null && stack.getScreen(screen) != dialog);
	}

	/** 宝石 (商人's fourth row), then row n of its dialog: 宝石镶嵌, 宝石合成, 宝石摘除. */
	private void gems(int row, int screen) throws Exception {
		// Row 3 opens the 宝石 dialog, also screen 4; pick then chooses its row.
		open(3, 4);
		pick(row, screen);
	}

	private BoardScreen bag(int screen, int tab) {
		// Child 10 is the backpack grid and tab selects its board: in these tests tab 0 holds the
		// 铁剑 and 布甲, tab 1 the potions and tab 2 the gems.
		return ((BackpackGrid) stack.getScreen(screen).findChildById(10)).slots[tab];
	}

	private String money() {
		// Button 157 on shop screen 9 reads 银两: followed by the player's money.
		return ((ActionButton) stack.getScreen(9).findChildById(157)).getText();
	}

	@Test(timeout = 60000)
	public void buyingThreeTakesTheirPriceTooManyIsRefusedAndSellingPaysBack() throws Exception {
		open(0, 9);
		assertEquals("银两: 1000", money());
		// 红药 (10 each): 操作, 买入, right twice to 3/20, 确定
		keys(17, 17, 12, 12, 17);
		// Tab 1, cell 2 is where the 红药 land.
		until("three 红药 in the bag", () -> bag(9, 1).counts[2] == 3);
		assertEquals("银两: 970", money());
		// 小马 (800 each, the fourth): 3 of them are refused
		keys(12, 12, 12, 17, 17, 12, 12, 17);
		until("the refusal", MessageBox::isVisible);
		key(17);
		assertEquals("银两: 970", money());
		// down into the bag: the white 铁剑 (120), 操作, 卖出 pays half
		int sword = bag(9, 0).itemIds[0];
		// Two downs leave the list for the bag, and 17, 17 sells the 铁剑: half of 120 is 60, so 970
		// + 60 = 1030.
		keys(13, 13, 17, 17);
		until("the sword sold", () -> bag(9, 0).itemIds[0] != sword);
		assertEquals("银两: 1030", money());
	}

	@Test(timeout = 60000)
	public void anItemPutIntoTheWarehouseIsThereAndComesOutAgain() throws Exception {
		open(1, 5);
		// Child 16 is the warehouse board on screen 5.
		BoardScreen store = (BoardScreen) stack.getScreen(5).findChildById(16);
		int sword = bag(5, 0).itemIds[0];
		// down into the bag, 操作, 放进去
		keys(13, 13, 17, 17);
		until("the sword in the warehouse, out of the bag", () -> store.itemIds[0] == sword && bag(5, 0).itemIds[0] == -1);
		// up onto the warehouse, 操作, 取出来
		keys(11, 11, 17, 17);
		until("the sword back in the bag, out of the warehouse", () -> bag(5, 0).itemIds[0] == sword && store.itemIds[0] == -1);
	}

	@Test(timeout = 60000)
	public void theWarehouseBagGridWrapsLeftOntoAFilledCellAndATouchAfterScrollingTakesTheRowShown() throws Exception {
		open(1, 5);
		BoardScreen bag = bag(5, 0);
		// into the bag's 2 x 8 grid, down to its third row (cells 16-19): it scrolls by a row; left from column 0 wraps
		keys(13, 13, 13, 13, 10);
		assertEquals(1, bag.scrollRow);
		assertEquals(19, bag.slotAt(bag.selectedRow, bag.selectedColumn));
		// the 装备 tab (back to the tabs, the grid still scrolled), then the second cell of the top row shown: cell 9
		tap(60, 210);
		tap(114, 261);
		assertEquals(9, bag.slotAt(bag.selectedRow, bag.selectedColumn));
	}

	/**
	 * 交易 in the player menu of 路人甲 (the stand-in puts up his 蓝药 and 50 银两 and confirms with the player),
	 * and the money put up (银) typed on the pad over it.
	 */
	private void trade(String silver) throws Exception {
		Entity other = actor("路人甲");
		// 路人甲 is made the target before the menu opens, so the menu is his.
		ObjectManager.setCurrentTarget(other);
		HudController.openChatMenu();
		// up from the first entry past 返回: 交易
		keys(11, 11);
		// a frame's auto-target may have taken the 野狼 meanwhile
		ObjectManager.setCurrentTarget(other);
		key(17);
		// Pad 58 takes the silver; the trade screen, 1, follows.
		pad(58, silver);
		top(1);
	}

	/** A money pad (金 and 银) on top: 银 typed into its form, 确定. */
	private void pad(int screen, String silver) throws Exception {
		top(screen);
		// 13 moves to the 银 field and 14 opens its form; field 0 takes the amount and 17 confirms
		// the pad.
		keys(13, 14);
		Client.fill(Client.form(), 0, silver);
		key(17);
	}

	@Test(timeout = 60000)
	public void aTradeMovesItemsAndMoneyWhenBothConfirmAndNothingWhenCancelled() throws Exception {
		trade("20");
		// Child 13 is the player's side of the trade and child 12 the other's; the other side is
		// already filled.
		BoardScreen mine = (BoardScreen) stack.getScreen(1).findChildById(13);
		int sword = bag(1, 0).itemIds[0];
		assertTrue(((BoardScreen) stack.getScreen(1).findChildById(12)).itemIds[0] != -1);
		// the 铁剑 (the bag has the focus): its menu (fire), 放上去; then 确认 and 确定 in the box
		keys(14, 17);
		until("the sword put up", () -> mine.itemIds[0] == sword);
		// 确认 and then 确定 in the box; the other side has confirmed too, so the trade completes.
		keys(17, 17);
		until("the trade done", () -> stack.getScreen(1) == null && MessageBox.isVisible());
		key(17);
		// the 布甲 and 30 银两 put up, then 取消: they stay
		trade("30");
		// Cell 1 of tab 0 holds the 布甲; a right moves there before 14 and 17.
		int armour = bag(1, 0).itemIds[1];
		keys(12, 14, 17);
		until("the armour put up", () -> ((BoardScreen) stack.getScreen(1).findChildById(13)).itemIds[0] == armour);
		key(18);
		until("the trade cancelled", () -> stack.getScreen(1) == null && MessageBox.isVisible());
		key(17);
		open(0, 9);
		// 1030 = 1000 - 20 + 50 from the first trade; the cancelled trade changed nothing.
		assertEquals("银两: 1030", money());
		// The 铁剑 is gone, the 布甲 stays in cell 1, and tab 1 cell 1 now holds what the first trade
		// brought.
		assertTrue(bag(9, 0).itemIds[0] != sword && bag(9, 0).itemIds[1] == armour && bag(9, 1).itemIds[1] != -1);
	}

	@Test(timeout = 60000)
	public void enhancingShowsTheProgressAndRaisesTheLevelAndBackInterruptsIt() throws Exception {
		// Row 2 of 商人's dialog, 强化, is screen 16; its empty slot opens the item picker, screen 17.
		open(2, 16);
		// the empty slot: the bag (screen 17), the 铁剑 chosen
		key(17);
		until("the item picker", () -> stack.getScreen(17) != null);
		key(17);
		BoardScreen slot = (BoardScreen) stack.getScreen(16).findChildById(93);
		until("the sword in the slot", () -> stack.getScreen(17) == null && slot.itemIds[0] != -1);
		ActionButton text = (ActionButton) stack.getScreen(16).findChildById(157);
		// Button 157 shows the item's level, ending in +0 before any enhancing.
		assertTrue(text.getText(), text.getText().endsWith("+0"));
		// 强化 (the button under the slot)
		keys(13, 17);
		until("the progress", HudController.getInstance()::isProgressShown);
		// the bar fills a tick a drawn frame, then the client asks for the result
		for (int n = 0; n < 20; n++) {
			HudController.getInstance().drawHud(Image.create(800, 480).getPainter());
		}
		until("the level raised", () -> MessageBox.isVisible() && text.getText().endsWith("+1"));
		key(17);
		// Closes the result box and starts enhancing again, so back can interrupt a running bar.
		keys(17);
		until("the progress again", HudController.getInstance()::isProgressShown);
		// back interrupts it: the screen closes, the level stays
		key(18);
		// One more HUD draw after back, then the screen and the bar must both be gone.
		HudController.getInstance().drawHud(Image.create(800, 480).getPainter());
		assertTrue(stack.getScreen(16) == null);
		assertTrue(!HudController.getInstance().isProgressShown());
		// Reopening 强化 shows +1, so the interruption did not undo the first raise.
		open(2, 16);
		until("the level kept", () -> ((ActionButton) stack.getScreen(16).findChildById(157)).getText().endsWith("+1"));
	}

	@Test(timeout = 60000)
	public void aGemIsInlaidIntoAnItem() throws Exception {
		// 宝石镶嵌 is screen 52, and its item picker is screen 55.
		gems(0, 52);
		// the item place: the bag, the 铁剑 chosen
		key(17);
		until("the item picker", () -> stack.getScreen(55) != null);
		key(17);
		BoardScreen item = (BoardScreen) stack.getScreen(52).findChildById(93);
		until("the sword on the gem screen", () -> stack.getScreen(55) == null && item.itemIds[0] != -1);
		// down to the first gem place: the 材料 tab (草药, 红宝石), the gem, 操作, 镶嵌
		keys(13, 17);
		until("the gem picker", () -> stack.getScreen(56) != null);
		// A right moves from 草药 to 红宝石; 17, 13, 17 then picks 镶嵌 from its menu.
		keys(12, 17, 13, 17);
		BoardScreen places = (BoardScreen) stack.getScreen(52).findChildById(143);
		// Child 143 holds the gem places, and 401 is the gem's id once it is set.
		until("the gem set", () -> stack.getScreen(56) == null && places.itemIds[0] == 401);
	}

	/** The 铁剑 (the bag's first cell) put on the sale screen, 拍卖 and 确定: listed. */
	private void putUpSword() throws Exception {
		// 14 and 17 put the bag's first cell on the sale board; 17 and 17 are 拍卖 and 确定.
		keys(14, 17);
		keys(17, 17);
		// Cell 0 of the bag empties once the sword is listed.
		until("listed", () -> MessageBox.isVisible() && bag(46, 0).itemIds[0] == -1);
		key(17);
	}

	@Test(timeout = 90000)
	public void theSaleChecksItsItemAndPricesAndALotIsTakenBack() throws Exception {
		// 拍卖 with nothing put up; with a start price of 0; with a buyout not above the start price
		sell("0", "0");
		key(17);
		until("请放上物品", MessageBox::isVisible);
		key(17);
		// With the sword put up, the start price of 0 is refused.
		keys(14, 17, 17);
		until("起拍价必须大于0", MessageBox::isVisible);
		// back to the map
		keys(17, 18, 18, 18);
		sell("100", "100");
		keys(14, 17, 17);
		until("一口价必须大于起拍价", MessageBox::isVisible);
		// The refused sale leaves the sword in the bag.
		assertTrue(bag(46, 0).itemIds[0] != -1);
		keys(17, 18, 18, 18);
		// no buyout is allowed; 我的拍卖品 lists the lot, 操作, 撤销: the sword back in the bag
		sell("100", "0");
		int sword = bag(46, 0).itemIds[0];
		putUpSword();
		// Back, one up, 17: 我的拍卖品, screen 203, whose child 194 lists the lot.
		keys(18, 11, 17);
		top(203);
		ItemList mine = (ItemList) stack.getScreen(203).findChildById(194);
		assertTrue(mine.visible);
		// 操作, one down, 17: 撤销; the list hides once it is empty.
		keys(17, 13, 17);
		until("taken back", () -> MessageBox.isVisible() && !mine.visible);
		// The sword is back in the first cell of the bag's tab 0.
		assertEquals(sword, ItemListHandler.getInstance().panel.slots[0].itemIds[0]);
	}

	@Test(timeout = 90000)
	public void aSaleWhoseBuyoutPadWasLeftWithBackAsksForThePrice() throws Exception {
		// 我的拍卖, 出售物品: the start price typed, the buyout pad left with 返回
		auction(4);
		top(202);
		keys(13, 17);
		pad(72, "100");
		top(71);
		// Back on the buyout pad (71) leaves it unset and returns to the sale screen, 46.
		key(18);
		top(46);
		// the 铁剑: its menu, 放上去; 拍卖: asked for the price, the sale screen stays
		keys(14, 17);
		until("the sword on the sale board", () -> ((BoardScreen) stack.getScreen(46).findChildById(128)).itemIds[0] != -1);
		key(17);
		// The box asks for the missing price and the sale screen stays current.
		assertTrue(MessageBox.isVisible() && stack.getCurrentScreen().screenId == 46);
	}

	@Test(timeout = 90000)
	public void aPriceFromThePadShowsItsIconsNotItsTagsOnTheSaleAndInItsForm() throws Exception {
		sell("100", "0");
		// Child 131 is the start-price field.
		TaskHelper start = (TaskHelper) stack.getScreen(46).findChildById(131);
		// up from the bag (its cells, its tabs, 一口价) to 起拍价: its form has the price without tags,
		// and 确认 leaves the field as it was
		keys(11, 11, 11, 14);
		Activity form = Client.form();
		// The form's first EditText must hold the price without any markup tag, so no '<' is
		// allowed.
		assertFalse(Client.views(form, EditText.class).get(0).getText().toString().contains("<"));
		Client.fill(form, 0);
		// the field draws 0, the 金 icon (103), 100 and the 银 icon: the icon's fill is on the screen
		Image frame = Image.create(800, 480);
		start.paint(frame.getPainter());
		int[] drawn = new int[800 * 480], fill = new int[1];
		frame.getPixels(drawn, 800, 0, 0, 800, 480);
		// Reads the single pixel at (1, 1) of icon 103; the test passes if any pixel of the
		// painted field equals it.
		ImageAssets.itemIcons[103].getPixels(fill, 1, 1, 1, 1, 1);
		assertTrue(Arrays.stream(drawn).anyMatch(p -> p == fill[0]));
	}

	@Test(timeout = 90000)
	public void aLotIsFoundByCategoryAndNameAndBidOn() throws Exception {
		sell("100", "0");
		putUpSword();
		// Logs in as another role to find the listing from outside.
		Client.start();
		// Hides the menu and dismisses any box left over from the listing before entering again.
		HudController.hideMenu();
		MessageBox.dismiss();
		Client.quickEnter();
		// 分类浏览 (ui/dat/auction_2.ui), 武器: the sword; 操作, 竞拍: bid at the start price
		auction(1);
		top(201);
		key(17);
		top(44);
		ItemList list = (ItemList) stack.getScreen(44).findChildById(194);
		assertTrue(list.visible && list.secondaryTexts[0].startsWith("起拍价: 100"));
		// 操作, one down, 17: 竞拍 at the start price, which the row then shows as 当前价.
		keys(17, 13, 17);
		until("the bid", () -> MessageBox.isVisible() && list.secondaryTexts[0].startsWith("当前价: 100"));
		key(17);
		// back to the categories, 药品: nothing
		keys(18, 13, 13, 12, 17);
		top(44);
		assertTrue(!((ItemList) stack.getScreen(44).findChildById(194)).visible);
		// 搜索物品 by name: the sword
		keys(18, 18, 11, 11, 11, 13, 13, 17);
		top(51);
		key(14);
		Client.fill(Client.form(), 0, "铁剑");
		keys(13, 17);
		top(44);
		assertTrue(((ItemList) stack.getScreen(44).findChildById(194)).visible);
	}

	/** Entry n of the 铁剑's menu in the bag (5.背包 of the nine-grid). */
	private void swordMenu(int n) throws Exception {
		// Opens 5.背包 only when it is not open already, so calls can follow one another.
		if (stack.getScreen(0) == null) {
			menu(1, 1, -1);
			top(0);
		}
		// 17 opens the first cell's menu; n downs and 17 pick entry n.
		key(17);
		for (int i = 0; i < n; i++) {
			key(13);
		}
		key(17);
	}

	@Test(timeout = 60000)
	public void anItemGetsASoulAndAnEnchantmentForTheirPrice() throws Exception {
		// 注入武魂; then 附魔: the enchantments (screen 210), 操作, 附魔 on the first
		swordMenu(2);
		until("the soul", MessageBox::isVisible);
		key(17);
		// Entry 3, 附魔, is screen 210; 17, 13, 17 pick 附魔 from the first row's menu.
		swordMenu(3);
		top(210);
		keys(17, 13, 17);
		until("enchanted", () -> stack.getScreen(210) == null && MessageBox.isVisible());
		key(17);
		// Reopening 附魔 shows the enchantment now held in child 5.
		swordMenu(3);
		top(210);
		String text = ((ActionButton) stack.getScreen(210).findChildById(5)).getText();
		assertTrue(text, text.endsWith("现有: 攻击附魔"));
		open(0, 9);
		// The two services took 150: 1000 - 150 = 850.
		assertEquals("银两: 850", money());
	}

	@Test(timeout = 60000)
	public void threeGemsMakeOneOfTheNextLevelAndTooFewAreRefused() throws Exception {
		// 宝石合成 is screen 53, and its gem picker is screen 57.
		gems(1, 53);
		// the gem place: the gem picker (screen 57), 红宝石 (after 草药), 操作, 选择
		key(17);
		top(57);
		// As in inlaying, a right moves to 红宝石; 17, 13, 17 pick 选择.
		keys(12, 17, 13, 17);
		// Child 147 shows the chosen gems; cell 0 is filled once they are in.
		BoardScreen gems = (BoardScreen) stack.getScreen(53).findChildById(147);
		until("the gems on the compose screen", () -> stack.getScreen(57) == null && gems.itemIds[0] != -1);
		// 合成 2 颗 needs six
		keys(13, 12, 13, 17);
		until("the refusal", MessageBox::isVisible);
		key(17);
		assertTrue(gems.itemIds[0] != -1);
		// 合成 1 颗 takes the three
		keys(11, 10, 13, 17);
		until("composed", () -> MessageBox.isVisible() && gems.itemIds[0] == -1);
		// The bag's tab 2 must now list a level-2 红宝石.
		assertTrue(Arrays.toString(ItemListHandler.getInstance().panel.slots[2].descriptions).contains("红宝石(2级)"));
	}

	@Test(timeout = 60000)
	public void aSetGemIsReplacedAfterAskingAndTakenOutAgain() throws Exception {
		// Runs the inlay test first, so a gem is already set.
		aGemIsInlaidIntoAnItem();
		// the filled place: 已有宝石,确定要更换吗?; 更换: the gem picker again, the gem
		keys(17, 17);
		until("the question", MessageBox::isVisible);
		key(17);
		top(56);
		keys(12, 17, 13, 17);
		until("replaced", () -> stack.getScreen(56) == null && MessageBox.isVisible());
		key(17);
		// 宝石摘除 (the item stays on the gem screens): the place, out
		gems(2, 224);
		BoardScreen places = (BoardScreen) stack.getScreen(224).findChildById(143);
		assertEquals(401, places.itemIds[0]);
		// One down reaches the place, and 17 takes the gem out.
		keys(13, 17);
		until("taken out", () -> MessageBox.isVisible() && places.itemIds[0] == -1);
	}

	/** 拍卖行 (商人's fifth row), then button n of screen 200, from the top. */
	private void auction(int n) throws Exception {
		// Row 4 of 商人's dialog is screen 200; each 13 moves one button down.
		open(4, 200);
		for (int i = 0; i < n; i++) {
			key(13);
		}
		key(17);
	}

	/** 我的拍卖, 出售物品, and the start and buyout prices typed (银) on their pads. */
	private void sell(String start, String buyout) throws Exception {
		auction(4);
		top(202);
		// 13 and 17 open 出售物品; the start pad (72) is filled before the buyout pad (71), and the
		// sale screen, 46, follows.
		keys(13, 17);
		pad(72, start);
		pad(71, buyout);
		top(46);
	}

	@Test(timeout = 90000)
	public void anItemPutUpForAuctionIsSeenByAnotherRoleAndCanBeBoughtOut() throws Exception {
		// Start price 100, buyout 300.
		sell("100", "300");
		int sword = bag(46, 0).itemIds[0];
		// the 铁剑: its menu, 放上去; 拍卖, 确定 in the box (the fee: 5 银两)
		keys(14, 17);
		until("the sword on the sale board", () -> ((BoardScreen) stack.getScreen(46).findChildById(128)).itemIds[0] == sword);
		// 拍卖, then 确定 on the fee box.
		keys(17, 17);
		until("the sword listed", () -> MessageBox.isVisible() && bag(46, 0).itemIds[0] != sword);
		key(17);
		// another role: 全部物品 lists it; 操作, 一口价 (the third entry)
		Client.start();
		HudController.hideMenu();
		MessageBox.dismiss();
		Client.quickEnter();
		// Button 0, 全部物品, is screen 44; the lot's row shows the start price of 100.
		auction(0);
		top(44);
		ItemList list = (ItemList) stack.getScreen(44).findChildById(194);
		assertTrue(list.getSelectedItem().getText(), list.visible && list.secondaryTexts[0].contains("100"));
		// 操作, two downs, 17: the third entry, 一口价.
		keys(17, 13, 13, 17);
		until("bought", () -> MessageBox.isVisible() && !list.visible);
		// The buyer pays the buyout: 1000 - 300 = 700.
		assertTrue(((ActionButton) stack.getScreen(44).findChildById(141)).getText().endsWith("银两: 700"));
		// The bought sword lands in cell 4 of tab 0.
		assertTrue(ItemListHandler.getInstance().panel.slots[0].itemIds[4] != -1);
	}
}
