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
    private ByteQueue privateQueue = new ByteQueue();

    /** 顶部滚动消息队列 */
    private ByteQueue itemQueue = new ByteQueue();

    /** 系统消息文本队列 */
    private ByteQueue systemQueue = new ByteQueue();

    /** 左侧滚动行队列 */
    private ByteQueue nameQueue = new ByteQueue();

    /** 右侧滚动行队列 */
    private ByteQueue speakerQueue = new ByteQueue();

    /** 左侧滚动区三行缓存 */
    private String[] nameLines = new String[]{"", "", ""};

    /** 右侧滚动区三行缓存 */
    private String[] speakerLines = new String[]{"", "", ""};

    private final int lineWidth = 10;

    private final int lineHeight = 25;

    /** 弹出消息停留计数器 */
    private int scrollTick = 0;

    private boolean scrolling = false;

    /** 当前弹出显示的消息 */
    private ChatMessage currentMessage = null;

    /** 当前顶部滚动的消息 */
    private ChatMessage currentItemMessage = null;

    /** 聊天面板固定高度 */
    private int panelHeight = 70;

    private final int highlightColor = 0xFFFF00;

    private int panelY = 0;

    /** 弹出消息顶部 Y 坐标 */
    private int panelTop = GameView.screenHeight - panelHeight;

    /** 弹出消息状态：0=进入 1=停留 2=退出 3=重置 4=切换下一条 */
    private int scrollState = 0;

    /** 顶部滚动消息 X 坐标 */
    private int itemX = GameView.screenWidth;

    /** 顶部滚动消息 Y 坐标 */
    private int itemY = GameView.serverCode * 4;

    /** 左侧滚动区 X 坐标 */
    private int nameX = 0;

    /** 左侧滚动区 Y 坐标 */
    private int nameScrollX = GameView.screenHeight - panelHeight - GameView.serverCode * 5;

    private int speakerX = GameView.screenWidth >> 1;

    /** 右侧滚动区 Y 坐标 */
    private int speakerScrollX = GameView.screenHeight - panelHeight - GameView.serverCode * 5;

    /** 是否正在显示弹出消息 */
    private boolean paused = false;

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
        // Created lazily on first use. After reset(), the next call builds an instance with empty
        // caches and queues. It also recomputes positions from the GameView sizes current at that
        // moment.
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
        // Returns a new array with msg at index 0 and older entries shifted back by one. Once len
        // + 1 reaches cap, the oldest entry is dropped first, so the result never holds more than
        // cap - 1 entries: with cap 20 and 19 stored, 18 are kept plus msg, giving 19.
        int len = src.length;
        ChatMessage[] buf = null;
        if (len + 1 >= cap) {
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
        // When the input is empty and there is room, len is 0 and the result holds only msg.
        ChatMessage[] result = new ChatMessage[len + 1];
        System.arraycopy(buf, 0, result, 1, len);
        result[0] = msg;
        return result;
    }

    /**
     * 重置聊天面板单例
     */
    public static void reset() {
        instance = null;
    }

    /**
     * 绘制当前弹出显示的消息
     *
     * @param painter 绘制工具对象
     */
    public final void drawMessages(CanvasPainter painter) {
        // 无消息或标志为 1 时跳过
        if (currentMessage == null || currentMessage.tickerFlag == 1) {
            return;
        }
        // 恢复整屏裁剪矩形
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // 绘制聊天背景
        ItemPanel.drawBackground(painter, 0, panelTop, GameView.screenWidth,
                currentMessage.getLines().length * GameView.serverCode);
        // Holds one colour per character, indexed by line and then by character position within
        // the line.
        int[][] attrs = currentMessage.getLineColors();
        for (int i = 0; i < currentMessage.getLines().length; i++) {
            char[] chars = currentMessage.getLines()[i].toCharArray();
            int xPos = 0;
            for (int j = 0; j < chars.length; j++) {
                // 解析表情图标，格式 #XX
                if (chars[j] == '#' && j <= chars.length - 3 && chars[j + 1] >= '0' && chars[j + 1] <= '9'
                        && chars[j + 2] >= '0' && chars[j + 2] <= '9') {
                    int iconIdx = (chars[j + 1] - 48) * 10 + (chars[j + 2] - 48);
                    // 绘制表情图标
                    if (iconIdx > 0 && iconIdx <= 18) {
                        painter.drawAligned(ImageAssets.itemIcons[112 + iconIdx], xPos, panelTop + GameView.serverCode * i,
                                20);
                        // Together with the loop's j++, this skips both digits. Each icon advances
                        // the pen by a fixed 16 px.
                        j += 2;
                        xPos += 16;
                    } else {
                        painter.setColor(attrs[i][j]);
                        painter.drawChar(chars[j], xPos, panelTop + GameView.serverCode * i, 0);
                        xPos += painter.getStyle().measureChar(chars[j]);
                    }
                } else {
                    painter.setColor(attrs[i][j]);
                    painter.drawChar(chars[j], xPos, panelTop + GameView.serverCode * i, 0);
                    xPos += painter.getStyle().measureChar(chars[j]);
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
        // Kinds 8, 9 and 10 return here, so they never reach the channel caches, the popup queue
        // or the ChatInput notification.
        if (msg.kind == 8) {
            itemQueue.enqueue(msg);
            return;
        }
        if (msg.kind == 9) {
            // 左侧滚动行入队
            String[] lines = msg.getLines();
            for (int i = 0; i < lines.length; i++) {
                nameQueue.enqueue(lines[i]);
            }
            return;
        }
        if (msg.kind == 10) {
            // 右侧滚动行入队
            String[] lines = msg.getLines();
            for (int i = 0; i < lines.length; i++) {
                speakerQueue.enqueue(lines[i]);
            }
            return;
        }
        // 根据频道类型分发到对应消息数组
        messages = pushMessage(messages, msg, 20);
        if (msg.kind != 6) {
            privateQueue.enqueue(msg);
        }
        switch (msg.kind) {
            case 1:
                privateMessages = pushMessage(privateMessages, msg, 10);
                break;
            case 2:
                teamMessages = pushMessage(teamMessages, msg, 10);
                break;
            case 3:
                guildMessages = pushMessage(guildMessages, msg, 10);
                break;
            case 4:
                allianceMessages = pushMessage(allianceMessages, msg, 10);
                break;
            case 5:
                zoneMessages = pushMessage(zoneMessages, msg, 10);
                break;
            case 6:
                worldMessages = pushMessage(worldMessages, msg, 10);
                itemQueue.enqueue(msg);
                break;
            case 7:
                // Flagged kind 7 text also goes to the system bar. It still enters the popup
                // queue, but drawMessages skips drawing it.
                if (msg.tickerFlag == 1) {
                    systemQueue.enqueue(msg.text);
                }
                systemMessages = pushMessage(systemMessages, msg, 10);
                break;
            case 8:
                hornMessages = pushMessage(hornMessages, msg, 10);
                break;
        }
        // 通知聊天输入框频道类型
        if (ChatInput.instance != null) {
            ChatInput.instance.notifyType((int) msg.kind);
        }
    }

    /**
     * 绘制左右两侧的三行滚动区
     *
     * @param painter 绘制工具对象
     */
    public final void drawNames(CanvasPainter painter) {
        // The clip is two lines tall, so of the three lines drawn, the one below it stays hidden
        // until it scrolls in.
        int yBase = GameView.screenHeight - panelHeight - GameView.serverCode * 5;
        // 设置裁剪区域
        painter.clipRect(0, yBase, GameView.screenWidth, GameView.serverCode * 2);
        // 绘制左侧滚动行
        for (int i = 0; i < 3; i++) {
            DialogHelper.drawDialog(painter, nameLines[i], nameX, nameScrollX + GameView.serverCode * i, 16711680, 20);
        }
        // 绘制右侧滚动行
        for (int i = 0; i < 3; i++) {
            DialogHelper.drawDialog(painter, speakerLines[i], GameView.screenWidth, speakerScrollX + GameView.serverCode * i, 16711680, 24);
        }
    }

    /**
     * 每帧更新弹出消息状态和各滚动区位置
     */
    public final void update() {
        // paused stays true from the moment a message is taken until state 3 clears it. This keeps
        // the state machine running after the queue empties.
        if (privateQueue.size() != 0 || paused) {
            if (!paused) {
                // 取出队首消息开始显示
                currentMessage = (ChatMessage) privateQueue.peek();
                scrollState = 0;
                paused = true;
                privateQueue.removeHead();
            } else {
                // 弹出消息状态机
                switch (scrollState) {
                    case 0:
                        // 进入阶段：向上移动至目标位置
                        if (panelTop > GameView.screenHeight - panelHeight - GameView.serverCode * currentMessage.getLines().length) {
                            panelTop -= GameView.serverCode / 3;
                        } else {
                            scrollState = 1;
                            panelTop = GameView.screenHeight - panelHeight - GameView.serverCode * currentMessage.getLines().length;
                        }
                        break;
                    case 1:
                        // 展示阶段：停留等待后退出
                        scrollTick++;
                        // The popup stays 12 frames when another message is waiting and 25 frames
                        // otherwise.
                        if (privateQueue.size() > 0) {
                            if (scrollTick > 12) {
                                scrollState = 4;
                                scrollTick = 0;
                            }
                        } else if (scrollTick > 25) {
                            scrollState = 2;
                            scrollTick = 0;
                        }
                        break;
                    case 2:
                        // 退出阶段：向下移出屏幕
                        if (panelTop < GameView.screenHeight) {
                            panelTop += GameView.serverCode / 3;
                        } else {
                            scrollState = 3;
                        }
                        break;
                    case 3:
                        // 重置阶段
                        currentMessage = null;
                        scrollState = 0;
                        panelTop = GameView.screenHeight;
                        paused = false;
                        break;
                    // Jumps straight to the next message's resting position without an exit. State
                    // 0 then passes to state 1 on the next frame with no slide-in.
                    case 4:
                        // 跳过阶段：非空队列直接切换下一条
                        currentMessage = (ChatMessage) privateQueue.peek();
                        panelTop = GameView.screenHeight - panelHeight - GameView.serverCode * currentMessage.getLines().length;
                        privateQueue.removeHead();
                        scrollState = 0;
                        break;
                }
            }
        }
        // 顶部消息滚动
        if (itemQueue.size() != 0) {
            // The banner message is re-read from the queue head every frame, 12 px of scroll per
            // frame. It is removed only after its full width has passed the left edge.
            currentItemMessage = (ChatMessage) itemQueue.peek();
            if (itemX > 0 - GameView.resources.measureText(currentItemMessage.getText())) {
                itemX -= 12;
            } else {
                itemX = GameView.screenWidth;
                itemQueue.removeHead();
            }
        }
        // 左侧滚动区
        nameScrollX -= 2;
        // Lines move up 2 px per frame and rotate once they have risen about one line. With
        // serverCode 20 the reset happens at 20 px, after 10 frames. An empty queue feeds "" so
        // old lines scroll away.
        if (nameScrollX < GameView.screenHeight - panelHeight - GameView.serverCode * 6 + 2) {
            nameScrollX = GameView.screenHeight - panelHeight - GameView.serverCode * 5;
            nameLines[0] = nameLines[1];
            nameLines[1] = nameLines[2];
            if (nameQueue.size() > 0) {
                nameLines[2] = (String) nameQueue.peek();
                nameQueue.removeHead();
            } else {
                nameLines[2] = "";
            }
        }
        // 右侧滚动区
        speakerScrollX -= 2;
        if (speakerScrollX < GameView.screenHeight - panelHeight - GameView.serverCode * 6 + 2) {
            speakerScrollX = GameView.screenHeight - panelHeight - GameView.serverCode * 5;
            speakerLines[0] = speakerLines[1];
            speakerLines[1] = speakerLines[2];
            if (speakerQueue.size() > 0) {
                speakerLines[2] = (String) speakerQueue.peek();
                speakerQueue.removeHead();
            } else {
                speakerLines[2] = "";
            }
        }
    }

    /**
     * 绘制顶部滚动消息栏
     *
     * @param painter 绘制工具对象
     */
    public final void drawCurrentItemMessage(CanvasPainter painter) {
        // 队列为空或当前无消息则跳过
        if (itemQueue.size() == 0 || currentItemMessage == null) {
            return;
        }
        // 设置裁剪区域以绘制滚动行
        painter.clipRect(0, itemY, GameView.screenWidth, GameView.serverCode);
        // 绘制背景
        ItemPanel.drawBackground(painter, 0, itemY, GameView.screenWidth, GameView.serverCode);
        // 逐字符绘制文本
        drawEmoteText(painter, currentItemMessage.getText(), itemX, itemY, 16711680);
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
        String msgData = (String) systemQueue.peek();
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        int labelW = GameView.resources.measureText("【系】:");
        // 绘制系统消息背景
        ItemPanel.drawBackground(painter, 0, systemY, GameView.screenWidth, GameView.serverCode);
        // 绘制【系】标签
        painter.setColor(16711680);
        painter.drawText("【系】:", 0, systemY, 0);
        // 限制裁剪区域后逐字符绘制系统消息内容
        painter.clipRect(labelW, systemY, GameView.screenWidth - labelW, GameView.serverCode);
        drawEmoteText(painter, msgData, systemScrollX, systemY, 16711680);
        // 重置裁剪区域
        painter.clipRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        // 系统消息滚动，播放完毕后移除队首消息
        if (systemScrollX > labelW - GameView.resources.measureText(msgData)) {
            systemScrollX -= 12;
        } else {
            systemScrollX = GameView.screenWidth;
            systemQueue.removeHead();
        }
    }

    /**
     * 逐字符绘制一行文本，#XX 绘制为表情图标
     */
    public static void drawEmoteText(CanvasPainter painter, String msgData, int x, int y, int color) {
        char[] chars = msgData.toCharArray();
        int xPos = 0;
        for (int i = 0; i < chars.length; i++) {
            // 解析表情图标，格式 #XX
            if (chars[i] == '#' && i <= chars.length - 3 && chars[i + 1] >= '0' && chars[i + 1] <= '9'
                    && chars[i + 2] >= '0' && chars[i + 2] <= '9') {
                int faceIdx = (chars[i + 1] - 48) * 10 + (chars[i + 2] - 48);
                // 绘制表情图标
                if (faceIdx > 0 && faceIdx <= 18) {
                    painter.drawAligned(ImageAssets.itemIcons[112 + faceIdx], x + xPos, y,
                            20);
                    i += 2;
                    xPos += 16;
                } else {
                    painter.setColor(color);
                    painter.drawChar(chars[i], x + xPos, y, 0);
                    xPos += painter.getStyle().measureChar(chars[i]);
                }
            } else {
                painter.setColor(color);
                painter.drawChar(chars[i], x + xPos, y, 0);
                xPos += painter.getStyle().measureChar(chars[i]);
            }
        }
    }
}
