/*
 * Draws a bottom bar with left and right soft-key labels on small buttons. Then, depending on what
 * kind of child the owning screen has focused, it draws either a hint line or a previous/next page
 * navigator for one of the screen's item lists. paint picks the label row from style, the hint
 * from screenId, and the list by a fixed child id per screen, storing it in pagedList before
 * drawPageNav reads it. The menu, touch, drag and focus hooks are empty. handleKeys only consumes
 * keys, and isTouchable answers from a fixed set of screen ids.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.view.canvas.GameView;

public final class PageTextWidget extends BaseSprite {
    private String rightLabel;

    /**
     * Reassigned on each paint for the screens that have a navigator, so drawPageNav always reads
     * the list found in that same paint.
     */
    private ItemList pagedList;

    private String leftLabel;

    /**
     * Set only by setLeftLabel, as label width plus 23.
     */
    private short leftLabelWidth;

    private short rightLabelWidth;

    /**
     * Width of the navigator from the most recent drawPageNav that had items. It is 0 until then.
     */
    public int navWidth = 0;

    /**
     * None of the menu, drag, release, tick, focus, overlay or touch overrides below does
     * anything, and isMenuOpen returns false.
     */
    @Override
    protected final void handleMenuTouch() {
    }

    @Override
    protected final boolean isMenuOpen() {
        return false;
    }

    @Override
    protected final void handleDrag() {
    }

    @Override
    protected final void handleRelease() {
    }

    @Override
    public final void tick() {
    }

    @Override
    public final void paintMenu(CanvasPainter painter) {
    }

    @Override
    public final void onFocusLost(BaseSprite next) {
    }

    @Override
    public final void paintOverlay(CanvasPainter painter) {
    }

    @Override
    public final void handleMenuKeys() {
    }

    @Override
    public final void onFocusGained() {
    }

    @Override
    protected final void handleTouch() {
    }

    public final void setLeftLabel(String leftLabel) {
        this.leftLabel = leftLabel;
        // Label width plus 23, passed through a byte before being stored. For example, a label 40
        // pixels wide stores 63.
        this.leftLabelWidth = (byte) (GameView.textStyle.stringWidth(this.leftLabel) - 1 + 24);
    }

    public final void setRightLabel(String rightLabel) {
        this.rightLabel = rightLabel;
        this.rightLabelWidth = (byte) (GameView.textStyle.stringWidth(this.rightLabel) - 1 + 24);
    }

    private static void drawSideLabels(CanvasPainter painter, String left, String right,
            int baseY) {
        // Subtraction binds tighter than >>, so this is (button height - lineHeight) / 2 below the
        // button top at baseY + 5. Example: height 30 and lineHeight 16 put the text at baseY +
        // 12.
        int textY = baseY + 5 + (ImageAssets.smallButton.getHeight() - GameView.lineHeight >> 1);
        // Centres the left text inside a button whose left edge is at x 40. With a 60-pixel button
        // and 30-pixel text, x = 15 + 40 = 55.
        int leftTextX = (ImageAssets.smallButton.getWidth() - GameView.textStyle
                .stringWidth(left) >> 1)
                + 40;
        // Measured back from screenWidth - 40, the right button's right edge, by the same centring
        // offset used on the left.
        int rightTextX = GameView.screenWidth - 40
                - (ImageAssets.smallButton.getWidth() - GameView.textStyle.stringWidth(right) >> 1);

        // The bar is drawn first, at x 0 and y screenHeight, so the buttons and text paint over
        // it.
        painter.drawAligned(ImageAssets.bar, 0, GameView.screenHeight,
                36);
        // 左边的文字
        if (left != null && !"".equals(left.trim())) {
            // A null or blank label skips both its button and its text.
            painter.drawAligned(ImageAssets.smallButton,
                    40, baseY + 5, 0);
            painter.setColor(0xEAB27A);
            painter.drawText(left, leftTextX, textY, 0);
        }
        // Places the right button so that its right edge is 40 pixels in from the screen's right
        // side.
        int rightX = GameView.screenWidth - 40
                - ImageAssets.smallButton.getWidth();
        if (right != null && !"".equals(right.trim())) {
            painter.drawAligned(ImageAssets.smallButton,
                    rightX, baseY + 5,
                    0);

            painter.setColor(0xEAB27A);
            painter.drawText(right, rightTextX, textY,
                    24);
        }

    }

    /**
     * pagedList must be non-null before this is called. A list with no items draws nothing and
     * leaves navWidth unchanged.
     */
    private void drawPageNav(CanvasPainter painter) {
        if (this.pagedList.items.size() != 0) {
            // Reads as current page over page count, for example "2/5".
            String pager = pagedList.currentPage + "/" + pagedList.pageCount;

            int buttonWidth = ImageAssets.smallButton.getWidth();
            int buttonHeight = ImageAssets.smallButton.getHeight();

            // The navigator is two buttons plus the pager text plus 10 pixels on each side of that
            // text. Text 24 wide with 60-pixel buttons gives 164.
            navWidth = GameView.textStyle.stringWidth(pager)
                    + 20 + buttonWidth * 2;

            // With screen width 320 and navWidth 164, leftX is 78 and rightX is 78 + 164 - 60 =
            // 182.
            int leftX = (GameView.screenWidth - navWidth) >> 1;
            int rightX = ((GameView.screenWidth - navWidth) >> 1)
                    + navWidth - buttonWidth;

            // BEGIN 画布页码处理
            String previousPage = "上一页";

            int previousPageWidth = GameView.textStyle
                    .stringWidth(previousPage);
            // 文字在按钮内的垂直偏移
            int textOffset = (buttonHeight - GameView.lineHeight) >> 1;
            // Both buttons sit at the fixed y 435, and the text is lowered by textOffset to centre
            // it in them.
            int pagerBaseY = 435 + textOffset;
            // 上一页
            DialogHelper.drawImage(painter, ImageAssets.smallButton,
                    leftX, 435, 0, 0);
            // 下一页
            DialogHelper.drawImage(painter, ImageAssets.smallButton,
                    rightX, 435, 0, 0);

            painter.setColor(0xEAB27A);

            // The pager text starts 10 pixels past the left button, inside the padding counted in
            // navWidth.
            painter.drawText(pager, leftX + buttonWidth + 10, pagerBaseY,
                    0);

            painter.drawText(previousPage, leftX
                    + ((buttonWidth - previousPageWidth) >> 1),
                    pagerBaseY, 0);

            // The next-page label is centred using previousPageWidth, not a width measured for its
            // own text.
            painter.drawText("下一页", rightX
                    + ((buttonWidth - previousPageWidth) >> 1),
                    pagerBaseY, 0);
            // END
        }
    }

    @Override
    public final void paint(CanvasPainter painter) {
        // Style 0 pins the labels at y = 430 and style 1 uses this sprite's posY. Any other style
        // draws no labels.
        switch (this.style) {

        case 0: {
            drawSideLabels(painter, this.leftLabel, this.rightLabel, 430);

            break;
        }
        case 1:
            drawSideLabels(painter, this.leftLabel, this.rightLabel,
                    this.posY);
        }
        // Top of the plain hint line, lineHeight - 3 pixels above the screen bottom.
        int bottomY = GameView.screenHeight - GameView.lineHeight + 3;
        // A hint shows when the focused child is a BoardScreen, ShortcutItemWidget or
        // BackpackGrid. The page navigator shows only for an ItemList that is not a TaskHelper,
        // and anything else gets neither.
        if (this.screen.currentChild instanceof BoardScreen
                || this.screen.currentChild instanceof ShortcutItemWidget
                || this.screen.currentChild instanceof BackpackGrid) {

            painter.setColor(0xC8E19D);

            String hint = "";
            // Screens 9 and 207 keep the empty hint, screens 34, 85, 205, 225 and 227 get the
            // page-flip hint, and every other screen gets the quick-view hint.
            switch (this.screen.screenId) {
            case 9:
            case 207:
                break;
            case 34:
            case 85:
            case 205:
            case 225:
            case 227:
                hint = "点击快速翻页";
                break;
            default:
                hint = "点快速查看";
                break;
            }

            LayoutLoader.getInstance();
            // When isWideScreen is false the hint is plain centred text. Otherwise it is drawn
            // over a centred large button at the bottom edge.
            if (!LayoutLoader.isWideScreen(this.screen.screenId)) {
                // The narrow layout draws the hint as plain text at the screen's horizontal
                // centre.
                painter.drawText(hint, GameView.screenWidth >> 1, bottomY,
                        17);
            } else {
                int buttonWidth = ImageAssets.largeButton1.getWidth();
                int buttonHeight = ImageAssets.largeButton1.getHeight();
                int textOffset = (buttonHeight - GameView.lineHeight) >> 1;
                // With buttonHeight 40 and lineHeight 16, textOffset is 12, so the hint is drawn
                // at y screenHeight - 40 + 12 - 4 = screenHeight - 32, horizontally centred by its
                // width.
                painter.drawAligned(ImageAssets.largeButton1,
                        GameView.screenWidth - buttonWidth >> 1,
                        GameView.screenHeight - 2,
                        36);

                int hintWidth = GameView.textStyle.stringWidth(hint);
                painter.setColor(0xEAB27A);
                painter.drawText(hint,
                        GameView.screenWidth - hintWidth >> 1,
                        GameView.screenHeight - buttonHeight + textOffset
                        - 4, 0);
            }
        } else if (!(this.screen.currentChild instanceof TaskHelper)
                && (this.screen.currentChild instanceof ItemList)) {
            // Each screen group reads its list from a fixed child id (7, 194 or 159), and the cast
            // throws if that child is another type. Any other screenId draws no navigator and
            // leaves pagedList as it was.
            switch (this.screen.screenId) {
            case 12:
            case 35:
            case 40:
            case 47:
            case 50:
            case 60:
            case 78:
            case 211:
                this.pagedList = ((ItemList) this.screen.findChildById(7));
                drawPageNav(painter);
                break;
            case 44:
            case 203:
            case 204:
                this.pagedList = ((ItemList) this.screen.findChildById(194));
                drawPageNav(painter);

                break;
            case 62:
                this.pagedList = ((ItemList) this.screen.findChildById(159));
                drawPageNav(painter);
            }

        }
    }

    /**
     * Returns true only for the screen ids listed below, and false for all others.
     */
    public final boolean isTouchable() {
        boolean ret = false;
        switch (this.screen.screenId) {
        case 4:
        case 13:
        case 14:
        case 65:
        case 80:
        case 82:
        case 84:
        case 86:
        case 87:
        case 88:
        case 89:
        case 90:
        case 91:
        case 92:
        case 93:
        case 94:
        case 96:
        case 97:
        case 102:
            ret = true;
        }
        return ret;
    }

    public PageTextWidget(byte index, String leftLabel, String rightLabel,
            short x, short y, short width, NoviceScreen screen) {
        // Height is fixed at 20. Because the constructor assigns leftLabel and rightLabel directly,
        // leftLabelWidth and rightLabelWidth stay 0 until the setters run.
        super(index, x, y, width, (short) 20, screen);
        this.init();
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    @Override
    protected final void handleKeys() {
        // Calls consumeKey for 17, for 14 only when that returns false, then for 18 in every case.
        // The results are not acted on.
        if (!GameView.consumeKey(17)) {
            GameView.consumeKey(14);
        }
        GameView.consumeKey(18);
    }

}
