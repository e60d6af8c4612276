/*
 * A gate object: load reads its spawn record, loads the body and sets phase 0. update only
 * advances the body animation. paintBody draws just the name at the camera-relative feet position,
 * not the body.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.view.map.MapUtil;

/**
 * A gate to another map (type 7): listed with the NPCs, never targetable.
 */
public final class Gate extends Actor {

    public Gate() {
        this.type = 7;
    }

    /**
     * Spawn record (after the type byte): int id, String name, String destination (info),
     * int spriteId, int x, int y (world pixels), byte quest mark (as Npc).
     */
    public final void load(Packet packet) {
        this.entityId = packet.readInt();
        this.spriteName = packet.readString();
        this.info = packet.readString();
        int spriteId = packet.readInt();
        this.screenX = packet.readInt();
        this.screenY = packet.readInt();
        this.setQuestMark(packet.readByte());
        this.loadBody(spriteId);
        this.setPhase(0);
    }

    @Override
    public final void update() {
        this.mainPainter.nextFrame();
    }

    @Override
    public final void paintBody(CanvasPainter painter) {
        this.drawNameAt(painter, this.screenX - MapUtil.getCameraX(), this.screenY - MapUtil.getCameraY());
    }
}
