/*
 * A sprite that, when built with kind 3, paints a frame and, on screen 73, a grid of 18 emote
 * icons in 6 rows of 3 with a white cursor box. Keys move a cursor in the range 0 to 17. Select
 * turns the cursor into a code "#01" to "#18" and appends it to ChatInput.text if the result is at
 * most 30 characters. It then reopens chat through HudController or ChatInput and pops this
 * screen. On screen 73, touch moves the cursor to the tapped icon, and a second tap on the same
 * icon, or the menu button, presses key 14 to select. Paint and touch use the same cell formula,
 * so hit areas line up with the drawn icons.
 */
package com.galmelix.view.menu;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.view.canvas.GameView;

public final class EmotePicker extends BaseSprite {
    private int emoteIndex;
    /**
     * Grid index 0 to 17, with row = cursor / 3 and column = cursor % 3.
     */
    private int cursor = 0;
    /**
     * Only set for kind 3, and passed to ItemPanel.drawFrame in paint.
     */
    private int frameStyle;
    
    public EmotePicker(final byte index,
                       final short x, final short y,
                       final short width, final short height,
                       final short frameStyle,
                       final NoviceScreen screen, final byte kind) {
        super(index, x, y, width, height, screen);
        
        // kind is kept apart from the index given to super. Only kind 3 stores a frameStyle, runs init() and
        // paints anything.
        this.kind = kind;
        this.focusable = true;
        
        switch (kind) {
        case 3:
            this.frameStyle = frameStyle;
            init();
            break;
        default:
            break;
        }
    }
    
    @Override
    public final void handleKeys() {
        // Up moves one row back. On the top row the step is undone, so the cursor stays put, e.g.
        // 1 → -2 → 1.
        if (GameView.consumeKey(11)) {// up
            this.cursor -= 3;
            if (this.cursor < 0) {
                this.cursor += 3;
            }
        } else if (GameView.consumeKey(13)) {// down
            // Down moves one row forward. On the last row it is undone, e.g. 16 → 19 → 16.
            this.cursor += 3;
            if (this.cursor >= 18) {
                this.cursor -= 3;
            }
        } else if (GameView.consumeKey(10)) {// left
            // Left moves one cell and crosses into the end of the previous row, e.g. 3 → 2. It
            // stops at 0.
            this.cursor--;
            if (this.cursor < 0) {
                this.cursor = 0;
            }
        } else if (GameView.consumeKey(12)) {// right
            // Right moves one cell and crosses into the next row, e.g. 5 → 6. It stops at 17.
            this.cursor++;
            if (this.cursor >= 18) {
                this.cursor = 17;
            }
        } else if (GameView.consumeKey(14) || GameView.consumeKey(17)) {// select
            // Emote numbers are 1-based and padded to two digits, e.g. cursor 0 gives "#01" and
            // cursor 11 gives "#12". Each code adds 3 characters.
            final int emote = this.cursor + 1;
            final String code = emote > 9 ? "#" + emote : "#0" + emote;
            final String text = ChatInput.text + code;
            // The limit counts the existing draft plus the new code. When it is exceeded, a
            // message box is shown and the draft and screen stay as they were.
            if (text.length() > 30) {
                MessageBox.show("聊天字数不能超过30个字!", "确定", "", 0, 0);
            } else {
                // The chat input reopens the way it was opened: through HudController when
                // inputActive is set, otherwise through ChatInput.show. Only after that does this
                // screen go back.
                ChatInput.text = text;
                if (HudController.inputActive) {
                    HudController.openChatDialog(HudController.chatTargetName, HudController.chatTargetId);
                } else {
                    ChatInput.show(ChatInput.formTitle, null, ChatInput.text);
                }
                GameContext.getInstance().popScreen();
            }
        }
    }
    
