/*
 * Enters the map through the test Client and checks how server packets injected with
 * Packets.receive change the scene. It covers objects appearing, moving, hiding, dying, reviving
 * and being removed, and chat lines landing in their channels. Before each test the client is
 * started and quick-entered afresh. Objects are looked up by name with CombatTest.named or by id
 * through ObjectManager, and until polls a condition when the change comes from the server's own
 * timer.
 */
package com.galmelix.net.handler;

import static com.galmelix.Client.until;
import static com.galmelix.Packets.receive;
import static com.galmelix.view.sprite.CombatTest.named;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galmelix.Client;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.Monster;
import com.galmelix.view.sprite.ObjectManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In the map against the game-server stand-in: the objects and the chat lines the server sends. */
@RunWith(RobolectricTestRunner.class)
public class WorldMessagesTest {
	@Before
	public void enter() throws Exception {
		Client.start();
		Client.quickEnter();
	}

	@Test(timeout = 60000)
	public void otherObjectsAppearMoveHideDieComeBackAndVanishAsTheServerSays() throws Exception {
		// The stand-in's timer walks 路人乙 along his row, hiding him at its end.
		Entity walker = named("路人乙");
		// Copied into a local so the lambda can compare against the starting position.
		int x = walker.screenX;
		// Passes on either a move or the walker being hidden.
		until("路人乙 walking", () -> walker.screenX != x || !walker.visible);
		// A monster appears (0x01050003 type 2) and dies (0x01050009): it leaves the scene once its death has played.
		receive(0x01050003, (byte) 2, 900, "野兔", 2, (short) 1, 400, 420, 50, 50, (byte) 4);
		Entity rabbit = ObjectManager.findById(900);
		assertTrue(rabbit instanceof Monster && rabbit.screenX == 400);
		receive(0x01050009, (byte) 2, 900);
		// dead is set at once, but removal from ObjectManager waits until the death has played,
		// hence until.
		assertTrue(rabbit.dead);
		until("the dead monster gone", () -> ObjectManager.findById(900) == null);
		// Another player hidden and shown elsewhere (0x0105000F), killed and revived, then removed.
		Entity other = named("路人甲");
		// With false the packet carries nothing more; with true it adds x, y and a direction byte.
		receive(0x0105000F, other.entityId, false);
		assertFalse(other.visible);
		receive(0x0105000F, other.entityId, true, 500, 420, (byte) 3);
		assertTrue(other.visible && other.screenX == 500 && other.screenY == 420 && other.direction == 3);
		receive(0x01050009, (byte) 1, other.entityId);
		assertTrue(other.dead);
		// The same kind byte 1 precedes the id for the player's death and revival.
		receive(0x01050013, (byte) 1, other.entityId);
		assertFalse(other.dead);
		// The remove packet carries only the id, with no kind byte.
		receive(0x01050004, other.entityId);
		assertNull(ObjectManager.findById(other.entityId));
	}

	@Test(timeout = 60000)
	public void aChatLineShowsWithItsChannelTagAndGoesToItsChannel() throws Exception {
		// 路人乙's 【综】 line, the stand-in's timer's, two seconds after entering.
		ChatPanel chat = ChatPanel.getInstance();
		until("路人乙's line", () -> chat.messages.length > 0 && "路人乙".equals(chat.messages[0].prefix));
		ChatMessage line = chat.messages[0];
		// The channel tag, the speaker and a colon go before the text; a first wrapped line equal
		// to the whole text shows the line fits on one line.
		assertEquals("【综】路人乙:大家好#01", line.getText());
		assertEquals(line.getText(), line.getLines()[0]);
		// A private line (1) and a ticker system line (7, flagged) each go to their channel too.
		receive(0x01080001, (byte) 1, 7, 0, "路人丙", "你好", (byte) 0);
		assertEquals("【私】路人丙:你好", chat.privateMessages[0].getText());
		// The system line has an empty speaker, so only the tag and the text show; its flag byte
		// is 1.
		receive(0x01080001, (byte) 7, 0, 0, "", "服务器维护", (byte) 1, (byte) 0);
		assertEquals("【系】服务器维护", chat.systemMessages[0].getText());
	}
}
