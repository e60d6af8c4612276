/*
 * Draws a horizontal progress bar when kind is 0. The frame color fills the full rectangle, then
 * the bar color fills a strip inset by one pixel, whose length is set by setPosition and limited
 * to width - 2. Other kinds draw nothing, and every input, menu and focus hook is empty.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;

/**
 * 进度条
 */
public final class ProgressBar extends BaseSprite {
    private int barColor;
    private int half;
    private int rest;
    private int frameColor;
    private int total;
    private short barWidth;
    private int start;
    private int end;

    public ProgressBar(byte index, short x, short y, short width, short height, byte style, NoviceScreen parent) {
        super(index, x, y, width, height, parent);
        init();
        this.kind = style;
        // half and rest split the inner height, height - 2. For height 11, half is 4 and rest is
        // 5, which add back to 9. Both are computed once here, so a later height change is not
        // reflected.
        half = (this.height - 2) >> 1;
        rest = this.height - 2 - half;
    }

    @Override
    protected final void handleDrag() {}

    @Override
    protected final void handleKeys() {
    }

    @Override
    protected final void handleRelease() {}

    @Override
    public final void handleMenuKeys() {
    }

    @Override
    public final void paint(CanvasPainter painter) {
        switch (kind) {
            case 0: // 横向进度条
                // frameColor colors the whole frame first, and barColor colors the bar inside it.
                painter.setColor(frameColor);
                painter.fillRect(posX, posY, width, height);
                int barLength = barWidth;
                // barWidth is clamped in setPosition too. This clamp also covers width changes after
                // that call.
                if (barLength > width - 2) {
                    barLength = width - 2;
                }
                painter.setColor(barColor);
                // The strip is inset one pixel from the left and top edges and is rest + half
                // high, which equals height - 2.
                painter.fillRect(posX + 1, posY + 1, barLength, rest + half);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onFocusLost(BaseSprite next) {
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void onFocusGained() {
    }

    @Override
    protected final boolean isMenuOpen() {
        return false;
    }

    @Override
    protected final void handleTouch() {
    }

    @Override
    protected final void handleMenuTouch() {}

    public final void setBarColor(int color) {
        this.barColor = color;
    }

    public final void resetFrameColor() {
        this.frameColor = 0;
    }

    public final void setFrameColor(int color) {
        this.frameColor = color;
    }

    public final void setTotal(int total) {
        this.total = total;
    }

    @Override
    public final void paintMenu(CanvasPainter painter) {
    }

    public final void setStart(int start) {
        this.start = start;
    }

    @Override
    public final void paintOverlay(CanvasPainter painter) {
    }

    public final void setPosition(short pos) {
        // Clamps to the inner width. With width 50, a position of 60 gives 48, while 30 stays 30.
        this.barWidth = (pos > width - 2) ? (short)(width - 2) : pos;
    }

    public final void setEnd(int end) {
        this.end = end;
    }

}
