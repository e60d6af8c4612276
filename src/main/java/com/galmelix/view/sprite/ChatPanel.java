/*
 * Keeps one shared chat model and draws it. addMessage sorts each incoming message by kind into
 * newest-first history arrays with a size limit, and into queues for the popup, the top banner,
 * the system ticker and the two side scroll areas. update runs once per frame: it steps the popup
 * state machine, moves the banner and rotates the side lines, and the draw methods read the
 * positions it leaves. drawSystemMessage is the one draw method that also moves its own scroll and
 * pops its queue. Inside text, emote codes #01 to #18 are drawn as icons, and the screen positions
 * are fixed from GameView sizes when the instance is built.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ChatInput;
import com.galmelix.view.menu.ImageAssets;
import com.galmelix.view.menu.ItemPanel;

/**
 * 聊天系统面板，负责聊天信息的绘制与管理
 * 分频道消息缓存、弹出消息与各滚动区的显示
 * 采用单例模式，外部通过 getInstance() 获取唯一实例
 */
public final class ChatPanel {

    /** 频道标识前缀数组 */
    public static final String[] channelTags = {
            "【综】", "【私】", "【队】", "【帮】", "【盟】", "【区】", "【世】", "【系】", "【喇】", "", ""
    };

    /** 各频道对应的颜色值 */
    public static int[] channelColors = {
            16761024, 16417256, 39423, 52377, 16711935, 65280, 16750899, 16711680, 34047, 0, 0
    };

    public static int currentChannel = 0;

    /** 单例实例 */
    private static ChatPanel instance = null;

    /** 全部消息最大缓存条数 */
    private final int maxRows = 20;

    /** 频道消息最大缓存条数 */
    private final int maxLines = 10;

    private final int rowSpacing = 3;

    /** 全部消息缓存 */
    public ChatMessage[] messages = new ChatMessage[0];

    /** 类型 1 消息缓存 */
    public ChatMessage[] privateMessages = new ChatMessage[0];

    /** 类型 2 消息缓存 */
    public ChatMessage[] teamMessages = new ChatMessage[0];

    /** 类型 3 消息缓存 */
    public ChatMessage[] guildMessages = new ChatMessage[0];

    /** 类型 4 消息缓存 */
    public ChatMessage[] allianceMessages = new ChatMessage[0];

    /** 类型 5 消息缓存 */
    public ChatMessage[] zoneMessages = new ChatMessage[0];

    /** 类型 6 消息缓存 */
    public ChatMessage[] worldMessages = new ChatMessage[0];

    /** 类型 7 消息缓存 */
    public ChatMessage[] systemMessages = new ChatMessage[0];

    /** 类型 8 消息缓存 */
    public ChatMessage[] hornMessages = new ChatMessage[0];

    /** 待弹出显示的消息队列 */
    private ByteQueue popupQueue = new ByteQueue();

    /** 顶部滚动消息队列 */
    private ByteQueue bannerQueue = new ByteQueue();

    /** 系统消息文本队列 */
    private ByteQueue systemQueue = new ByteQueue();

    /** 左侧滚动行队列 */
    private ByteQueue leftQueue = new ByteQueue();

    /** 右侧滚动行队列 */
    private ByteQueue rightQueue = new ByteQueue();

    /** 左侧滚动区三行缓存 */
    private String[] leftLines = new String[]{"", "", ""};

    /** 右侧滚动区三行缓存 */
    private String[] rightLines = new String[]{"", "", ""};

    private final int lineWidth = 10;

    private final int lineHeight = 25;

    /** 弹出消息停留计数器 */
    private int popupTick = 0;

    private boolean scrolling = false;

    /** 当前弹出显示的消息 */
    private ChatMessage popupMessage = null;

    /** 当前顶部滚动的消息 */
    private ChatMessage bannerMessage = null;

    /** 聊天面板固定高度 */
    private int panelHeight = 70;

    private final int highlightColor = 0xFFFF00;

    private int panelY = 0;

    /** 弹出消息顶部 Y 坐标 */
    private int popupY = GameView.screenHeight - panelHeight;

    /** 弹出消息状态：0=进入 1=停留 2=退出 3=重置 4=切换下一条 */
    private int popupState = 0;

    /** 顶部滚动消息 X 坐标 */
    private int bannerX = GameView.screenWidth;

