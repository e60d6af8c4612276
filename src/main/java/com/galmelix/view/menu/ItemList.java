/*
 * A selectable list of ListItem rows on a NoviceScreen that turns key and touch input into
 * per-screen actions. Up and down input moves the selection over enabled rows and then
 * refreshDetails copies the chosen row's texts into sibling widgets. Confirming a row goes to
 * dispatchCommand, which, depending on the screen id, sends a Packet through SocketClient, opens
 * the popup ListMenu, or changes a local setting. A choice made in that popup comes back through
 * handleConfirm, which switches on the same screen id and on the menu's command code. Paging,
 * layout (rowHeight, visibleCount, height) and drag scrolling share fields that initLayout must
 * set before paint, touch or drag use them.
 */
package com.galmelix.view.menu;

import com.galmelix.login.LoginHandler;
import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

/**
 * A list sprite with two drawing kinds. Kind 2 stacks full-width rows from the top, and kind 3
 * clips them to its bounds and offsets them by the drag position. Every entry in items is cast to
 * ListItem, so rows must come in through addItem or as ListItems.
 */
public final class ItemList extends BaseSprite {
    /**
     * Static, so every ItemList shares one value. It is the width of the touch strips to the right
     * of the list and is added by getWidth. Each initLayout call recomputes it from the current
     * screen width.
     */
    private static int indicatorSize = 5;

    /**
     * Row height in pixels, set only by initLayout. Every position and size calculation adds a
     * 3-pixel gap, so the row stride is rowHeight + 3.
     */
    private short rowHeight;
    /**
     * Public so screen loaders can fill it directly. Every reader casts entries to ListItem.
     */
    public ByteQueue items;
    /**
     * Index into items. It can reach or pass items.size(), for example after clearItems or when
     * setSelected walks past the end, so readers check it against size before use.
     */
    private int selectedIndex;
    /**
     * Index of the top row of the keyboard window. selectNext and selectPrevious shift it together
     * with the selection, and initLayout resets it to 0.
     */
    private int firstVisible;
    /**
     * Number of whole rows that fit in height, which is height / (rowHeight + 3).
     */
    private int visibleCount;
    /**
     * Stored by setItemSizes and handed back by getItemSizes. Nothing else here reads it.
     */
    private short[] itemSizes;
    private PageBar scrollBar;
    /**
     * Unscaled row height that initLayout scales to screen size.
     */
    private short defaultRowHeight;
    /**
     * One-based page shown. Server-paged screens send currentPage ± 1 and leave this field to be
     * set from outside. Several handleConfirm branches write it into packets next to a row id.
     */
    public short currentPage;
    /**
     * Highest page number. changePage only asks for a next page while currentPage is below it.
     */
    public short pageCount;
    /**
     * Scroll position kept at the end of the last drag. handleDrag adds each new drag offset to
     * it.
     */
    private short savedScroll;
    /**
     * Top y of row 0 when kind 3 paints, kept between the content bottom and posY by handleDrag.
     */
    private short scrollPos;
    /**
     * Indexed by selectedIndex on screen 64 to fill the panel text, so it needs at least one entry
     * per row.
     */
    public String[] labels;
    /**
     * primaryTexts and secondaryTexts are indexed by selectedIndex on screens 44, 203 and 204.
     * They must be as long as items or refreshDetails throws ArrayIndexOutOfBoundsException.
     */
    public String[] primaryTexts;
    public String[] secondaryTexts;
    /**
     * One text for the whole list, written to the third detail button whatever row is selected.
     */
    public String footerText;
    /**
     * values1 to values3 are parallel per-row arrays read by refreshDetails on screen 206.
     */
    public String[] values1;
    public String[] values2;
    public String[] values3;

    /**
     * Order matters here: kind and the default row height are set before initLayout, and
     * initLayout reads this.screen and this.height, which the superclass constructor has set.
     */
    public ItemList(final byte id, final short x, final short y, final short width, final short height, final NoviceScreen parent, final byte kind) {
        super(id, x, y, width, height, parent);
        this.items = new ByteQueue();
        this.defaultRowHeight = 20;
        this.selectedIndex = 0;
        this.currentPage = 1;
        this.pageCount = 1;
        this.savedScroll = 0;
        this.scrollPos = 0;
        // The value 20 set above is replaced by the game's text line height, which initLayout then
        // scales.
        this.defaultRowHeight = (short)GameView.lineHeight;
        this.focusable = true;
        this.kind = kind;
        this.init();
        // Sets rowHeight, visibleCount and a height trimmed to whole rows. The scrollPos and
        // savedScroll assignments below depend on posY, not on these values.
        this.initLayout();
        this.menu = new ListMenu();
        this.scrollBar = new PageBar();
        // Both scroll fields start at the list's own top, so kind 3 draws unshifted and the first
        // drag starts from there.
        this.scrollPos = this.savedScroll = this.posY;
    }

