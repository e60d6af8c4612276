/*
 * Holds the static helpers the view tests share, along with combat tests that run against the
 * server started by Client.start and quickEnter. A tap is a DOWN then an UP touch at one point.
 * tapOn turns an entity's world position into screen space by taking off the camera, and named and
 * actor search ObjectManager.objectList. Each test waits with until for the server to act, then
 * checks targets, HP and hotbar slot state, the last through reflection with field.
 */
package com.galmelix.view.sprite;

import static com.galmelix.Client.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.galmelix.Client;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.menu.HudController;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Targets, attacks, the hotbar's skill and potion against the game-server stand-in (its 野狼 has 150 HP). */
@RunWith(RobolectricTestRunner.class)
public class CombatTest {
	@Before
	public void enter() throws Exception {
		Client.start();
		Client.quickEnter();
	}

	public static void tap(int x, int y) throws Exception {
		// Both events go to the same point, so the client sees a full tap rather than a drag.
		Client.touch(MotionEvent.ACTION_DOWN, x, y);
		Client.touch(MotionEvent.ACTION_UP, x, y);
	}

	public static void tapOn(Entity e) throws Exception {
		// World position minus the camera gives the screen point; the entity must lie inside the
		// visible area for the tap to land on it.
		tap(e.screenX - MapUtil.getCameraX(), e.screenY - MapUtil.getCameraY());
	}

	public static Entity named(String name) {
		for (int i = 0; i < ObjectManager.objectList.size(); i++) {
			// Returns the first match in list order, not the nearest.
			if (name.equals(ObjectManager.objectList.get(i).spriteName)) {
				return ObjectManager.objectList.get(i);
			}
		}
		// Throws rather than returning null, so a missing entity fails the test with its name.
		throw new AssertionError(name);
	}

	/** A role the stand-in plays, by its name. */
	public static Entity actor(String name) {
		Entity found = null;
		for (int i = 0; i < ObjectManager.objectList.size(); i++) {
			Entity e = ObjectManager.objectList.get(i);
			// The whole list is scanned, so the last matching Actor wins; null when none matches.
			found = e instanceof Actor && name.equals(((Actor) e).nameText) ? e : found;
		}
		return found;
	}

	public static int distance(Entity a, Entity b) {
		// Euclidean distance truncated to an int; for example, offsets of 3 and 4 give 5.
		return (int) Math.hypot(a.screenX - b.screenX, a.screenY - b.screenY);
	}

	public static Object field(Object o, String name) throws Exception {
		// getDeclaredField sees only fields declared on the runtime class itself, not ones
		// inherited, and throws NoSuchFieldException otherwise.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test(timeout = 60000)
	public void theNearestIsTargetedFocusCyclesATapTargetsAndFunction16ChangesTheFocusMode() throws Exception {
		UnitActor me = ObjectManager.player;
		// Waits until the current target is something other than the player itself.
		until("a target", () -> ObjectManager.getCurrentTarget() != me);
		Entity first = ObjectManager.getCurrentTarget();
		for (int i = 0; i < ObjectManager.objectList.size(); i++) {
			Entity e = ObjectManager.objectList.get(i);
			if (e != me && e.type != 5 && e.type != 7) {
				// Entities of type 5 or 7 are skipped; ties with the first target pass because of
				// >=.
				assertTrue(e.spriteName + " is nearer", distance(e, me) >= distance(first, me));
			}
		}
		// 关注 (side button): the next in the sorted list
		tap(738, 366);
		assertNotSame(first, ObjectManager.getCurrentTarget());
		Entity npc = named("村长");
		tapOn(npc);
		assertSame(npc, ObjectManager.getCurrentTarget());
		// hotbar slot 3 holds function 16
		int mode = HudController.getBattleMode();
		// Slot n sits at 83 + (n - 1) * 74 + 20, so slot 3 is x = 251.
		tap(83 + 2 * 74 + 20, 451);
		// The mode cycles through 0, 1 and 2, so 2 goes to 0.
		assertEquals((mode + 1) % 3, HudController.getBattleMode());
	}

	@Test(timeout = 60000)
	public void anAttackWalksIntoReachAndHitsTheSkillCoolsDownTheMonsterDiesAtZeroAndThePotionHeals() throws Exception {
		Monster wolf = (Monster) named("野狼");
		UnitActor me = ObjectManager.player;
		int far = distance(wolf, me), maxHp = me.getMaxHp();
		until("the hotbar", () -> HudController.getPanelById(101) != null);
		// 71 px away, the default attack reaches 64: the player walks first
		tapOn(wolf);
		// The 野狼 starts at 150 HP, so 110 means one default hit of 40.
		until("the first hit", () -> wolf.getHp() == 110);
		assertTrue(distance(wolf, me) < far);
		until("it strikes back", () -> me.getHp() < maxHp);
		// hotbar slot 1: 重击 (70), then it cools down and a tap on it does nothing
		SkillSlot strike = HudController.getPanelById(101);
		// x = 104 falls in slot 1, one pixel past 83 + 20; 重击 takes 110 down to 40.
		tap(104, 451);
		until("the skill's hit", () -> wolf.getHp() == 40);
		// A state of 2 on the slot is what this test takes as cooling down.
		assertEquals(2, field(strike, "state"));
		// 攻击 until it dies: the client removes it
		until("its death", () -> {
			try {
				// Attack is retapped on every poll, since each tap gives one hit.
				tap(738, 306);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return ObjectManager.findById(wolf.entityId) == null;
		});
		// The removed object still holds its dead flag.
		assertTrue(wolf.dead);
		int hp = me.getHp();
		SkillSlot potion = HudController.getPanelById(201);
		// x = 178 falls in slot 2, at 83 + 74 + 20 + 1.
		tap(178, 451);
		until("the potion", () -> me.getHp() > hp);
		assertEquals(4, field(potion, "count"));
	}
}