    /** 顶部滚动消息 Y 坐标 */
    private int bannerY = GameView.lineHeight * 4;

    /** 左侧滚动区 X 坐标 */
    private int leftX = 0;

    /** 左侧滚动区 Y 坐标 */
    private int leftY = GameView.screenHeight - panelHeight - GameView.lineHeight * 5;

    private int rightX = GameView.screenWidth >> 1;

    /** 右侧滚动区 Y 坐标 */
    private int rightY = GameView.screenHeight - panelHeight - GameView.lineHeight * 5;

    /** 是否正在显示弹出消息 */
    private boolean popupShowing = false;

    private boolean showingSystem = false;

    /** 系统消息 Y 坐标 */
    private int systemY = GameView.screenHeight - 150;

    /** 系统消息滚动 X 坐标 */
    private int systemScrollX = GameView.screenWidth;

    /**
     * 构造聊天面板实例
     */
    public ChatPanel() {
    }

    /**
     * 获取聊天面板单例，惰性初始化
     *
     * @return ChatPanel 唯一实例
     */
    public static ChatPanel getInstance() {
        // The field initializers read GameView.screenHeight and screenWidth as the instance is
        // built. A fresh instance after reset therefore places the popup, banner, ticker and side
        // areas for the current screen size.
        if (instance == null) {
            instance = new ChatPanel();
        }
        return instance;
    }

    /**
     * 将新消息插入消息数组最前端，并限制最大缓存条数
     *
     * @param src 源消息数组
     * @param msg 待插入的消息
     * @param cap 最大缓存条数
     * @return 插入后的新数组
     */
    private static ChatMessage[] pushMessage(ChatMessage[] src, ChatMessage msg, int cap) {
        // Once one more entry would reach cap, the oldest (last) entry is dropped first. With cap
        // 10 and 9 stored, 9 + 1 >= 10 trims the copy to 8, and the result again has 9 entries,
        // with the new one at index 0.
        int len = src.length;
        ChatMessage[] buf = null;
        if (len + 1 >= cap) {
            // With one entry or none left to keep, an empty buffer is used instead of a copy.
            if (src.length - 1 <= 0) {
                buf = new ChatMessage[0];
            } else {
                buf = new ChatMessage[src.length - 1];
                System.arraycopy(src, 0, buf, 0, src.length - 1);
            }
            len--;
        } else {
            buf = src;
        }
        // A new array is allocated on every call, even when nothing is trimmed, so callers must
        // store the returned reference; older messages shift up one slot.
        ChatMessage[] result = new ChatMessage[len + 1];
        System.arraycopy(buf, 0, result, 1, len);
        result[0] = msg;
        return result;
    }

    /**
     * 重置聊天面板单例
     */
    public static void reset() {
        // The next getInstance call builds a fresh panel, so every history array, queue and
        // animation position starts over.
        instance = null;
    }

    /**
     * 绘制当前弹出显示的消息
     *
     * @param painter 绘制工具对象
     */
    public final void drawMessages(CanvasPainter painter) {
        // 无消息或标志为 1 时跳过
        if (popupMessage == null || popupMessage.tickerFlag == 1) {
            // Messages with tickerFlag 1 still pass through the popup state machine in update;
            // they are only not drawn here.
            return;
        }
        // 恢复整屏裁剪矩形
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // 绘制聊天背景
        ItemPanel.drawBackground(painter, 0, popupY, GameView.screenWidth,
                popupMessage.getLines().length * GameView.lineHeight);
        // Colors are per character: colors[i][j] pairs with character j of line i, so each color
        // row must be at least as long as its line.
        int[][] colors = popupMessage.getLineColors();
        for (int i = 0; i < popupMessage.getLines().length; i++) {
            char[] chars = popupMessage.getLines()[i].toCharArray();
            int xPos = 0;
            for (int j = 0; j < chars.length; j++) {
                // 解析表情图标，格式 #XX
                if (chars[j] == '#' && j <= chars.length - 3 && chars[j + 1] >= '0' && chars[j + 1] <= '9'
                        && chars[j + 2] >= '0' && chars[j + 2] <= '9') {
                    // The two digits form the icon number. For example, "#07" gives 0 * 10 + 7 = 7
                    // and draws itemIcons[119].
                    int icon = (chars[j + 1] - 48) * 10 + (chars[j + 2] - 48);
                    // 绘制表情图标
                    if (icon > 0 && icon <= 18) {
                        painter.drawAligned(ImageAssets.itemIcons[112 + icon], xPos, popupY + GameView.lineHeight * i,
                                20);
                        // Skipping both digits and moving a fixed 16 px places the following
                        // characters after the icon.
                        j += 2;
                        xPos += 16;
                    } else {
                        painter.setColor(colors[i][j]);
                        painter.drawChar(chars[j], xPos, popupY + GameView.lineHeight * i, 0);
                        xPos += painter.getStyle().charWidth(chars[j]);
                    }
                } else {
                    painter.setColor(colors[i][j]);
                    painter.drawChar(chars[j], xPos, popupY + GameView.lineHeight * i, 0);
                    xPos += painter.getStyle().charWidth(chars[j]);
                }
            }
        }
    }

