/*
 * Shows a row of tabs above the message list of one ChatPanel list, chosen by the tab index, with
 * an optional selected message in selectedIndex. Left/right keys or a tab touch switch tabs
 * through loadEntries, which also sets ChatPanel.currentChannel and clears the selection. Up/down
 * move the selection. confirm opens the private reply form when a message is selected and the
 * public form through show otherwise. The last constructed control sits in the static instance,
 * which show reads to find the selected contact. text and formTitle persist between forms, and
 * sendChat writes a chat packet and sends it with command 524289.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.ChoiceItem;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;

/**
 * The chat screen control (layout type 13): one tab a channel, the received messages of the open tab,
 * and the chat forms. The static part keeps the chat draft between forms.
 */
public final class ChatInput extends BaseSprite {
	/**
	 * Set by every constructor call, so it always refers to the last ChatInput built.
	 */
	public static ChatInput instance;
	// The draft typed so far and the title of the chat form.
	public static String text = "";
	public static String formTitle = "聊天";
	public static ChatMessage selected;
	/**
	 * Static; -1 means no selection. Every loadEntries resets it.
	 */
	public static int selectedIndex = -1;
	public String[] tabNames = new String[0];
	public ChatMessage[] entries = new ChatMessage[0];
	private int tab = 0;
	private int tabWidth;

	public ChatInput(byte index, short x, short y, short width, short height, NoviceScreen screen) {
		super(index, x, y, width, height, screen);
		this.focusable = true;
		instance = this;
	}

	// Lays out the tabs read from the layout and loads the messages of the first one.
	public final void rebuild() {
		// Tabs get equal widths by integer division. Width 240 with 7 tabs gives 34 each, leaving
		// 2 px empty at the right. With no tabs the full width is kept, which avoids dividing by
		// zero.
		this.tabWidth = this.tabNames.length == 0 ? this.width : this.width / this.tabNames.length;
		this.tab = 0;
		this.loadEntries();
	}

	// A message of the given channel kind arrived; the open tab reloads when it shows that kind.
	public final void notifyType(int kind) {
		// Tab 0 maps to panel.messages and reloads on every kind. Other tabs reload only when
		// their index equals the kind. A reload also clears the selection.
		if (this.tab == 0 || this.tab == kind) {
			this.loadEntries();
		}
	}

	private void loadEntries() {
		ChatPanel panel = ChatPanel.getInstance();
		// Tab i shows the i-th list, and the modulo wraps larger tabs: tab 10 shows lists[1].
		ChatMessage[][] lists = { panel.messages, panel.privateMessages, panel.teamMessages, panel.guildMessages, panel.allianceMessages,
				panel.zoneMessages, panel.worldMessages, panel.systemMessages, panel.hornMessages };
		// entries is the panel's own array object, so if the panel replaces a list, the new one is
		// seen only after the next loadEntries.
		this.entries = lists[this.tab % lists.length];
		selectedIndex = -1;
		// the open tab is the channel a public line goes out on (ShopDialogListener reads it)
		ChatPanel.currentChannel = this.tab;
	}

	// Opens the public chat form: the draft, a check box for the world channel and the buttons.
	public static void show(String title, String target, String draft) {
		FormHolder form = new FormHolder(title);
		// The prompt names the target when one is given, and the draft prefills the field.
		TextItem input = new TextItem(target == null ? "信息 : " : "发送给 : " + target, draft, 30, 0);
		ChoiceItem worldBox = new ChoiceItem("");
		// Index 6 matches worldMessages' position in the lists of loadEntries.
		worldBox.setOptions(ChatPanel.channelTags[6]);
		ButtonItem sendButton = new ButtonItem("发送", 8, 0);
		ButtonItem itemButton = new ButtonItem("插入道具", 8, 1);
		ButtonItem faceButton = new ButtonItem("插入表情", 8, 1);
		ButtonItem backButton = new ButtonItem("返回", 1, 1);
		form.addFormItem(input);
		form.addFormItem(worldBox);
		form.addFormItem(sendButton);
		form.addFormItem(itemButton);
		form.addFormItem(faceButton);
		form.addFormItem(backButton);
		// The bounds are checked because selectedIndex is static and may lie outside the current
		// entries; in that case the contact is null.
		ChatMessage contact = instance != null && selectedIndex >= 0 && selectedIndex < instance.entries.length ? instance.entries[selectedIndex] : null;
		form.setDataHandler(new ShopDialogListener(sendButton, contact, worldBox, input, itemButton, faceButton, backButton));
		FormHolder.launchUIActivity();
	}

	// Opens the private chat form to the sender of the selected message.
	private void reply() {
		// Requires selectedIndex within entries, which confirm checks before calling.
		ChatMessage contact = this.entries[selectedIndex];
		FormHolder form = new FormHolder(formTitle);
		// The sender's prefix serves as the recipient, and the static draft prefills the field.
		TextItem input = new TextItem("发送给 : " + contact.prefix, text, 30, 0);
		ButtonItem sendButton = new ButtonItem("发送", 8, 0);
		ButtonItem itemButton = new ButtonItem("插入道具", 8, 1);
		ButtonItem faceButton = new ButtonItem("插入表情", 8, 1);
		ButtonItem backButton = new ButtonItem("返回", 1, 1);
		form.addFormItem(input);
		form.addFormItem(sendButton);
		form.addFormItem(itemButton);
		form.addFormItem(faceButton);
		form.addFormItem(backButton);
		form.setDataHandler(new ConfirmListener(this, sendButton, input, itemButton, faceButton, backButton));
		FormHolder.launchUIActivity();
	}

