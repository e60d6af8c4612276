/*
 * Reads an NPC spawn record into the entity fields, then converts its world pixel feet to tile
 * coordinates and loads its body. The steps run in the same order as Monster's, but the record
 * carries a title, a facing and a quest mark instead of stats.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.Packet;
import com.galmelix.markup.Point;
import com.galmelix.view.map.MapUtil;

/**
 * An NPC (type 3): talked to with command 0x00070001; getQuestMark is its quest mark.
 */
public final class Npc extends Actor {

    public Npc() {
        this.type = 3;
    }

    /**
     * Spawn record: int id, String name, String title (info), int bodyId, int x, int y (world
     * pixels), byte direction, byte quest mark (0 none, 1-3 task done, 4-6 task offered).
     */
    @Override
    public final void readSpawn(Packet packet) {
        this.entityId = packet.readInt();
        this.spriteName = packet.readString();
        this.info = packet.readString();
        int bodyId = packet.readInt();
        this.screenX = packet.readInt();
        this.screenY = packet.readInt();
        // Unlike Monster, the facing comes from the record.
        this.direction = packet.readByte();
        this.setQuestMark(packet.readByte());
        Point tile = MapUtil.toTile(this.screenX, this.screenY);
        this.setX(tile.x);
        this.setY(tile.y);
        this.setKind(bodyId);
        this.loadBody(bodyId);
        this.initPainters();
    }
}