    /**
     * 添加消息到对应的频道队列
     *
     * @param msg 待添加的消息对象
     */
    public final void addMessage(ChatMessage msg) {
        // Kinds 8, 9 and 10 return before the history arrays, the popup queue and the ChatInput
        // notification, so they only scroll by.
        if (msg.kind == 8) {
            bannerQueue.push(msg);
            return;
        }
        if (msg.kind == 9) {
            // 左侧滚动行入队
            String[] lines = msg.getLines();
            for (int i = 0; i < lines.length; i++) {
                // Each line is queued on its own; update moves one queued line into the side area
                // each time the lines rotate.
                leftQueue.push(lines[i]);
            }
            return;
        }
        if (msg.kind == 10) {
            // 右侧滚动行入队
            String[] lines = msg.getLines();
            for (int i = 0; i < lines.length; i++) {
                rightQueue.push(lines[i]);
            }
            return;
        }
        // 根据频道类型分发到对应消息数组
        messages = pushMessage(messages, msg, maxRows);
        // World messages (kind 6) skip the popup; the case below sends them across the top banner
        // instead.
        if (msg.kind != 6) {
            popupQueue.push(msg);
        }
        switch (msg.kind) {
            case 1:
                privateMessages = pushMessage(privateMessages, msg, maxLines);
                break;
            case 2:
                teamMessages = pushMessage(teamMessages, msg, maxLines);
                break;
            case 3:
                guildMessages = pushMessage(guildMessages, msg, maxLines);
                break;
            case 4:
                allianceMessages = pushMessage(allianceMessages, msg, maxLines);
                break;
            case 5:
                zoneMessages = pushMessage(zoneMessages, msg, maxLines);
                break;
            case 6:
                worldMessages = pushMessage(worldMessages, msg, maxLines);
                bannerQueue.push(msg);
                break;
            case 7:
                // Flagged system messages also feed the ticker as plain text, while drawMessages
                // leaves them out of the popup.
                if (msg.tickerFlag == 1) {
                    systemQueue.push(msg.text);
                }
                systemMessages = pushMessage(systemMessages, msg, maxLines);
                break;
            case 8:
                hornMessages = pushMessage(hornMessages, msg, maxLines);
                break;
        }
        // 通知聊天输入框频道类型
        if (ChatInput.instance != null) {
            ChatInput.instance.notifyType(msg.kind);
        }
    }

    /**
     * 绘制左右两侧的三行滚动区
     *
     * @param painter 绘制工具对象
     */
    public final void drawScrollAreas(CanvasPainter painter) {
        // This is the starting Y that update resets leftY and rightY to, so the clip window stays
        // fixed while the lines slide up through it.
        int yBase = GameView.screenHeight - panelHeight - GameView.lineHeight * 5;
        // 设置裁剪区域
        painter.clipRect(0, yBase, GameView.screenWidth, GameView.lineHeight * 2);
        // 绘制左侧滚动行
        for (int i = 0; i < 3; i++) {
            DialogHelper.drawLabel(painter, leftLines[i], leftX, leftY + GameView.lineHeight * i, 16711680, 20);
        }
        // 绘制右侧滚动行
        for (int i = 0; i < 3; i++) {
            // Right lines are drawn at x = screenWidth, with an anchor value that differs from the
            // left side, and take their height from rightY.
            DialogHelper.drawLabel(painter, rightLines[i], GameView.screenWidth, rightY + GameView.lineHeight * i, 16711680, 24);
        }
    }

