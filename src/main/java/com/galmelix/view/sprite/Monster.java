/*
 * Monster starts hostile (relation 3). readSpawn fills its stats and places it on both the pixel
 * and tile grids, and update extends Actor's update with removal after death.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.Packet;
import com.galmelix.markup.Point;
import com.galmelix.view.map.MapUtil;

/**
 * A monster (type 2): attackable, moved and hit by the group-5 messages like an other player.
 * Once dead it drops out of the scene when its hit/death effect has run.
 */
public final class Monster extends Actor {

    public Monster() {
        this.type = 2;
        this.relation = 3;
    }

    @Override
    public final void update() {
        super.update();
        // Removal waits until hitCounter is 0 so the last hit runs out. If the monster was the
        // current target, the target is cleared so nothing keeps pointing at a removed object.
        if (this.dead && this.hitCounter == 0) {
            this.removable = true;
            if (ObjectManager.getCurrentTarget() == this) {
                ObjectManager.clearCurrentTarget();
            }
        }
    }

    /**
     * Spawn record: int id, String name, int bodyId (EffectLoader.loadFrame), short level,
     * int x, int y (world pixels), int maxHp, int hp, byte moveSpeed.
     */
    @Override
    public final void readSpawn(Packet packet) {
        this.entityId = packet.readInt();
        this.spriteName = packet.readString();
        int bodyId = packet.readInt();
        this.setLevel(packet.readShort());
        this.screenX = packet.readInt();
        this.screenY = packet.readInt();
        this.setMaxHp(packet.readInt());
        this.setHp(packet.readInt());
        this.speed = packet.readByte();
        // Tile coordinates come from the world pixels; setX and setY hold tiles, while screenX and
        // screenY stay in pixels.
        Point tile = MapUtil.toTile(this.screenX, this.screenY);
        this.setX(tile.x);
        this.setY(tile.y);
        this.setKind(bodyId);
        // The record carries no facing, so every monster starts at direction 1.
        this.direction = 1;
        this.loadBody(bodyId);
        this.initPainters();
    }
}
