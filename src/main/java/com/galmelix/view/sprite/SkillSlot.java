/*
 * Shows one 42-pixel HUD slot (an icon, a count, a countdown shade and flashing outlines) and
 * turns clicks on it into game actions. The state field drives both drawing and clicking: 0 is
 * idle, 2 counts progress down from maxProgress, and 3 counts castTimer down from 12. tick must
 * run once per frame, because it advances those countdowns and the flash timers that draw reads.
 * onClick acts only in state 0 and then branches on mode: it uses an item, sends a targeted
 * action, or runs a shortcut keyed by skillId.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapView;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.ImageAssets;
import com.galmelix.view.menu.ItemPanel;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.MessageBox;

public final class SkillSlot {
	private boolean selected;
	private boolean redFlash;
	private boolean greenFlash;
	private boolean yellowFlash;
	private int skillId;
	private int iconIndex;
	private int progress;
	private int maxProgress;
	private int count;
	private int itemId;
	private int yellowTimer;
	private int redTimer;
	private int greenTimer;
	private int x;
	private int y;
	private boolean confirm;
	private int castTimer;
	/**
	 * Only 0, 2 and 3 are handled; with any other value draw skips the icon but still paints
	 * active flashes, and onClick does nothing.
	 */
	private int state;
	/**
	 * Picks the onClick branch: 0 uses the slot's item, 1 and 3 send a targeted action, and 2 runs
	 * the shortcut numbered by skillId.
	 */
	private int mode = 0;

	private void drawIcon(CanvasPainter painter, int x, int y) {
		painter.drawAligned(ImageAssets.itemIcons[iconIndex], x, y, 20);
	}

	// Shades the slot when nothing is left; shows the count when above one.
	private void drawCount(CanvasPainter painter, int x, int y) {
		// A count of zero or below shades the whole square, a count of one shows nothing, and any
		// other count is drawn near the bottom-right corner.
		if (this.count <= 0) {
			ItemPanel.drawShade(painter, x, y, 42, 42);
		} else if (this.count != 1) {
			// The font size is restored to 20 afterwards, so later text drawn through the shared
			// textStyle keeps its usual size.
			GameView.textStyle.setFontSize(12);
			painter.setColor(16777215);
			painter.drawText(
					String.valueOf(this.count),
					x + 44 - 10, y + 36 - 3, 0);
			GameView.textStyle.setFontSize(20);
		}
	}

	private void startYellowFlash() {
		this.yellowFlash = true;
		// Four ticks of flashing; draw switches the outline colour on the timer's parity, so it
		// changes every tick.
		this.yellowTimer = 4;
	}

	public final void tick() {
		switch (this.state) {
		case 2:
			// With maxProgress 10 the slot returns to idle on the tenth tick and ends with a
			// yellow flash.
			--this.progress;
			if (this.progress <= 0) {
				this.state = 0;
				this.startYellowFlash();
			}
			break;
		case 3:
			--this.castTimer;
			if (this.castTimer <= 0) {
				this.state = 0;
				this.startYellowFlash();
			}
			break;
		}

		// This timer is decremented even when no yellow flash is running, so it drifts below zero;
		// startYellowFlash resets it to 4.
		--this.yellowTimer;
		if (this.yellowTimer <= 0) {
			this.yellowFlash = false;
		}

		if (this.redFlash) {
			--this.redTimer;
			if (this.redTimer <= 0) {
				this.redFlash = false;
			}
		}

		if (this.greenFlash) {
			--this.greenTimer;
			if (this.greenTimer <= 0) {
				this.greenFlash = false;
			}
		}

	}

	public final void setSkillId(int skillId) {
		this.skillId = skillId;
	}

	public final void draw(CanvasPainter painter) {
		int x;
		int y;
		switch (this.state) {
		case 0:
			x = this.x;
			y = this.y;
			this.drawIcon(painter, x, y);
			this.drawCount(painter, x, y);
			break;
		case 2:
			// The guard avoids division by zero, but with maxProgress 0 a slot in state 2 draws no
			// icon at all.
			if (this.maxProgress != 0) {
				x = this.x;
				y = this.y;
				this.drawIcon(painter, x, y);
				this.drawCount(painter, x, y);
				// The shade height shrinks with the remaining progress: 5 of 10 left gives 5*42/10
				// = 21 pixels.
				ItemPanel.drawShade(painter, x, y, 42, this.progress * 42
						/ this.maxProgress);
			}
			break;
		case 3:
			x = this.x;
			y = this.y;
			this.drawIcon(painter, x, y);
			this.drawCount(painter, x, y);
			// The cast shade starts full at castTimer 12; at 6 it is 6*42/12 = 21 pixels high.
			ItemPanel.drawShade(painter, x, y, 42, this.castTimer * 42 / 12);
		}

		if (this.redFlash) {
			x = this.x;
			y = this.y;
			// redTimer runs 4, 3, 2, 1, so the outline alternates between the two colours on each
			// frame.
			if (this.redTimer % 2 == 0) {
				painter.setColor(16711680);
			} else {
				painter.setColor(16777215);
			}

			painter.strokeRect(x, y, 42, 42);
		}

		if (this.yellowFlash) {
			x = this.x;
			y = this.y;
			if (this.yellowTimer % 2 == 0) {
				painter.setColor(16776960);
			} else {
				painter.setColor(16777215);
			}

			painter.strokeRect(x, y, 42, 42);
		}

		if (this.greenFlash) {
			x = this.x;
			y = this.y;
			if (this.greenTimer % 2 == 0) {
				painter.setColor(65280);
			} else {
				painter.setColor(16777215);
			}

			painter.strokeRect(x, y, 42, 42);
		}

	}

	public final void setSelected(boolean selected) {
		this.selected = selected;
	}

	public final void startRedFlash() {
		this.redTimer = 4;
		this.redFlash = true;
	}

	public final void setIconIndex(int iconIndex) {
		this.iconIndex = iconIndex;
	}

	public final void setConfirm(boolean confirm) {
		this.confirm = confirm;
	}

	public final void startProgress() {
		// Unlike startCast, this restarts the countdown even if one is already running.
		this.progress = this.maxProgress;
		this.state = 2;
	}

	public final void setMaxProgress(int maxProgress) {
		this.maxProgress = maxProgress;
	}

	public final void startCast() {
		// A running progress or cast countdown is never restarted or replaced by a new cast.
		switch (this.state) {
		case 2:
		case 3:
			break;
		default:
			this.castTimer = 12;
			this.state = 3;
		}

	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final void startGreenFlash() {
		this.greenTimer = 4;
		this.greenFlash = true;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final int getMode() {
		return this.mode;
	}

	public final void onClick() {
		switch (this.state) {
		case 0:
			switch (mode) {
			case 0:
				int id = this.skillId;
				// With nothing left the click only flashes red and no packet is sent.
				if (this.count <= 0) {
					this.startRedFlash();
				} else {
					Packet usePacket = new Packet((byte) 0);
					usePacket.writeInt(id);
					SocketClient.getInstance().sendCommand(1376260, usePacket);
					usePacket.clear();
				}

				return;
			case 1:
			case 3:
				id = this.skillId;

				// When confirm is set, the HUD panels are refreshed before the action packets are
				// sent.
				if (this.confirm) {
					HudController.updatePanels();
				}
				Packet packet = new Packet((byte) 0);
				Entity target = ObjectManager.getCurrentTarget();
				UnitActor player = ObjectManager.getPlayer();
				packet.writeInt(player.screenX);
				packet.writeInt(player.screenY);
				packet.writeByte(player.direction);
				// The player's position and facing are sent before the action, then auto-search is
				// turned off. The second packet then carries the target's entityId, the skill id
				// and the same direction.
				SocketClient.getInstance().sendCommand(262146, packet);
				packet = new Packet((byte) 0);
				player.setAutoSearch(false);
				int direction = player.direction;
				int entityId = target.entityId;
				packet.writeInt(entityId);
				packet.writeInt(id);
				packet.writeByte(direction);
				SocketClient.getInstance().sendCommand(262147, packet);
				return;
			case 2:
				// Shortcuts 1 to 4 face the player in directions 0 to 3, put it in state 2 if
				// needed, and step it forward in that direction.
				switch (this.skillId) {
				case 1:
					if (ObjectManager.getPlayer().direction != 0) {
						ObjectManager.getPlayer().direction = 0;
					}

					if (ObjectManager.getPlayer().getState() != 2) {
						ObjectManager.getPlayer().setState((byte) 2);
					}

					ObjectManager.getPlayer().moveForward(0);
					return;
				case 2:
					if (ObjectManager.getPlayer().direction != 1) {
						ObjectManager.getPlayer().direction = 1;
						ObjectManager.getPlayer().setState((byte) 2);
					}

					if (ObjectManager.getPlayer().getState() != 2) {
						ObjectManager.getPlayer().setState((byte) 2);
					}

					ObjectManager.getPlayer().moveForward(1);
					return;
				case 3:
					if (ObjectManager.getPlayer().direction != 2) {
						ObjectManager.getPlayer().direction = 2;
						ObjectManager.getPlayer().setState((byte) 2);
					}

					if (ObjectManager.getPlayer().getState() != 2) {
						ObjectManager.getPlayer().setState((byte) 2);
					}

					ObjectManager.getPlayer().moveForward(2);
					return;
				case 4:
					if (ObjectManager.getPlayer().direction != 3) {
						ObjectManager.getPlayer().direction = 3;
						ObjectManager.getPlayer().setState((byte) 2);
					}

					if (ObjectManager.getPlayer().getState() != 2) {
						ObjectManager.getPlayer().setState((byte) 2);
					}

					ObjectManager.getPlayer().moveForward(3);
					return;
				case 5:
					// Input is locked before a request command is sent; the same pattern appears
					// in shortcuts 6, 8, 9 and 12.
					GameView.lockInput();
					SocketClient.getInstance().sendCommand(983047);
					return;
				case 6:
					// The map moves to its next index before the matching command is sent.
					MapView.getInstance().select(MapView.getInstance().getNextIndex(), true);
					GameView.lockInput();
					SocketClient.getInstance().sendCommand(1572865);
					return;
				case 7:
					LayoutLoader.getInstance().loadLayout("ui/dat/NPCList.ui", 62, true,
							"ui/dat/NPCList.dat");
					return;
				case 8:
					GameView.lockInput();
					SocketClient.getInstance().sendCommand(393217);
					return;
				case 9:
					GameView.lockInput();
					SocketClient.getInstance().sendCommand(1245194);
					return;
				case 10:
					HudController.openMenu(new String[] { "邮件发送", "邮件接收" }, new int[] { 589843, 589829 });
					return;
				case 11:
					MessageBox.show("此功能尚未开放", "确定", "", 0, 0);
					return;
				case 12:
					GameView.lockInput();
					SocketClient.getInstance().sendCommand(1179652);
					return;
				case 13:
					// A guild id of 0 shows a message box instead of sending; otherwise the packet
					// carries a zero byte followed by the guild id.
					if (ObjectManager.player.getGuildId() == 0) {
						MessageBox.show("您没有帮会，请先加入帮会。", "确定", null, 0, 0);
					} else {
						Packet guildPacket = new Packet((byte) 0);
						guildPacket.writeByte(0);
						guildPacket.writeInt(ObjectManager.player.getGuildId());
						SocketClient.getInstance().sendCommand(917516, guildPacket);
					}
					return;
				case 14:
					// Shortcuts 14 and 15 select slot row 1 or 0 locally and send the same row
					// number to the server.
					HudController.selectSlotRow(1);
					Packet rowPacket = new Packet((byte) 0);
					rowPacket.writeByte(1);
					SocketClient.getInstance().sendCommand(1376264, rowPacket);
					return;
				case 15:
					HudController.selectSlotRow(0);
					rowPacket = new Packet((byte) 0);
					rowPacket.writeByte(0);
					SocketClient.getInstance().sendCommand(1376264, rowPacket);
					return;
				case 16:
					HudController.nextBattleMode();
					return;
				// Unknown shortcut ids are ignored.
				default:
					return;
				}
			}
			break;
		// A click during a running countdown only flashes red; it neither cancels nor queues the
		// action.
		case 2:
		case 3:
			this.startRedFlash();
		}
	}

	public final void setY(int y) {
		this.y = y;
	}

	public final void setCount(int count) {
		this.count = count;
	}

	public final int getItemId() {
		return this.itemId;
	}

	public final void setItemId(int itemId) {
		this.itemId = itemId;
	}

	public final int getSkillId() {
		return this.skillId;
	}

	public final boolean isConfirm() {
		return this.confirm;
	}
}