    /**
     * 每帧更新弹出消息状态和各滚动区位置
     */
    public final void update() {
        // popupShowing stays true from the moment a message is taken until state 3 clears it. This keeps
        // the state machine running after the queue empties.
        if (popupQueue.size() != 0 || popupShowing) {
            // A new popup is taken only when none is running; the queue head is read with peek and
            // then removed.
            if (!popupShowing) {
                // 取出队首消息开始显示
                popupMessage = (ChatMessage) popupQueue.peek();
                popupState = 0;
                popupShowing = true;
                popupQueue.pop();
            } else {
                // 弹出消息状态机
                switch (popupState) {
                    case 0:
                        // 进入阶段：向上移动至目标位置
                        if (popupY > GameView.screenHeight - panelHeight - GameView.lineHeight * popupMessage.getLines().length) {
                            // The popup moves a third of a line per frame, so a message that
                            // starts one line below its target arrives in about three frames. The
                            // else branch snaps to the exact target when the integer step
                            // overshoots.
                            popupY -= GameView.lineHeight / 3;
                        } else {
                            popupState = 1;
                            popupY = GameView.screenHeight - panelHeight - GameView.lineHeight * popupMessage.getLines().length;
                        }
                        break;
                    case 1:
                        // 展示阶段：停留等待后退出
                        popupTick++;
                        // popupTick counts frames in the hold state and is cleared only on leaving
                        // it. With more messages waiting the popup gives way after 13 frames;
                        // otherwise it holds for 26 frames before sliding out.
                        if (popupQueue.size() > 0) {
                            if (popupTick > 12) {
                                popupState = 4;
                                popupTick = 0;
                            }
                        } else if (popupTick > 25) {
                            popupState = 2;
                            popupTick = 0;
                        }
                        break;
                    case 2:
                        // 退出阶段：向下移出屏幕
                        if (popupY < GameView.screenHeight) {
                            popupY += GameView.lineHeight / 3;
                        } else {
                            // Once the popup reaches the bottom edge, state 3 clears it on the
                            // next frame.
                            popupState = 3;
                        }
                        break;
                    case 3:
                        // 重置阶段
                        popupMessage = null;
                        popupState = 0;
                        // The next popup starts at the bottom edge and slides up in state 0.
                        popupY = GameView.screenHeight;
                        popupShowing = false;
                        break;
                    case 4:
                        // 跳过阶段：非空队列直接切换下一条
                        popupMessage = (ChatMessage) popupQueue.peek();
                        // The next message is placed directly at its resting position. State 0
                        // finds no distance left and moves to the hold state on the following
                        // frame.
                        popupY = GameView.screenHeight - panelHeight - GameView.lineHeight * popupMessage.getLines().length;
                        popupQueue.pop();
                        popupState = 0;
                        break;
                }
            }
        }
        // 顶部消息滚动
        if (bannerQueue.size() != 0) {
            // The banner head is re-read every frame. drawBanner uses this reference, so it draws
            // nothing until update has run once after a banner message arrives.
            bannerMessage = (ChatMessage) bannerQueue.peek();
            // The text scrolls 12 px per frame from the right edge until its right end passes x =
            // 0. For example, a 120 px text is popped once bannerX is at most -120, and the next
            // one starts from screenWidth.
            if (bannerX > 0 - GameView.textStyle.stringWidth(bannerMessage.getText())) {
                bannerX -= 12;
            } else {
                bannerX = GameView.screenWidth;
                bannerQueue.pop();
            }
        }
        // 左侧滚动区
        leftY -= 2;
        // Lines move up 2 px per frame and rotate once they have risen about one line. With
        // lineHeight 20 the reset happens at 20 px, after 10 frames. An empty queue feeds "" so
        // old lines scroll away.
        if (leftY < GameView.screenHeight - panelHeight - GameView.lineHeight * 6 + 2) {
            leftY = GameView.screenHeight - panelHeight - GameView.lineHeight * 5;
            leftLines[0] = leftLines[1];
            leftLines[1] = leftLines[2];
            if (leftQueue.size() > 0) {
                leftLines[2] = (String) leftQueue.peek();
                leftQueue.pop();
            } else {
                leftLines[2] = "";
            }
        }
        // 右侧滚动区
        rightY -= 2;
        // rightY starts at the same value as leftY and changes the same way, so both sides rotate
        // on the same frame.
        if (rightY < GameView.screenHeight - panelHeight - GameView.lineHeight * 6 + 2) {
            rightY = GameView.screenHeight - panelHeight - GameView.lineHeight * 5;
            rightLines[0] = rightLines[1];
            rightLines[1] = rightLines[2];
            if (rightQueue.size() > 0) {
                rightLines[2] = (String) rightQueue.peek();
                rightQueue.pop();
            } else {
                rightLines[2] = "";
            }
        }
    }

