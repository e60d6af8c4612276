/*
 * Implements a menu sprite that draws itself according to its type byte and turns key presses,
 * touches and pop-up menu picks into game actions. handleKeys and handleTouch send a confirm to
 * handleAction. handleAction switches first on the owning screen's id and then on getType(). From
 * there it sends server commands through SocketClient, loads UI layouts, opens forms or message
 * boxes, or fills and opens this button's ListMenu with label and code tables from
 * MenuActionTable. While that menu is open, handleMenuKeys and handleMenuTouch send a pick to
 * handleCommand, which acts on the selected code and then pops the menu. The checked field is
 * shared: the toggle actions flip it, the login actions read it, and paint draws it for type 7.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.login.LoginHandler;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.ChoiceItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.FormHolder;
import com.galmelix.userinterface.Placeholder;
import com.galmelix.userinterface.TextItem;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapView;
import com.galmelix.view.sprite.SpriteMath;

public final class ActionButton extends BaseSprite {
    private static long sequence = 0;
    private String label = "";
    private int offsetX = 0;
    private int offsetY = 0;
    private int frameIndex = 0;

    /**
     * Anchor passed to the drawing calls for types 0, 6 and 7. It is only set through setAnchor,
     * which maps the small codes 0, 1 and 2 to the values the painter takes.
     */
    private byte anchor;

    /**
     * On screen 21, zero means the slot has no role, so a confirm opens character creation; any
     * other value opens the role menu. handleCommand writes it as the role index for enter and
     * delete requests.
     */
    public int amount;
    private boolean selected = false;
    /**
     * Flipped by the type 67 actions on screens 20 and 220. The login actions read it to choose
     * the save-login flag, and paint picks the check-box image from it for type 7.
     */
    public boolean checked = false;

    /**
     * On screen 21 it is copied into the faction list's selectedIndex when creating a role. The
     * delete request writes it as a byte before the role index.
     */
    public byte slot;
    /**
     * The drawing kind that paint switches on and getKind returns. handleAction and onFocusGained
     * switch on getType() instead. setType can replace this field after construction without
     * changing focusable.
     */
    private byte type = 0;

    /**
     * Text box size for drawTextBlock and ItemPanel.drawPanel. It starts at the button size and
     * can be changed through setWidth and setHeight.
     */
    private int textWidth;
    private int textHeight;
    /**
     * Only built by setText while type is 6; paint draws it for type 6 and skips drawing when it
     * is still null.
     */
    private Image image;
    private String text = "";

    /**
     * Only types 5 and 7 take touch input. layout() runs before the list menu is created, so it
     * must not use menu.
     */
    public ActionButton(byte slot, short x, short y, short w, short h,
            NoviceScreen screen, byte type) {
        // Types other than 5 and 7 keep whatever focusable value the base class gives them.
        super(slot, x, y, w, h, screen);
        // the text is laid out in the button's own size
        this.textWidth = w;
        this.textHeight = h;
        this.type = type;
        switch (type) {
            case 5:
            case 7:
                focusable = true;
                break;
        }
        init();
        // Each button gets its own ListMenu. handleAction fills it with a label table and a
        // matching code table and opens it, and handleCommand reads the chosen code from it.
        menu = new ListMenu();
    }

    /**
     * Draws the large focus image with its top-left at x, y, then draws this button's text centred
     * horizontally on it. Anchor 17 is the value setAnchor gives for code 1. Horizontal position
     * example: a button image 120 wide at x 40 puts the text centre at 160. The sizes come from
     * largeButton1 while the drawn image is focusButtonLarge.
     */
    private void drawLabel(CanvasPainter g, int x, int y) {
        com.galmelix.markup.DialogHelper.resetClip(g);
        g.drawAligned(ImageAssets.focusButtonLarge, x, y, 0);
        int tx = x + (ImageAssets.largeButton1.getWidth() >> 1);
        // Subtraction binds tighter than the shift, so this is y + (buttonHeight - lineHeight) /
        // 2. For example, a height of 40 and a lineHeight of 16 give y + 12.
        int ty = y + (ImageAssets.largeButton1.getHeight() - GameView.lineHeight >> 1);
        com.galmelix.markup.DialogHelper.drawTextBlock(g, text, tx, ty, textWidth, textHeight,
                17);
    }

    /**
     * Draws the label box at the peer's position but with this button's text. paint uses it on
     * screens 6, 7 and 8 with the peer ids 94, 96 and 95.
     */
    private void drawPeer(CanvasPainter g, ActionButton peer) {
        drawLabel(g, peer.posX, peer.posY);
    }

    /**
     * Builds the registration form: four text fields limited by the same 15 argument, three
     * empty-field warnings, one mismatch warning, and confirm and back buttons. Items are added in
     * the order they appear. Every item is handed to RegisterButtonHandler, so checking the input
     * and sending it happen there, not here. The super-password field has no warning of its own.
     */
    public static void showRegisterDialog() {
        FormHolder form = new FormHolder("用户注册");

        TextItem nameField = new TextItem("用户名", "", 15, 0);
        TextItem passwordField = new TextItem("游戏密码", "", 15, 0);
        TextItem confirmField = new TextItem("确认密码", "", 15, 0);
        TextItem superPasswordField = new TextItem("超级密码", "", 15, 0);

        DialogHelper emptyNameWarning = new DialogHelper("警告", "用户名不能为空",
                Placeholder.EMPTY);

        DialogHelper emptyPasswordWarning = new DialogHelper("警告", "游戏密码不能为空",
                Placeholder.EMPTY);
        DialogHelper emptyConfirmWarning = new DialogHelper("警告", "确认密码不能为空",
                Placeholder.EMPTY);
        DialogHelper mismatchWarning = new DialogHelper("警告", "游戏密码与确认密码不一致",
                Placeholder.EMPTY);
        ButtonItem okButton = new ButtonItem("确认", 0, 0);
        ButtonItem backButton = new ButtonItem("返回", 1, 1);

        form.addFormItem(nameField);
        form.addFormItem(passwordField);
        form.addFormItem(confirmField);
        form.addFormItem(superPasswordField);
        form.addFormItem(okButton);
        form.addFormItem(backButton);
        form.setDataHandler(new RegisterButtonHandler(okButton, nameField,
                emptyNameWarning, passwordField, emptyPasswordWarning,
                confirmField,
                emptyConfirmWarning, mismatchWarning, superPasswordField,
                backButton));
        FormHolder.launchUIActivity();
    }

    /**
     * Dispatches a confirm press first by the id of the owning screen, then by getType().
     * The casts below assume each looked-up child id has the stated class on that screen. Unlisted
     * screen or action ids do nothing.
     */
    private void handleAction() {
        // Reused across branches as a screen child, a screen or a Packet. Each branch casts it
        // back to the type it just stored.
        Object parent;
        switch (screen.screenId) {
            // Screens 24 and 16 first require an item in the board's selected cell; the board is
            // child 93. Only types 74 and 75 send anything once a cell is filled.
            case 24:
            case 16:
                parent = (BoardScreen) screen
                        .findChildById(93);
                if (((BoardScreen) parent).isEmptySlot(((BoardScreen) parent)
                        .slotAt(((BoardScreen) parent).selectedRow,
                                ((BoardScreen) parent).selectedColumn))) {
                    MessageBox.show("请放上物品", "确定", "", 0, 0);
                } else {
                    switch (getType()) {
                        case 74:
                            SocketClient.getInstance()
                                    .sendCommand(1048583);
                            GameView.lockInput();
                            break;

                        case 75:
                            SocketClient.getInstance()
                                    .sendCommand(1048585);
                            GameView.lockInput();
                            break;
                    }
                }
                break;

            // Screen 20 groups the account actions: network settings, login, register, change
            // password, a disabled feature and the save-login check box.
            case 20:
                switch (getType()) {
                    case 56:
                        LayoutLoader.getInstance().loadLayout("ui/dat/net.ui",
                                103, true, "ui/dat/net.dat");
                        break;
                    case 53:
                        parent = GameContext
                                .getInstance().getCurrentScreen();

                        // Children 51 and 52 of the current screen must be TaskHelper text fields
                        // holding the account and password. Child 67 must be an ActionButton check
                        // box.
                        String account = ((TaskHelper) ((NoviceScreen) parent)
                                .findChildById(51)).getText();
                        String password = ((TaskHelper) ((NoviceScreen) parent)
                                .findChildById(52)).getText();
                        ActionButton saveLoginCheckBox = (ActionButton) ((NoviceScreen) parent)
                                .findChildById(67);
                        GameView.lockInput();
                        // The login info and save flag are stored right after the login thread
                        // starts, before any result is known, so they hold the typed values even
                        // if login later fails.
                        LoginHandler.startLoginThread(account, password,
                                "2.0.0.0");
                        // Slots 0 and 1 of the login info get the account and password as typed.
                        // The save flag follows the checked state of the check box with id 67.
                        GameView
                                .setLoginInfo(0,
                                        account);
                        GameView
                                .setLoginInfo(1,
                                        password);
                        if (saveLoginCheckBox.checked) {
                            GameView.setSaveLogin(1);
                        } else
                            GameView.setSaveLogin(0);
                        break;
                    case 54:
                        // With no stored account the register form opens at once. Otherwise a
                        // confirm box appears whose first button carries code 167837750. A null
                        // stored account also takes the confirm path, because "".equals(null) is
                        // false.
                        if ("".equals(GameView
                                .getLoginInfo(0)))
                            ActionButton.showRegisterDialog();
                        else {
                            MessageBox.show(
                                    "注册新账号会清除已有账号数据，是否继续？", "确定",
                                    "取消", 167837750, 0);
                        }
                        break;
                    case 55:
                        // The change-password form pairs an unlabelled old-password field with a
                        // choice between two password types. Validation and sending are left to
                        // ModifyPasswordListener, the same way as the register form.
                        FormHolder form = new FormHolder("修改密码");

                        TextItem accountField = new TextItem("用户名", "", 15, 0);
                        ChoiceItem passwordTypeChoice = new ChoiceItem(
                                "请选择密码类型",
                                new String[] {"原密码", "超级密码"});
                        TextItem oldPasswordField = new TextItem(null, "", 15,
                                0);
                        TextItem newPasswordField = new TextItem("请输入新密码", "",
                                15, 0);

                        DialogHelper emptyNameWarning = new DialogHelper(
                                "警告", "用户名不能为空",
                                Placeholder.EMPTY);
                        DialogHelper emptyOldPasswordWarning = new DialogHelper(
                                "警告", "原密码不能为空",
                                Placeholder.EMPTY);
                        DialogHelper emptyNewPasswordWarning = new DialogHelper(
                                "警告", "新密码不能为空",
                                Placeholder.EMPTY);
                        ButtonItem okButton = new ButtonItem("确认", 0, 0);
                        ButtonItem backButton = new ButtonItem("返回", 1, 1);

                        form.addFormItem(accountField);
                        form.addFormItem(passwordTypeChoice);
                        form.addFormItem(oldPasswordField);
                        form.addFormItem(newPasswordField);
                        form.addFormItem(okButton);
                        form.addFormItem(backButton);
                        form.setDataHandler(new ModifyPasswordListener(
                                okButton, accountField, emptyNameWarning,
                                oldPasswordField, emptyOldPasswordWarning,
                                newPasswordField, emptyNewPasswordWarning,
                                passwordTypeChoice, backButton));
                        FormHolder.launchUIActivity();
                        break;
                    case 57:
                        MessageBox.show("此功能暂未开放", "确定", null, 0, 0);
                        break;
                    case 67:
                        // Toggles the check box. Type 7 buttons draw the selected image while
                        // checked is true.
                        checked = checked ? false : true;
                }
                break;
            // Reads the text from child 122 of screen 51, fetched through GameContext rather than
            // this.screen. It writes that text, then the role and server ids, in that order.
            case 51:
                switch (getType()) {
                    case 127: {
                        parent = new Packet((byte) 0);
                        BaseSprite control = GameContext.getInstance().getScreen(51).findChildById(122);
                        ((Packet) parent).write(((TaskHelper) control).getText());
                        ((Packet) parent).write(com.galmelix.dispatch.DataIds.roleId);
                        ((Packet) parent).write(com.galmelix.dispatch.DataIds.serverId);
                        SocketClient.getInstance().sendCommand(
                                1441810, (Packet) parent);
                        GameView.lockInput();
                        break;
                    }
                }
                break;
            // Every type on screen 48 opens the same faction map menu, whose picks come back
            // through handleCommand.
            case 48:
                this.menu.show(MenuActionTable.factionMapLabels,
                        MenuActionTable.factionMapCodes);
                this.menu.open();
                break;

            // Types 167 and 166 send the same command.
            case 69:
                switch (getType()) {
                    case 167:
                        SocketClient.getInstance()
                                .sendCommand(1703937);
                        GameView.lockInput();
                        break;

                    case 166:
                        SocketClient.getInstance()
                                .sendCommand(1703937);
                        GameView.lockInput();
                        break;
                }
                break;

            case 26:
                switch (getType()) {
                    case 87:
                        this.menu
                                .show(MenuActionTable.mailFriendLabels,
                                        MenuActionTable.mailFriendCodes);
                        this.menu.open();
                        break;
                    case 88:
                    case 89:
                    case 91:
                        this.menu
                                .show(MenuActionTable.mailEditLabels,
                                        MenuActionTable.mailEditCodes);
                        this.menu.open();
                        break;
                }
                break;
            // These two commands are also sent by the menu codes 167837703 and 167837704 in
            // handleCommand.
            case 25:
                switch (getType()) {
                    case 77:
                        SocketClient.getInstance().sendCommand(393232);
                        GameView.lockInput();
                        break;

                    case 78:
                        SocketClient.getInstance().sendCommand(393231);
                        GameView.lockInput();
                        break;
                }
                break;
            case 31:
                switch (getType()) {
                    case 91:
                        this.menu
                                .show(MenuActionTable.mailReceiveLabels,
                                        MenuActionTable.mailReceiveCodes);
                        this.menu.open();
                        break;
                }
                break;
            // Each type sends command 1441793 with a leading 1 and a second value that counts up
            // by type: 187 to 191 give 0 to 4 and 207 gives 5. For example, type 189 writes 1 then
            // 2.
            case 201:
                switch (getType()) {
                    case 187:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(0);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;

                    case 188:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(1);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 189:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(2);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 190:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(3);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 191:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(4);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);

                        GameView.lockInput();
                        break;
                    case 207:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(1);
                        ((Packet) parent).write(5);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);

                        GameView.lockInput();
                        break;
                }
                break;
            // Sends the content of text list 150 followed by the first item id of board 147, so
            // that board's itemIds must hold at least one entry.
            case 53:
                switch (getType()) {
                    case 149:
                        parent = (TextList) screen
                                .findChildById(150);
                        BoardScreen board = (BoardScreen) screen
                                .findChildById(147);
                        Packet packet = new Packet((byte) 0);
                        packet.write(((TextList) parent).getContent());
                        packet.writeInt(board.itemIds[0]);

                        SocketClient.getInstance().sendCommand(1638405,
                                packet);
                        GameView.lockInput();
                        break;
                }
                break;
            // Same flow as the screen 20 login, with two differences. The account gets the "dl_"
            // prefix and the quick-login thread also receives the platform and device id. The
            // prefixed account is what gets stored in login slot 0.
            case 220:
                switch (this.getType()) {
                    case 67:
                        checked = checked ? false : true;
                        break;
                    case 53:
                        parent = GameContext
                                .getInstance().getCurrentScreen();

                        String account = "dl_" + ((TaskHelper) ((NoviceScreen) parent)
                                .findChildById(51)).getText();
                        String password = ((TaskHelper) ((NoviceScreen) parent)
                                .findChildById(52)).getText();
                        ActionButton saveLoginCheckBox = (ActionButton) ((NoviceScreen) parent)
                                .findChildById(67);
                        GameView.lockInput();
                        LoginHandler.startQuickLoginThread(account,
                                password, GameView.platform,
                                "2.0.0.0", GameView.deviceId);
                        GameView
                                .setLoginInfo(0,
                                        account);
                        GameView
                                .setLoginInfo(1,
                                        password);
                        if (saveLoginCheckBox.checked) {
                            GameView.setSaveLogin(1);
                        } else
                            GameView.setSaveLogin(0);
                        break;
                }
                break;
            // Unlike most requests here, this one sends without calling lockInput.
            case 104:
                switch (getType()) {
                    case 220:
                        SocketClient.getInstance().sendCommand(2031625);
                        break;
                }
                break;
            case 219:
                switch (getType()) {
                    case 214:
                        LayoutLoader.getInstance().loadLayout("ui/dat/net.ui",
                                103, true, "ui/dat/net.dat");
                        break;
                    case 215:
                        LayoutLoader.getInstance().loadLayout("ui/dat/key.ui",
                                218, true, "ui/dat/key.dat");
                        break;
                }
                break;
            // Types 182, 184, 185 and 186 send command 1441793 with a first value of 0, 2, 3 or 4
            // and a second value of -1. Type 183 instead loads the layout for screen 201, whose
            // buttons send the same command with a leading 1.
            case 200:
                switch (getType()) {
                    case 186:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(4);
                        ((Packet) parent).write(-1);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 185:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(3);
                        ((Packet) parent).write(-1);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 184:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(2);
                        ((Packet) parent).write(-1);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                        break;
                    case 183:
                        LayoutLoader.getInstance().loadLayout("ui/dat/auction_2.ui",
                                201, true, "ui/dat/auction_2.dat");
                        break;
                    case 182:
                        parent = new Packet((byte) 0);
                        ((Packet) parent).write(0);
                        ((Packet) parent).write(-1);
                        SocketClient.getInstance().sendCommand(
                                1441793, (Packet) parent);
                        GameView.lockInput();
                }
                break;
            case 202:
                switch (getType()) {
                    case 195:
                        SocketClient.getInstance().sendCommand(1441812);
                        GameView.lockInput();
                        break;
                    case 196:
                        SocketClient.getInstance().sendCommand(1441813);
                        GameView.lockInput();
                        break;
                }
                break;
            // The selected index is offset by 4 before being cast to a byte. For example, index 6
            // sends 2, while an index below 4 sends a negative value.
            case 59:
                parent = GameContext.getInstance()
                        .getCurrentScreen();
                int choice = ((NoviceScreen) parent).selectedIndex - 4;
                parent = new Packet((byte) 0);
                ((Packet) parent).write((byte) choice);
                SocketClient.getInstance().sendCommand(1769474, (Packet) parent);
                break;

            // The layout must be loaded before getScreen(22) is looked up, because the faction
            // list (child 60) is read from that screen. Its selection is preset from this button's
            // slot.
            case 21:
                if (amount == 0) {
                    LayoutLoader.getInstance().loadLayout("ui/dat/newPlayer_5800.ui",
                            22, true,
                            "ui/dat/newPlayer_5800.dat");
                    TextList factionList = (TextList) GameContext.getInstance()
                            .getScreen(22).findChildById(60);
                    factionList.selectedIndex = slot;
                } else {
                    this.menu
                            .show(MenuActionTable.roleSelectLabels,
                                    MenuActionTable.roleSelectCodes);
                    this.menu.open();
                }
                break;
            case 79:
                // build the character creation request from the chosen attributes
                NoviceScreen noviceScreen = GameContext
                        .getInstance().getCurrentScreen();
                TextList factionList = (TextList) noviceScreen
                        .findChildById(60);
                TextList hairList = (TextList) noviceScreen
                        .findChildById(61);
                TextList bodyList = (TextList) noviceScreen
                        .findChildById(59);
                TextList faceList = (TextList) noviceScreen
                        .findChildById(62);

                // All four lists must be TextLists on the current screen; getValue gives the
                // chosen entry for each.
                int faction = factionList.getValue();
                int hair = hairList.getValue();
                int body = bodyList.getValue();
                int face = faceList.getValue();
                // Each code comes from one part type with the chosen faction and body. Part 3
                // is computed with a zero id, and part 2 with a zero last argument.
                int hairCode = SpriteMath.partCode(1,
                        hair, faction, body);
                int part3Code = SpriteMath.partCode(3,
                        0, faction, body);
                int faceCode = SpriteMath.partCode(0,
                        face, faction, body);
                int bodyCode = SpriteMath.partCode(2, body,
                        faction, 0);
                String savedAccount = GameView.getLoginInfo(0);
                String savedPassword = GameView.getLoginInfo(1);
                String deviceToken = GameView.getLoginInfo(3);
                // Field order matters to the receiver. It is: version, platform, screen size,
                // account, password, token, account again, faction, body, then four pairs of a
                // byte tag and an int code. The tags appear in the order 2, 0, 1, 3.
                Packet createMessage = new Packet((byte) 0);
                createMessage.write("2.0.0.0");
                createMessage.write(GameView.platform);
                createMessage.writeInt(GameView.screenWidth);
                createMessage.writeInt(GameView.screenHeight);
                createMessage.write(savedAccount);
                createMessage.write(savedPassword);
                createMessage.write(deviceToken);
                createMessage.write(savedAccount);
                createMessage.write(faction);
                createMessage.write(body);
                createMessage.write((byte) 2);
                createMessage.writeInt(hairCode);
                createMessage.write((byte) 0);
                createMessage.writeInt(part3Code);
                createMessage.write((byte) 1);
                createMessage.writeInt(faceCode);
                createMessage.write((byte) 3);
                createMessage.writeInt(bodyCode);

                // The connection is opened before the create request is sent. Afterwards the
                // creation screen is popped and both GameView and GameFlow switch to mode 14, the
                // same sequence that entering with an existing role uses.
                SocketClient.getInstance().connect();
                SocketClient.getInstance().sendCommand(131081,
                        createMessage);
                GameContext.getInstance().popScreen();
                GameView.setScreenMode(14);
                GameFlow.setMode(14);
                break;
        }
    }


    /**
     * Draws nothing unless focused. Style 10 gets the large label drawn over the button; every
     * other style gets a focus frame of the button's own size.
     */
    private void drawOverlay(CanvasPainter g) {
        if (isFocused()) {
            short sx = this.posX;
            short sy = this.posY;
            short sw = this.width;
            short sh = this.height;
            if (this.style == 10) {
                drawLabel(g, sx, sy);
            } else {
                ItemPanel.drawFocusFrame(g, sx, sy, sw, sh);
            }
        }
    }

    /**
     * Acts on the code picked in this button's ListMenu. Codes not listed do nothing. Every path
     * ends at the menu.pop() after the switch.
     */
    private void handleCommand() {
        int command = this.menu.getSelectedCommand();
        switch (command) {
            // Enters the game with the role index in amount and the token from login slot 3. It
            // stores the index as a string in slot 6 and writes the saved login info only when
            // loadSaveLogin returns 1.
            case 131077:
                int roleIndex = this.amount;
                String token = GameView.getLoginInfo(3);
                Packet loginPacket = new Packet((byte) 0);
                loginPacket.writeInt(roleIndex);
                loginPacket.write(token);
                SocketClient.getInstance().sendCommand(131077, loginPacket);
                GameContext.getInstance().popScreen();
                GameView.setScreenMode(14);
                GameFlow.setMode(14);
                GameView.setLoginInfo(6, String.valueOf(roleIndex));
                if (GameView.loadSaveLogin() == 1) {
                    GameView.saveLoginInfo();
                }
                break;

            // Builds the delete request from slot and amount but does not send it. The request is
            // attached to a confirm box whose second button carries 131078, so sending depends on
            // that box.
            case 131078:
                byte page = this.slot;
                int roleToDelete = this.amount;
                Packet deleteReq = new Packet((byte) 0);
                deleteReq.write(page);
                deleteReq.writeInt(roleToDelete);
                MessageBox.show("您确定要删除吗?", "取消", "确定", 0, 131078);
                MessageBox.getInstance();
                MessageBox.current().setCallback(deleteReq);
                break;

            // Sends the index MapView reports as selected, then resets the HUD menus before
            // locking input.
            case 196613:
                Packet mapPacket = new Packet((byte) 0);
                int mapIndex = com.galmelix.view.map.MapView.getInstance().getSelected();
                mapPacket.writeInt(mapIndex);
                SocketClient.getInstance().sendCommand(command, mapPacket);
                HudController.resetMenus();
                GameView.lockInput();
                break;

            // Both codes write the selected mail's id as the menu callback before sendSelected, so
            // the id must be set first.
            case 589838:
            case 589845:
                Packet callback = new Packet((byte) 0);
                int playerId = BoardScreen.getSelectedMailId();
                callback.writeInt(playerId);
                menu.setSelectedCallback(callback);
                menu.sendSelected();
                break;

            case 1572866:
                SocketClient.getInstance().sendCommand(command);
                GameView.lockInput();
                break;

            case 589848:
                menu.sendSelected();
                break;

            case 167837729:
                com.galmelix.view.map.MapView.getInstance().moveToStart();
                break;

            case 167837730:
                com.galmelix.view.map.MapView.getInstance().moveToNext();
                break;

            case 167837704:
                SocketClient.getInstance()
                        .sendCommand(393231);
                break;

            case 167837703:
                SocketClient.getInstance()
                        .sendCommand(393232);
                break;

            case 167837753:
                this.resetState();
                break;
        }
        this.menu.pop();
    }


    private void resetState() {
        this.menu.pop();
    }

    /**
     * Runs while the menu is closed. The four keys 10 to 13 are combined with the
     * non-short-circuit | so all of them are consumed in one pass; with || a later key would stay
     * pending. Confirm uses || so key 17 is left alone when key 14 was pressed.
     */
    @Override
    public final void handleKeys() {
        this.menu.moveSelection();
        if (this.consumeKey(11) | this.consumeKey(13)
                | this.consumeKey(10) | this.consumeKey(12)) {
            int keycode = ActionButton.keyCode;
            // On screen 48 the key goes to the map view; on every other screen it moves focus
            // among the screen's children.
            switch (screen.screenId) {
                case 48:
                    com.galmelix.view.map.MapView.getInstance().onKeyPressed(
                            keycode);
                    break;
                default:
                    moveFocus(screen);
            }
        } else if (this.consumeKey(14) || this.consumeKey(17)) {
            this.handleAction();
        }
    }

    /**
     * Changes only the drawing kind. focusable stays as the constructor set it, and no image is
     * built for type 6 until the next setText.
     */
    @Override
    public final void setType(byte type) {
        this.type = type;
    }

    public final void setWidth(int width) {
        this.textWidth = width;
    }

    /**
     * Type 0 draws plain text, type 5 a panel or a screen-specific view, type 6 a rendered text
     * image, and type 7 a check box. Any other type draws nothing.
     */
    @Override
    public final void paint(CanvasPainter g) {
        switch (this.type) {
            case 0:
                com.galmelix.markup.DialogHelper.drawTextBlock(g, text, posX, posY, textWidth, textHeight, anchor);
                break;
            case 5:
                switch (this.screen.screenId) {
                    default:
                        ItemPanel.drawPanel(g, this.style, this.textWidth, this.textHeight, this.text, posX,
                                posY, width, height);
                        drawOverlay(g);
                        break;
                    // Screens 8, 6 and 7 draw a peer's label instead of the focus overlay, so
                    // focus is not shown on the button itself there.
                    case 8:
                        ItemPanel.drawPanel(g, this.style, this.textWidth, this.textHeight, this.text, posX,
                                posY, width, height);
                        drawPeer(g, (ActionButton) this.screen
                                .findChildById(95));
                        break;
                    case 6:
                        ItemPanel.drawPanel(g, this.style, this.textWidth, this.textHeight, this.text, posX,
                                posY, width, height);
                        drawPeer(g, (ActionButton) this.screen
                                .findChildById(94));
                        break;
                    case 7:
                        ItemPanel.drawPanel(g, this.style, this.textWidth, this.textHeight, this.text, posX,
                                posY, width, height);
                        drawPeer(g, (ActionButton) this.screen
                                .findChildById(96));
                        break;
                    // Screen 217 draws only wrapped text centred across the button width, with no
                    // panel behind it.
                    case 217:
                        g.setColor(16775581);
                        com.galmelix.markup.DialogHelper
                                .drawWrappedText(
                                        g,
                                        "请确认联网方式和您手机设置一致，CMNET和联通用户请选择GPRS！",
                                        (posX + (width >> 1)), posY, width,
                                        17);
                        break;
                    case 48:
                        MapView.getInstance().paint(g);
                        break;
                }
                break;
            case 6:
                if (this.image != null) {
                    com.galmelix.markup.DialogHelper.resetClip(g);
                    g.drawAligned(this.image, posX, posY, anchor);
                }
                drawOverlay(g);
                break;
            // The label image goes at the button position, but the box image goes at the fixed x
            // 352, five pixels higher.
            case 7:
                Image checkBoxImage = this.checked ? ImageAssets.selectedButton : ImageAssets.selectButton;
                g.drawAligned(ImageAssets.savePassword, posX, posY, anchor);
                g.drawAligned(checkBoxImage, 352, posY - 5, anchor);
                // Two rectangles one pixel apart form a two-pixel frame. Example: a label 100 wide
                // and a box 20 wide give an inner width of 127 and an outer width of 129, starting
                // one pixel left and up.
                if (isFocused()) {
                    g.setColor(16775581);
                    g.strokeRect(posX, posY - 5, (ImageAssets.savePassword
                            .getWidth() + ImageAssets.selectedButton.getWidth() + 8) - 1,
                            (ImageAssets.selectedButton.getHeight() - 1));
                    g.strokeRect(posX - 1, posY - 5 - 1, (ImageAssets.savePassword
                            .getWidth() + ImageAssets.selectedButton.getWidth() + 8) + 1,
                            (ImageAssets.selectedButton.getHeight() + 1));
                }
        }
    }


    @Override
    public final void onFocusLost(BaseSprite target) {
    }

    /**
     * A null value leaves the old text in place. For type 6 the shared TextLayout is loaded with
     * the text and then turned into a bitmap, so those two calls must stay in this order.
     */
    public final void setText(String text) {
        if (text == null) {
            return;
        }
        this.text = text;
        if (this.type == 6) {
            TextLayout.getInstance().load(text);
            this.image = TextLayout.getInstance().toBitmap();
        }
    }

    public final String getText() {
        return this.text;
    }

    /**
     * Codes 0, 1 and 2 become 20, 17 and 24. Any other value is stored unchanged; for example, 5
     * stays 5.
     */
    public final void setAnchor(byte anchor) {
        switch (anchor) {
            case 0:
                anchor = 20;
                break;
            case 1:
                anchor = 17;
                break;
            case 2:
                anchor = 24;
                break;
        }
        this.anchor = anchor;
    }

    public final void setHeight(int height) {
        this.textHeight = height;
    }

    @Override
    public final void paintMenu(CanvasPainter g) {
        this.menu.draw(g);
    }

    @Override
    public final void paintOverlay(CanvasPainter g) {
    }

    @Override
    protected final boolean isMenuOpen() {
        return this.menu.isOpen();
    }

    /**
     * Confirm keys 14 and 17 run handleCommand. Key 18 closes the menu through resetState.
     * moveSelection runs first, so a key it consumes does not reach these checks.
     */
    @Override
    public final void handleMenuKeys() {
        this.menu.moveSelection();
        if (this.consumeKey(14) || this.consumeKey(17)) {
            this.handleCommand();
            return;
        }
        if (this.consumeKey(18)) {
            this.resetState();
        }
    }

    @Override
    public final void tick() {
    }

    /**
     * A touch inside the button bounds does the same as a confirm key.
     */
    @Override
    protected final void handleTouch() {
        if (GameView.consumeTouchIn(posX, posY, width, height)) {
            this.handleAction();
        }
    }

    /**
     * A touch on the selected item runs its command and the right soft button closes the menu. Any
     * other touch is handed to the menu.
     */
    @Override
    protected final void handleMenuTouch() {
        if (this.menu.isSelectedTouched()) {
            this.handleCommand();
        } else if (GameView.isRightButtonHit()) {
            this.resetState();
        } else {
            this.menu.handleTouch();
        }
    }

    /**
     * Sets the bottom bar's left label. On screen 21 the label depends on amount, matching the
     * create-or-menu split in handleAction. On screen 25 types 76 to 78 share one label and all
     * other types get another.
     */
    @Override
    public final void onFocusGained() {
        switch (this.screen.screenId) {
            case 21:
                NoviceScreen noviceScreen = this.screen;
                if (amount == 0) {
                    noviceScreen.getBottomBar().setLeftLabel("创建");
                } else {
                    noviceScreen.getBottomBar().setLeftLabel("操作");
                }
                break;
            case 25:
                PageTextWidget bottomBar = this.screen.getBottomBar();
                switch (this.getType()) {
                    case 76:
                    case 77:
                    case 78:
                        bottomBar.setLeftLabel("查看");
                        break;
                    default:
                        bottomBar.setLeftLabel("操作");
                }
                break;
        }
    }

    @Override
    protected final void handleDrag() {
    }

    @Override
    protected final void handleRelease() {
    }

    /**
     * Returns the drawing kind set by the constructor or setType.
     */
    @Override
    public final byte getKind() {
        return this.type;
    }
}
