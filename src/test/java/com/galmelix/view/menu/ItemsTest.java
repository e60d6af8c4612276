/*
 * Runs the character, bag, item, skill and hotbar screens through real key presses against the
 * server, and waits with until for the server's answers to change the boards. Screens are found on
 * the GameContext stack by id, and their controls by data type through findChildById. A board's
 * itemIds hold -1 for an empty cell and counts hold the stack sizes, so moving an item shows up as
 * one cell emptying and another filling. The hotbar is read through reflection on HudController's
 * private slots.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.key;
import static com.galmelix.Client.keys;
import static com.galmelix.Client.menu;
import static com.galmelix.Client.until;
import static com.galmelix.view.sprite.CombatTest.actor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galmelix.Client;
import com.galmelix.Packets;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.SkillSlot;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The character panel, the bag and equipment, item details, another player, the keys and the skills against the game-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
	/**
	 * The shared screen stack; every test reads its screens through it.
	 */
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void enter() throws Exception {
		Client.enter();
	}

	/**
	 * Looked up again on each call, not kept, so the lambdas passed to until see the board as it
	 * is now; tab 0 holds 装备 and tab 1 holds 道具.
	 */
	private BoardScreen bag(int tab) {
		return ((BackpackGrid) stack.getScreen(0).findChildById(10)).slots[tab];
	}

	private void openBag() throws Exception {
		// The bag opens as screen 0 once the server answers, which is why the test waits for it.
		menu(1, 1, -1);
		until("the bag", () -> stack.getScreen(0) != null);
	}

	@Test(timeout = 60000)
	public void theCharacterPanelSwitchesTabsAndAddsAPoint() throws Exception {
		menu(0, 0, -1);
		// The character panel opens on the 属性 tab, screen 6.
		until("the 属性 tab", () -> stack.getCurrentScreen() != null && stack.getCurrentScreen().screenId == 6);
		// right in the list: the 加点 tab (screen 8) in its place
		key(12);
		until("the 加点 tab", () -> stack.getCurrentScreen().screenId == 8);
		// Switching tabs closes screen 6 instead of stacking screen 8 on top of it.
		assertNull(stack.getScreen(6));
		ItemList rows = (ItemList) stack.getScreen(8).findChildById(7);
		assertEquals("力量", rows.getSelectedItem().getLabel(0).getText());
		key(17);
		// Label 1 of the selected row holds the value, and the server's answer makes it start with
		// 6.
		until("a point on 力量", () -> ((ItemList) stack.getScreen(8).findChildById(7)).getSelectedItem().getLabel(1).getText().startsWith("6"));
	}

	@Test(timeout = 60000)
	public void equippingMovesAnItemOntoTheEquipmentAndTakingItOffMovesItBack() throws Exception {
		openBag();
		BoardScreen left = (BoardScreen) stack.getScreen(0).findChildById(8);
		int sword = bag(0).itemIds[0];
		// The sword is in the bag's first cell and the equipment's first cell is empty, so the
		// move can be seen from both sides.
		assertTrue(sword != -1 && left.itemIds[0] == -1);
		// 操作, 装备 (the first entry)
		keys(17, 17);
		until("the sword worn", () -> left.itemIds[0] == sword);
		assertEquals(-1, bag(0).itemIds[0]);
		// left onto the right board, onto the left board's right column, onto the sword: 操作, 拿下
		keys(10, 10, 10, 17, 17);
		until("the sword back in the bag", () -> bag(0).itemIds[0] == sword);
		assertEquals(-1, left.itemIds[0]);
	}

	@Test(timeout = 60000)
	public void aPotionIsUsedUpATenStackSplitsIntoSixAndFourSortingJoinsThemAndADropAsksFirst() throws Exception {
		openBag();
		// up into the tabs, right to 道具, down into the grid: 红药 x5, 蓝药 x10; 操作, 使用
		keys(11, 12, 13);
		BoardScreen items = bag(1);
		// The first cell of 道具 holds 5 red potions; using one leaves 4.
		assertEquals(5, items.counts[0]);
		keys(17, 17);
		until("a potion used", () -> bag(1).counts[0] == 4);
		// 蓝药: 操作, 拆分 (the fifth entry), three to the right of 1/10, 确定
		keys(12, 17, 13, 13, 13, 13, 17);
		until("the split screen", () -> stack.getScreen(54) != null);
		// Three presses to the right take the amount from 1/10 to 4/10.
		keys(12, 12, 12);
		assertEquals("4/10", ((TextList) stack.getScreen(54).findChildById(144)).getContent());
		key(17);
		// The 4 that are split off go to the next cell, and 6 stay behind.
		until("stacks of 6 and 4", () -> bag(1).counts[1] == 6 && bag(1).counts[2] == 4);
		assertNull(stack.getScreen(54));
		// 操作, 整理 (the third entry) joins them again
		keys(17, 13, 13, 17);
		until("one stack of 10", () -> bag(1).counts[1] == 10 && bag(1).itemIds[2] == -1);
		// the green 翡翠玉佩 (装备, fourth): 操作, 丢弃 (the seventh entry) asks; 确定 drops it
		keys(11, 10, 13, 12, 12, 12, 17, 13, 13, 13, 13, 13, 13, 17);
		assertTrue(MessageBox.isVisible());
		// The jade is in 装备 cell 3, read while the box is still asking.
		int jade = bag(0).itemIds[3];
		assertTrue(jade != -1);
		key(17);
		until("the jade gone", () -> bag(0).itemIds[3] == -1);
	}

	@Test(timeout = 60000)
	public void viewingAnItemShowsItsDetails() throws Exception {
		openBag();
		// 操作, 查看 (the second entry) on the 铁剑
		keys(17, 13, 17);
		until("the details", () -> stack.getScreen(3) != null);
		String text = ((GuildPanel) stack.getScreen(3).findChildById(14)).getText();
		assertTrue(text, text.contains("铁剑") && text.contains("攻击 +12"));
	}

	@Test(timeout = 60000)
	public void aQuickViewSendsTheBagsTypeAsTheMenusViewDoes() throws Exception {
		openBag();
		// The key press below goes to the bag screen.
		Client.top(0);
		// 点快速查看 (key 0) on the 铁剑: the grid's data type (10) leads the request
		GameView.pressKey(0);
		GameFlow.handleKeys();
		List<int[]> sent = Packets.queued();
		// The newest queued packet is command 393229, followed by the grid's data type.
		assertArrayEquals(new int[] { 393229, 10 }, sent.get(sent.size() - 1));
	}

	@Test(timeout = 60000)
	public void viewingAnotherPlayerShowsHisEquipment() throws Exception {
		Entity other = actor("路人甲");
		// Setting the target directly skips walking up to the player; openChatMenu then opens the
		// player menu on it.
		ObjectManager.setCurrentTarget(other);
		// the player menu, 查看
		HudController.openChatMenu();
		key(17);
		until("his screen", () -> stack.getScreen(25) != null);
		// Screen 25's board with data type 8 shows his equipment, and its first cell is filled.
		assertTrue(((BoardScreen) stack.getScreen(25).findChildById(8)).itemIds[0] != -1);
	}

	@Test(timeout = 60000)
	public void aKeyTakesASkillThatThenShowsOnTheHotbarAnOccupiedOneAsksAndOneIsCleared() throws Exception {
		// *.设置 (row 3), 按键设置
		menu(3, 0, -1);
		key(17);
		until("the keys", () -> stack.getScreen(37) != null);
		// key (0, 6), 确定: the grid; into the 技能 tab, right to 重击, 确定
		keys(12, 12, 12, 12, 12, 12, 17, 13, 12, 17);
		// 101 is 重击's skill id and 100 is 攻击's.
		until("重击 on the hotbar", () -> hotbar(0, 6) == 101);
		// back to the keys (on key 0, 0); right to 红药 (occupied), 确定, 攻击: asked, 确定
		keys(18, 12, 17, 13, 17);
		assertTrue(MessageBox.isVisible());
		key(17);
		until("攻击 in place of 红药", () -> hotbar(0, 1) == 100);
		// back to the keys, right onto 红药's old key, clear it
		keys(18, 12, 16);
		until("the key cleared", () -> hotbar(0, 1) == -1);
	}

	/** The hotbar panel's skill at row, column; -1 for none. */
	private static int hotbar(int row, int column) {
		try {
			Field f = HudController.class.getDeclaredField("slots");
			f.setAccessible(true);
			SkillSlot slot = ((SkillSlot[][]) f.get(null))[row][column];
			return slot == null ? -1 : slot.getSkillId();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Test(timeout = 60000)
	public void theSkillsListTheSkillsAndAnUpgradeRaisesOne() throws Exception {
		menu(0, 2, -1);
		until("the skills", () -> stack.getScreen(30) != null);
		// Control 92 on screen 30 is 重击's entry, and its count is the skill level.
		ShortcutItemWidget strike = (ShortcutItemWidget) stack.getScreen(30).findChildById(92);
		assertEquals(1, strike.getCount());
		// 操作, 技能升级
		keys(17, 17);
		until("重击 at level 2", () -> ((ShortcutItemWidget) stack.getScreen(30).findChildById(92)).getCount() == 2);
		// The upgrade also opens a message box.
		assertTrue("重击 升到 2 级", MessageBox.isVisible());
	}
}