	public static void sendChat(int channel, int targetId, String name, String message, String extra) {
		Packet packet = new Packet((byte) 0);
		// Writes channel, targetId, name, message and extra in that order, then sends them as one
		// command.
		packet.writeByte(channel);
		packet.writeInt(targetId);
		packet.writeString(name);
		packet.writeString(message);
		packet.writeString(extra);
		SocketClient.getInstance().sendCommand(524289, packet);
	}

	private void confirm() {
		// A valid selection opens the private form. With -1 or an out-of-range index, the public
		// form opens with no target and the current draft.
		if (selectedIndex >= 0 && selectedIndex < this.entries.length) {
			this.reply();
		} else {
			show(formTitle, null, text);
		}
	}

	@Override
	protected final void handleKeys() {
		// The consumeKey call runs before the tab check, so with no tabs a left key is consumed
		// and ignored, and the chain moves on.
		if (this.consumeKey(10) && this.tabNames.length > 0) {
			// Adding the length before subtracting keeps the value non-negative: tab 0 of 5 goes
			// to 4.
			this.tab = (this.tab + this.tabNames.length - 1) % this.tabNames.length;
			this.loadEntries();
		} else if (this.consumeKey(12) && this.tabNames.length > 0) {
			this.tab = (this.tab + 1) % this.tabNames.length;
			this.loadEntries();
		} else if (this.consumeKey(11)) {
			// Up stops at -1, which clears the selection.
			selectedIndex = Math.max(-1, selectedIndex - 1);
		} else if (this.consumeKey(13)) {
			// Down stops at the last entry; with no entries it gives -1.
			selectedIndex = Math.min(this.entries.length - 1, selectedIndex + 1);
		} else if (this.consumeKey(14) || this.consumeKey(17)) {
			this.confirm();
		}
	}

	@Override
	protected final void paint(CanvasPainter painter) {
		// Every tab and message row is lineHeight + 4 tall.
		int lineHeight = GameView.lineHeight + 4;
		for (int index = 0; index < this.tabNames.length; ++index) {
			int tabX = this.posX + index * this.tabWidth;
			ItemPanel.drawFrame(painter, index == this.tab ? 2 : 0, tabX, this.posY, this.tabWidth, lineHeight);
			painter.setColor(16777215);
			painter.drawText(this.tabNames[index], tabX + (this.tabWidth >> 1), this.posY + 2, 17);
		}
		int top = this.posY + lineHeight + 4;
		// At least one row. Example: height 200 with lineHeight 16 gives rows of 20, and (200 - 20
		// - 4) / 20 = 8 rows.
		int rows = Math.max(1, (this.height - lineHeight - 4) / lineHeight);
		// The newest messages show by default: 12 entries with 8 rows start at 4. A selection
		// above that start scrolls the list up to it.
		int first = Math.max(0, this.entries.length - rows);
		if (selectedIndex >= 0 && selectedIndex < first) {
			first = selectedIndex;
		}
		// The clip keeps long lines inside the list area. It is reset below to the whole screen,
		// not to any earlier clip.
		painter.clipRect(this.posX, top, this.width, this.height - lineHeight - 4);
		for (int index = first; index < this.entries.length && index < first + rows; ++index) {
			ChatMessage message = this.entries[index];
			int rowY = top + (index - first) * lineHeight;
			// message.kind must be a valid index into both channelTags and channelColors.
			ChatPanel.drawEmoteText(painter, ChatPanel.channelTags[message.kind] + message.prefix + ": " + message.text, this.posX + 4, rowY, ChatPanel.channelColors[message.kind]);
			if (index == selectedIndex) {
				ItemPanel.drawFocusFrame(painter, this.posX + 2, rowY - 1, this.width - 4, lineHeight);
			}
		}
		painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
	}

	@Override
	protected final void handleTouch() {
		int lineHeight = GameView.lineHeight + 4;
		for (int index = 0; index < this.tabNames.length; ++index) {
			// Tabs are tested first, and a tab hit returns, so one touch cannot also confirm.
			if (GameView.consumeTouchIn(this.posX + index * this.tabWidth, this.posY, this.tabWidth, lineHeight)) {
				this.tab = index;
				this.loadEntries();
				return;
			}
		}
		// The menu button, or a touch anywhere below the tab row, confirms.
		if (GameView.isMenuButtonHit() || GameView.consumeTouchIn(this.posX, this.posY + lineHeight, this.width, this.height - lineHeight)) {
			this.confirm();
		}
	}

	@Override
	protected final void onFocusLost(BaseSprite next) {
	}

	@Override
	protected final void paintMenu(CanvasPainter painter) {
	}

	@Override
	protected final void paintOverlay(CanvasPainter painter) {
	}

	@Override
	protected final boolean isMenuOpen() {
		return false;
	}

	@Override
	protected final void handleMenuKeys() {
	}

	@Override
	protected final void tick() {
	}

	@Override
	protected final void handleMenuTouch() {
	}

	@Override
	protected final void onFocusGained() {
	}

	@Override
	protected final void handleDrag() {
	}

	@Override
	protected final void handleRelease() {
	}
}
