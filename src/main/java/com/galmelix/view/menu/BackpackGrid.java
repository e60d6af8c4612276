/*
 * Shows a row of tabs, each tied to one BoardScreen item grid, and routes keys and touches between
 * tab selection (mode 0) and cell selection inside the current grid (mode 1). A select key in grid
 * mode goes to handleItemCommand, which either sends a request at once or opens a ListMenu;
 * entries chosen there are run by handleSelectAction. That method reads the owner, position, item
 * id and count of the cell under the cursor and sends them in a Packet through the menu or hands
 * them to a confirm box. selectedSlot is the state every handler shares, and setSelectedSlot must
 * be kept in step with selectedIndex by each caller. Painting draws only the selected grid, with
 * the tab strip above it.
 */
package com.galmelix.view.menu;

import com.galmelix.dispatch.DataIds;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.ItemListHandler;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

public final class BackpackGrid extends BaseSprite {
    /**
     * Number of tabs and grids. It is set once in the constructor and bounds tab painting and
     * touch hit tests; key navigation uses slots.length, which holds the same value.
     */
    int slotCount;
    /**
     * One grid per tab, in tab order. All of them are created in the constructor, and nothing in
     * this class adds or removes one later.
     */
    BoardScreen[] slots;
    /**
     * The grid of the current tab, and the only one painted and read by the key, menu and touch
     * handlers. It changes only through setSelectedSlot.
     */
    BoardScreen selectedSlot;
    /** 列表项宽度 */
    private int tabWidth;
    /** 列表项高度 */
    private int tabHeight;
    /** 列表项间距 */
    private int tabGap;
    /**
     * Index of the highlighted tab. setSelectedSlot does not update it, so each caller that
     * switches tabs sets both.
     */
    private int selectedIndex;
    /** 0=tab选择模式, 1=网格格子选择模式 */
    private int mode;

    /**
     * Requires count of at least one, because setSelectedSlot(0) and the size calculation read the
     * first grid. A non-null labels array needs at least count entries; a null array gives every
     * tab an empty caption.
     */
    public BackpackGrid(int type, int x, int y, int count, String[] labels,
                        int itemWidth, int itemHeight, NoviceScreen screen) {
        // Width and height start at zero and are set at the end, once the grids exist.
        super((byte) type, (short) x, (short) y, (short) 0, (short) 0, screen);
        this.slotCount = 0;
        this.focusable = true;
        init();
        slotCount = count;
        slots = new BoardScreen[slotCount];
        for (int i = 0; i < slotCount; i++) {
            String caption = (labels == null) ? "" : labels[i];
            slots[i] = new BoardScreen((short) itemWidth, (short) itemHeight, screen);
            slots[i].setCaption(caption);
        }
        mode = 0;
        // Starts on the first tab in tab mode, and selectedIndex keeps its default of zero to
        // match.
        setSelectedSlot(0);
        menu = new ListMenu();
        tabWidth = 100;
        tabHeight = 26;
        tabGap = 15;
        // 所有列表放在标签行下方
        for (int i = 0; i < slotCount; i++) {
            BoardScreen slot = slots[i];
            slot.posX = posX;
            // With a tab height of 26 and a gap of 15, each grid's top sits 41 pixels below this
            // sprite's top. For example, posY 20 puts the grids at 61.
            slot.posY = (short)(posY + tabHeight + tabGap);
        }
        // The size comes from the first grid only. For example, a grid 200 high gives a height of
        // 26 + 15 + 200 = 241.
        width = selectedSlot.width;
        height = (short)(tabHeight + tabGap + selectedSlot.getHeight());
    }

    // 绘制标签 (文字居中)
    private static void drawTab(CanvasPainter painter, String text, int x, int y, int width, boolean focused) {
        // The offset uses the character count, not a measured text width. For width 100 and a
        // two-character label it is (98 >> 1) + 1 = 50 pixels from x.
        int textX = ((width - text.length()) >> 1) + x + 1;

        painter.drawAligned(ImageAssets.gridLabel, x, y, 0);
        if (focused) {
            // The focus image is drawn on top of the plain label, not instead of it.
            painter.drawAligned(ImageAssets.gridLabelFocus, x, y, 0);
        }
        DialogHelper.drawText(painter, text, textX, y, 16775581, 15967097, 17);
    }

