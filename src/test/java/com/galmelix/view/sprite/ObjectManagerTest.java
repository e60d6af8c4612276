/*
 * Builds an NPC from a spawn packet written by hand, places the camera, and draws the NPC into a
 * screen-sized image. Every fully opaque pixel of its body image must then be found at the
 * expected offset.
 */
package com.galmelix.view.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameActivity;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ObjectManagerTest {
	@Test
	public void anObjectFromItsSpawnPacketIsDrawnAtItsMapPositionUnderTheCamera() {
		new GameView(Robolectric.buildActivity(GameActivity.class).get());
		// 0x01050003 for an NPC as the stand-in sends it: type 3, id, name, title, body 3, x, y, direction, quest mark.
		Packet p = new Packet((byte) 0);
		p.writeByte(3);
		p.writeInt(77);
		p.writeString("村长");
		p.writeString("新手指引");
		p.writeInt(3);
		p.writeInt(400);
		p.writeInt(420);
		p.writeByte(1);
		p.writeByte(0);
		Entity npc = ObjectManager.createObject(new Packet(p.toByteArray()));
		assertTrue(npc instanceof Npc);
		assertEquals(77, npc.entityId);

		// A 40x30 map of 32-pixel tiles, the camera centred on a player at (600, 500): its top left is (334, 340).
		MapUtil.mapWidth = 40;
		MapUtil.mapHeight = 30;
		MapUtil.centerCamera(600, 500);
		Image screen = Image.create(GameView.designWidth, GameView.designHeight);
		npc.draw(screen.getPainter());

		// Body 3 is npc.png centred 20 pixels above the feet, the feet at the world position.
		Image body = ImageLoader.load("anim/npc.png");
		// For example x = 400 - 334 - w / 2 = 66 - w / 2, and y = 80 - h puts the image's bottom
		// edge at the NPC's y.
		int w = body.getWidth(), h = body.getHeight(), x = 400 - 334 - w / 2, y = 420 - 340 - h;
		int[] drawn = new int[w * h], expected = new int[w * h];
		screen.getPixels(drawn, w, x, y, w, h);
		body.getPixels(expected, w, 0, 0, w, h);
		int opaque = 0;
		for (int i = 0; i < expected.length; i++) {
			// Only fully opaque pixels are compared, since partly transparent ones blend with what
			// is under them.
			if (expected[i] >>> 24 == 0xFF) {
				assertEquals("pixel " + i % w + "," + i / w, expected[i], drawn[i]);
				opaque++;
			}
		}
		// Requiring more than a quarter opaque keeps the check from passing on a nearly empty
		// image.
		assertTrue(opaque > w * h / 4);
	}
}
