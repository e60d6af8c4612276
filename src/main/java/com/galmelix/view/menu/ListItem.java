/*
 * setText renders an item's text once into an Image through the shared TextLayout, and draw
 * centres that image in the x, y, width and height stored from the last layout. A table row builds
 * its cells with setColumns. addChild sums the cell widths, and drawUi lays the cells out left to
 * right from the row's x, writing back the positions that touch tests read. Server-list rows also
 * carry connection data as plain strings with getters and setters.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Image;
import com.galmelix.markup.TextLayout;

/**
 * A row of an ItemList, or one cell of a row. A table row (list kind 3) holds one cell per column
 * and is as wide as its cells together. Rows of the server list also carry their server's
 * connection data.
 */
public final class ListItem {
    public int id;
    public int commandId;
    public int objectId;
    public boolean enabled;
    // Position and size from the last draw; touch hit tests read them.
    public int x;
    public int y;
    public int width;
    public int height;
    public int margin;
    /** The rendered tip, shown under the selected row. */
    public Image icon;
    private String text;
    private Image textImage;
    /**
     * Holds ListItem cells; getLabel and drawUi cast them back.
     */
    private ByteQueue cells = new ByteQueue();
    private NoviceScreen owner;
    /**
     * Connection data is kept exactly as set, with no parsing or checks.
     */
    private String ip;
    private String port;
    private String serverId;
    private String status;
    private String authCode1;
    private String authCode2;

    public ListItem(int id, int commandId) {
        this.id = id;
        this.commandId = commandId;
    }

    public final void attach(NoviceScreen owner) {
        this.owner = owner;
    }

    public final void setSize(short size) {
        width = size;
    }

    public final void setTip(String tip) {
        // load and toBitmap work on one shared TextLayout, so they must run back to back with no
        // other load between them.
        TextLayout.getInstance().load(tip);
        icon = TextLayout.getInstance().toBitmap();
    }

    public final void setText(String text) {
        // The string is kept for getText; draw shows only the rendered image.
        this.text = text;
        TextLayout.getInstance().load(text);
        textImage = TextLayout.getInstance().toBitmap();
    }

    public final String getText() {
        return text;
    }

    /** The first cell added resets the row width to the sum of its cells. */
    public final void addChild(ListItem cell) {
        // The first cell zeroes the width, replacing any earlier setSize: cells of 60, 80 and 100
        // give 240. A later setSize is kept, and further cells add to it.
        if (cells.size() == 0) {
            width = 0;
        }
        cells.add(cell);
        width += cell.width;
    }

    public final ListItem getLabel(int i) {
        return (ListItem) cells.get(i);
    }

    public final void setColumns(short[] widths, String[] texts) {
        // texts needs at least as many entries as widths.
        for (int i = 0; i < widths.length; i++) {
            ListItem cell = new ListItem(0, 0);
            cell.setSize(widths[i]);
            cell.margin = 40;
            // Each cell's width is set before it is added, so addChild sums the right value.
            cell.setText(texts[i]);
            addChild(cell);
        }
    }

    /** Plain row or cell: the text centred in the item. */
    public final void draw(CanvasPainter g) {
        // Draws nothing before setText. Centring uses integer division: an item 100 wide with a
        // 60-wide image starts at x + 20, and an image wider than the item starts left of x.
        if (textImage != null) {
            g.drawAligned(textImage, x + (width - textImage.getWidth()) / 2, y + (height - textImage.getHeight()) / 2, 0);
        }
    }

    public final void drawOverlay(CanvasPainter g) {
        // drawOverlay and drawFront draw the same focus frame on the last stored bounds.
        ItemPanel.drawFocusFrame(g, x, y, width, height);
    }

    /** Table row: the cells side by side from x. */
    public final void drawUi(CanvasPainter g) {
        int cx = x;
        for (int i = 0; i < cells.size(); i++) {
            ListItem cell = (ListItem) cells.get(i);
            // Each draw writes the cell's position and the row's height, so touch tests on cells
            // use the last drawn place; cell widths stay as set.
            cell.x = cx;
            cell.y = y;
            cell.height = height;
            cell.draw(g);
            // Running x: cells of 60 and 80 from x 10 start at 10 and 70.
            cx += cell.width;
        }
    }

    public final void drawFront(CanvasPainter g) {
        ItemPanel.drawFocusFrame(g, x, y, width, height);
    }

    public final void setIp(String ip) {
        this.ip = ip;
    }

    public final String getIp() {
        return ip;
    }

    public final void setPort(String port) {
        this.port = port;
    }

    public final String getPort() {
        return port;
    }

    public final void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public final String getServerId() {
        return serverId;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getStatus() {
        return status;
    }

    public final void setAuthCode1(String authCode1) {
        this.authCode1 = authCode1;
    }

    public final String getAuthCode1() {
        return authCode1;
    }

    public final void setAuthCode2(String authCode2) {
        this.authCode2 = authCode2;
    }

    public final String getAuthCode2() {
        return authCode2;
    }
}
