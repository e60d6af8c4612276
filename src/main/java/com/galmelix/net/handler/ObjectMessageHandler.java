/*
 * Applies server updates about world objects. handleMessage switches on the message id. Most cases
 * read a kind byte and an object id, look the object up with ObjectManager.findById, cast it by
 * kind to UnitActor, Actor or Monster, and let that object read the rest of the packet. Unknown
 * ids and kinds are ignored, and a missing object leaves the remaining bytes unread. The casts
 * assume the kind matches the stored object's class; a mismatch throws ClassCastException.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.markup.Point;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.Actor;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.Monster;
import com.galmelix.view.sprite.Npc;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.UnitActor;
import com.galmelix.view.map.MapUtil;

public final class ObjectMessageHandler {
    private static ObjectMessageHandler instance = null;

    public ObjectMessageHandler() {
    }

    /**
     * Lazily created; handleMessage itself is static and needs no instance.
     */
    public static ObjectMessageHandler getInstance() {
        if (instance == null) {
            instance = new ObjectMessageHandler();
        }
        return instance;
    }

    /**
     * Fields are read strictly in packet order. Values read before an inner switch are used up
     * even when the object is missing or the kind is ignored.
     */
    public static void handleMessage(int msgId, Packet data) {
        Entity entity;
        switch (msgId) {
            // For movement, kind 1 goes to an Actor and kind 2 to a Monster; every other kind is
            // ignored.
            case 17104898:
                byte moveKind = data.readByte();
                int moveObjectId = data.readInt();
                switch (moveKind) {
                    case 1:
                        Actor moveActor = (Actor) ObjectManager.findById(moveObjectId);
                        if (moveActor != null) {
                            moveActor.readMove(data);
                        }
                        return;
                    case 2:
                        Monster moveMonster = (Monster) ObjectManager.findById(moveObjectId);
                        if (moveMonster != null) {
                            moveMonster.readMove(data);
                        }
                        return;
                    default:
                        return;
                }
            // createObject parses the whole record; a null result adds nothing.
            case 17104899:
                entity = ObjectManager.createObject(data);
                if (entity != null) {
                    ObjectManager.addObject(entity);
                }
                break;
            // Linear scan from the list head, so only the first entity with the id is removed. If
            // that entity is the current target, the target and the sorted objects are cleared
            // first. An unknown id changes nothing.
            case 17104900:
                int removedId = data.readInt();
                ObjectManager.objectList.rewind();

                for (entity = ObjectManager.objectList.first(); entity != null; entity = ObjectManager.objectList.next()) {
                    if (removedId == entity.entityId) {
                        if (entity.equals(ObjectManager.getCurrentTarget())) {
                            ObjectManager.clearCurrentTarget();
                            ObjectManager.clearSortedObjects();
                        }

                        ObjectManager.objectList.removeCurrent();
                        break;
                    }
                }
                break;
            // Kinds 0 and 1 both go to an Actor, kind 2 to a Monster, and each reads through
            // readHealth.
            case 17104901:
                byte positionKind = data.readByte();
                int positionObjectId = data.readInt();
                switch (positionKind) {
                    case 0:
                    case 1:
                        Actor positionActor = (Actor) ObjectManager.findById(positionObjectId);
                        if (positionActor != null) {
                            positionActor.readHealth(data);
                        }
                        return;
                    case 2:
                        Monster positionMonster = (Monster) ObjectManager.findById(positionObjectId);
                        if (positionMonster != null) {
                            positionMonster.readHealth(data);
                        }
                        return;
                    default:
                        return;
                }
            // Kind 0 is a UnitActor, 1 an Actor and 2 a Monster; each reads its own attack data.
            case 17104902:
                byte attackKind = data.readByte();
                int attackObjectId = data.readInt();
                switch (attackKind) {
                    case 0:
                        UnitActor attackUnit = (UnitActor) ObjectManager.findById(attackObjectId);
                        if (attackUnit != null) {
                            attackUnit.readAttack(data);
                        }
                        return;
                    case 1:
                        Actor attackActor = (Actor) ObjectManager.findById(attackObjectId);
                        if (attackActor != null) {
                            attackActor.readAttack(data);
                        }
                        return;
                    case 2:
                        Monster attackMonster = (Monster) ObjectManager.findById(attackObjectId);
                        if (attackMonster != null) {
                            attackMonster.readAttack(data);
                        }
                        return;
                    default:
                        return;
                }
            // Same kind mapping as the readHealth case: 0 and 1 to Actor, 2 to Monster.
            case 17104903:
                byte skillKind = data.readByte();
                int skillObjectId = data.readInt();
                switch (skillKind) {
                    case 0:
                    case 1:
                        Actor skillActor = (Actor) ObjectManager.findById(skillObjectId);
                        if (skillActor != null) {
                            skillActor.readSkill(data);
                        }
                        return;
                    case 2:
                        Monster skillMonster = (Monster) ObjectManager.findById(skillObjectId);
                        if (skillMonster != null) {
                            skillMonster.readSkill(data);
                        }
                        return;
                    default:
                        return;
                }
            // No kind byte here: the id comes first and the object is always cast to Actor.
            case 17104904:
                Actor joinActor = (Actor) ObjectManager.findById(data.readInt());
                if (joinActor != null) {
                    joinActor.readMount(data);
                }
                return;
            // Uses the attack case's kind mapping; die reads nothing more from the packet.
            case 17104905:
                byte deathKind = data.readByte();
                int deathObjectId = data.readInt();
                switch (deathKind) {
                    case 0:
                        UnitActor deadUnit = (UnitActor) ObjectManager.findById(deathObjectId);
                        if (deadUnit != null) {
                            deadUnit.die();
                        }
                        return;
                    case 1:
                        Actor deadActor = (Actor) ObjectManager.findById(deathObjectId);
                        if (deadActor != null) {
                            deadActor.die();
                        }
                        return;
                    case 2:
                        Monster deadMonster = (Monster) ObjectManager.findById(deathObjectId);
                        if (deadMonster != null) {
                            deadMonster.die();
                        }
                        return;
                    default:
                        return;
                }
            // Only the id comes first, then Actor.readAppearance reads the rest.
            case 17104906:
                Actor arraysActor = (Actor) ObjectManager.findById(data.readInt());
                if (arraysActor != null) {
                    arraysActor.readAppearance(data);
                }
                return;
            // The new level is read before the switch, so it is used up for every kind. Only kinds
            // 0 and 1 apply it, setting the level before resetHp.
            case 17104907:
                byte levelKind = data.readByte();
                int levelObjectId = data.readInt();
                short newLevel = data.readShort();
                switch (levelKind) {
                    case 0:
                    case 1:
                        Actor levelActor = (Actor) ObjectManager.findById(levelObjectId);
                        if (levelActor != null) {
                            levelActor.setLevel(newLevel);
                            levelActor.resetHp();
                        }
                        return;
                    default:
                        return;
                }
            case 17104909:
                parseObjectUpdate(data);
                break;
            // The kind byte is read and dropped, because setState works on any Entity without a
            // cast.
            case 17104910:
                data.readByte();
                int stateObjectId = data.readInt();
                byte newState = data.readByte();
                entity = ObjectManager.findById(stateObjectId);
                if (entity != null) {
                    entity.setState(newState);
                }
                break;
            // An Actor that is found always takes visible from the next boolean, and only when it
            // is true are x, y and a direction byte read. x and y are kept as screenX and screenY,
            // and MapUtil.toTile of them sets the tile position. A missing actor leaves even the
            // boolean unread.
            case 17104911:
                Actor shownActor = (Actor) ObjectManager.findById(data.readInt());
                if (shownActor != null && (shownActor.visible = data.readBoolean())) {
                    int x = data.readInt();
                    int y = data.readInt();
                    Point tile = MapUtil.toTile(x, y);
                    int tileX = tile.x;
                    int tileY = tile.y;
                    byte dir = data.readByte();
                    shownActor.screenX = x;
                    shownActor.screenY = y;
                    shownActor.setX(tileX);
                    shownActor.setY(tileY);
                    shownActor.direction = dir;
                }
                break;
            // Only kinds 0 (UnitActor) and 1 (Actor) revive. Input is unlocked for every kind,
            // even when the object is missing.
            case 17104915:
                byte reviveKind = data.readByte();
                int reviveObjectId = data.readInt();
                switch (reviveKind) {
                    case 0:
                        UnitActor revivedUnit = (UnitActor) ObjectManager.findById(reviveObjectId);
                        if (revivedUnit != null) {
                            revivedUnit.revive();
                        }
                        break;
                    case 1:
                        Actor revivedActor = (Actor) ObjectManager.findById(reviveObjectId);
                        if (revivedActor != null) {
                            revivedActor.revive();
                        }
                }

                GameView.unlockInput();
                break;
            // The speed byte is read before the switch. Kinds 0 and 1 store it directly, and input
            // is unlocked afterwards in every case.
            case 17104916:
                byte speedKind = data.readByte();
                int speedObjectId = data.readInt();
                byte newSpeed = data.readByte();
                switch (speedKind) {
                    case 0:
                        UnitActor speedUnit = (UnitActor) ObjectManager.findById(speedObjectId);
                        if (speedUnit != null) {
                            speedUnit.speed = newSpeed;
                        }
                        break;
                    case 1:
                        Actor speedActor = (Actor) ObjectManager.findById(speedObjectId);
                        if (speedActor != null) {
                            speedActor.speed = newSpeed;
                        }
                }

                GameView.unlockInput();
                break;
            // Actor only: the id is followed by the data that readEnergy reads.
            case 17104917:
                Actor buffActor = (Actor) ObjectManager.findById(data.readInt());
                if (buffActor != null) {
                    buffActor.readEnergy(data);
                }
                break;
            // Actor only; the rest of the packet goes to readGuild.
            case 17104918:
                Actor buffGActor = (Actor) ObjectManager.findById(data.readInt());
                if (buffGActor != null) {
                    buffGActor.readGuild(data);
                }
                break;
            // The name is read before the lookup, so it is used up even for an unknown id.
            // setupNameOffsets runs after the assignment so it sees the new name.
            case 17104919:
                int renameObjectId = data.readInt();
                String newName = data.readString();
                Actor renamedActor = (Actor) ObjectManager.findById(renameObjectId);
                if (renamedActor != null) {
                    renamedActor.nameText = newName;
                    renamedActor.setupNameOffsets();
                }
        }

    }

    /**
     * Layout: type byte, id int, a count byte with that many bytes, then a second count byte and
     * its bytes. Both lists are read before the lookup, so the packet is fully read. Each byte is
     * sign-extended into the int arrays: count 2 with bytes 5 and -16 gives framesA {5, -16}. A
     * negative count throws NegativeArraySizeException.
     */
    private static void parseObjectUpdate(Packet data) {
        byte type = data.readByte();
        int id = data.readInt();
        byte countA = data.readByte();
        int[] framesA = new int[countA];

        for (int i = 0; i < countA; ++i) {
            framesA[i] = data.readByte();
        }

        byte countB = data.readByte();
        int[] framesB = new int[countB];

        for (int i = 0; i < countB; ++i) {
            framesB[i] = data.readByte();
        }

        // Types 0 and 1 go to an Actor, 2 to a Monster and 3 to an Npc. Each gets the first list
        // as status icons and the second as lower status icons.
        switch (type) {
            case 0:
            case 1:
                Actor actor = (Actor) ObjectManager.findById(id);
                if (actor != null) {
                    actor.setStatusIcons(framesA);
                    actor.setLowerStatusIcons(framesB);
                }

                return;
            case 2:
                Monster monster = (Monster) ObjectManager.findById(id);
                if (monster != null) {
                    monster.setStatusIcons(framesA);
                    monster.setLowerStatusIcons(framesB);
                }

                return;
            case 3:
                Npc npc = (Npc) ObjectManager.findById(id);
                if (npc != null) {
                    npc.setStatusIcons(framesA);
                    npc.setLowerStatusIcons(framesB);
                }
            // Type 3 falls through into default, which does nothing, so it needs no break.
            default:
        }
    }
}