    // 背包右键菜单动作处理
    private void handleSelectAction() {
        // Reads the cell under the cursor once, and every case below uses these values. The packet
        // starts empty, so each case sets its own field order.
        int slotIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
        byte owner = selectedSlot.owner;
        int itemId = selectedSlot.itemIds[slotIdx];
        short slotId = selectedSlot.positions[slotIdx];
        byte qty = selectedSlot.counts[slotIdx];
        Packet pkt = new Packet((byte) 0);

        // Cases that attach a packet call setSelectedCallback before sendSelected, so the packet
        // goes out with the chosen command. Most cases then pop the menu, and some also call
        // GameView.lockInput after sending.
        switch (menu.getSelectedCommand()) {
            case 393219: { // 拆分
                int splitIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                // A stack of one or none cannot be split. The message is shown and the split
                // layout is not loaded.
                if (selectedSlot.counts[splitIdx] <= 1) {
                    MessageBox.show("物品无法拆分", "确定", null, -1, -1);
                    menu.pop();
                    break;
                }
                LayoutLoader.getInstance().loadLayout("ui/dat/packSplit.ui", 54, true, "ui/dat/packSplit.dat");
                menu.pop();
                break;
            }
            case 393220: // 移动
                // After this, handleKeys sends every key in grid mode to moveCursor for as long as
                // the grid's moving flag is set.
                selectedSlot.startMoving();
                menu.pop();
                break;
            case 393221:
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            case 393222: // 丢弃
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                // When isBlockedAction is true for the cell's border color, the packet goes to a
                // confirm box raised with this same command code instead of being sent. Otherwise
                // it is sent at once.
                if (BoardScreen.isBlockedAction(selectedSlot.borderColors[slotIdx])) {
                    MessageBox.show("是否丢弃物品？", "确定", "取消", 393222, 0);
                    MessageBox.getInstance();
                    MessageBox.current().setCallback(pkt);
                    menu.pop();
                    break;
                }
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            // The field order here is position, item id, count, owner, which differs from most
            // cases; case 1966086 uses the same layout.
            case 393224:
                pkt.writeShort(slotId);
                pkt.writeInt(itemId);
                pkt.writeByte(qty);
                pkt.writeByte(owner);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            case 393229:
                pkt.writeInt(getType());
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            // No packet is built here, so the menu sends without this method setting a callback.
            case 393239:
                menu.sendSelected();
                menu.pop();
                break;
            case 393244:
            case 1048593:
            case 1048595:
                // These three commands share one layout. They read the owner through getOwner and
                // re-read the arrays instead of using the locals, and they do not lock input.
                pkt.writeInt(getType());
                pkt.writeByte(selectedSlot.getOwner());
                pkt.writeShort(selectedSlot.positions[slotIdx]);
                pkt.writeInt(selectedSlot.itemIds[slotIdx]);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 655379:
                pkt.writeByte(owner);
                pkt.writeInt(itemId);
                pkt.writeShort(slotId);
                pkt.writeByte(qty);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 655400:
                pkt.writeInt(getType());
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 786435: // 卖出
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                pkt.writeInt(itemId);
                pkt.writeByte(qty);
                // Same confirm rule as the discard case: a blocked border color routes this
                // four-field packet through a confirm box raised with 786435.
                if (BoardScreen.isBlockedAction(selectedSlot.borderColors[slotIdx])) {
                    MessageBox.show("是否卖出物品？", "确定", "取消", 786435, 0);
                    MessageBox.getInstance();
                    MessageBox.current().setCallback(pkt);
                    menu.pop();
                    break;
                }
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 786437:
                // The current target's entity id leads the packet, so ObjectManager must have a
                // current target when this entry is chosen.
                pkt.writeInt(ObjectManager.getCurrentTarget().entityId);
                pkt.writeInt(getType());
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 786439:
                menu.sendSelected();
                menu.pop();
                break;
            case 851971:
                pkt.writeByte(owner);
                pkt.writeInt(itemId);
                pkt.writeShort(slotId);
                pkt.writeByte(qty);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 851973:
                pkt.writeInt(getType());
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                break;
            case 1638406:
                // Leads with BoardScreen.pendingSlot, a static value set elsewhere, before the
                // cell's own fields.
                pkt.writeInt(BoardScreen.pendingSlot);
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                pkt.writeInt(itemId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            case 1638409:
                pkt.writeByte(owner);
                pkt.writeShort(slotId);
                pkt.writeInt(itemId);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                break;
            case 1966086: {
                pkt.writeShort(slotId);
                pkt.writeInt(itemId);
                pkt.writeByte(qty);
                pkt.writeByte(owner);
                menu.setSelectedCallback(pkt);
                menu.sendSelected();
                menu.pop();
                GameView.lockInput();
                // After sending, advances a guided step on the current screen: child 197 is
                // disabled, 198 is enabled and 199's text is replaced. All three must be
                // PlayerStatusSprite instances, or the casts throw.
                NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
                BaseSprite guide = (PlayerStatusSprite) screen.findChildById(197);
                BaseSprite nextGuide = (PlayerStatusSprite) screen.findChildById(198);
                ((PlayerStatusSprite) screen.findChildById(199)).text = "点击\u201c右软键\u201d关闭背包菜单";
                guide.enabled = false;
                nextGuide.enabled = true;
                break;
            }
            case 167837748: { // 售卖
                int shopIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                // On an empty cell nothing happens and the menu stays open.
                if (!selectedSlot.isEmptySlot(shopIdx)) {
                    // A tag of 1 blocks the sale, and the menu is left open in that case too.
                    if (selectedSlot.tags[shopIdx] == 1) {
                        MessageBox.show("此物品已绑定,不能售出!", "确定", "", 0, 0);
                        break;
                    }
                    ActionButton itemLabel = (ActionButton) GameContext.getInstance().getScreen(46).findChildById(129);
                    // The label is the border color in hex inside a markup prefix, followed by the
                    // description. For example, color 65280 gives "</#ff00>" before the text.
                    itemLabel.setText("</#" + Integer.toHexString(selectedSlot.borderColors[shopIdx]) + ">" + selectedSlot.descriptions[shopIdx]);
                    BoardScreen saleGrid = (BoardScreen) GameContext.getInstance().getScreen(46).findChildById(128);
                    // Only slot 0 of the sale grid is filled, and positions and tags are not
                    // copied.
                    saleGrid.itemIds[0] = selectedSlot.itemIds[shopIdx];
                    saleGrid.iconIds[0] = selectedSlot.iconIds[shopIdx];
                    saleGrid.counts[0] = selectedSlot.counts[shopIdx];
                    saleGrid.borderColors[0] = selectedSlot.borderColors[shopIdx];
                    saleGrid.underlayIcons[0] = selectedSlot.underlayIcons[shopIdx];
                    // DataIds keeps the chosen item for a later step. targetSlot is stored as a
                    // byte, so a cell index above 127 wraps; for example, 130 becomes -126.
                    DataIds.sellItemId = saleGrid.itemIds[0];
                    DataIds.sellCount = saleGrid.counts[0];
                    DataIds.targetOwner = selectedSlot.owner;
                    DataIds.targetSlot = (byte) shopIdx;
                    menu.pop();
                }
                break;
            }
            case 167837753: // 取消选择
                goBack();
                break;
            // Commands not listed leave the menu open.
            default:
                break;
        }
    }

    /**
     * Sends the command directly, without the menu. An empty cell (item id -1) sends nothing. The
     * owner is written here as a four-byte int, not as the single byte the menu packets use.
     */
    private void sendItemRequest(int command) {
        int slotIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
        if (selectedSlot.itemIds[slotIdx] != -1) {
            byte owner = selectedSlot.getOwner();
            Packet packet = new Packet((byte) 0);
            packet.writeInt(getType());
            packet.writeInt(owner);
            packet.writeShort(selectedSlot.positions[slotIdx]);
            packet.writeInt(selectedSlot.itemIds[slotIdx]);
            SocketClient.getInstance().sendCommand(command, packet);
            GameView.lockInput();
        }
    }

    /**
     * Closes only the action menu; the grid keeps its mode and cursor.
     */
    private void goBack() {
        menu.pop();
    }

    // 按当前界面打开物品操作菜单
    private void handleItemCommand() {
        // slotIdx is used only by case 37; the other cases recompute the same index.
        int slotIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
        // The action depends on the screen hosting this grid. Some screens open a ListMenu whose
        // entries later reach handleSelectAction; others send a request or change other screens at
        // once.
        switch (screen.screenId) {
            case 0: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (selectedSlot.itemIds[idx] != -1) {
                    // On screen 0 the menu depends on the grid's owner, and owners outside 0 to 3
                    // get no menu.
                    switch (selectedSlot.owner) {
                        case 0:
                            menu.show(MenuActionTable.bagWeaponLabels, MenuActionTable.bagWeaponCodes);
                            menu.open();
                            break;
                        case 1:
                        case 2:
                            menu.show(MenuActionTable.bagItemLabels, MenuActionTable.bagItemCodes);
                            menu.open();
                            break;
                        case 3:
                            menu.show(MenuActionTable.bagRejuvenateLabels, MenuActionTable.bagRejuvenateCodes);
                            menu.open();
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 1: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (!selectedSlot.isEmptySlot(idx)) {
                    menu.show(MenuActionTable.putUpLabels, MenuActionTable.putUpCodes);
                    menu.open();
                }
                break;
            }
            case 5: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (!selectedSlot.isEmptySlot(idx)) {
                    menu.show(MenuActionTable.putInLabels, MenuActionTable.putInCodes);
                    menu.open();
                }
                break;
            }
            case 9: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (!selectedSlot.isEmptySlot(idx)) {
                    menu.show(MenuActionTable.sellLabels, MenuActionTable.sellCodes);
                    menu.open();
                }
                break;
            }
            case 17:
                sendItemRequest(1048579);
                break;
            case 27: { // 发送物品
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                // The bound check comes before the empty check.
                if (selectedSlot.tags[idx] == 1) {
                    MessageBox.show("此物品已绑定,不能发送!", "确定", "", 0, 0);
                    break;
                }
                if (!selectedSlot.isEmptySlot(idx)) {
                    byte owner = selectedSlot.getOwner();
                    short slotId = selectedSlot.positions[idx];
                    int itemId = selectedSlot.itemIds[idx];
                    int iconId = selectedSlot.iconIds[idx];
                    // Clears the item id at the same index in the ItemListHandler panel grid
                    // selected by owner, which is where the item is taken from.
                    ItemListHandler.getInstance().panel.slots[owner].itemIds[idx] = -1;
                    NoviceScreen screen = GameContext.getInstance().getScreen(26);
                    BoardScreen panel = (BoardScreen) screen.findChildById(90);
                    int targetIdx = panel.slotAt(panel.selectedRow, panel.selectedColumn);
                    // Points rise by 10 only when the target cell was empty, so replacing an item
                    // adds nothing. For example, 20 becomes 30.
                    if (panel.itemIds[targetIdx] == -1) {
                        BoardScreen.packPoints += 10;
                    }
                    panel.iconIds[targetIdx] = iconId;
                    panel.itemIds[targetIdx] = itemId;
                    // The target keeps its own index as kind. The source owner and kind are kept
                    // in packOwners and packPositions under the same index.
                    panel.positions[targetIdx] = (short) targetIdx;
                    panel.counts[targetIdx] = selectedSlot.counts[idx];
                    panel.borderColors[targetIdx] = selectedSlot.borderColors[idx];
                    panel.underlayIcons[targetIdx] = selectedSlot.underlayIcons[idx];
                    BoardScreen.packOwners[targetIdx] = owner;
                    BoardScreen.packPositions[targetIdx] = slotId;
                    ActionButton coinBtn = (ActionButton) screen.findChildById(5);
                    coinBtn.setText("0</&<16><16>103></#ffff00>" + BoardScreen.packPoints + "</&<16><16>102></#ffff00>");
                    // Closes the current screen once the item has been placed.
                    GameContext.getInstance().popScreen();
                }
                break;
            }
            case 33: { // 物品链接发到聊天
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (!selectedSlot.isEmptySlot(idx)) {
                    short slotId = selectedSlot.positions[idx];
                    // Slot ids below 10 get a leading zero. Owner 1 with slot 7 gives "[1:07]",
                    // and slot 12 gives "[1:12]".
                    String prefix = "[" + selectedSlot.getOwner() + ":" + (slotId < 10 ? "0" + slotId : "" + slotId) + "]";
                    String chatMsg = ChatInput.text + prefix;
                    // The limit applies to the existing text plus the prefix. When it is exceeded,
                    // ChatInput.text is left unchanged.
                    if (chatMsg.length() > 30) {
                        MessageBox.show("聊天字数不能超过30个字!", "确定", "", 0, 0);
                        break;
                    }
                    ChatInput.text = chatMsg;
                    // Reopens whichever chat input is active with the new text, then closes this
                    // screen.
                    if (HudController.inputActive) {
                        HudController.openChatDialog(HudController.chatTargetName, HudController.chatTargetId);
                    } else {
                        ChatInput.show(ChatInput.formTitle, null, ChatInput.text);
                    }
                    GameContext.getInstance().popScreen();
                }
                break;
            }
            case 37:
                if (selectedSlot.itemIds[slotIdx] != -1) {
                    // The item id is stored before the check, so the confirm box raised with
                    // 167837715 can use it. When shortcutMode is false, the shortcut is sent at
                    // once.
                    ShortcutItemWidget.pendingSlot = selectedSlot.itemIds[slotIdx];
                    if (ShortcutItemWidget.shortcutMode) {
                        MessageBox.show("已有东西,还换吗?", "确定", "返回", 167837715, 0);
                        break;
                    }
                    BoardScreen.sendShortcut();
                }
                break;
            case 46:
                // Opens the mall menu without checking whether the cell is empty.
                menu.show(MenuActionTable.myMallLabels, MenuActionTable.myMallCodes);
                menu.open();
                break;
            case 55:
                sendItemRequest(1638404);
                break;
            case 56: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (selectedSlot.itemIds[idx] != -1) {
                    menu.show(MenuActionTable.inlayLabels, MenuActionTable.inlayCodes);
                    menu.open();
                }
                break;
            }
            case 57: {
                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                if (selectedSlot.itemIds[idx] != -1) {
                    menu.show(MenuActionTable.chooseLabels, MenuActionTable.chooseCodes);
                    menu.open();
                }
                break;
            }
            case 95: {
                NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
                BaseSprite guide = (PlayerStatusSprite) screen.findChildById(197);
                PlayerStatusSprite hint = (PlayerStatusSprite) screen.findChildById(199);
                // Acts only while guide child 197 is enabled; otherwise the key does nothing on
                // this screen. The hint text is set even when the cell is empty.
                if (guide.enabled) {
                    hint.text = "选择\u201c装备\u201d穿上刚获得的装备";
                    int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                    if (!selectedSlot.isEmptySlot(idx)) {
                        menu.showWithEnabled(MenuActionTable.bagEquipLabels, MenuActionTable.bagEquipCodes, MenuActionTable.bagEquipFlags);
                        menu.open();
                    }
                }
                break;
            }
            case 98: {
                NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
                BaseSprite guide = (PlayerStatusSprite) screen.findChildById(197);
                PlayerStatusSprite hint = (PlayerStatusSprite) screen.findChildById(199);
                // Same flow as screen 95, with a different hint.
                if (guide.enabled) {
                    hint.text = "选择\u201c装备\u201d穿上刚获得的坐骑";
                    int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                    if (!selectedSlot.isEmptySlot(idx)) {
                        menu.showWithEnabled(MenuActionTable.bagEquipLabels, MenuActionTable.bagEquipCodes, MenuActionTable.bagEquipFlags);
                        menu.open();
                    }
                }
                break;
            }
            case 226:
                sendItemRequest(1638421);
                break;
            default:
                break;
        }
    }

    @Override
    public final void handleKeys() {
        switch (mode) {
            case 0: // tab mode
                // Key 11 leaves this sprite, key 13 enters the grid at the grid's own current
                // cell, and keys 10 and 12 change tabs.
                if (consumeKey(11)) {
                    moveFocus(screen);
                    return;
                }
                if (consumeKey(13)) {
                    mode = 1;
                    selectedSlot.beginSelection();
                    selectedSlot.loadTooltip();
                    return;
                }
                if (consumeKey(10)) {
                    // Tab keys clamp instead of wrapping: at index 0, key 10 keeps 0, and at the
                    // last index, key 12 keeps the last.
                    --selectedIndex;
                    if (this.selectedIndex < 0) this.selectedIndex = 0;
                    setSelectedSlot(selectedIndex);
                    return;
                }
                if (consumeKey(12)) {
                    ++selectedIndex;
                    if (selectedIndex > slots.length - 1) {
                        selectedIndex = slots.length - 1;
                    }
                    setSelectedSlot(selectedIndex);
                }
                break;
            case 1: // grid mode
                // While an item is being moved, every key goes to the grid and none of the checks
                // below run.
                if (selectedSlot.moving) {
                    selectedSlot.moveCursor();
                    return;
                }
                if (consumeKey(11)) {
                    // row - 1
                    int newRow = selectedSlot.selectedRow - 1;
                    // Moving up from row 0 returns to tab mode and ends the grid's selection.
                    if (newRow < 0) {
                        mode = 0;
                        selectedSlot.endSelection();
                        return;
                    }
                    selectedSlot.selectedRow = newRow;
                    // Scrolls up one row when the cursor passes above the first visible row.
                    if (selectedSlot.selectedRow < selectedSlot.scrollRow) {
                        --selectedSlot.scrollRow;
                    }
                    selectedSlot.loadTooltip();
                } else if (consumeKey(13)) {
                    // row + 1
                    int newRow = selectedSlot.selectedRow + 1;
                    // Past the last row, or onto a -1 cell in the same column, focus leaves this
                    // sprite instead of moving the cursor.
                    if (newRow >= selectedSlot.rowCount) {
                        moveFocus(screen);
                        return;
                    }
                    if (selectedSlot.grid[newRow][selectedSlot.selectedColumn] == -1) {
                        moveFocus(screen);
                        return;
                    }
                    selectedSlot.selectedRow = newRow;
                    // With scrollRow 0 and 4 visible rows, reaching row 4 sets scrollRow to 1.
                    if (selectedSlot.selectedRow >= selectedSlot.scrollRow + selectedSlot.visibleRows) {
                        ++selectedSlot.scrollRow;
                    }
                    selectedSlot.loadTooltip();
                } else if (consumeKey(10)) {
                    // col - 1 (with wrap)
                    int newCol = selectedSlot.selectedColumn - 1;
                    if (newCol < 0) {
                        // The column wraps only when moveFocus returns false. For example, with
                        // 5 columns, column 0 goes to column 4.
                        if (moveFocus(screen)) {
                            return;
                        }
                        newCol = selectedSlot.columnCount - 1;
                        // On a partly filled row it stops at the last filled cell instead.
                        while (selectedSlot.grid[selectedSlot.selectedRow][newCol] == -1) {
                            --newCol;
                        }
                    }
                    selectedSlot.selectedColumn = newCol;
                    selectedSlot.loadTooltip();
                } else if (consumeKey(12)) {
                    // col + 1 (with wrap)
                    int newCol = selectedSlot.selectedColumn + 1;
                    // Past the last column, or onto a -1 cell, the cursor wraps to column 0, but
                    // only when moveFocus returns false.
                    if (newCol >= selectedSlot.columnCount) {
                        if (moveFocus(screen)) {
                            return;
                        }
                        newCol = 0;
                    }
                    if (selectedSlot.grid[selectedSlot.selectedRow][newCol] == -1) {
                        if (moveFocus(screen)) {
                            return;
                        }
                        newCol = 0;
                    }
                    selectedSlot.selectedColumn = newCol;
                    selectedSlot.loadTooltip();
                }

                // fire key → open action menu
                if (!consumeKey(14) && !consumeKey(17)) {
                    if (consumeKey(0)) {
                        switch (screen.screenId) {
                            case 0:
                            case 17:
                            case 27:
                            case 46:
                            case 55:
                            case 56:
                            case 57: {
                                int slotIdx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                                // Sends 393229 for a filled cell, with the same command and layout
                                // as the 393229 menu entry.
                                if (!selectedSlot.isEmptySlot(slotIdx)) {
                                    Packet pkt = new Packet((byte) 0);
                                    pkt.writeInt(getType());
                                    pkt.writeByte(selectedSlot.getOwner());
                                    pkt.writeShort(selectedSlot.positions[slotIdx]);
                                    SocketClient.getInstance().sendCommand(393229, pkt);
                                    GameView.lockInput();
                                }
                                break;
                            }
                            case 9: {
                                // Writes the cell index itself as the position, not
                                // positions[idx]. It also sends for an empty cell and needs a
                                // current target.
                                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                                Packet pkt = new Packet((byte) 0);
                                pkt.writeInt(ObjectManager.currentTarget.entityId);
                                pkt.writeInt(getType());
                                pkt.writeByte(selectedSlot.owner);
                                pkt.writeShort(idx);
                                SocketClient.getInstance().sendCommand(786437, pkt);
                                GameView.lockInput();
                                break;
                            }
                            case 37: {
                                Packet pkt = new Packet((byte) 0);
                                // Sends the owner and the item id; the item id is -1 for an empty
                                // cell.
                                int idx = selectedSlot.slotAt(selectedSlot.selectedRow, selectedSlot.selectedColumn);
                                pkt.writeByte(selectedSlot.owner);
                                pkt.writeInt(selectedSlot.itemIds[idx]);
                                SocketClient.getInstance().sendCommand(1376265, pkt);
                                GameView.lockInput();
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                handleItemCommand();
                break;
            default:
                break;
        }
    }

    /**
     * Sets the mode without touching the grid's selection or busy state.
     */
    public final void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public final void paint(CanvasPainter painter) {
        // 网格内容
        selectedSlot.paint(painter);
        // 标签行
        int selectedIdx = selectedIndex;
        short ox = this.posX;
        short oy = this.posY;
        for (int i = 0; i < slotCount; ++i) {
            // Tabs are spaced tabWidth + tabGap = 115 pixels apart, so the third tab (i = 2)
            // starts at posX + 230.
            int x = ox + (tabWidth + tabGap) * i;
            String text = slots[i].getCaption();
            if (selectedIdx == i) {
                drawTab(painter, text, x, oy, tabWidth, true);
            } else {
                drawTab(painter, text, x, oy, tabWidth, false);
            }
        }
    }

    @Override
    public final void onFocusLost(BaseSprite child) {
        // Only a child of type 8 is treated as a grid, and its cursor is reset to the column start
        // and the last row. Every other child just returns this sprite to tab mode.
        switch (child.getType()) {
            case 8: {
                BoardScreen grid = (BoardScreen) child;
                grid.resetColumn();
                grid.setSelectedRow(grid.rowCount - 1);
                break;
            }
            default:
                break;
        }
        // Applies to the selected grid, whichever child lost focus.
        selectedSlot.setBusy(false);
        mode = 0;
    }

    @Override
    public final void setTop(short y) {
        this.posY = y;
        // Moves every grid, not only the selected one, so a later tab switch shows the grid at the
        // same place.
        for (int i = 0; i < slots.length; i++) {
            slots[i].setTop(y);
        }
    }

    public final int getSlotCount() {
        return slotCount;
    }

    public final void setSelectedSlot(int idx) {
        // Changes neither selectedIndex, nor mode, nor the previous grid's state.
        selectedSlot = slots[idx];
    }

    @Override
    public final void paintMenu(CanvasPainter painter) {
        menu.draw(painter);
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final BoardScreen getSlot(int idx) {
        return slots[idx];
    }

    @Override
    public final void paintOverlay(CanvasPainter painter) {
        selectedSlot.paintOverlay(painter);
    }

    public final void loadTooltip() {
        selectedSlot.loadTooltip();
    }

    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    @Override
    protected final boolean isMenuOpen() {
        // While the action menu is open this sprite is busy, and keys go to handleMenuKeys.
        return menu.isOpen();
    }

    @Override
    public final void handleMenuKeys() {
        // The selection moves first on every call. Then key 14 or 17 runs the chosen entry, and
        // key 18 closes the menu.
        menu.moveSelection();
        if (consumeKey(14) || consumeKey(17)) {
            handleSelectAction();
            return;
        }
        if (consumeKey(18)) {
            goBack();
        }
    }

    @Override
    public final void tick() {
        // Ticks every grid, including the ones on hidden tabs.
        int len = slots.length;
        for (int i = 0; i < len; i++) {
            slots[i].tick();
        }
    }

    @Override
    protected final void handleTouch() {
        // The menu button runs the item command in either mode.
        if (GameView.isMenuButtonHit()) {
            handleItemCommand();
            return;
        }
        switch (mode) {
            case 0:
                // i is declared in case 0 and reused in case 1, because all cases share the
                // switch's scope.
                int i = 0;
                do {
                    // Once no tab was hit, tests the visible cells of the selected grid.
                    if (i >= slotCount) {
                        i = 0;
                        do {
                            if (i >= selectedSlot.visibleRows) return;
                            int j = 0;
                            do {
                                if (j >= selectedSlot.columnCount) break;
                                // Each cell's hit box is cellSize + 50 wide and rowGap + 50 high.
                                // With cellSize 20 and rowGap 10, the cell in visible row 1,
                                // column 2 spans posX + 140 to 210 and posY + 60 to 120.
                                if (GameView.consumeTouchIn(selectedSlot.posX + (BoardScreen.cellSize + 50) * j, selectedSlot.posY + (BoardScreen.rowGap + 50) * i, BoardScreen.cellSize + 50, BoardScreen.rowGap + 50)) {
                                    int slot = selectedSlot.slotAt(selectedSlot.scrollRow + i, j);
                                    // A hit on a cell that maps to -1 still ends the search, but
                                    // this sprite stays in tab mode.
                                    if (slot != -1) {
                                        selectedSlot.selectedRow = selectedSlot.scrollRow + i;
                                        selectedSlot.selectedColumn = j;
                                        mode = 1;
                                        selectedSlot.setBusy(true);
                                        selectedSlot.loadTooltip();
                                    }
                                    return;
                                }
                                ++j;
                            } while (true);
                            ++i;
                        } while (true);
                    }
                    // Tab boxes are tested before cells. Each is tabWidth by tabHeight, and they
                    // are 115 pixels apart.
                    if (GameView.consumeTouchIn(posX + (tabWidth + tabGap) * i, posY, tabWidth, tabHeight)) {
                        selectedIndex = i;
                        setSelectedSlot(selectedIndex);
                        return;
                    }
                    ++i;
                } while (true);
            case 1:
                i = 0;
                do {
                    if (i < slotCount) {
                        if (GameView.consumeTouchIn(posX + (tabWidth + tabGap) * i, posY, tabWidth, tabHeight)) {
                            selectedIndex = i;
                            mode = 0;
                            // busy is cleared on the old grid before setSelectedSlot replaces it.
                            selectedSlot.setBusy(false);
                            setSelectedSlot(selectedIndex);
                            return;
                        }
                    } else {
                        // Any other touch in grid mode goes to the grid's own handler.
                        selectedSlot.handleTouch();
                        return;
                    }
                    ++i;
                } while (true);
            default:
                break;
        }
    }

    @Override
    protected final void handleMenuTouch() {
        // A touch on a menu entry runs it. The right button becomes key 18, so it closes the menu
        // through handleMenuKeys.
        if (menu.isSelectedTouched()) {
            handleSelectAction();
        } else {
            if (GameView.isRightButtonHit()) {
                GameView.pressKey(18);
                return;
            }
            // Otherwise the menu handles the touch itself.
            menu.handleTouch();
        }
    }

    // 点击网格外的标签切换列表
    @Override
    public final void onFocusGained() {
        // A touch inside the grid keeps the same tab and returns to tab mode. A touch on a tab
        // switches to that tab. Any other touch leaves the state unchanged.
        if (GameView.consumeTouchIn(selectedSlot.posX, selectedSlot.posY, selectedSlot.width, selectedSlot.height)) {
            setSelectedSlot(selectedIndex);
            mode = 0;
            return;
        }
        for (int i = 0; i < slotCount; ++i) {
            if (GameView.consumeTouchIn(posX + (tabWidth + tabGap) * i, posY, tabWidth, tabHeight)) {
                selectedIndex = i;
                setSelectedSlot(selectedIndex);
                mode = 0;
                break;
            }
        }
    }

    @Override
    protected final void handleDrag() {
    }

    @Override
    protected final void handleRelease() {
    }
}
