/*
 * Checks the grid path search by stepping a PathFinder built from a start, a goal and a character
 * grid until it reaches the goal, counting the calls to next. The grid helper turns '#' into a
 * blocking 0 and every other character into the walkable -1, indexed map[y][x]. Each test then
 * asserts the route's length, that every move is one orthogonal step onto a walkable cell, or that
 * no route exists at all.
 */
package com.galmelix.view.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PathFinderTest {
	// -1 is walkable, anything else blocks; rows are y, columns x.
	private static int[][] grid(String... rows) {
		// Every row gets the width of the first row, so all rows are expected to be the same
		// length.
		int[][] g = new int[rows.length][rows[0].length()];
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length(); x++)
				g[y][x] = rows[y].charAt(x) == '#' ? 0 : -1;
		return g;
	}

	@Test
	public void findsAWayRoundAWall() {
		int[][] map = grid(
				".....",
				"####.",
				".....");
		// The arguments are start x, start y, goal x and goal y, and before any call to next the
		// route reports the start cell.
		PathFinder route = new PathFinder(0, 0, 0, 2, map);
		assertTrue(route.hasNext());
		assertEquals(0, route.getX());
		assertEquals(0, route.getY());
		int x = 0, y = 0, steps = 0;
		boolean passedGap = false;
		// steps counts calls to next, and the 20 cap ends the loop if the goal is never reached.
		// The && stops the counting once the goal matches.
		while (!(route.getX() == 0 && route.getY() == 2) && steps++ < 20) {
			route.next();
			assertEquals(1, Math.abs(route.getX() - x) + Math.abs(route.getY() - y));
			x = route.getX();
			y = route.getY();
			assertEquals(-1, map[y][x]);
			passedGap |= x == 4 && y == 1;
		}
		assertTrue(passedGap);
		// The only gap in the wall is at (4,1): four steps right, two down and four back left make
		// 10.
		assertEquals(10, steps);
	}

	@Test
	public void takesTheShortestWay() {
		// Four steps left and one up, under the first wall.
		PathFinder route = new PathFinder(4, 1, 0, 0, grid(
				".#...#",
				"......"));
		int steps = 0;
		while (!(route.getX() == 0 && route.getY() == 0) && steps++ < 20)
			route.next();
		assertEquals(5, steps);
	}

	@Test
	public void findsNoneWhenWalledIn() {
		int[][] map = grid(
				".#...",
				"##...",
				".....");
		// The start (0,0) is closed in by walls at (1,0), (0,1) and (1,1), so the route has no
		// first step.
		assertFalse(new PathFinder(0, 0, 4, 2, map).hasNext());
	}
}
