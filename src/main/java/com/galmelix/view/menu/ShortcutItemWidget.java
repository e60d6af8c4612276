/*
 * A slot sprite whose key and touch actions depend on the screen id. It sends item and shortcut
 * commands through SocketClient, shows a confirmation box, opens its action menu, hands focus to a
 * backpack grid, or flips a GuildPanel page. Shortcut codes 105 to 120 are turned by
 * encodeShortcut into a row and column. The static fields carry state between screens: screen 37
 * stores the picked slot's code and occupancy, screen 34 stores selectedItemId, and sendShortcut
 * posts that id with a key's row and column. Most sends are followed by GameView.lockInput.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;

/**
 * Item or shortcut slot sprite whose behaviour is keyed by screen id. It owns a ListMenu for item
 * actions, which isMenuOpen reports while open.
 */
public final class ShortcutItemWidget extends
        BaseSprite {
    private int pageOffset;
    private int slotOffset;
    private int itemId;
    /**
     * Drawn by paint in place of the slot contents whenever it is not -1.
     */
    private int overrideIcon;
    private String name;
    private int iconIndex;
    /**
     * Read only on screen 30, where 0 draws the upgrade icon over the slot and 2 shades it.
     */
    private int mode;
    private short count;
    /**
     * Drawn centred on the slot by paintOverlay, on screen 30 only, while the slot is focused.
     */
    private String label;

    /**
     * Shortcut code of the slot most recently picked on screen 37.
     */
    private static short lastCode;

    /**
     * True when the slot chosen on screen 37 already held something, meaning its itemId was
     * non-zero.
     */
    public static boolean shortcutMode;

    /**
     * Row and column of lastCode as returned by encodeShortcut.
     */
    public static byte[] codes;

    // The item picked on screen 37 for the chosen key, sent by BoardScreen.sendShortcut.
    public static int pendingSlot;

    /**
     * Set from this slot's itemId on screen 34, and written as an int by sendShortcut.
     */
    public static int selectedItemId;

    public final void setIconIndex(int index) {
        this.iconIndex = index;
    }

    public final int getIconIndex() {
        return this.iconIndex;
    }

    public final void setCount(short count) {
        this.count = count;
    }

    public final short getCount() {
        return this.count;
    }

    public final void setPageOffset(int offset) {
        this.pageOffset = offset;
    }

    public final void setSlotOffset(int offset) {
        this.slotOffset = offset;
    }

    // 快捷键编号转为两字节编码(行, 列)
    private static byte[] encodeShortcut(short code) {
        // Both bytes start at 0, so a code outside 105 to 120 falls to row 0, column 0, the same
        // cell as 105. Worked values: 113 gives row 1, column 0, and 120 gives row 1, column 7.
        byte[] cell = new byte[2];
        switch (code) {
        default:
            break;
        case 105:
            cell[0] = 0;
            cell[1] = 0;
            break;
        case 106:
            cell[0] = 0;
            cell[1] = 1;
            break;
        case 107:
            cell[0] = 0;
            cell[1] = 2;
            break;
        case 108:
            cell[0] = 0;
            cell[1] = 3;
            break;
        case 109:
            cell[0] = 0;
            cell[1] = 4;
            break;
        case 110:
            cell[0] = 0;
            cell[1] = 5;
            break;
        case 111:
            cell[0] = 0;
            cell[1] = 6;
            break;
        case 112:
            cell[0] = 0;
            cell[1] = 7;
            break;
        case 113:
            cell[0] = 1;
            cell[1] = 0;
            break;
        case 114:
            cell[0] = 1;
            cell[1] = 1;
            break;
        case 115:
            cell[0] = 1;
            cell[1] = 2;
            break;
        case 116:
            cell[0] = 1;
            cell[1] = 3;
            break;
        case 117:
            cell[0] = 1;
            cell[1] = 4;
            break;
        case 118:
            cell[0] = 1;
            cell[1] = 5;
            break;
        case 119:
            cell[0] = 1;
            cell[1] = 6;
            break;
        case 120:
            cell[0] = 1;
            cell[1] = 7;
            break;
        }
        return cell;
    }

    public static void sendShortcut(short key) {
        // key is a shortcut code; its row and column go into the payload, not the code itself.
        byte[] codeBytes = encodeShortcut(key);
        Packet packet = new Packet((byte) 0);
        // Payload order: the constant 1, then row, column, and the int selectedItemId.
        packet.write(1);
        packet.write(codeBytes[0]);
        packet.write(codeBytes[1]);
        packet.writeInt(selectedItemId);
        SocketClient.getInstance().sendCommand(
                1376257, packet);
        // Input is locked after the command is queued.
        GameView.lockInput();
    }

    private void handleAction() {
        // Which action runs depends first on screenId and then, for screen 25, on this slot's
        // type. Screens not listed do nothing.
        switch (this.screen.screenId) {
        case 25:
            switch (getType()) {
            // Only a type-92 slot with a positive itemId sends 393247 with its item id; any other
            // slot on screen 25 returns without acting.
            case 92:
                if (this.itemId > 0) {
                    Packet packet = new Packet((byte) 0);
                    packet.writeInt(this.itemId);
                    SocketClient.getInstance().sendCommand(
                            393247,
                            packet);
                    GameView.lockInput();
                }
                return;
            default:
                return;
            }
        case 36:
            // An occupied slot asks before replacing, with a box that carries a packet holding
            // this slot's type as its callback. An empty slot sends the shortcut at once.
            if (this.itemId != 0) {
                Packet packet = new Packet((byte) 0);
                packet.write(getType());
                MessageBox.show("已有东西,还换吗?", "确定", "返回", 167837714, 0);
                
                MessageBox.getInstance();
                // The callback is attached after show, to the box that MessageBox.current returns.
                MessageBox box = MessageBox.current();
                box.setCallback(packet);
            } else {
                sendShortcut(getType());
            }
            break;
        case 37:// 快捷键界面
            // Records whether the picked slot was occupied before storing its code and row and
            // column for the later send.
            if (this.itemId != 0) {
                ShortcutItemWidget.shortcutMode = true;
            } else {
                ShortcutItemWidget.shortcutMode = false;
            }

            lastCode = this.getType();
            codes = encodeShortcut(lastCode);
            // This slot gives up focus before BackpackGrid child 121 takes it in mode 0, and the
            // bottom bar's right label is changed to a cancel label.
            setFocused(false, screen);
            BackpackGrid grid = ((BackpackGrid) this.screen
                    .findChildById(121));
            grid.setFocused(true, screen);
            grid.setMode(0x00);
            this.screen.bottomBar.setRightLabel("取消");
            break;
        case 30:
            // Screen 30 fills this slot's ListMenu with the skill labels and codes and opens it;
            // picks are then handled by handleSelection.
            menu.show(MenuActionTable.skillLabels, MenuActionTable.skillCodes);
            menu.open();
            break;
        case 34:
            // Keeps this slot's itemId for the later sendShortcut.
            SocketClient.getInstance().sendCommand(1376258);
            selectedItemId = this.itemId;
            break;
        }
    }

    @Override
    public final void handleKeys() {
        // A disabled slot ignores every key.
        if (enabled) {
            // Keys 10 to 13 move focus, 17 or 14 run handleAction, 16 acts only on screen 37, and
            // 0 acts per screen. Because || short-circuits, a key consumed earlier stops the later
            // consumeKey calls.
            if (this.consumeKey(10) || this.consumeKey(12) || consumeKey(11)
                    || consumeKey(13)) {
                this.moveFocus(this.screen);
            } else if (this.consumeKey(17)
                    || this.consumeKey(14)) {
                this.handleAction();
            } else if (this.consumeKey(16)) {
                switch (this.screen.screenId) {
                case 37:
                    // iconIndex 74 triggers a prompt to pick a shortcut. Otherwise this sends
                    // 1376263 with this slot's row and column.
                    if (this.iconIndex == 74) {
                        MessageBox.show("请选择一个快捷键", "确定", "",
                                0, 0);
                    } else {
                        byte[] code = encodeShortcut(this
                                .getType());
                        Packet packet = new Packet((byte) 0);
                        packet.write(code[0]);
                        packet.write(code[1]);
                        SocketClient.getInstance().sendCommand(
                                1376263, packet);
                        GameView.lockInput();
                    }
                    break;
                }
            } else if (this.consumeKey(0)) {
                // Key 0 on screen 25 sends 393247, and on screens 30, 36 and 37 it sends 1179651,
                // each with the item id. Screens 25, 36 and 37 need a positive itemId, while
                // screen 30 sends even for 0.
                switch (this.screen.screenId) {
                case 25:
                    if (itemId > 0) {
                        Packet packet = new Packet((byte) 0);
                        packet.writeInt(this.itemId);
                        SocketClient.getInstance().sendCommand(
                                393247,
                                packet);
                        GameView.lockInput();
                    }
                    break;
                case 30: {
                    Packet packet = new Packet((byte) 0);
                    packet.writeInt(this.itemId);
                    SocketClient.getInstance().sendCommand(
                            1179651,
                            packet);
                    GameView.lockInput();
                    break;
                }
                case 34:
                case 205: {
                    // 翻到下一页, 末页后回到首页
                    GuildPanel guildPanel = (GuildPanel) this.screen
                            .findChildById(102);
                    guildPanel.pageIndex++;
                    // With pageCount 3, index 2 becomes 3 and wraps to 0.
                    if (guildPanel.pageIndex > guildPanel.pageCount - 1) {
                        guildPanel.pageIndex = 0;
                    }
                    // The pager is refreshed once the index has settled.
                    guildPanel.pager.refresh();
                    break;
                }
                case 36:
                    if (itemId > 0) {
                        Packet packet = new Packet((byte) 0);
                        packet.writeInt(this.itemId);
                        SocketClient.getInstance().sendCommand(
                                1179651,
                                packet);
                        GameView.lockInput();
                    }
                    break;
                case 37:
                    if (itemId > 0) {
                        Packet packet = new Packet((byte) 0);
                        packet.writeInt(this.itemId);
                        SocketClient.getInstance().sendCommand(
                                1179651,
                                packet);
                        GameView.lockInput();
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final void paint(CanvasPainter painter) {
        // iconIndex -1 hides the slot entirely. Any overrideIcon other than -1 draws that icon
        // in place of the slot contents and the screen-30 overlays.
        if (this.enabled && this.iconIndex != -1) {
            if (this.overrideIcon != -1) {
                ItemPanel.drawIcon(painter, 0, this.overrideIcon, this.posX,
                        this.posY);
            } else {
                // drawSlot receives the whole sprite. Only screen 30 adds a second layer chosen by
                // mode.
                ItemPanel.drawSlot(painter, this);
                switch (this.screen.screenId) {

                case 30:
                    switch (this.mode) {
                    case 0:
                        DialogHelper.drawImage(painter, ImageAssets.upgradeIcon,
                                this.posX, this.posY, 20, 0);
                        break;
                    case 2:
                        ItemPanel.drawShade(painter, this.posX, this.posY,
                                this.width, this.height);
                        break;
                    }
                    break;
                }

            }

            // The focus frame is drawn last, over the slot or the override icon.
            if (this.isFocused()) {
                ItemPanel.drawFocusFrame(painter, this.posX, this.posY, this.width,
                        this.height);
            }
        }
    }

    @Override
    public final void paintOverlay(CanvasPainter painter) {
        if (this.isFocused()) {
            switch (this.screen.screenId) {

            case 30:
                // For example, posX 10 and width 40 centre the label at x 30.
                ItemPanel.drawLabel(painter, this.label, this.posX
                        + (this.width >> 1), this.posY
                        + (this.height >> 1));
                break;
            }
        }
    }

    @Override
    public final void onFocusLost(BaseSprite next) {
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void handleMenuKeys() {
        // The selection moves on every call before any key is tested. Keys 14 or 17 act on the
        // selected entry, and 18 closes the menu.
        this.menu.moveSelection();
        if (this.consumeKey(14) || consumeKey(17)) {
            this.handleSelection();
        } else if (this.consumeKey(18)) {
            this.closeMenu();
        }
    }

    @Override
    protected final void handleMenuTouch() {
        // A touch on the selected entry acts on it, a right-button hit closes the menu, and any
        // other touch is passed to the menu.
        if (this.menu.isSelectedTouched()) {
            this.handleSelection();
        } else if (GameView.isRightButtonHit()) {
            this.closeMenu();
        } else {
            this.menu.handleTouch();
        }
    }

    @Override
    protected final void handleTouch() {
        // A touch acts only when the menu button was hit, and runs the same handleAction as keys
        // 17 and 14.
        if (GameView.isMenuButtonHit()) {
            this.handleAction();
        }
    }

    @Override
    protected final void handleDrag() {
    }

    @Override
    protected final void handleRelease() {
    }

    public final void setOverrideIcon(int value) {
        this.overrideIcon = value;
    }

    public final void setItemId(int value) {
        this.itemId = value;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    @Override
    public final void paintMenu(CanvasPainter painter) {
        this.menu.draw(painter);
    }

    public final void setMode(int value) {
        this.mode = value;
    }


 // 关闭菜单
    private void closeMenu() {
        this.menu.pop();
    }

    @Override
    protected final boolean isMenuOpen() {
        return this.menu.isOpen();
    }

    /**
     * Both item commands attach this slot's itemId, send, then close the menu. 167837753 only
     * closes it. Any other command leaves the menu open.
     */
    private void handleSelection() {
        Packet packet = new Packet((byte) 0);
        // Both item commands write itemId into the shared packet before it is set as the selected
        // entry's callback and sent.
        switch (this.menu.getSelectedCommand()) {

        case 1179650: {
            packet.writeInt(this.itemId);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            closeMenu();
            break;
        }
        case 1179651:
            packet.writeInt(this.itemId);
            menu.setSelectedCallback(packet);
            menu.sendSelected();
            closeMenu();
            break;
        case 167837753:
            closeMenu();
            break;
        }

    }

    public ShortcutItemWidget(byte index, short x,
            short y, short width, short height, byte kind,
            NoviceScreen screen) {
        super(index, x, y, width, height, screen);
        // Both offsets start at 0, and the slot is marked focusable before init runs.
        this.pageOffset = 0;
        this.slotOffset = 0;

        // -1 means no override icon. iconIndex starts at 0 so the slot paints.
        this.overrideIcon = -1;
        this.iconIndex = 0;

        this.kind = kind;
        this.focusable = true;
        this.init();
        this.menu = new ListMenu();
    }

    @Override
    public final void onFocusGained() {
        // On screens 34 and 205, gaining focus shows this slot's name in GuildPanel child 102.
        // name stays null until setName is called.
        switch (this.screen.screenId) {
        case 34:
        case 205:
            ((GuildPanel) this.screen.findChildById(102)).setText(this.name);
            break;
        }
    }

}
