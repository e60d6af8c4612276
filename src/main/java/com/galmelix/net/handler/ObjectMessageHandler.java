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

    public static ObjectMessageHandler getInstance() {
        if (instance == null) {
            instance = new ObjectMessageHandler();
        }
        return instance;
    }

    public static void handleMessage(int msgId, Packet data) {
        Entity entity;
        switch (msgId) {
            case 17104898:
                byte type1 = data.readByte();
                int objId = data.readInt();
                switch (type1) {
                    case 1:
                        Actor moveActor = (Actor) ObjectManager.findById(objId);
                        if (moveActor != null) {
                            moveActor.readMove(data);
                        }
                        return;
                    case 2:
                        Monster moveMonster = (Monster) ObjectManager.findById(objId);
                        if (moveMonster != null) {
                            moveMonster.readMove(data);
                        }
                        return;
                    default:
                        return;
                }
            case 17104899:
                entity = ObjectManager.createObject(data);
                if (entity != null) {
                    ObjectManager.addObject(entity);
                }
                break;
            case 17104900:
                int targetId = data.readInt();
                String debugMsg = "接收服务器删除对象命令" + targetId;
                ObjectManager.objectList.rewind();

                for (entity = ObjectManager.objectList.first(); entity != null; entity = ObjectManager.objectList.next()) {
                    if (targetId == entity.entityId) {
                        if (entity.equals(ObjectManager.getCurrentTarget())) {
                            ObjectManager.clearCurrentTarget();
                            ObjectManager.clearSortedObjects();
                        }

                        ObjectManager.objectList.removeCurrent();
                        String removeMsg = "删对象" + targetId;
                        break;
                    }
                }
                break;
            case 17104901:
                byte type2 = data.readByte();
                int id1 = data.readInt();
                switch (type2) {
                    case 0:
                    case 1:
                        Actor actor1 = (Actor) ObjectManager.findById(id1);
                        if (actor1 != null) {
                            actor1.readHealth(data);
                        }
                        return;
                    case 2:
                        Monster monster1 = (Monster) ObjectManager.findById(id1);
                        if (monster1 != null) {
                            monster1.readHealth(data);
                        }
                        return;
                    default:
                        return;
                }
            case 17104902:
                byte type3 = data.readByte();
                int id2 = data.readInt();
                switch (type3) {
                    case 0:
                        UnitActor unit = (UnitActor) ObjectManager.findById(id2);
                        if (unit != null) {
                            unit.readAttack(data);
                        }
                        return;
                    case 1:
                        Actor actor2 = (Actor) ObjectManager.findById(id2);
                        if (actor2 != null) {
                            actor2.readAttack(data);
                        }
                        return;
                    case 2:
                        Monster monster2 = (Monster) ObjectManager.findById(id2);
                        if (monster2 != null) {
                            monster2.readAttack(data);
                        }
                        return;
                    default:
                        return;
                }
            case 17104903:
                byte type4 = data.readByte();
                int id3 = data.readInt();
                switch (type4) {
                    case 0:
                    case 1:
                        Actor actor3 = (Actor) ObjectManager.findById(id3);
                        if (actor3 != null) {
                            actor3.readSkill(data);
                        }
                        return;
                    case 2:
                        Monster monster3 = (Monster) ObjectManager.findById(id3);
                        if (monster3 != null) {
                            monster3.readSkill(data);
                        }
                        return;
                    default:
                        return;
                }
            case 17104904:
                Actor joinActor = (Actor) ObjectManager.findById(data.readInt());
                if (joinActor != null) {
                    joinActor.readMount(data);
                }
                return;
            case 17104905:
                byte type5 = data.readByte();
                int id4 = data.readInt();
                switch (type5) {
                    case 0:
                        UnitActor unit1 = (UnitActor) ObjectManager.findById(id4);
                        if (unit1 != null) {
                            unit1.die();
                        }
                        return;
                    case 1:
                        Actor actor4 = (Actor) ObjectManager.findById(id4);
                        if (actor4 != null) {
                            actor4.die();
                        }
                        return;
                    case 2:
                        Monster monster4 = (Monster) ObjectManager.findById(id4);
                        if (monster4 != null) {
                            monster4.die();
                        }
                        return;
                    default:
                        return;
                }
            case 17104906:
                Actor arraysActor = (Actor) ObjectManager.findById(data.readInt());
                if (arraysActor != null) {
                    arraysActor.readAppearance(data);
                }
                return;
            case 17104907:
                byte type6 = data.readByte();
                int id5 = data.readInt();
                short newSpeed = data.readShort();
                switch (type6) {
                    case 0:
                    case 1:
                        Actor actor5 = (Actor) ObjectManager.findById(id5);
                        if (actor5 != null) {
                            actor5.setLevel(newSpeed);
                            actor5.resetHp();
                        }
                        return;
                    default:
                        return;
                }
            case 17104909:
                parseObjectUpdate(data);
                break;
            case 17104910:
                data.readByte();
                int objId2 = data.readInt();
                byte newState = data.readByte();
                entity = ObjectManager.findById(objId2);
                if (entity != null) {
                    entity.setState(newState);
                }
                break;
            case 17104911:
                Actor actor6 = (Actor) ObjectManager.findById(data.readInt());
                if (actor6 != null && (actor6.visible = data.readBoolean())) {
                    int tileX = data.readInt();
                    int tileY = data.readInt();
                    Point screenPos = MapUtil.toTile(tileX, tileY);
                    int screenX = screenPos.x;
                    int screenY = screenPos.y;
                    byte dir = data.readByte();
                    actor6.screenX = tileX;
                    actor6.screenY = tileY;
                    actor6.setX(screenX);
                    actor6.setY(screenY);
                    actor6.direction = dir;
                }
                break;
            case 17104915:
                byte type7 = data.readByte();
                int id6 = data.readInt();
                switch (type7) {
                    case 0:
                        UnitActor unit2 = (UnitActor) ObjectManager.findById(id6);
                        if (unit2 != null) {
                            unit2.revive();
                        }
                        break;
                    case 1:
                        Actor actor7 = (Actor) ObjectManager.findById(id6);
                        if (actor7 != null) {
                            actor7.revive();
                        }
                }

                GameView.unlockInput();
                break;
            case 17104916:
                byte type8 = data.readByte();
                int id7 = data.readInt();
                byte newSpeed2 = data.readByte();
                switch (type8) {
                    case 0:
                        UnitActor unit3 = (UnitActor) ObjectManager.findById(id7);
                        if (unit3 != null) {
                            unit3.speed = newSpeed2;
                        }
                        break;
                    case 1:
                        Actor actor8 = (Actor) ObjectManager.findById(id7);
                        if (actor8 != null) {
                            actor8.speed = newSpeed2;
                        }
                }

                GameView.unlockInput();
                break;
            case 17104917:
                Actor buffActor = (Actor) ObjectManager.findById(data.readInt());
                if (buffActor != null) {
                    buffActor.readEnergy(data);
                }
                break;
            case 17104918:
                Actor buffGActor = (Actor) ObjectManager.findById(data.readInt());
                if (buffGActor != null) {
                    buffGActor.readGuild(data);
                }
                break;
            case 17104919:
                int objId3 = data.readInt();
                String newName = data.readString();
                Actor actor9 = (Actor) ObjectManager.findById(objId3);
                if (actor9 != null) {
                    actor9.nameText = newName;
                    actor9.setupNameOffsets();
                }
        }

    }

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
            default:
        }
    }
}
