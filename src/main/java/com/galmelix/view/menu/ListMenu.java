/*
 * Keeps a stack of pop-up list menus and handles their drawing, key and touch selection, and the
 * sending of the chosen command. The outer instance owns visible and menuStack. show and
 * showWithEnabled build a fresh ListMenu that holds only items and layout and push it, and every
 * query, draw and input call works on the top of that stack. Pushing does not make the menu
 * visible, so open must be called before draw and the input methods act, and pop or close hide it
 * again once the stack is empty. Item positions are written during draw and read by the touch
 * checks, so touch tests use the positions from the last drawn frame.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;

public final class ListMenu {

    private boolean visible;
    // 菜单项列表
    private ByteQueue items = new ByteQueue();
    // 菜单栈（栈顶为当前显示的菜单）
    private ByteQueue menuStack = new ByteQueue();
    // 菜单左上角坐标
    private int originX = 0;
    // 菜单左上角坐标
    private int originY = 0;
    // 菜单的宽度
    private int menuWidth = 0;
    // 菜单的高度
    private int menuHeight = 0;
    // 每个菜单项的宽度
    private int itemWidth = 0;
    // 每个菜单项的高度
    private int itemHeight = 0;
    // 当前选择的菜单项
    private int selectedIndex;

    // 计算菜单的大小和位置
    private static void layoutMenu(ListMenu menu) {
        // Width pads the item width by 20, and each row takes itemHeight plus 5, with 24 more for
        // the frame. With 230x35 items and three rows this gives 250 by 144, and on a 480x320
        // screen the centred origin is (115, 88), since the shift applies after the subtraction.
        menu.menuWidth = menu.itemWidth + 20;
        menu.menuHeight = (menu.itemHeight + 5) * menu.items.size() + 24;

        menu.originX = GameView.screenWidth - menu.menuWidth >> 1;
        menu.originY = GameView.screenHeight - menu.menuHeight >> 1;
    }

    /**
     * 获取指定index处的菜单项的ID
     *
     * @param index
     * @return
     */
    public final int getCommandId(int index) {
        // Indexes the top menu's items, so index must be below its item count.
        ListMenu menu = (ListMenu) menuStack.peek();
        return ((MenuItem) menu.items.get(index)).commandId;
    }

    public final int getSelectedCommand() {
        return getCommandId(getSelectedIndex());
    }

    /**
     * 设置当前选中项的回调
     *
     * @param callback
     */
    public final void setSelectedCallback(Packet callback) {
        // Attaches callback to the selected item of the top menu. Unlike MessageBox.setCallback, the
        // packet is not reset here.
        ListMenu menu = (ListMenu) menuStack.peek();
        ((MenuItem) menu.items.get(menu.selectedIndex)).callback = callback;
    }

    public final void draw(CanvasPainter c) {
        if (!visible) {
            return;
        }
        // 绘制背景
        c.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // Draws the item panel under the menu only while the current screen has a touchable bottom
        // bar.
        NoviceScreen currentScreen = GameContext.getInstance().getCurrentScreen();
        if (currentScreen != null) {
            PageTextWidget bottomBar = currentScreen.getBottomBar();
            if (bottomBar != null && bottomBar.isTouchable()) {
                ItemPanel.draw(c);
            }
        }

        ListMenu menu = (ListMenu) menuStack.peek();
        // Returns with only the background drawn when visible is set but no menu has been pushed.
        if (menu == null) {
            return;
        }

        // 绘制菜单
        ItemPanel.drawFrame(c, 13,
                menu.originX, menu.originY,
                menu.menuWidth, menu.menuHeight);

        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.get(i);

            // 设置坐标
            item.x = menu.originX + 10;
            // Rows start 12 pixels below the frame top and step by itemHeight plus 5, so with
            // 35-pixel items row 2 sits at originY + 92.
            item.y = menu.originY + 12 + (menu.itemHeight + 5) * i;

            // 设置选择状态
            if (i == menu.selectedIndex) {
                item.selected = true;
            } else {
                item.selected = false;
            }

            // 画文字
            if (item.enabled) {
                // Enabled items get a highlight colour and a focus frame when selected; disabled
                // items are drawn only in a lighter or darker grey, with no frame.
                if (item.selected) {
                    c.setColorRgb(255, 249, 157);
                    c.drawText(item.label, item.x + (item.width >> 1), item.y,
                            17);
                    ItemPanel.drawFocusFrame(c, item.x, item.y, item.width,
                            item.height);
                } else {
                    c.setColorRgb(0xf3, 0x9d, 0x77);
                    c.drawText(item.label, item.x + (item.width >> 1), item.y,
                            17);
                }
            } else {
                if (item.selected) {
                    c.setColor(0xaaaaaa);
                    c.drawText(item.label, item.x + (item.width >> 1), item.y,
                            17);
                } else {
                    c.setColor(0x555555);
                    c.drawText(item.label, item.x + (item.width >> 1), item.y,
                            17);
                }
            }
        }

        currentScreen = GameContext.getInstance().getCurrentScreen();
        if (currentScreen != null && currentScreen.screenId == 21) {
            return;
        }
    }

    /**
     * 弹出给定名字的菜单条目
     *
     * @param itemNames
     * @param commandIDs
     */
    public final void show(String[] itemNames, int[] commandIDs) {
        //在弹出的菜单后加上返回按钮
        int itemNamesCount = itemNames.length;
        // Copies into new arrays one slot longer and leaves the callers' arrays as they are; with
        // empty inputs the menu still gets the single extra entry.
        String[] newItemNames = new String[itemNamesCount + 1];
        System.arraycopy(itemNames, 0, newItemNames, 0, itemNamesCount);
        System.arraycopy(itemNames, itemNamesCount, newItemNames,
                itemNamesCount + 1, itemNamesCount - itemNamesCount);
        newItemNames[itemNamesCount] = "返回";

        // commandIDs must be as long as itemNames, because the item loop reads one id for each
        // name.
        int commandIDcount = commandIDs.length;
        int[] newCommandIDs = new int[commandIDcount + 1];
        System.arraycopy(commandIDs, 0, newCommandIDs, 0, commandIDcount);
        System.arraycopy(commandIDs, commandIDcount, newCommandIDs,
                commandIDcount + 1, commandIDcount - commandIDcount);
        newCommandIDs[commandIDcount] = 167837753;

        int count = newItemNames.length;

        ListMenu menu = new ListMenu();

        for (int i = 0; i < count; i++) {
            MenuItem item = new MenuItem(this, newItemNames[i],
                    newCommandIDs[i]);
            menu.items.add(item);
            // Every item gets the fixed 230 by 35 size, and because the menu fields are set inside
            // the loop, layoutMenu sees them for any non-empty list.
            menu.itemWidth = 230;
            menu.itemHeight = 35;
            item.width = menu.itemWidth;
            item.height = menu.itemHeight;
        }

        layoutMenu(menu);
        menuStack.add(menu);
    }

    /**
     * 弹出给定名字的可启用/禁用的菜单条目
     *
     * @param itemNames
     * @param commandIDs
     * @param enabled
     */
    public final void showWithEnabled(String[] itemNames, int[] commandIDs,
            boolean[] enabled) {

        // Unlike show, this appends no extra entry, and commandIDs and enabled must each be at
        // least as long as itemNames. With no items the size fields stay 0, so layoutMenu gives a
        // 20 by 24 frame.
        int count = itemNames.length;

        ListMenu menu = new ListMenu();

        for (int i = 0; i < count; i++) {
            MenuItem item = new MenuItem(this, itemNames[i],
                    commandIDs[i], enabled[i]);

            menu.items.add(item);

            menu.itemWidth = 230;
            menu.itemHeight = 35;

            item.width = menu.itemWidth;
            item.height = menu.itemHeight;
        }
        layoutMenu(menu);
        menuStack.add(menu);
    }

    /**
     * 向上或者下移动当前的菜单焦点，超出菜单范围时循环到另一端。
     *
     * @return 菜单是否在显示
     */
    public final boolean moveSelection() {
        if (!visible) {
            return false;
        }

        ListMenu menu = (ListMenu) menuStack.peek();

        // Key 11 is checked first, so at most one step is taken per call. With three items, moving
        // up from 0 wraps to 2 and moving down from 2 wraps to 0.
        if (GameView.consumeKey(11)) {
            menu.selectedIndex--;

            if (menu.selectedIndex < 0) {
                menu.selectedIndex = menu.items.size() - 1;
            }
        } else if (GameView.consumeKey(13)) {
            menu.selectedIndex++;

            if (menu.selectedIndex > menu.items.size() - 1) {
                menu.selectedIndex = 0;
            }
        }

        // Returns true whenever the menu is visible, even when no key was consumed.
        return true;
    }

    public final void handleTouch() {
        if (!visible) {
            return;
        }

        ListMenu menu = (ListMenu) menuStack.peek();

        // The first item whose rectangle consumes the touch becomes selected, and the method
        // returns before the menu-button check.
        for (int i = 0; i < menu.items.size(); i++) {
            MenuItem item = (MenuItem) menu.items.get(i);

            if (GameView.consumeTouchIn(item.x, item.y, item.width,
                    item.height)) {
                menu.selectedIndex = i;

                return;
            }
        }

        // 没有点中菜单项时，按需模拟按键17
        if (GameView.isMenuButtonHit()) {
            GameView.pressKey(17);
        }
    }

    public final boolean isSelectedTouched() {
        if (!visible) {
            return false;
        }

        ListMenu menu = (ListMenu) menuStack.peek();
        // Tests only the selected item's rectangle, so a touch on any other row returns false
        // here.
        MenuItem item = (MenuItem) menu.items.get(menu.selectedIndex);

        if (GameView.consumeTouchIn(item.x, item.y, item.width,
                item.height)) {
            return true;
        }
        return false;
    }

    /**
     * 返回菜单是否正在显示
     *
     * @return 当前的菜单是否在显示
     */
    public final boolean isOpen() {
        return visible;
    }

    /**
     * 返回当前被选择的菜单的索引
     *
     * @return 当前的索引
     */
    public final int getSelectedIndex() {
        ListMenu menu = (ListMenu) menuStack.peek();
        return menu.selectedIndex;
    }

    /**
     * 返回是否启用当前选中的菜单项
     *
     * @return 是否启用当前选中的菜单项
     */
    public final boolean isSelectedEnabled() {
        ListMenu menu = (ListMenu) menuStack.peek();
        return ((MenuItem) menu.items.get(menu.selectedIndex)).enabled;
    }

    /**
     * 弹出菜单
     *
     */
    public final void open() {
        visible = true;
    }

    /**
     * 返回上一级菜单
     *
     * @return 菜单栈是否已空
     */
    public final boolean pop() {
        menuStack.pop();
        // Deeper levels keep the menu visible; it is hidden only when the last level is removed.
        if (menuStack.size() <= 0) {
            visible = false;
            return true;
        }
        return false;
    }

    /**
     * 关闭菜单
     *
     */
    public final void close() {
        // Drops every level at once, whereas pop removes only the top one.
        menuStack.clear();
        visible = false;
    }

    /**
     * 发送当前菜单索引对于的服务器处理通信包
     *
     */
    public final void sendSelected() {
        ListMenu menu = (ListMenu) menuStack.peek();
        int selectedCommandId = ((MenuItem) menu.items.get(menu.selectedIndex)).commandId;
        Packet selectedCallback = ((MenuItem) menu.items.get(menu.selectedIndex)).callback;
        // A callback attached through setSelectedCallback is sent along with the item's command
        // id; otherwise only the id is sent.
        if (selectedCallback == null) {
            SocketClient.getInstance().sendCommand(selectedCommandId);
        } else {
            SocketClient.getInstance().sendCommand(selectedCommandId, selectedCallback);
        }
        // Locks input after sending; the menu itself stays open and on the stack.
        GameView.lockInput();

    }
}
