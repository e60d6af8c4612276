/*
 * Handles map and world messages for the current session. It loads raw map bytes, moves the player
 * and camera, renders title text into HUD images, fills MapView with the node graph and tile list,
 * resets state on a mode change, and keeps the last minimap image for getMinimapImage. Several
 * cases record their id in IdRegistry once their data is loaded.
 */
package com.galmelix.net.handler;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Point;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameFlow;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.IdRegistry;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.UnitActor;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.map.MapView;
import com.galmelix.view.menu.HudController;

public final class ServerMessageHandler {
    private static ServerMessageHandler instance = null;
    private byte[] mapBytes = null;
    private byte[] mapFlags = null;
    private String mapName = "";
    private int[] spriteIdsA = null;
    private int[] spriteIdsB = null;
    private int[] bigFlashSpriteIds = null;
    private Image minimapImage = null;

    public ServerMessageHandler() {
    }

    public static ServerMessageHandler getInstance() {
        if (instance == null) {
            instance = new ServerMessageHandler();
        }
        return instance;
    }

    /**
     * Read in this exact order: a node count, then for each node three position ints, a type byte,
     * four link ints, a key and a name. Next come the selected and start indexes, map width and
     * height, a short tile count, and for each tile a short, a byte and two shorts. initialize
     * runs last, after the tiles are set.
     */
    private static void parseMapData(Packet packet) {
        int count = packet.readInt();
        byte[] nodeTypes = new byte[count];
        int[][] nodePositions = new int[count][3];
        int[][] links = new int[count][4];
        String[] keys = new String[count];
        String[] names = new String[count];

        for (int i = 0; i < count; ++i) {
            nodePositions[i][0] = packet.readInt();
            nodePositions[i][1] = packet.readInt();
            nodePositions[i][2] = packet.readInt();
            nodeTypes[i] = packet.readByte();
            links[i][0] = packet.readInt();
            links[i][1] = packet.readInt();
            links[i][2] = packet.readInt();
            links[i][3] = packet.readInt();
            keys[i] = packet.readString();
            names[i] = packet.readString();
        }

        MapView.getInstance().setNodeTypes(nodeTypes);
        MapView.getInstance().setKeys(keys);
        MapView.getInstance().setNames(names);
        int selected = packet.readInt();
        int startIndex = packet.readInt();
        // load receives the same keys array that was just passed to setKeys.
        MapView.getInstance().load(nodePositions, links, keys, selected, startIndex);
        int width = packet.readInt();
        int height = packet.readInt();
        MapView.getInstance().setMapSize(width, height);
        short tileCount = packet.readShort();
        short[][] tiles = new short[tileCount][4];

        for (int j = 0; j < tileCount; ++j) {
            tiles[j][0] = packet.readShort();
            tiles[j][1] = packet.readByte();
            tiles[j][2] = packet.readShort();
            tiles[j][3] = packet.readShort();
        }

        MapView.getInstance().setTiles(tiles);
        MapView.getInstance().initialize();
    }

    /**
     * Reads three lists, each a short count followed by that many ints, into the instance fields.
     * A negative count throws NegativeArraySizeException.
     */
    private void parseSpriteIds(Packet packet) {
        short count = packet.readShort();
        this.spriteIdsA = new int[count];

        int i;
        for (i = 0; i < count; ++i) {
            this.spriteIdsA[i] = packet.readInt();
        }

        count = packet.readShort();
        this.spriteIdsB = new int[count];

        for (i = 0; i < count; ++i) {
            this.spriteIdsB[i] = packet.readInt();
        }

        count = packet.readShort();
        this.bigFlashSpriteIds = new int[count];

        for (i = 0; i < count; ++i) {
            this.bigFlashSpriteIds[i] = packet.readInt();
        }

        IdRegistry.getInstance().addId(16973833);
    }

    public final void handleMessage(int msgId, Packet data) {
        switch (msgId) {
            case 16973825:
                // Takes every byte after the first four, so a 1004-byte packet yields 1000 map
                // bytes.
                int length = data.length() - 4;
                byte[] mapData = data.readBytes(length);
                MapUtil.loadMapBytes(mapData);
                IdRegistry.getInstance().addId(16973825);
                break;
            case 16973828:
                int x = data.readInt();
                int y = data.readInt();
                UnitActor player = ObjectManager.getPlayer();
                // Without a player the coordinates are still read, but nothing moves.
                if (player != null) {
                    player.screenX = x;
                    player.screenY = y;
                    Point tile = MapUtil.toTile(x, y);
                    player.setX(tile.x);
                    player.setY(tile.y);
                    MapUtil.centerCamera(x, y);
                }
                break;
            case 16973829:
                // The subtitle comes first in the packet. Both strings get the same markup prefix.
                // The subtitle renders at the current font size and the title at 14, and the size
                // is then set to 20.
                String subtitle = data.readString();
                String title = data.readString();
                subtitle = "</#FFFF00>" + subtitle;
                title = "</#FFFF00>" + title;
                TextLayout.getInstance().load(subtitle);
                Image subtitleImg = TextLayout.getInstance().toBitmap();
                GameView.textStyle.setFontSize(14);
                TextLayout.getInstance().load(title);
                Image titleImg = TextLayout.getInstance().toBitmap();
                HudController.getInstance().setSubtitleImage(subtitleImg);
                HudController.getInstance().setTitleImage(titleImg);
                GameView.textStyle.setFontSize(20);
                break;
            case 16973830:
                IdRegistry.getInstance().addId(16973830);
                GameView.unlockInput();
                break;
            case 16973831:
                parseMapData(data);
                MapView.getInstance().loadTiles();
                break;
            case 16973832:
                // Runs in order: switch the mode, reload all effects, clear the objects, then
                // reset the player's state and route before input is unlocked.
                GameFlow.setMode(2);
                EffectLoader.unloadAll();
                EffectLoader.loadAll();
                ObjectManager.clearAllAndPlayer();
                ObjectManager.player.setState((byte) 0);
                ObjectManager.player.clearRoute();
                GameView.unlockInput();
                break;
            case 16973833:
                parseSpriteIds(data);
                IdRegistry.getInstance().addId(16973833);
                break;
            case 16973834:
                int imgLength = data.readInt();
                // Only a positive length reads an image; otherwise the previous minimap stays.
                if (imgLength > 0) {
                    byte[] imgBytes = data.readBytes(imgLength);
                    this.minimapImage = Image.fromBytes(imgBytes, imgLength);
                }
                break;
            case 16973835:
                int nextIndex = data.readInt();
                // The same index becomes both the current node and the next index.
                MapView.getInstance().setCurrentNode(nextIndex);
                MapView.getInstance().setNextIndex(nextIndex);
                break;
            case 16973836:
                byte flag = data.readByte();
                MapUtil.setMapFlag(flag);
        }

    }

    public final Image getMinimapImage() {
        return this.minimapImage;
    }
}