    /**
     * Moves the selection to the next enabled row, skipping disabled ones. scrollCandidate
     * advances in step with candidate, so firstVisible moves by the same distance as the
     * selection. Returns false, leaving the selection unchanged, when no enabled row lies below.
     * Example: 10 rows, visibleCount 4, firstVisible 0, selection 2 with row 3 enabled gives
     * selection 3, and since 3 > 0 + 2 firstVisible becomes 1.
     */
    private boolean selectNext() {
        int candidate = this.selectedIndex;
        int scrollCandidate = this.firstVisible;
        ++candidate;
        ++scrollCandidate;
        // Bounded by the last index. On an empty list the loop does not run and the method returns
        // false.
        while (candidate <= this.items.size() - 1) {
            if (!((ListItem)this.items.get(candidate)).enabled) {
                ++candidate;
                ++scrollCandidate;
            }
            else {
                this.selectedIndex = candidate;
                // The window scrolls only once the selection passes its middle row. visibleCount
                // >> 1 is half the window, for example 2 for 4 or 5 rows.
                if (this.selectedIndex > this.firstVisible + (this.visibleCount >> 1)) {
                    this.firstVisible = scrollCandidate;
                    // Clamps so the window never runs past the last row. With 10 rows and
                    // visibleCount 4 the limit is 6. When there are fewer rows than visibleCount
                    // the limit is negative, and the check below lifts it to 0.
                    if (this.firstVisible >= this.items.size() - this.visibleCount) {
                        this.firstVisible = this.items.size() - this.visibleCount;
                        if (this.firstVisible <= 0) {
                            this.firstVisible = 0;
                        }
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Copies texts of the selected row into fixed child widgets of the parent screen, chosen by
     * screen id, and does nothing for other screens. The children are found by id and cast, so
     * those screens must contain them with those types. Called after every selection change from
     * keys or touch.
     */
    private void refreshDetails() {
        switch (this.screen.screenId) {
            case 203:
            case 204: {
                // Screens 203, 204 and 44 fill the same buttons 139 to 141: two per-row texts and
                // the list-wide footer.
                final ActionButton button1 = (ActionButton)this.screen.findChildById(139);
                final ActionButton button2 = (ActionButton)this.screen.findChildById(140);
                final ActionButton button3 = (ActionButton)this.screen.findChildById(141);
                button1.setText(this.primaryTexts[this.selectedIndex]);
                button2.setText(this.secondaryTexts[this.selectedIndex]);
                button3.setText(this.footerText);
                break;
            }
            case 44: {
                final ActionButton button1 = (ActionButton)this.screen.findChildById(139);
                final ActionButton button2 = (ActionButton)this.screen.findChildById(140);
                final ActionButton button3 = (ActionButton)this.screen.findChildById(141);
                button1.setText(this.primaryTexts[this.selectedIndex]);
                button2.setText(this.secondaryTexts[this.selectedIndex]);
                button3.setText(this.footerText);
                break;
            }
            case 206: {
                // Screen 206 uses buttons 200 to 202 and the three values arrays, all indexed by
                // the selection.
                final ActionButton button1 = (ActionButton)this.screen.findChildById(200);
                final ActionButton button2 = (ActionButton)this.screen.findChildById(201);
                final ActionButton button3 = (ActionButton)this.screen.findChildById(202);
                button1.setText(this.values1[this.selectedIndex]);
                button2.setText(this.values2[this.selectedIndex]);
                button3.setText(this.values3[this.selectedIndex]);
                break;
            }
            case 64: {
                // Screen 64 shows the selected row's label in panel 5, which changePage also pages
                // through.
                final GuildPanel guildPanel = (GuildPanel)this.screen.findChildById(5);
                guildPanel.setText(this.labels[this.selectedIndex]);
                break;
            }
        }
    }

    /**
     * Runs the action for the selected row on confirm or tap, chosen by the parent screen id, and
     * does nothing when there is no selection or the screen is not listed. Some branches send a
     * Packet at once and call GameView.lockInput. Others open the popup menu with a label and code
     * table, whose choice then goes to handleConfirm under the same screen id. The rest change
     * client settings or other screens directly.
     */
    private void dispatchCommand() {
        final ListItem selected = this.getSelectedItem();
        if (selected == null) {
            return;
        }
        switch (this.screen.screenId) {
            case 4: {
                // On screens 4 and 212 the row itself carries the server command in commandId and
                // the payload id in objectId.
                final ListItem current = this.getSelectedItem();
                if (current == null) {
                    break;
                }
                final int commandId = current.commandId;
                final int objectId = current.objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(objectId);
                SocketClient.getInstance().sendCommand(commandId, packet);
                GameView.lockInput();
                break;
            }
            case 6: {
                // Screens 6 and 8 send command 327703 with a fixed first int and the row's
                // position in items, so row order must match what the server expects for that
                // index.
                final Packet packet = new Packet((byte)0);
                packet.writeInt(94);
                packet.writeInt(this.selectedIndex);
                SocketClient.getInstance().sendCommand(327703, packet);
                GameView.lockInput();
                break;
            }
            case 8: {
                final Packet packet = new Packet((byte)0);
                packet.writeInt(95);
                packet.writeInt(this.selectedIndex);
                SocketClient.getInstance().sendCommand(327703, packet);
                GameView.lockInput();
                break;
            }
            case 12: {
                // Each menu pair matches labels to codes. The code the user picks comes back from
                // menu.getSelectedCommand in handleConfirm, which switches on this same screen id.
                this.menu.show(MenuActionTable.factionApplyLabels, MenuActionTable.factionApplyCodes);
                this.menu.open();
                break;
            }
            case 15: {
                this.menu.show(MenuActionTable.missionOptionLabels, MenuActionTable.missionOptionCodes);
                this.menu.open();
                break;
            }
            case 28: {
                this.menu.show(MenuActionTable.mailListLabels, MenuActionTable.mailListCodes);
                this.menu.open();
                break;
            }
            case 35: {
                this.menu.show(MenuActionTable.friendEntryLabels, MenuActionTable.friendEntryCodes);
                this.menu.open();
                break;
            }
            case 38: {
                final int objectId = selected.objectId;
                // the menu depends on the player's team role and on whether the row is the player
                if (ObjectManager.player.isTeamLeader()) {
                    if (objectId != ObjectManager.player.entityId) {
                        this.menu.show(MenuActionTable.teamLeaderLabels, MenuActionTable.teamLeaderCodes);
                    }
                    else {
                        this.menu.show(MenuActionTable.teamLeaderSelfLabels, MenuActionTable.teamLeaderSelfCodes);
                    }
                }
                else if (objectId != ObjectManager.player.entityId) {
                    this.menu.show(MenuActionTable.teamMemberLabels, MenuActionTable.teamMemberCodes);
                }
                else {
                    this.menu.show(MenuActionTable.teamMemberSelfLabels, MenuActionTable.teamMemberSelfCodes);
                }
                // One open call covers all four cases, after the role and self test has picked
                // which table to show.
                this.menu.open();
                break;
            }
            case 40: {
                this.menu.show(MenuActionTable.blacklistEntryLabels, MenuActionTable.blacklistEntryCodes);
                this.menu.open();
                break;
            }
            case 44: {
                this.menu.show(MenuActionTable.auctionLabels, MenuActionTable.auctionCodes);
                this.menu.open();
                break;
            }
            case 50: {
                this.menu.show(MenuActionTable.factionApproveLabels, MenuActionTable.factionApproveCodes);
                this.menu.open();
                break;
            }
            case 60: {
                this.menu.show(MenuActionTable.activityLabels, MenuActionTable.activityCodes);
                this.menu.open();
                break;
            }
            case 203: {
                this.menu.show(MenuActionTable.myAuctionLabels, MenuActionTable.myAuctionCodes);
                this.menu.open();
                break;
            }
            case 204: {
                this.menu.show(MenuActionTable.auctionBuyoutLabels, MenuActionTable.auctionBuyoutCodes);
                this.menu.open();
                break;
            }
            case 222: {
                this.menu.show(MenuActionTable.privateChatLabels, MenuActionTable.privateChatCodes);
                this.menu.open();
                break;
            }
            case 74: {
                // Screens 74, 83 and 103 mark the chosen row as current through chooseQuality,
                // chooseBattleMode and chooseNetType.
                this.chooseQuality();
                break;
            }
            case 76: {
                // Flips the chat flag for this row index: a 1 becomes 0 and any other value
                // becomes 1. The list with id 169 is then refilled with the index of the flag that
                // changed.
                LayoutLoader.getInstance().chatFlags[this.selectedIndex] = ((LayoutLoader.getInstance().chatFlags[this.selectedIndex] == 1) ? 0 : 1);
                final ItemList chatList = (ItemList)this.screen.findChildById(169);
                LayoutLoader.getInstance().fillChatRows(chatList, this.selectedIndex);
                break;
            }
            case 228: {
                // Same toggle for the refuse flags, written back as bytes, followed by a refill of
                // the list with id 225.
                LayoutLoader.getInstance().refuseFlags[this.selectedIndex] = ((LayoutLoader.getInstance().refuseFlags[this.selectedIndex] == 1) ? (byte)0 : (byte)1);
                final ItemList refuseList = (ItemList)this.screen.findChildById(225);
                LayoutLoader.getInstance().fillRefuseRows(refuseList, this.selectedIndex);
                break;
            }
            case 101: {
                // Acts on screen 85, not on this list's own screen. Board 175 is used unless that
                // screen's focused child is board 174.
                final NoviceScreen screen = GameContext.getInstance().getScreen(85);
                BoardScreen board = (BoardScreen)screen.findChildById(175);
                final BoardScreen secondBoard = (BoardScreen)screen.findChildById(174);
                final BaseSprite current = screen.getCurrentChild();
                if (current == secondBoard) {
                    board = secondBoard;
                }
                final int targetId = this.getSelectedItem().objectId;
                // The board's selected cell maps to a slot, and that slot's type and index are
                // read from the board's parallel arrays. They are written as byte then short,
                // followed by the target id as an int.
                final int slot = board.slotAt(board.selectedRow, board.selectedColumn);
                final byte level = board.sourceTypes[slot];
                final short tier = board.sourceIndexes[slot];
                final Packet packet = new Packet((byte)0);
                packet.writeByte(level);
                packet.writeShort(tier);
                packet.writeInt(targetId);
                SocketClient.getInstance().sendCommand(1900561, packet);
                GameView.lockInput();
                // The screen stack is popped after the send, closing the screen this list sits on
                // when it is on top.
                GameContext.getInstance().popScreen();
                break;
            }
            case 47: {
                // On this screen the member id is carried in commandId, not objectId. At guild rank 9
                // the player's own row opens no menu.
                final int memberId = selected.commandId;
                // Ranks other than 0, 8 and 9 match no case and open no menu.
                switch (ObjectManager.getPlayer().getGuildRank()) {
                    case 0:
                    case 8: {
                        if (memberId != ObjectManager.player.entityId) {
                            this.menu.show(MenuActionTable.factionMemberLabels, MenuActionTable.factionMemberCodes);
                            this.menu.open();
                            break;
                        }
                        this.menu.show(MenuActionTable.factionQuitLabels, MenuActionTable.factionQuitCodes);
                        this.menu.open();
                        break;
                    }
                    case 9: {
                        if (memberId != ObjectManager.player.entityId) {
                            this.menu.show(MenuActionTable.factionLeaderMemberLabels, MenuActionTable.factionLeaderMemberCodes);
                            this.menu.open();
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 83: {
                // Battle mode is changed only in the HUD, with nothing sent (see
                // chooseBattleMode).
                this.chooseBattleMode();
                break;
            }
            case 88: {
                GameContext.getInstance().popScreen();
                // Sends a bare command without a Packet after popping the screen. Screen 90 does
                // the same with its own command.
                SocketClient.getInstance().sendCommand(983051);
                GameView.lockInput();
                break;
            }
            case 90: {
                GameContext.getInstance().popScreen();
                SocketClient.getInstance().sendCommand(1966084);
                GameView.lockInput();
                break;
            }
            case 103: {
                this.chooseNetType();
                break;
            }
            case 75: {
                // Only rows whose commandId is 262167 or 262168 open a confirmation menu.
                // handleConfirm then sends that same id for screen 75.
                switch (selected.commandId) {
                    case 262167: {
                        this.menu.show(MenuActionTable.confirmTiangangLabels, MenuActionTable.confirmTiangangCodes);
                        this.menu.open();
                        break;
                    }
                    case 262168: {
                        this.menu.show(MenuActionTable.confirmDishaLabels, MenuActionTable.confirmDishaCodes);
                        this.menu.open();
                        break;
                    }
                }
                break;
            }
            case 84: {
                // Sends the row's scene id and resets the HUD menus. The screen is popped without
                // locking input.
                final int sceneId = selected.objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(sceneId);
                SocketClient.getInstance().sendCommand(196624, packet);
                HudController.resetMenus();
                GameContext.getInstance().popScreen();
                break;
            }
            case 78: {
                // Copies the row's first label, with markup tags stripped, into TaskHelper 87 on
                // screen 26, then leaves this screen.
                final String content = selected.getLabel(0).getText();
                final String plainContent = TextLayout.getInstance().stripTags(content);
                final TaskHelper taskHelper = (TaskHelper)GameContext.getInstance().getScreen(26).findChildById(87);
                taskHelper.setText(plainContent);
                GameContext.getInstance().popScreen();
                break;
            }
            case 211: {
                // The guild id comes from commandId. The packet is not sent here but handed to the
                // message box as its callback under code 917514, with currentPage included.
                final int targetGuildId = selected.commandId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(targetGuildId);
                packet.writeShort(this.currentPage);
                MessageBox.show("最多设置一个敌对帮派,3天后才能解除敌对状态,是否设置", "确定", "取消", 917514, 0);
                MessageBox.getInstance();
                MessageBox.current().setCallback(packet);
                break;
            }
            case 42:
            case 221: {
                // Only a status of exactly "1" continues. A null status also fails this check,
                // because "1".equals(null) is false, and only the notice box is shown.
                final String status = selected.getStatus();
                if (!"1".equals(status)) {
                    MessageBox.show("服务器尚未开启", "确定", null, 0, 0);
                    break;
                }
                final Packet packet = new Packet((byte)0);
                final String account = GameView.getLoginInfo(0);
                final String serverId = selected.getServerId();
                final String serverAddr = selected.getIp();
                final String serverPort = selected.getPort();
                final String headerA = selected.getAuthCode1();
                final String headerB = selected.getAuthCode2();
                // Address and header bytes go into SocketClient before connect, and connect runs
                // before the login command is sent.
                SocketClient.setServerAddress(serverAddr, serverPort);
                SocketClient.setHeaderBytes(headerA, headerB);
                // Field order of the login request is: fixed string, platform, screen width and
                // height, account, server id, then the two LoginHandler strings.
                packet.writeString("2.0.0.0");
                packet.writeString(GameView.platform);
                packet.writeInt(GameView.screenWidth);
                packet.writeInt(GameView.screenHeight);
                packet.writeString(account);
                packet.writeString(serverId);
                packet.writeString(String.valueOf(LoginHandler.pendingRequests));
                packet.writeString(String.valueOf(LoginHandler.requestCount));
                SocketClient.getInstance().connect();
                SocketClient.getInstance().sendCommand(131076, packet);
                // Server address, port, id and both header strings are stored in login slots after
                // sending. Account slot 0 was read above.
                GameView.setLoginInfo(2, serverAddr);
                GameView.setLoginInfo(7, serverPort);
                GameView.setLoginInfo(3, serverId);
                GameView.setLoginInfo(4, headerA);
                GameView.setLoginInfo(5, headerB);
                GameView.lockInput();
                break;
            }
            case 41:
            case 68: {
                // Screens 41 and 68 send command 393233 with the row's objectId. Several
                // handleConfirm branches send the same command with a row id.
                final int targetId = this.getSelectedItem().objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(targetId);
                SocketClient.getInstance().sendCommand(393233, packet);
                GameView.lockInput();
                break;
            }
            case 212: {
                final ListItem current = this.getSelectedItem();
                if (current == null) {
                    break;
                }
                final int commandId = current.commandId;
                final int objectId = current.objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(objectId);
                // Like screen 4, but the client id string follows the object id.
                packet.writeString(GameView.clientId);
                SocketClient.getInstance().sendCommand(commandId, packet);
                GameView.lockInput();
                break;
            }
            case 62: {
                // Sends the row's object id, resets HUD menus and locks input, while the screen
                // stays open.
                final int objectId = selected.objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(objectId);
                SocketClient.getInstance().sendCommand(458758, packet);
                HudController.resetMenus();
                GameView.lockInput();
                break;
            }
            case 223: {
                // Sends the row's object id under command 2162696.
                final int objectId = selected.objectId;
                final Packet packet = new Packet((byte)0);
                packet.writeInt(objectId);
                SocketClient.getInstance().sendCommand(2162696, packet);
                GameView.lockInput();
                break;
            }
            case 64: {
                final int objectId = selected.objectId;
                // A row with commandId 1 does nothing. Any other value shows a confirmation naming
                // the row's first label, with a packet holding objectId attached as its callback
                // under code 167837736.
                final int commandId = selected.commandId;
                if (commandId != 1) {
                    final String message = "您是否要开启" + selected.getLabel(0).getText() + "开启后需5分钟后才可变更战斗模式";
                    final Packet packet = new Packet((byte)0);
                    packet.writeInt(objectId);
                    MessageBox.show(message, "确定", "取消", 167837736, 0);
                    MessageBox.getInstance();
                    MessageBox.current().setCallback(packet);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Handles a confirmed popup-menu entry. commandId is the code of the chosen entry, and the
     * branch is picked by screen id and then by that code. One shared packet is filled per branch
     * and is sent, passed to the menu with setSelectedCallback and sendSelected, or attached to a
     * MessageBox. A code with no branch leaves the menu as it is, apart from the final check for
     * 167837753.
     */
    private void handleConfirm() {
        final Packet packet = new Packet((byte)0);
        final int commandId = this.menu.getSelectedCommand();
        switch (this.screen.screenId) {
            case 15: {
                switch (commandId) {
                    case 983043: {
                        // Quest abandon, sent only through the confirmation box with the quest's
                        // objectId as callback.
                        final int value = this.getSelectedItem().objectId;
                        packet.writeInt(value);
                        MessageBox.show("是否放弃任务?", "确定", "取消", 983043, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        this.menu.pop();
                        break;
                    }
                    case 983046:
                    // These two codes hand the packet to the menu, which sends its own selected
                    // code.
                    case 983049: {
                        final int value = this.getSelectedItem().objectId;
                        packet.writeInt(value);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        break;
                    }
                    // Code -1 only closes one menu level.
                    case -1: {
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 28: {
                switch (commandId) {
                    case 589826: {
                        final int value = this.getSelectedItem().objectId;
                        packet.writeInt(value);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        break;
                    }
                    case 589827: {
                        final int value = this.getSelectedItem().objectId;
                        packet.writeInt(value);
                        MessageBox.show("您确认要删除此邮件?", "确定", "返回", commandId, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        this.menu.pop();
                        break;
                    }
                    // Delete-all needs no row id, so no callback is attached and the box uses its
                    // own code 167837701.
                    case 589828: {
                        MessageBox.show("您确认要删除所有邮件?", "确定", "返回", 167837701, 0);
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 35: {
                // On screen 35 the friend id is the row's commandId. The menu is popped after
                // whichever branch runs, including codes that match none.
                final int value = this.getSelectedItem().commandId;
                switch (commandId) {
                    case 1245185: {
                        packet.writeInt(value);
                        MessageBox.show("是否要加好友入队", "确定", "返回", commandId, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        break;
                    }
                    case 393233:
                    case 1310723:
                    case 1310728: {
                        packet.writeInt(value);
                        // Codes 1310723 and 1310728 append currentPage and wait for confirmation,
                        // while 393233 sends only the id right away.
                        if (commandId != 393233) {
                            packet.writeShort(this.currentPage);
                            MessageBox.show("是否要移除好友", "确定", "返回", commandId, 0);
                            MessageBox.getInstance();
                            MessageBox.current().setCallback(packet);
                            break;
                        }
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        break;
                    }
                    case 167837728: {
                        // The chat dialog gets the row's first label without markup and the friend
                        // id.
                        final String content = this.getSelectedItem().getLabel(0).getText();
                        HudController.openChatDialog(TextLayout.getInstance().stripTags(content), value);
                        break;
                    }
                }
                this.menu.pop();
                break;
            }
            case 203: {
                // 1441794 sends the id alone, and 1441814 also sends currentPage.
                final int value = this.getSelectedItem().objectId;
                switch (commandId) {
                    case 1441794: {
                        packet.writeInt(value);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 1441814: {
                        packet.writeInt(value);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 204: {
                final int value = this.getSelectedItem().objectId;
                switch (commandId) {
                    // 1441794 and 1441805 both send id then currentPage here. On screen 44 the
                    // same 1441794 sends the id alone.
                    case 1441794:
                    case 1441805: {
                        packet.writeInt(value);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 12: {
                switch (commandId) {
                    case 917507: {
                        // The guild id is read from commandId. 917516 writes a leading byte 1
                        // before it.
                        final int guildId = this.getSelectedItem().commandId;
                        packet.writeInt(guildId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        this.menu.pop();
                        break;
                    }
                    case 917516: {
                        final int guildId = this.getSelectedItem().commandId;
                        packet.writeByte(1);
                        packet.writeInt(guildId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 40: {
                // Blacklist id from commandId. 393233 goes out at once, and 1310727 waits for
                // confirmation with currentPage attached.
                final int value = this.getSelectedItem().commandId;
                switch (commandId) {
                    case 393233: {
                        packet.writeInt(value);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        break;
                    }
                    case 1310727: {
                        packet.writeInt(value);
                        packet.writeShort(this.currentPage);
                        MessageBox.show("是否要移出黑名单", "确定", "返回", commandId, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        break;
                    }
                }
                this.menu.pop();
                break;
            }
            case 44: {
                // Codes 1441802, 1441803 and 1441808 send only the page and no row id.
                final int value = this.getSelectedItem().objectId;
                switch (commandId) {
                    case 1441794: {
                        packet.writeInt(value);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 1441802:
                    case 1441803:
                    case 1441808: {
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 1441804:
                    case 1441805: {
                        packet.writeInt(value);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 1441799: {
                        // 1441799 leaves the screen instead of sending anything.
                        GameContext.getInstance().popScreen();
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 60: {
                final int objectId = this.getSelectedItem().objectId;
                // Uses its own packet rather than the shared one. 1769473 sends with no packet at
                // all.
                final Packet itemPacket = new Packet((byte)0);
                switch (commandId) {
                    case 1769475:
                    case 1769476: {
                        itemPacket.writeInt(objectId);
                        SocketClient.getInstance().sendCommand(commandId, itemPacket);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 1769473: {
                        SocketClient.getInstance().sendCommand(commandId);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 222: {
                final int objectId = this.getSelectedItem().objectId;
                switch (commandId) {
                    case 1245185: {
                        packet.writeInt(objectId);
                        MessageBox.show("是否要加好友入队", "确定", "返回", commandId, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        break;
                    }
                    case 393233: {
                        packet.writeInt(objectId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        break;
                    }
                    case 167837728: {
                        // Screens 222 and 38 take the chat name from the second label, while 35
                        // and 47 use the first.
                        final String content = this.getSelectedItem().getLabel(1).getText();
                        HudController.openChatDialog(TextLayout.getInstance().stripTags(content), objectId);
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 75: {
                switch (commandId) {
                    // Both codes are sent without a packet, then the menu and the screen are
                    // popped.
                    case 262167: {
                        SocketClient.getInstance().sendCommand(262167);
                        this.menu.pop();
                        GameContext.getInstance().popScreen();
                        break;
                    }
                    case 262168: {
                        SocketClient.getInstance().sendCommand(262168);
                        this.menu.pop();
                        GameContext.getInstance().popScreen();
                        break;
                    }
                    case -1: {
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 47: {
                switch (commandId) {
                    case 393233:
                    case 1245185:
                    case 1310722: {
                        packet.writeInt(this.getSelectedItem().commandId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 917510: {
                        // Opens a second menu level of ranks without popping this one.
                        this.menu.show(MenuActionTable.factionRankLabels, MenuActionTable.factionRankCodes);
                        this.menu.open();
                        break;
                    }
                    case 917511: {
                        final int memberId = this.getSelectedItem().commandId;
                        packet.writeInt(memberId);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 917512: {
                        // The menu is closed before the box is shown and then popped, with the
                        // member id and page attached as the box's callback.
                        this.menu.close();
                        final int memberId = this.getSelectedItem().commandId;
                        packet.writeInt(memberId);
                        packet.writeShort(this.currentPage);
                        MessageBox.show("确定将帮主位置禅让吗?", "确定", "取消", commandId, 0);
                        MessageBox.getInstance();
                        MessageBox.current().setCallback(packet);
                        this.menu.pop();
                        break;
                    }
                    // Leaving the guild shows a box with no packet attached and closes the menu.
                    case 917508: {
                        MessageBox.show("确定退出帮派", "确定", "取消", 917508, 0);
                        this.menu.close();
                        break;
                    }
                    case 167837716: {
                        // Codes 167837716 to 167837720 all send command 917510 with the member id,
                        // a different byte (8, 7, 6, 1 or 0) and currentPage, then close the menu.
                        packet.writeInt(this.getSelectedItem().commandId);
                        packet.writeByte(8);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(917510, packet);
                        GameView.lockInput();
                        this.menu.close();
                        break;
                    }
                    case 167837717: {
                        packet.writeInt(this.getSelectedItem().commandId);
                        packet.writeByte(7);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(917510, packet);
                        this.menu.close();
                        break;
                    }
                    case 167837718: {
                        packet.writeInt(this.getSelectedItem().commandId);
                        packet.writeByte(6);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(917510, packet);
                        this.menu.close();
                        break;
                    }
                    case 167837719: {
                        packet.writeInt(this.getSelectedItem().commandId);
                        packet.writeByte(1);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(917510, packet);
                        this.menu.close();
                        break;
                    }
                    case 167837720: {
                        packet.writeInt(this.getSelectedItem().commandId);
                        packet.writeByte(0);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(917510, packet);
                        GameView.lockInput();
                        this.menu.close();
                        break;
                    }
                    case 167837728: {
                        final int memberId = this.getSelectedItem().commandId;
                        final String content = this.getSelectedItem().getLabel(0).getText();
                        HudController.openChatDialog(TextLayout.getInstance().stripTags(content), memberId);
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 50: {
                switch (commandId) {
                    case 393233: {
                        final int targetId = this.getSelectedItem().commandId;
                        packet.writeInt(targetId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                    case 917515: {
                        final int targetId = this.getSelectedItem().commandId;
                        packet.writeInt(targetId);
                        packet.writeShort(this.currentPage);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        GameView.lockInput();
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
            case 38: {
                // On screen 38 the member id is objectId, unlike screen 47, which uses commandId.
                final int memberId = this.getSelectedItem().objectId;
                switch (commandId) {
                    case 1245188: {
                        packet.writeInt(memberId);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        GameContext.getInstance().popScreen();
                        break;
                    }
                    case 1245192: {
                        packet.writeInt(memberId);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        break;
                    }
                    case 1245190: {
                        // This code sends the still-empty shared packet through the menu and then
                        // leaves the screen.
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        GameContext.getInstance().popScreen();
                        break;
                    }
                    case 1245191: {
                        packet.writeInt(memberId);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        // Compares the local row count, before any server reply, with 2 to decide
                        // whether to also leave the screen.
                        if (this.items.size() == 2) {
                            GameContext.getInstance().popScreen();
                            break;
                        }
                        break;
                    }
                    // Sent directly, and the menu stays open.
                    case 393233: {
                        packet.writeInt(memberId);
                        SocketClient.getInstance().sendCommand(commandId, packet);
                        break;
                    }
                    case 1310722: {
                        packet.writeInt(memberId);
                        this.menu.setSelectedCallback(packet);
                        this.menu.sendSelected();
                        this.menu.pop();
                        break;
                    }
                    case 167837728: {
                        final String content = this.getSelectedItem().getLabel(1).getText();
                        HudController.openChatDialog(TextLayout.getInstance().stripTags(content), memberId);
                        this.menu.pop();
                        break;
                    }
                }
                break;
            }
        }
        // Runs after the screen switch on every screen, so code 167837753 always pops one menu
        // level.
        switch (commandId) {
            case 167837753: {
                this.popMenu();
                break;
            }
        }
    }

    /**
     * Clears label 1 on every row, puts the green current marker on the selected row, then applies
     * the index to the HUD and GameView, saves it, and sends it as a byte under command 327681.
     * Each row needs a label at index 1. The caller has already checked that a row is selected.
     */
    private void chooseQuality() {
        for (int i = 0; i < this.items.size(); ++i) {
            final ListItem item = (ListItem)this.items.get(i);
            item.getLabel(1).setText("");
        }
        final ListItem current = this.getSelectedItem();
        current.getLabel(1).setText("</#00FF00>当前");
        HudController.setQuality(this.selectedIndex);
        GameView.setQuality(this.selectedIndex);
        GameView.saveQuality();
        final Packet packet = new Packet((byte)0);
        packet.writeByte(this.selectedIndex);
        SocketClient.getInstance().sendCommand(327681, packet);
    }

    /**
     * Same marking as chooseQuality, but only the HUD battle mode changes. Nothing is saved or
     * sent.
     */
    private void chooseBattleMode() {
        for (int i = 0; i < this.items.size(); ++i) {
            final ListItem item = (ListItem)this.items.get(i);
            item.getLabel(1).setText("");
        }
        final ListItem current = this.getSelectedItem();
        current.getLabel(1).setText("</#00FF00>当前");
        HudController.setBattleMode(this.selectedIndex);
    }

    /**
     * Same marker update as chooseQuality, after which the index is stored as the network type and
     * saved, with nothing sent.
     */
    private void chooseNetType() {
        for (int i = 0; i < this.items.size(); ++i) {
            final ListItem item = (ListItem)this.items.get(i);
            item.getLabel(1).setText("");
        }
        final ListItem current = this.getSelectedItem();
        current.getLabel(1).setText("</#00FF00>当前");
        GameView.setNetType(this.selectedIndex);
        GameView.saveNetInfo();
    }

    /**
     * Closes one popup level, used by the back key, the right button and code 167837753.
     */
    private void popMenu() {
        this.menu.pop();
    }

    /**
     * Handles paging: direction 0 goes back a page and 1 goes forward. Most screens request page
     * currentPage ± 1 from the server, only when that stays within 1..pageCount, and currentPage
     * itself is not changed here. Screens 6, 7 and 8 send a setting instead. Returns false only
     * for screens not listed, and handleKeys then passes the key to the parent.
     */
    private boolean changePage(final int direction) {
        switch (this.screen.screenId) {
            // Screen 6 acts only on forward, screen 7 only on back, and screen 8 sends a different
            // setting for each direction. All of them return true, so the key is used up even when
            // nothing is sent.
            case 6: {
                if (direction == 0) {
                    break;
                }
                if (direction == 1) {
                    sendOption(95);
                    break;
                }
                break;
            }
            case 7: {
                if (direction == 0) {
                    sendOption(95);
                    break;
                }
                break;
            }
            case 8: {
                if (direction == 0) {
                    sendOption(94);
                    break;
                }
                if (direction == 1) {
                    sendOption(96);
                    break;
                }
                break;
            }
            case 12: {
                // Example: currentPage 3 of 5 asks for page 2 on back and 4 on forward. On page 1,
                // back sends nothing but still counts as handled.
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(917666, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(917666, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 35: {
                // Screens 35 and 78 request pages with the same command 1310730.
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1310730, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1310730, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 40: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1310731, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1310731, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 203: {
                // Screens 203, 204 and 44 share page command 1441809.
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1441809, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1441809, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 204: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1441809, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1441809, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 44: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1441809, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1441809, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 50: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(917668, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(917668, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 47: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(917667, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(917667, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 206: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(917672, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(917672, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 60: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        // Screen 60 appends a zero byte after the page number.
                        packet.writeByte(0);
                        SocketClient.getInstance().sendCommand(1769482, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    packet.writeByte(0);
                    SocketClient.getInstance().sendCommand(1769482, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 211: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(917676, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(917676, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 62: {
                // this list is paged locally
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        // Here currentPage changes locally and LayoutLoader rebuilds this list's
                        // rows for the new page.
                        --this.currentPage;
                        LayoutLoader.getInstance();
                        LayoutLoader.refreshList(this);
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    ++this.currentPage;
                    LayoutLoader.getInstance();
                    LayoutLoader.refreshList(this);
                    break;
                }
                break;
            }
            case 78: {
                final Packet packet = new Packet((byte)0);
                if (direction == 0) {
                    if (this.currentPage > 1) {
                        packet.writeShort((short)(this.currentPage - 1));
                        SocketClient.getInstance().sendCommand(1310730, packet);
                        GameView.lockInput();
                        break;
                    }
                    break;
                }
                else if (direction == 1 && this.currentPage < this.pageCount) {
                    packet.writeShort((short)(this.currentPage + 1));
                    SocketClient.getInstance().sendCommand(1310730, packet);
                    GameView.lockInput();
                    break;
                }
                break;
            }
            case 64: {
                // Pages panel 5 instead of the list. pageIndex is clamped to 0 going back and to
                // pageCount - 1 going forward, for example staying at 2 when pageCount is 3.
                final GuildPanel guildPanel = (GuildPanel)this.screen.findChildById(5);
                if (direction == 0) {
                    --guildPanel.pageIndex;
                    if (guildPanel.pageIndex <= 0) {
                        guildPanel.pageIndex = 0;
                    }
                    this.scrollBar.refresh();
                    break;
                }
                else if (direction == 1) {
                    ++guildPanel.pageIndex;
                    if (guildPanel.pageIndex >= guildPanel.pageCount - 1) {
                        guildPanel.pageIndex = guildPanel.pageCount - 1;
                    }
                    this.scrollBar.refresh();
                    break;
                }
                break;
            }
            default: {
                // Unlisted screens report false, so handleKeys moves focus to the parent.
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the setting id as an int followed by byte 1, sends it under command 327689 and locks
     * input.
     */
    private static void sendOption(final int settingId) {
        final Packet packet = new Packet((byte)0);
        packet.writeInt(settingId);
        packet.writeByte(1);
        SocketClient.getInstance().sendCommand(327689, packet);
        GameView.lockInput();
    }

    /**
     * Mirror of selectNext moving upwards. It scrolls only once the selection falls above the
     * window's middle row, and the only clamp is at 0. Returns false when no enabled row lies
     * above, which lets handleKeys and handleTouch hand control to the parent.
     */
    private boolean selectPrevious() {
        int candidate = this.selectedIndex;
        int scrollCandidate = this.firstVisible;
        --candidate;
        --scrollCandidate;
        while (candidate >= 0) {
            if (!((ListItem)this.items.get(candidate)).enabled) {
                --candidate;
                --scrollCandidate;
            }
            else {
                this.selectedIndex = candidate;
                // Example: firstVisible 4 and visibleCount 4 put the middle at 6, so moving from 6
                // to 5 sets firstVisible to 3.
                if (this.selectedIndex < this.firstVisible + (this.visibleCount >> 1)) {
                    this.firstVisible = scrollCandidate;
                    if (this.firstVisible <= 0) {
                        this.firstVisible = 0;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keys 11 and 13 move the selection one enabled row, and keys 10 and 12 change page. Keys 14
     * and 17 run the selected row's command. When a move or page change is not possible here,
     * moveFocus passes the key on to the parent. refreshDetails still runs after a failed move
     * and shows the unchanged row.
     */
    @Override
    public final void handleKeys() {
        if (this.visible) {
            // Up and down are exclusive of each other, and so are the two page keys, but a move
            // and a page key can both be handled in one call.
            if (this.consumeKey(11)) {
                if (!this.selectPrevious()) {
                    this.moveFocus(this.screen);
                }
                this.refreshDetails();
            }
            else if (this.consumeKey(13)) {
                if (!this.selectNext()) {
                    this.moveFocus(this.screen);
                }
                this.refreshDetails();
            }
            if (this.consumeKey(10)) {
                if (!this.changePage(0)) {
                    this.moveFocus(this.screen);
                }
            }
            else if (this.consumeKey(12) && !this.changePage(1)) {
                this.moveFocus(this.screen);
            }
            // Checked last, so a move in the same call changes which row gets confirmed.
            if (this.consumeKey(14) || this.consumeKey(17)) {
                this.dispatchCommand();
            }
        }
    }

    /**
     * Starts at index and skips forward past disabled rows. Example: rows enabled, disabled,
     * disabled, enabled with setSelected(1) gives 3. A single-row list keeps the index even when
     * that row is disabled. If no enabled row follows, the index ends at items.size() and
     * getSelectedItem returns null.
     */
    public final void setSelected(final int index) {
        this.selectedIndex = index;
        while (this.selectedIndex <= this.items.size() - 1 && !((ListItem)this.items.get(this.selectedIndex)).enabled && this.items.size() != 1) {
            ++this.selectedIndex;
        }
    }

    /**
     * Sets each row's position on every draw. handleTouch and paintOverlay read these positions,
     * so touch hit tests follow the last drawn frame. Rows sit rowHeight + 3 apart. Example:
     * rowHeight 40 puts rows at y, y + 43, y + 86.
     */
    @Override
    public final void paint(final CanvasPainter g) {
        if (this.visible) {
            switch (this.kind) {
                // Kind 2 draws every row from posY, ignoring scrollPos, and then draws the
                // selected row's overlay last so it sits on top.
                case 2: {
                    for (int i = 0; i < this.items.size(); ++i) {
                        final ListItem item = (ListItem)this.items.get(i);
                        item.x = this.posX;
                        item.width = this.width;
                        item.y = this.posY + (this.rowHeight + 3) * i;
                        item.draw(g);
                    }
                    if (this.selectedIndex < this.items.size()) {
                        final ListItem current = (ListItem)this.items.get(this.selectedIndex);
                        current.drawOverlay(g);
                        break;
                    }
                    break;
                }
                case 3: {
                    final int startIndex = 0;
                    // Rows are clipped to the list area, so rows dragged outside it are cut off.
                    g.clipRect(this.posX, this.posY, this.width, this.height);
                    for (int i = startIndex; i < this.items.size() && i < this.items.size(); ++i) {
                        final ListItem item = (ListItem)this.items.get(i);
                        item.x = this.posX;
                        // Positions come from scrollPos, so handleDrag's offset moves every row.
                        // Width is not set here and stays as the row has it.
                        item.y = this.scrollPos + (this.rowHeight + 3) * (i - startIndex);
                        item.drawUi(g);
                    }
                    if (this.selectedIndex < this.items.size()) {
                        final ListItem current = (ListItem)this.items.get(this.selectedIndex);
                        // The selected row's front layer is drawn after all rows, then the clip is
                        // reset.
                        current.drawFront(g);
                        DialogHelper.resetClip(g);
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void onFocusLost(final BaseSprite child) {
    }

    /**
     * Each row is attached to the parent screen and gets a fixed height of 40 whatever rowHeight
     * is. Touch hit boxes use this height, so they can differ from the drawn stride.
     */
    public final void addItem(final ListItem child) {
        child.attach(this.screen);
        child.height = 40;
        this.items.add(child);
    }

    public final void setItemSizes(final short[] sizes) {
        this.itemSizes = sizes;
    }

    /**
     * rowHeight comes from the parent screen. Screens that LayoutLoader marks as wide
     * screens get a fixed 40, and all others scale defaultRowHeight by screenHeight / refHeight.
     * Example: defaultRowHeight 20 on a screen twice refHeight tall gives 40. Runs from the
     * constructor after defaultRowHeight is set, so it needs parent and height already in place.
     */
    public final void initLayout() {
        LayoutLoader.getInstance();
        if (LayoutLoader.isWideScreen(this.screen.screenId)) {
            this.rowHeight = 40;
        }
        else {
            this.rowHeight = (short)(this.defaultRowHeight * GameView.screenHeight / Constants.designHeight);
        }
        // Whole rows only, followed by height trimmed to them. Example: height 180 and rowHeight
        // 40 give stride 43, 4 rows, height 172.
        this.visibleCount = this.height / (this.rowHeight + 3);
        this.height = (short)(this.visibleCount * (this.rowHeight + 3));
        this.firstVisible = 0;
        // Strip width scales with screen width. With screenWidth twice the design width it is 10.
        ItemList.indicatorSize = GameView.screenWidth * 5 / Constants.designWidth;
    }

    @Override
    public final void paintMenu(final CanvasPainter g) {
        // The popup menu is drawn in its own paint pass.
        this.menu.draw(g);
    }

    /**
     * Sets height to fit every row, scaled by screenHeight / designHeight, and then recomputes
     * visibleCount. Example: 3 rows, rowHeight 40 and a screen as tall as the design give 129 and
     * visibleCount 3. Call it after rows change if the list should grow to fit them.
     */
    public final void recalcHeight() {
        this.height = (short)(this.items.size() * (this.rowHeight + 3) * GameView.screenHeight / Constants.designHeight);
        this.visibleCount = this.height / (this.rowHeight + 3);
    }

    @Override
    public final void paintOverlay(final CanvasPainter g) {
        // Only kind 3 rows with an icon get a popup frame. The frame is 20 pixels wider and taller
        // than the icon, right-aligned under the selected row, with the icon centred. Example: a
        // 32x32 icon gives a 52x52 frame and a 10-pixel inset.
        switch (this.kind) {
            case 3: {
                if (this.selectedIndex < this.items.size()) {
                    final ListItem current = (ListItem)this.items.get(this.selectedIndex);
                    if (current.icon != null) {
                        final int iconWidth = current.icon.getWidth();
                        final int iconHeight = current.icon.getHeight();
                        final int panelWidth = iconWidth + 20;
                        final int panelHeight = iconHeight + 20;
                        final int panelX = current.x + current.width - panelWidth;
                        final int panelY = current.y + current.height;
                        ItemPanel.drawFrame(g, 4, panelX, panelY, panelWidth, panelHeight);
                        g.drawAligned(current.icon, panelX + (panelWidth - iconWidth >> 1), panelY + (panelHeight - iconHeight >> 1), 0);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    public final void updateScroll() {
        // Gives the page bar the row height, the viewport height and the content span from the
        // first row's top to the last row's top. Example: 6 rows with rowHeight 40 give 5 * 43 =
        // 215.
        this.scrollBar.setScrollRange(this.rowHeight, this.height, (this.items.size() - 1) * (this.rowHeight + 3));
    }

    /**
     * Returns null for an empty list or an index at or past the end, which dispatchCommand checks
     * before acting.
     */
    public final ListItem getSelectedItem() {
        if (this.items.size() <= 0 || this.selectedIndex >= this.items.size()) {
            return null;
        }
        return (ListItem)this.items.get(this.selectedIndex);
    }

    @Override
    protected final boolean isMenuOpen() {
        // Tells the base class whether to send input to the menu handlers instead of the list
        // handlers.
        return this.menu.isOpen();
    }

    @Override
    public final void handleMenuKeys() {
        // The menu moves its own highlight first. Keys 14 and 17 then confirm through
        // handleConfirm, and key 18 closes one level.
        this.menu.moveSelection();
        if (this.consumeKey(14) || this.consumeKey(17)) {
            this.handleConfirm();
            return;
        }
        if (this.consumeKey(18)) {
            this.popMenu();
        }
    }

    @Override
    public final void tick() {
    }

    @Override
    protected final void handleTouch() {
        if (this.items.size() != 0) {
            // touch areas beside the list above and below the selection
            final int size = ItemList.indicatorSize;
            // The strip above the selection grows with the index, using integer division first.
            // Example: height 172, 4 rows, selection 2 gives 43 * 2 = 86, so the upper strip
            // covers 86 pixels and the lower one the other 86.
            final int upperHeight = this.height / this.items.size() * this.selectedIndex;
            final int upperX = this.posX + this.width;
            final int upperY = this.posY;
            final int lowerX = this.posX + this.width;
            final int lowerY = this.posY + upperHeight;
            final int lowerHeight = this.height - upperHeight;
            // Both strips lie just right of the list and are indicatorSize wide, which is why
            // getWidth includes that width.
            if (GameView.isTouchIn(upperX, upperY, size, upperHeight)) {
                if (!this.selectPrevious()) {
                    this.moveFocus(this.screen);
                }
                this.refreshDetails();
            }
            else if (GameView.isTouchIn(lowerX, lowerY, size, lowerHeight)) {
                if (!this.selectNext()) {
                    this.moveFocus(this.screen);
                }
                this.refreshDetails();
            }
        }
        // This runs before the selection loop, so tapping the row that is already selected acts on
        // it, while tapping any other row only selects it. Row x/y are the values last set by
        // paint.
        final ListItem current = this.getSelectedItem();
        if (current != null && GameView.consumeTouchIn(current.x, current.y, current.width, current.height)) {
            this.dispatchCommand();
        }
        // Selects the first enabled row under the touch and refreshes the details only if it
        // differs from the current selection. Disabled rows never take a touch.
        int i = 0;
        while (i < this.items.size() && i < this.items.size()) {
            final ListItem item = (ListItem)this.items.get(i);
            if (item.enabled && GameView.consumeTouchIn(item.x, item.y, item.width, item.height)) {
                if (this.selectedIndex != i) {
                    this.selectedIndex = i;
                    this.refreshDetails();
                    break;
                }
                break;
            }
            else {
                ++i;
            }
        }
    }

    @Override
    protected final void handleMenuTouch() {
        // A touch on the highlighted entry confirms it, the right button closes one level, and any
        // other touch is passed to the menu.
        if (this.menu.isSelectedTouched()) {
            this.handleConfirm();
        }
        else if (GameView.isRightButtonHit()) {
            this.popMenu();
        }
        else {
            this.menu.handleTouch();
        }
    }

    @Override
    public final void onFocusGained() {
    }

    @Override
    public final short getWidth() {
        // Includes the touch strip width, so layout code reserves room for the strips.
        return (short)(this.width + ItemList.indicatorSize);
    }

    @Override
    public final short getHeight() {
        return this.height;
    }

    /**
     * Drag scrolling applies only when the rows (stride rowHeight + 3) are at least as tall as the
     * viewport. scrollPos is the drag offset added to the position saved by handleRelease, kept
     * between bottom and y. Example: y 100, height 172, rowHeight 40, 6 rows give content 258 and
     * bottom = 100 - 258 + 172 = 14, so scrollPos stays in [14, 100].
     */
    @Override
    protected final void handleDrag() {
        // Lists shorter than their viewport do not scroll, and scrollPos keeps its value.
        if ((this.rowHeight + 3) * this.items.size() >= this.height) {
            final short bottom = (short)(this.posY - (this.rowHeight + 3) * this.items.size() + this.height);
            // dragY is added to the position saved at the last release, not to the current one, so
            // one drag does not add up across events.
            this.scrollPos = (short)(this.savedScroll + GameView.dragY);
            if (this.scrollPos > this.posY) {
                this.scrollPos = this.posY;
            }
            else if (this.scrollPos < bottom) {
                this.scrollPos = bottom;
            }
        }
    }

    /**
     * Commits the drag result, so the next drag in handleDrag adds its offset to this
     * position instead of jumping back.
     */
    @Override
    protected final void handleRelease() {
        this.savedScroll = this.scrollPos;
    }

    /**
     * Only rows are removed. selectedIndex and currentPage are left as they are, so
     * getSelectedItem returns null until enough rows are added again.
     */
    public final void clearItems() {
        this.items.clear();
    }

    public final short getRowHeight() {
        // Scaled row height, without the 3-pixel gap.
        return this.rowHeight;
    }

    public final short[] getItemSizes() {
        return this.itemSizes;
    }
}