    /**
     * 绘制顶部滚动消息栏
     *
     * @param painter 绘制工具对象
     */
    public final void drawBanner(CanvasPainter painter) {
        // 队列为空或当前无消息则跳过
        if (bannerQueue.size() == 0 || bannerMessage == null) {
            return;
        }
        // 设置裁剪区域以绘制滚动行
        painter.clipRect(0, bannerY, GameView.screenWidth, GameView.lineHeight);
        // 绘制背景
        ItemPanel.drawBackground(painter, 0, bannerY, GameView.screenWidth, GameView.lineHeight);
        // 逐字符绘制文本
        drawEmoteText(painter, bannerMessage.getText(), bannerX, bannerY, 16711680);
    }

    /**
     * 绘制系统消息滚动条，绘制后恢复裁剪区域
     *
     * @param painter 绘制工具对象
     */
    public final void drawSystemMessage(CanvasPainter painter) {
        // 系统消息为空则跳过
        if (systemQueue.size() <= 0) {
            return;
        }
        // 取出队首消息用于显示
        String text = (String) systemQueue.peek();
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // The label width serves two purposes: it keeps the scrolling text off the label, and it
        // sets the left end of the scroll.
        int labelW = GameView.textStyle.stringWidth("【系】:");
        // 绘制系统消息背景
        ItemPanel.drawBackground(painter, 0, systemY, GameView.screenWidth, GameView.lineHeight);
        // 绘制【系】标签
        painter.setColor(16711680);
        painter.drawText("【系】:", 0, systemY, 0);
        // 限制裁剪区域后逐字符绘制系统消息内容
        painter.clipRect(labelW, systemY, GameView.screenWidth - labelW, GameView.lineHeight);
        // The text starts at systemScrollX and is clipped to the area right of the label.
        drawEmoteText(painter, text, systemScrollX, systemY, 16711680);
        // 重置裁剪区域
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // 系统消息滚动，播放完毕后移除队首消息
        if (systemScrollX > labelW - GameView.textStyle.stringWidth(text)) {
            systemScrollX -= 12;
        } else {
            systemScrollX = GameView.screenWidth;
            systemQueue.pop();
        }
    }

    /**
     * 逐字符绘制一行文本，#XX 绘制为表情图标
     */
    public static void drawEmoteText(CanvasPainter painter, String text, int x, int y, int color) {
        char[] chars = text.toCharArray();
        // x and y place the start of the line. xPos is the running offset from x, growing by each
        // character's width or by 16 px per icon.
        int xPos = 0;
        for (int i = 0; i < chars.length; i++) {
            // 解析表情图标，格式 #XX
            if (chars[i] == '#' && i <= chars.length - 3 && chars[i + 1] >= '0' && chars[i + 1] <= '9'
                    && chars[i + 2] >= '0' && chars[i + 2] <= '9') {
                // The same #XX rule as drawMessages applies: 1 to 18 become itemIcons[113] to
                // [130], and anything else is drawn as text in the single given color.
                int icon = (chars[i + 1] - 48) * 10 + (chars[i + 2] - 48);
                // 绘制表情图标
                if (icon > 0 && icon <= 18) {
                    painter.drawAligned(ImageAssets.itemIcons[112 + icon], x + xPos, y,
                            20);
                    i += 2;
                    xPos += 16;
                } else {
                    painter.setColor(color);
                    painter.drawChar(chars[i], x + xPos, y, 0);
                    xPos += painter.getStyle().charWidth(chars[i]);
                }
            } else {
                painter.setColor(color);
                painter.drawChar(chars[i], x + xPos, y, 0);
                xPos += painter.getStyle().charWidth(chars[i]);
            }
        }
    }
}