    @Override
    protected final void handleTouch() {
        // Touch is only handled on screen 73. Other screens ignore it.
        switch (this.screen.screenId) {
        case 73:
            int row = 0;
            for (int rows = 6; row < rows; row++) {
                int col = 0;
                for (int cols = 3; col < cols; col++) {
                    // Cells span the screen minus a 10-pixel margin on each side, and icons sit
                    // 2/5 into their cell. With width 240: cell width is 73, so column 1 gives
                    // cellX 83 and iconX 83 + 146 / 5 = 112. With height 320: cell height is 43,
                    // so row 2 gives cellY 116 and iconY 116 + 86 / 5 = 133.
                    final int cellX = 10 + ((GameView.screenWidth - 20) / 3) * col;
                    final int iconX = cellX + (GameView.screenWidth - 20) / 3 * 2 / 5;
                    final int cellY = 30 + ((GameView.screenHeight - 60) / 6) * row;
                    final int iconY = cellY + (GameView.screenHeight - 60) / 6 * 2 / 5;
                    // The hit box is 24×24 from the icon's top-left corner. A first tap only moves
                    // the cursor. A tap on the cell already under the cursor presses key 14 and
                    // stops, so selection goes through the key path.
                    if (GameView.consumeTouchIn(iconX, iconY, 24, 24)) {
                        if (this.cursor == row * 3 + col) {
                            GameView.pressKey(14);
                            return;
                        }
                        this.cursor = row * 3 + col;
                    }
                }
            }
            // The menu button selects whatever cell the cursor is on.
            if (GameView.isMenuButtonHit()) {
                GameView.pressKey(14);
            }
            break;
        default:
            break;
        }
    }
    
    public final void setEmoteIndex(final int index) {
        this.emoteIndex = index;
    }
    
    @Override
    public final void paint(final CanvasPainter painter) {
        // Only kind 3 paints. Every other kind draws nothing.
        switch (this.kind) {
        case 3 :
            ItemPanel.drawFrame(painter, this.frameStyle, this.posX, this.posY, this.width, this.height);
            switch (this.screen.screenId) {
            // On these four screens, only the frame and a digit strip drawn with EffectLoader's
            // digit image appear.
            case 58:
            case 63:
            case 71:
            case 72:
                DialogHelper.drawNumber(painter, EffectLoader.digitImage, EffectLoader.digitWidth, EffectLoader.digitHeight, 1234567890, 105, 215, 45, 4);
                return;
            case 73:
            	// Cell row*3+col uses itemIcons[113 + index], so the grid covers icons 113 to 130.
            	// For example, row 5, column 2 uses 130.
            	for (int row = 0, rows = 6; row < rows; row++) {
                    for (int col = 0, cols = 3; col < cols; col++) {
                        final int cellX = 10 + ((GameView.screenWidth - 20) / 3) * col;
                        final int iconX = cellX + (GameView.screenWidth - 20) / 3 * 2 / 5;
                        final int cellY = 30 + ((GameView.screenHeight - 60) / 6) * row;
                        final int iconY = cellY + (GameView.screenHeight - 60) / 6 * 2 / 5;
                        painter.drawAligned(ImageAssets.itemIcons[row * 3 + col + 113], iconX, iconY, 20);//表情图标
                    }
                }
            	// The box uses the same offsets as the icons, moved 4 pixels up and left. For
            	// example, cursor 4 gives row 1, column 1.
            	final int cursorRow = this.cursor / 3;
                final int cursorCol = this.cursor % 3;
                final int cellWidth = (GameView.screenWidth - 20) / 3;
                final int boxX = 10 + cursorCol * cellWidth + cellWidth * 2 / 5 - 4;
                final int cellHeight = (GameView.screenHeight - 60) / 6;
                final int boxY = 30 + cursorRow * cellHeight + cellHeight * 2 / 5 - 4;
                // 16777215 is 0xFFFFFF, which is white.
                painter.setColor(16777215);
                painter.strokeRect(boxX, boxY, 24, 24);
                return;
            default:
                return;
            }
        default:
            break;
        }
    }
    
    /**
     * The remaining callbacks are empty, and isMenuOpen returns false, so this sprite never
     * reports an open menu.
     */
    @Override
    public final void onFocusLost(final BaseSprite next) {}
    
    @Override
    public final void paintOverlay(final CanvasPainter painter) {}
    
    @Override
    public final void paintMenu(final CanvasPainter painter) {}
    
    @Override
    protected final boolean isMenuOpen() {
        return false;
    }
    
    @Override
    public final void handleMenuKeys() {}
    
    @Override
    public final void tick() {}
    
    @Override
    protected final void handleMenuTouch() {}
    
    @Override
    public final void onFocusGained() {}
    
    @Override
    protected final void handleDrag() {}
    
    @Override
    protected final void handleRelease() {}
}
