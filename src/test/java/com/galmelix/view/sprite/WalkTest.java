/*
 * Checks the map and objects the server sends on entering, then walks the player in two ways. One
 * way holds a touch until the player stops moving against the wall. The other taps a point behind
 * the wall and watches the path go round it. Positions are world pixels, turned into tiles by
 * dividing by T.
 */
package com.galmelix.view.sprite;

import static com.galmelix.Client.frame;
import static com.galmelix.Client.touch;
import static com.galmelix.Client.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.galmelix.Client;
import com.galmelix.view.map.MapUtil;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The map the game-server stand-in sends on entering, and walking in it by joystick and by a tapped point. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {
	// The stand-in's village: 32 px tiles, the spawn on tile (8, 10), a wall on column 12, rows 8 to 12.
	private static final int T = 32;

	@Before
	public void enter() throws Exception {
		Client.start();
		Client.quickEnter();
	}

	private static UnitActor player() {
		return ObjectManager.player;
	}

	@Test(timeout = 60000)
	public void enteringLoadsTheWalledMapWithThePlayerAndWhatStandsAroundIt() throws Exception {
		// The player stands at its tile's centre: 8 * 32 + 16 = 272.
		assertEquals(8 * T + T / 2, player().screenX);
		assertEquals(10 * T + T / 2, player().screenY);
		assertEquals(30, MapUtil.mapWidth);
		// (0, 0) is a blocked border tile and (12, 10) a wall tile on the player's row.
		assertTrue(MapUtil.isBlocked(0, 0) && MapUtil.isBlocked(12, 10) && MapUtil.isWalkable(8, 10));
		Set<Class<?>> near = new HashSet<>();
		for (int i = 0; i < ObjectManager.objectList.size(); i++) {
			Entity e = ObjectManager.objectList.get(i);
			if (e != player() && Math.abs(e.screenX - player().screenX) < 8 * T
					&& Math.abs(e.screenY - player().screenY) < 5 * T) {
				near.add(e.getClass());
			}
		}
		for (Class<?> kind : new Class<?>[] { Actor.class, Monster.class, Npc.class, MaterialEntity.class, Gate.class }) {
			// getClass gives the exact class, so a subclass does not count for its parent.
			assertTrue(kind.getSimpleName() + " near the player", near.contains(kind));
		}
	}

	@Test(timeout = 60000)
	public void theJoystickWalksThePlayerUntilTheWallStopsIt() throws Exception {
		int x0 = player().screenX;
		// The touch is held down, not released, for the whole walk.
		touch(MotionEvent.ACTION_DOWN, 180, 300);
		for (int still = 0, x = x0; still < 5; x = player().screenX) {
			frame();
			// The loop ends after 5 frames in a row with no change in x; any move resets the count
			// to 0.
			still = player().screenX == x ? still + 1 : 0;
		}
		touch(MotionEvent.ACTION_UP, 180, 300);
		assertTrue("walked right", player().screenX > x0 + T);
		// Column 11 is the last one before the wall on column 12.
		assertEquals("stopped left of the wall", 11, player().screenX / T);
		// y is unchanged, so the walk went straight along row 10.
		assertEquals(10 * T + T / 2, player().screenY);
	}

	@Test(timeout = 60000)
	public void aTappedPointIsWalkedToRoundTheWall() throws Exception {
		// The centre of tile (13, 10), at (432, 336), lies just past the wall.
		int tx = 13 * T + T / 2, ty = 10 * T + T / 2;
		touch(MotionEvent.ACTION_DOWN, tx - MapUtil.getCameraX(), ty - MapUtil.getCameraY());
		touch(MotionEvent.ACTION_UP, tx - MapUtil.getCameraX(), ty - MapUtil.getCameraY());
		Set<Integer> rows = new HashSet<>();
		until("the tapped tile", () -> {
			int x = player().screenX / T, y = player().screenY / T;
			// Checked on every poll, so the player must never stand on a blocked tile along the
			// way.
			assertFalse("on a wall at " + x + "," + y, MapUtil.isBlocked(x, y));
			rows.add(y);
			return x == 13 && y == 10 && !player().moving;
		});
		// The wall covers rows 8 to 12, so a path round it passes row 7 or row 13.
		assertTrue("round the wall's end", rows.contains(7) || rows.contains(13));
	}
}
