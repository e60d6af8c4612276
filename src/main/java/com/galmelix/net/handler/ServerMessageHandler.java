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
    private int[] spriteIdsC = null;
    private Image spriteData = null;

    public ServerMessageHandler() {
    }

    public static ServerMessageHandler getInstance() {
        if (instance == null) {
            instance = new ServerMessageHandler();
        }
        return instance;
    }

    private static void parseMapData(Packet packet) {
        int count = packet.readInt();
        byte[] nodeTypes = new byte[count];
        int[][] point1 = new int[count][3];
        int[][] point2 = new int[count][4];
        String[] keys = new String[count];
        String[] names = new String[count];

        for (int i = 0; i < count; ++i) {
            point1[i][0] = packet.readInt();
            point1[i][1] = packet.readInt();
            point1[i][2] = packet.readInt();
            nodeTypes[i] = packet.readByte();
            point2[i][0] = packet.readInt();
            point2[i][1] = packet.readInt();
            point2[i][2] = packet.readInt();
            point2[i][3] = packet.readInt();
            keys[i] = packet.readString();
            names[i] = packet.readString();
        }

        MapView.getInstance().setNodeTypes(nodeTypes);
        MapView.getInstance().setKeys(keys);
        MapView.getInstance().setNames(names);
        int loadX = packet.readInt();
        int loadY = packet.readInt();
        MapView.getInstance().load(point1, point2, keys, loadX, loadY);
        int viewX = packet.readInt();
        int viewY = packet.readInt();
        MapView.getInstance().setViewport(viewX, viewY);
        short tileCount = packet.readShort();
        short[][] data = new short[tileCount][4];

        for (int j = 0; j < tileCount; ++j) {
            data[j][0] = packet.readShort();
            data[j][1] = packet.readByte();
            data[j][2] = packet.readShort();
            data[j][3] = packet.readShort();
        }

        MapView.getInstance().setTiles(data);
        MapView.getInstance().initialize();
    }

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
        this.spriteIdsC = new int[count];

        for (i = 0; i < count; ++i) {
            this.spriteIdsC[i] = packet.readInt();
            String debugText = "bigFlashSpriteID[i]                     " + this.spriteIdsC[i];
        }

        IdRegistry.getInstance().addId(16973833);
    }

    public final void handleMessage(int msgId, Packet data) {
        switch (msgId) {
            case 16973825:
                int length = data.getLength() - 4;
                byte[] compressedBytes = data.readBytes(length);
                MapUtil.loadMapBytes(compressedBytes);
                IdRegistry.getInstance().addId(16973825);
                break;
            case 16973828:
                int x = data.readInt();
                int y = data.readInt();
                UnitActor player = ObjectManager.getPlayer();
                if (player != null) {
                    player.screenX = x;
                    player.screenY = y;
                    Point screenPos = MapUtil.toTile(x, y);
                    player.setX(screenPos.x);
                    player.setY(screenPos.y);
                    MapUtil.centerCamera(x, y);
                }
                break;
            case 16973829:
                String text1 = data.readString();
                String text2 = data.readString();
                text1 = "</#FFFF00>" + text1;
                text2 = "</#FFFF00>" + text2;
                TextLayout.getInstance().load(text1);
                Image subtitleImg = TextLayout.getInstance().toBitmap();
                GameView.resources.playEffect(14);
                TextLayout.getInstance().load(text2);
                Image titleImg = TextLayout.getInstance().toBitmap();
                HudController.getInstance().setSubtitleImage(subtitleImg);
                HudController.getInstance().setTitleImage(titleImg);
                GameView.resources.playEffect(20);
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
                if (imgLength > 0) {
                    byte[] imgBytes = data.readBytes(imgLength);
                    this.spriteData = Image.fromBytes(imgBytes, imgLength);
                }
                break;
            case 16973835:
                int nextIndex = data.readInt();
                MapView.getInstance().setCurrentNode(nextIndex);
                MapView.getInstance().setNextIndex(nextIndex);
                break;
            case 16973836:
                byte flag = data.readByte();
                MapUtil.setMapFlag(flag);
        }

    }

    public final Image getSpriteData() {
        return this.spriteData;
    }
}
