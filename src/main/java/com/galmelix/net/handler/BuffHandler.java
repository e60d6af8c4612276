/*
 * One shared handler, created lazily on first use without locking, so callers all get the same
 * instance. Each packet starts with an int actor id; for an unknown actor the method returns
 * without reading the rest. An unknown msgId reads nothing after the id.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.sprite.Actor;
import com.galmelix.view.sprite.ObjectManager;

/**
 * Handler of packet group 15, the buffs of any actor, the local player included. Like the buff
 * packets of group 5, each starts with the actor id, followed by the block Actor reads.
 */
public final class BuffHandler {
    private static BuffHandler instance = null;

    public static BuffHandler getInstance() {
        if (instance == null) {
            instance = new BuffHandler();
        }
        return instance;
    }

    public final void handle(int msgId, Packet data) {
        // The id is read before the switch, so the Actor's read methods start at the block that
        // follows it.
        Actor actor = (Actor) ObjectManager.findById(data.readInt());
        if (actor == null) {
            return;
        }
        switch (msgId) {
            case 17760257:
                // 0x010F0001: the block readEnergy reads
                actor.readEnergy(data);
                break;
            case 17760258:
                // 0x010F0002: the block readGuild reads
                actor.readGuild(data);
        }
    }
}
