/*
 * Exercises in-game menus and services end to end by tapping at fixed screen points, then waiting
 * with until for the server's answer. Every tap first draws the HUD into a scratch 800x480 image,
 * so the coordinates are in that frame. Results are read back from the shared GameContext by
 * screen id, from MessageBox, MapView and MapUtil statics, and from the player in ObjectManager.
 * Helpers chain: quick opens a quick-menu row, answered dismisses the box the server sends, and
 * talk opens the 村长 dialog.
 */
package com.galmelix.view.menu;

import static com.galmelix.Client.until;
import static com.galmelix.Packets.shows;
import static com.galmelix.view.sprite.CombatTest.distance;
import static com.galmelix.view.sprite.CombatTest.field;
import static com.galmelix.view.sprite.CombatTest.named;
import static com.galmelix.view.sprite.CombatTest.tapOn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galmelix.Client;
import com.galmelix.markup.Image;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.map.MapView;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.UnitActor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Against the game-server stand-in: the NPC dialog and its rows, gathering, auto-fight and its
 * settings, the NPC list, the world map, getting unstuck, the line, the battle mode and the camp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldServicesTest {
	/**
	 * Tests treat a non-null getScreen(id) on this instance as that screen being open, and null as
	 * closed.
	 */
	private final GameContext stack = GameContext.getInstance();

	@Before
	public void enter() throws Exception {
		Client.enter();
	}

	/** A tap after a drawn frame: menus and lists place their entries when drawn. */
	private static void tap(int x, int y) throws Exception {
		// The drawn image is thrown away; the draw is only for the layout it leaves behind, and it
		// must come before each tap.
		HudController.getInstance().drawHud(Image.create(800, 480).getPainter());
		com.galmelix.view.sprite.CombatTest.tap(x, y);
	}

	private static void twice(int x, int y) throws Exception {
		// Tests use this on rows that are not yet selected, where a single tap was enough on the
		// row already selected.
		tap(x, y);
		tap(x, y);
	}

	/** A message box from the stand-in, then 确定. */
	private static void answered() throws Exception {
		until("the message", MessageBox::isVisible);
		// Taps the box at (400, 297); the battle-mode test taps (127, 297) on the same box for its
		// other button.
		tap(400, 297);
	}

	/** Quick menu (left soft key) entry n from 0. */
	private static void quick(int n) throws Exception {
		// The first tap opens the menu, then row n sits 40 px below row 0. For example n = 8 taps
		// y = 353, n = 3 taps y = 153 and n = 1 taps y = 73.
		tap(60, 455);
		twice(400, 33 + 40 * n);
	}

	private void talk() throws Exception {
		// Taps 村长 where it is drawn, so it must be on screen; the dialog opens only after the
		// player has walked there.
		tapOn(named("村长"));
		until("the dialog", () -> stack.getScreen(4) != null);
	}

	@Test(timeout = 60000)
	public void talkingWalksToTheNpcAndItsRowsDoWhatTheySay() throws Exception {
		UnitActor me = ObjectManager.player;
		// Starting at 1 HP makes the restore row's effect visible as hp reaching maxHp.
		me.hp = 1;
		talk();
		assertTrue(distance(named("村长"), me) <= 31);
		// Child 7 of the dialog is the row list, which must hold exactly 4 rows.
		assertEquals(4, ((ItemList) stack.getScreen(4).findChildById(7)).items.size());
		// 恢复生命与法力 (selected): the dialog closes
		tap(390, 219);
		answered();
		assertTrue(stack.getScreen(4) == null && me.hp == me.maxHp);
		// 选择阵营: screen 75; 天罡 and 确定天罡 in its menu
		talk();
		// Two taps, since this row is not the selected one.
		twice(390, 262);
		until("screen 75", () -> stack.getScreen(75) != null);
		tap(400, 90);
		twice(400, 193);
		answered();
		assertTrue(stack.getScreen(75) == null);
	}

	@Test(timeout = 60000)
	public void aTappedMaterialIsGatheredWithAProgressBarAndIsUsedUp() throws Exception {
		// The entity is looked up before the tap because named throws once the herb is gone; its
		// entityId is kept for the findById check.
		Entity herb = named("草药");
		tapOn(herb);
		until("采集中", HudController.getInstance()::isProgressShown);
		until("the herb gone", () -> ObjectManager.findById(herb.entityId) == null);
	}

	@Test(timeout = 60000)
	public void autoFightFightsTheTargetedMonsterUntilAnyKeyAndItsSettingsTakeAPotion() throws Exception {
		UnitActor me = ObjectManager.player;
		Entity wolf = named("野狼");
		// 关注 until the 野狼 is the target
		until("the 野狼 targeted", () -> {
			try {
				// Retapped on every poll, so each poll moves the target one step further until it
				// is the 野狼; the checked exception is wrapped because the lambda cannot throw it.
				tap(738, 366);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return ObjectManager.getCurrentTarget() == wolf;
		});
		// The same point toggles guard mode; the tap at 115 turns it off again.
		tap(738, 186);
		until("guard mode", () -> guarding(me));
		// No tap between these waits, so the HP drop must come from the player fighting on its
		// own.
		until("a hit with no tap", () -> wolf.getHp() < wolf.getMaxHp());
		tap(738, 186);
		until("guard mode off", () -> !guarding(me));
		// 9.挂机设置: screen 104; a tap on its selected potion cell: screen 105; on its potion: put in
		quick(8);
		until("screen 104", () -> stack.getScreen(104) != null);
		tap(170, 135);
		until("screen 105", () -> stack.getScreen(105) != null);
		// The same cell is tapped again, now on screen 105, to pick the potion.
		tap(170, 135);
		BoardScreen potions = (BoardScreen) stack.getScreen(104).findChildById(216);
		// Slot 0 of board 216 on screen 104 must hold item 201 once screen 105 has closed.
		until("the potion chosen", () -> stack.getScreen(105) == null && potions.itemIds[0] == 201);
	}

	private static boolean guarding(UnitActor me) {
		try {
			// Reads the private guardMode field through reflection; the cast fails if that field
			// stops being a boolean.
			return (Boolean) field(me, "guardMode");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Test(timeout = 60000)
	public void theNpcListWalksToTheChosenNpcAndTheWorldMapToTheChosenPlace() throws Exception {
		quick(3);
		until("the NPC list", () -> stack.getScreen(62) != null);
		ItemList list = (ItemList) stack.getScreen(62).findChildById(159);
		// The selected row when the list opens must be 村长.
		assertEquals("村长", list.getSelectedItem().getLabel(0).getText());
		tap(400, 110);
		until("the dialog at 村长", () -> stack.getScreen(4) != null);
		// Closes the dialog so the next taps reach the HUD instead of it.
		stack.popScreen();
		// 9.地图 -> 世界地图: screen 48 on 新手村 (node 1); right: 郊外; OK, 前往目标: through the gate
		tap(770, 455);
		twice(532, 274);
		twice(400, 193);
		until("the world map", () -> stack.getScreen(48) != null);
		// the confirm that opened it opens its menu too: 返回
		twice(400, 313);
		// Node 1 is selected on opening; one tap at (750, 310) moves the selection to node 2.
		assertEquals(1, MapView.getInstance().getSelected());
		tap(750, 310);
		assertEquals(2, MapView.getInstance().getSelected());
		tap(690, 310);
		twice(400, 193);
		// A width of 24 tells the new map from the village, which is 30 tiles wide.
		until("郊外", () -> MapUtil.mapWidth == 24 && Client.playing());
	}

	@Test(timeout = 60000)
	public void theWorldMapTakesAKeyAndDrawsWithNoNodeSelected() throws Exception {
		MapView map = MapView.getInstance();
		// Builds a one-node map straight into MapView, without the server, whose four links are
		// all -1.
		map.setNames(new String[] { "新手村" });
		map.setNodeTypes(new byte[] { 0 });
		map.load(new int[][] { { 100, 50, 1 } }, new int[][] { { -1, -1, -1, -1 } }, new String[] { "1" }, -1, 1);
		map.setTiles(new short[0][]);
		map.initialize();
		map.onKeyPressed(12);
		Image frame = Image.create(800, 480);
		map.paint(frame.getPainter());
		// the confirm button, drawn last
		int x = 610 + ImageAssets.dirIcon.getWidth() + 20;
		assertTrue(shows(frame, x, 290, ImageAssets.sureButton));
	}

	@Test(timeout = 60000)
	public void unstuckLineAndBattleModeGetTheirAnswers() throws Exception {
		UnitActor me = ObjectManager.player;
		int x = me.screenX;
		// Moving the player 40 px off its place lets the assert at 184 see it put back.
		me.screenX += 40;
		tap(770, 455);
		twice(532, 341);
		twice(400, 213);
		answered();
		assertEquals(x, me.screenX);
		quick(1);
		until("screen 84", () -> stack.getScreen(84) != null);
		twice(400, 145);
		answered();
		// After the answer no screen is left open at all.
		assertFalse(stack.isOpen());
		// 7.战斗模式: screen 64; 组队模式 asks first
		quick(6);
		until("screen 64", () -> stack.getScreen(64) != null);
		twice(400, 135);
		// The box shows at once after the second tap, before any screen 64 answer, and (127, 297)
		// takes its other button.
		assertTrue(MessageBox.isVisible());
		tap(127, 297);
		answered();
		assertTrue(stack.getScreen(64) == null);
	}
}
