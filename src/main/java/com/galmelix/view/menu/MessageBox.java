/*
 * Shows modal message boxes with one or two labelled buttons and turns the user's choice into a
 * server command or a local action. Boxes live on a static stack. show lays out the text, picks a
 * style and pushes a new box, and drawAll, handleInput and handleTouch act only on the top box
 * while the shared visible flag is set. executeOk and executeCancel run the chosen command and
 * usually dismiss the box, which pops it and clears visible once the stack is empty. Sizes and
 * button rectangles are scaled from a design resolution in the constructor.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.dispatch.DataIds;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

public final class MessageBox {

    private static boolean visible;
    // *********************变量*************************
    private static ByteQueue stack = new ByteQueue();
    // 单例实例
    private static MessageBox instance = null;
    private static MessageBox cachedInstance = null;
    private int style; // 对话框的样式
    private IconSprite message; // 排版后的消息文本
    private String okLabel; // 第一个按钮的文字
    private String cancelLabel; // 第二个按钮的文字
    private int okCommand; //命令
    private int cancelCommand; //命令
    /**
     * Optional payload that is sent with commands and is set through setCallback. Some executeOk
     * cases read values from it, so boxes using those commands need it set first.
     */
    private Packet callback;
    // 对话框的宽度
    private int width = 0;
    // 对话框的高度
    private int height = 0;
    // 对话框左上角x坐标
    private int originX = 0;
    // 对话框左上角y坐标
    private int originY = 0;
    // 按钮的宽度
    private int buttonWidth = 0;
    // 按钮的高度
    private int buttonHeight = 0;
    // 左按钮的矩形区域
    private int[] leftButtonRect;
    // 右按钮的矩形区域
    private int[] rightButtonRect;
    // 中间按钮的矩形区域
    private int[] centerButtonRect;

    // *********************方法*************************
    private MessageBox() {

        // Scales the design sizes to the screen. At the design resolution the box is 200 by 110
        // and each button 30 by 20, and integer division rounds each scaled size down.
        width = 200 * GameView.screenWidth / Constants.designWidth;
        height = 110 * GameView.screenHeight / Constants.designHeight;
        // Centres the box; the shift applies to the whole difference, so a 480-pixel screen and a
        // 200-pixel box give originX 140.
        originX = GameView.screenWidth - width >> 1;
        originY = GameView.screenHeight - height >> 1;
        // 计算按钮的坐标等数据
        buttonWidth = 30 * GameView.screenWidth / Constants.designWidth;
        buttonHeight = 20 * GameView.screenHeight / Constants.designHeight;
        // 左按钮区域
        leftButtonRect = new int[4];
        // Each rectangle is {x, y, width, height}, with the buttons placed 10 pixels in from the
        // sides and bottom of the box.
        leftButtonRect[0] = originX + 10;
        leftButtonRect[1] = originY + height - 10 - buttonHeight;
        leftButtonRect[2] = buttonWidth;
        leftButtonRect[3] = buttonHeight;
        // 右按钮区域
        rightButtonRect = new int[4];
        rightButtonRect[0] = originX + width - 10 - buttonWidth;
        rightButtonRect[1] = originY + height - 10 - buttonHeight;
        rightButtonRect[2] = buttonWidth;
        rightButtonRect[3] = buttonHeight;
        // 中间按钮区域
        centerButtonRect = new int[4];
        centerButtonRect[0] = originX + (width - buttonWidth >> 1);
        centerButtonRect[1] = originY + height - 10 - buttonHeight;
        centerButtonRect[2] = buttonWidth;
        centerButtonRect[3] = buttonHeight;
    }

    // 获取单例的MessageBox
    public static MessageBox getInstance() {
        // show creates a fresh box each time rather than using this shared instance.
        if (MessageBox.instance == null) {
            MessageBox.instance = new MessageBox();
        }
        return MessageBox.instance;
    }

    /**
     * 绘制栈顶的消息框
     *
     */
    public static void drawAll(CanvasPainter g) {

        if (MessageBox.visible) {
            MessageBox box = (MessageBox) stack.peek();
            int messageX = box.originX + (box.width >> 1);
            // The message is centred in the area above the bottom 10 pixels, less
            // GameView.lineHeight.
            int messageY = box.originY + ((box.height - 10) - GameView.lineHeight >> 1);
            int okLabelX = box.originX + (box.width >> 1);
            int okLabelY = 0;
            int cancelLabelX = box.originX + (box.width >> 1);
            int cancelLabelY = 0;

            // Style 0 draws both labels centred on the bottom edge, while style 1 puts the OK
            // label at the left button's centre and the cancel label at the right button's. show
            // only ever sets these two styles.
            switch (box.style) {
                case 0:
                    okLabelX = box.originX + (box.width >> 1);
                    okLabelY = box.originY + box.height - 10;
                    cancelLabelX = box.originX + (box.width >> 1);
                    cancelLabelY = box.originY + box.height - 10;

                    box.drawBackground(g);
                    box.drawMessage(g, messageX, messageY);
                    box.drawOkLabel(g, okLabelX, okLabelY);
                    box.drawCancelLabel(g, cancelLabelX, cancelLabelY);
                    break;
                case 1:
                    okLabelX = box.originX + 10 + (box.buttonWidth >> 1);
                    okLabelY = box.originY + box.height - 10;
                    cancelLabelX = box.originX + box.width - 10 - (box.buttonWidth >> 1);
                    cancelLabelY = box.originY + box.height - 10;

                    box.drawBackground(g);
                    box.drawMessage(g, messageX, messageY);
                    box.drawOkLabel(g, okLabelX, okLabelY);
                    box.drawCancelLabel(g, cancelLabelX, cancelLabelY);
                    break;
            }
        }
    }

    private void drawOkLabel(CanvasPainter g, int x, int y) {
        // Nothing is drawn for a null or empty label, so a style 0 box with only one label shows
        // just that label.
        if (okLabel != null && okLabel.length() > 0) {
            g.setColor(0xffffff);

            g.drawText(okLabel, x, y, 33);
        }
    }

    /**
     * message is the message body and must be non-null, since its length is read. okLabel becomes
     * the left (OK) label and cancelLabel the right one. Bodies wider than the box width less 20 are
     * wrapped to that width; shorter ones stay on one line.
     */
    public static void show(String message, String okLabel, String cancelLabel,
            int okCommand, int cancelCommand) {

        MessageBox box = new MessageBox();
        TextLayout.getInstance().load(message);
        int wrapWidth = box.width - 20;
        // Estimates the width as character count times GameView.charWidth. With 12-pixel
        // characters and a 180-pixel wrap width, 15 characters (180) stay on one line and 16
        // characters (192) are wrapped.
        if (message.length() * GameView.charWidth > wrapWidth) {
            box.message = TextLayout.getInstance().measureLines(wrapWidth);
        } else {
            box.message = TextLayout.getInstance().measure();
        }

        box.okLabel = okLabel;
        box.cancelLabel = cancelLabel;
        box.okCommand = okCommand;
        box.cancelCommand = cancelCommand;

        // Style 1 needs both labels non-empty; every other combination gives style 0.
        if (box.okLabel != null && !"".equals(box.okLabel)) {
            if (box.cancelLabel != null && !"".equals(box.cancelLabel)) {
                box.style = 1;
            } else {
                box.style = 0;
            }
        } else {
            box.style = 0;
        }
        // Pushes on top of any open box, so the newest box takes input until it is dismissed.
        stack.add(box);
        MessageBox.visible = true;
    }

    /**
     * 处理用户输入，主要为按钮的选择
     *
     */
    public static void handleInput() {
        if (MessageBox.visible) {
            MessageBox box = (MessageBox) stack.peek();

            switch (box.style) {
                case 0:
                    // The || short-circuits, so when key 17 is consumed key 14 is left unconsumed.
                    // A single-button box runs OK if okCommand is positive, otherwise cancel if
                    // cancelCommand is positive, otherwise it just closes.
                    if (GameView.consumeKey(17) || GameView.consumeKey(14)) {
                        if (box.okCommand > 0) {
                            box.executeOk();
                        } else if (box.cancelCommand > 0) {
                            box.executeCancel();
                        } else {
                            MessageBox.dismiss();
                        }
                    }
                    break;
                case 1:
                    if (GameView.consumeKey(17) || GameView.consumeKey(14)) {
                        if (box.okCommand > 0) {
                            box.executeOk();
                        } else {
                            MessageBox.dismiss();
                        }
                    }
                    // Key 18 picks the right-hand cancel action; a cancelCommand that is not
                    // positive just closes the box.
                    if (GameView.consumeKey(18)) {
                        if (box.cancelCommand > 0) {
                            box.executeCancel();
                        } else {
                            MessageBox.dismiss();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * 绘制背景
     *
     */
    private void drawBackground(CanvasPainter g) {
        ItemPanel.drawFrame(g, 4,
                originX, originY, width, height);
        g.setColor(0xffffff);
    }

    private void drawMessage(CanvasPainter g, int x, int y) {
        // Offsets by half the sprite's size so the text block is centred on (x, y).
        message.setX(x - (message.getWidth() >> 1));
        message.setY(y - (message.getHeight() >> 1));
        message.draw(g);
    }

    public static void dismiss() {
        // Pops the top box; visible stays true while any box remains, so the box beneath is shown
        // next.
        stack.pop();
        if (stack.size() <= 0) {
            MessageBox.visible = false;
        }
    }

    /**
     * 绘制子文本
     *
     */
    private void drawCancelLabel(CanvasPainter g, int x, int y) {
        if (cancelLabel != null && cancelLabel.length() > 0) {
            g.setColor(0xffffff);

            g.drawText(cancelLabel, x, y, 33);
        }
    }

    /**
     * 判断对话框是否显示
     *
     * @return 是否显示
     */
    public static boolean isVisible() {
        return MessageBox.visible;
    }

    /**
     * 处理点击消息
     *
     */
    public static void handleTouch() {
        if (MessageBox.visible) {
            MessageBox box = (MessageBox) stack.peek();

            switch (box.style) {
                case 0:
                    // A single-button box responds only to the centre rectangle, using the same
                    // OK, then cancel, then close order as the key path.
                    if (GameView.isTouchInRect(box.centerButtonRect)) {
                        if (box.okCommand > 0) {
                            box.executeOk();
                        } else if (box.cancelCommand > 0) {
                            box.executeCancel();
                        } else {
                            MessageBox.dismiss();
                        }
                    }
                    break;
                case 1:
                    // Left maps to OK and right to cancel, and each just closes the box when its
                    // command is not positive.
                    if (GameView.isTouchInRect(box.leftButtonRect)) {
                        if (box.okCommand > 0) {
                            box.executeOk();
                        } else {
                            MessageBox.dismiss();
                        }
                    } else if (GameView.isTouchInRect(box.rightButtonRect)) {
                        if (box.cancelCommand > 0) {
                            box.executeCancel();
                        } else {
                            MessageBox.dismiss();
                        }
                    }
                    break;
            }
        }
    }

    public static MessageBox current() {
        return (MessageBox) stack.peek();
    }

    private void executeOk() {
        // Most cases send a command and lock input, then reach the dismiss at the end; cases that
        // return skip that shared dismiss.
        switch (this.okCommand) {
            case 131078:
                // These cases pass this.callback whether or not one was set.
                SocketClient.getInstance().sendCommand(131078, this.callback);
                GameView.lockInput();
                break;
            case 393222:
                SocketClient.getInstance().sendCommand(393222, this.callback);
                GameView.lockInput();
                break;
            case 589828:
                // Sends without the callback; this is also the OK command of the follow-up box
                // built in case 167837701.
                SocketClient.getInstance().sendCommand(this.okCommand);
                GameView.lockInput();
                break;
            case 655373:
                SocketClient.getInstance().sendCommand(655373);
                GameView.lockInput();
                break;
            case 917508:
                SocketClient.getInstance().sendCommand(917508);
                GameView.lockInput();
                break;
            case 983043:
                SocketClient.getInstance().sendCommand(983043, this.callback);
                GameView.lockInput();
                break;
            case 16908290:
                NoviceScreen current = GameContext.getInstance().getCurrentScreen();
                ActionButton toggle = (ActionButton) current.findChildById(67);
                TaskHelper accountField = (TaskHelper) current.findChildById(51);
                TaskHelper passwordField = (TaskHelper) current.findChildById(52);
                // Fills the two fields from saved values 1 and 2. Depending on the toggle, it then
                // writes back either "true" and the fields' text or "false" and empty strings, and
                // saves the whole array.
                accountField.setText(DataIds.values[1]);
                passwordField.setText(DataIds.values[2]);
                if (toggle.checked) {
                    DataIds.values[0] = "true";
                    DataIds.values[1] = accountField.getText();
                    DataIds.values[2] = passwordField.getText();
                } else {
                    DataIds.values[0] = "false";
                    DataIds.values[1] = "";
                    DataIds.values[2] = "";
                }

                DialogHelper.saveStringArray(DataIds.values, "登录显示");
                break;
            case 167837701:
                // Replaces this box with a second confirmation and returns, so the shared dismiss
                // does not pop the new box.
                MessageBox.dismiss();
                MessageBox.show("部分邮件可能含有附件,您确认删除?", "确定", "返回", 589828, 0);
                return;
            case 167837706:
                // 关闭连接
                SocketClient.getInstance().close(true);
                // After the socket is closed, forgets the player, switches the view mode and
                // resets the game context, and the box is then dismissed.
                ObjectManager.clearAndForgetPlayer();
                GameView.setScreenMode(4);
                GameContext.getInstance().reset();
                break;
            case 167837713: {
                NoviceScreen screen = GameContext.getInstance().getCurrentScreen();
                // The screen is popped only when its id is 38; the box is dismissed either way.
                if (screen != null && screen.screenId == 38) {
                    GameContext.getInstance().popScreen();
                }
                MessageBox.dismiss();
                return;
            }
            case 167837714:
                GameContext.getInstance().pushScreen(36);
                // Reads a short from the callback, so setCallback must have supplied a packet
                // holding one.
                ShortcutItemWidget.sendShortcut(this.callback.readShort());
                break;
            case 167837715:
                BoardScreen.sendShortcut();
                break;
            case 167837731:
                // Reads an int from the callback, keeps only its low 8 bits in pendingSlot, and
                // then sends.
                BoardScreen.pendingSlot = (byte)this.callback.readInt();
                SocketClient.getInstance().sendCommand(1638407);
                GameView.lockInput();
                break;
            case 167837732:
                // Returns after exit, so the box is not dismissed.
                GameView.activity.exit();
                return;
            case 167837736:
                SocketClient.getInstance().sendCommand(262155, this.callback);
                GameView.lockInput();
                break;
            case 167837746:
                GuildPanel.showRenameDialog();
                break;
            case 167837749:
                // Returns without any action or dismiss, so the box stays on top.
                return;
            case 167837750:
                ActionButton.showRegisterDialog();
                break;
            case 167837752:
                LayoutLoader.getInstance().loadLayout("ui/dat/net.ui", 103, true, "ui/dat/net.dat");
                break;
            default:
                // 0 and -1 mean no command, and the box is still dismissed below. Any other value
                // locks input and is sent with the callback when one is set.
                if (this.okCommand == 0 || this.okCommand == -1) {
                    // no command
                } else {
                    GameView.lockInput();
                    if (this.callback != null) {
                        SocketClient.getInstance().sendCommand(okCommand, this.callback);
                    } else {
                        SocketClient.getInstance().sendCommand(okCommand);
                    }
                }

                break;
        }
        MessageBox.dismiss();
    }

    private void executeCancel() {
        // Same rule as the OK default: 0 and -1 only dismiss the box, and other values are sent.
        if (this.cancelCommand == 0 || this.cancelCommand == -1) {
            // No action
        } else {
            GameView.lockInput();
            if (this.callback != null) {
                SocketClient.getInstance().sendCommand(this.cancelCommand, this.callback);
            } else {
                SocketClient.getInstance().sendCommand(this.cancelCommand);
            }
        }
        MessageBox.dismiss();
    }

    public final void setCallback(Packet callback) {
        // callback must be non-null, because reset is called on it before it is stored.
        callback.reset();
        this.callback = callback;
    }

}
