/*
 * Holds the scene's entities in static lists that all callers share. objectList has every entity;
 * visibleObjectList keeps on-screen entities by ascending Y, and sortedObjectList keeps entities
 * in the player's range by ascending distance. Each add method inserts in order into whatever its
 * list already holds, and each list has its own clear method. createObject decodes a spawn packet
 * into the matching entity type but does not add it, so callers pass it to addObject. The local
 * player is kept apart so clearAllAndPlayer can rebuild objectList around it, and player-update
 * packets write straight into that instance.
 */
package com.galmelix.view.sprite;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Frame;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.ObjectList;
import com.galmelix.markup.Packet;
import com.galmelix.view.map.MapUtil;

/**
 * 全局精灵对象管理器，维护当前场景中所有活跃精灵的集合
 * 对象创建、查找、删除、排序与玩家状态同步的统一入口
 */
public final class ObjectManager {

    /** 普通对象链表 */
    public static ObjectList objectList = new ObjectList();

    /** 按 Y 坐标排序的可见对象列表 */
    public static ObjectList visibleObjectList = new ObjectList();

    /** 按与玩家距离排序的对象列表 */
    public static ObjectList sortedObjectList = new ObjectList();

    /** 当前客户端的本地玩家实例 */
    public static UnitActor player;

    /** 当前选中的目标对象 */
    public static Entity currentTarget;

    /**
     * 根据对象ID在列表中查找对应精灵
     *
     * @param id 目标对象ID
     * @return 找到的精灵，未找到返回null
     */
    public static Entity findById(int id) {
        // The walk uses the list's own cursor, reset by rewind. With duplicate ids, the first one
        // in list order wins, and a miss walks the whole list.
        objectList.rewind();
        Entity found;
        for (found = objectList.first(); found != null;
             found = objectList.next()) {
            if (found.entityId == id) {
                return found;
            }
        }
        return null;
    }

    /**
     * 从网络包创建并初始化本地玩家实例
     *
     * @param packet 角色数据网络包
     * @return 创建好的 UnitActor 玩家实例
     */
    public static UnitActor createPlayer(Packet packet) {
        UnitActor p = new UnitActor();
        p.readSpawn(packet);
        // The new player is remembered but not added to objectList here; clearAllAndPlayer or a
        // caller through addObject adds it.
        player = p;
        return p;
    }

    /**
     * 清空按 Y 坐标排序的对象列表
     */
    public static void clearVisibleObjects() {
        visibleObjectList.clear();
    }

    /**
     * 向普通对象链表追加一个精灵
     *
     * @param entity 待追加的精灵
     */
    public static void addObject(Entity entity) {
        if (entity == null) {
            System.out.println("增加的对象为空!!!");
            return;
        }
        objectList.add(entity);
    }

    /**
     * 判断两个坐标是否在指定范围内
     *
     * @param ax    点A的X坐标
     * @param ay    点A的Y坐标
     * @param bx    点B的X坐标
     * @param by    点B的Y坐标
     * @param range 判定范围
     * @return 距离在范围内返回true
     */
    public static boolean isInRange(int ax, int ay, int bx, int by, int range) {
        return ImageLoader.inRange(ax, ay, 1, bx, by, range + 1);
    }

    /**
     * 从网络包按类型创建对应精灵实例
     * 支持角色、怪物、NPC、材料、静态对象和传送门等类型
     *
     * @param packet 对象创建网络包
     * @return 创建好的 Entity 实例，未知类型返回null
     */
    public static Entity createObject(Packet packet) {
        Entity obj = null;
        // The leading type byte picks the decoder, and each readSpawn or load reads the rest.
        // Types 1 and 6 both become a plain Actor; an unknown type leaves obj null with the rest
        // of the packet unread.
        switch (packet.readByte()) {
            case 1:
            case 6:
                Actor actor = new Actor();
                actor.readSpawn(packet);
                obj = actor;
                break;
            case 2:
                Monster monster = new Monster();
                monster.readSpawn(packet);
                obj = monster;
                break;
            case 3:
                Npc npc = new Npc();
                npc.readSpawn(packet);
                obj = npc;
                break;
            case 5:
                StaticObject staticObject = new StaticObject();
                obj = staticObject;
                // 读取静态对象的完整参数
                int objId = packet.readInt();
                String name = packet.readString();
                int spriteId = packet.readInt();
                short spriteAction = packet.readShort();
                int objX = packet.readInt();
                int objY = packet.readInt();
                staticObject.setRadius(50);
                staticObject.screenX = objX;
                staticObject.screenY = objY;
                staticObject.entityId = objId;
                staticObject.setSpriteId(spriteId);
                staticObject.setSpriteAction(spriteAction);
                staticObject.spriteName = name;
                // 查找帧并设置偏移
                Frame f = EffectLoader.findFrame(spriteId);
                staticObject.mainPainter.setOffset(f.offsetX, f.offsetY);
                staticObject.direction = 2;
                staticObject.action = 0;
                staticObject.mainPainter.setVisible(true);
                staticObject.setPhase(0);
                break;
            case 7:
                Gate gate = new Gate();
                obj = gate;
                gate.load(packet);
                break;
            case 4:
                MaterialEntity material = new MaterialEntity();
                obj = material;
                material.readSpawn(packet);
                break;
        }
        // A collection is requested after every call, including for unknown types.
        System.gc();
        return obj;
    }

    /**
     * 清空排序对象列表
     */
    public static void clearSortedObjects() {
        sortedObjectList.clear();
    }

    /**
     * 将可见对象按 Y 坐标升序插入列表
     *
     * @param entity 待插入的精灵
     */
    public static void addVisibleObject(Entity entity) {
        int entityX = entity.screenX;
        int entityY = entity.screenY;
        // Entities that MapUtil.isVisible rejects, with arguments 10 and 20, are left out
        // entirely.
        if (!MapUtil.isVisible(entityX, entityY, 10, 20)) {
            return;
        }
        // 按 Y 坐标升序插入
        visibleObjectList.rewind();
        for (Entity cur = visibleObjectList.first(); cur != null;
             cur = visibleObjectList.next()) {
            // Strict less-than puts an entity after others with the same Y. Inserting Y 30 into
            // 10, 30 appends it, while Y 20 goes before the 30.
            if (entityY < cur.screenY) {
                visibleObjectList.insertBefore(entity);
                return;
            }
        }
        visibleObjectList.add(entity);
    }

    /**
     * 清空所有对象，仅保留本地玩家
     */
    public static void clearAllAndPlayer() {
        objectList.clear();
        // The target is dropped along with the object set it belonged to.
        currentTarget = null;
        // The old map's objects must not be picked as the next target.
        sortedObjectList.clear();
        // The player is re-added so that findById and other objectList walks still reach it.
        if (player != null) {
            addObject(player);
        }
    }

    /**
     * 将玩家范围内的对象按距离升序插入排序列表
     * 部分类型或死亡、不可见的对象不加入
     *
     * @param entity 待排序的精灵
     */
    public static void addSortedObject(Entity entity) {
        // Types 0, 5 and 7 are never added. Type 1 is skipped when dead or hidden and type 2 when
        // dead; every other type is kept whatever its state.
        switch (entity.type) {
            case 0:
            case 5:
            case 7:
                return;
        }
        if (entity.type == 1) {
            if (entity.dead || !entity.visible) {
                return;
            }
        } else if (entity.type == 2 && entity.dead) {
            return;
        }
        int entityX = entity.screenX;
        int entityY = entity.screenY;
        // player must be set before this is called, because its position is read without a null
        // check.
        int playerX = player.screenX;
        int playerY = player.screenY;
        if (!isInRange(playerX, playerY, entityX, entityY, UnitActor.maxRange)) {
            return;
        }
        // 计算当前对象到玩家的距离
        int dist = ImageLoader.distance(playerX, playerY, entityX, entityY);
        // 按距离升序插入
        sortedObjectList.rewind();
        for (Entity cur = sortedObjectList.first(); cur != null;
             cur = sortedObjectList.next()) {
            int objDist = ImageLoader.distance(playerX, playerY, cur.screenX, cur.screenY);
            // Strict less-than keeps equally distant entities in the order they were added.
            if (dist < objDist) {
                sortedObjectList.insertBefore(entity);
                return;
            }
        }
        sortedObjectList.add(entity);
    }

    /**
     * 清空所有对象并遗忘本地玩家实例
     */
    public static void clearAndForgetPlayer() {
        objectList.clear();
        ObjectManager.currentTarget = null;
        // Unlike clearAllAndPlayer, this also forgets the player, so a later clearAllAndPlayer
        // adds nothing back and addSortedObject has no player to measure from.
        player = null;
    }

    /**
     * 更新本地玩家世界位置信息
     *
     * @param packet 玩家位置更新网络包
     */
    public static void updatePlayerPosition(Packet packet) {
        // The first int is read only to move past it; x and y follow.
        packet.readInt();
        int x = packet.readInt(), y = packet.readInt();
        try {
            UnitActor p = player;
            // Only when isFarFrom reports true are the camera re-centred and the player moved;
            // otherwise the client keeps its own position.
            if (p.isFarFrom(x, y)) {
                MapUtil.centerCamera(x, y);
                p.screenX = x;
                p.screenY = y;
            }
        } catch (Exception ex) {
            // With no player, the dereference of p above lands here and is logged; by then the
            // packet has been read either way.
            DialogHelper.log("更新Player出错，对象不存在");
            ex.printStackTrace();
        }
    }

    /**
     * 更新本地玩家生命值和魔法值状态
     *
     * @param packet 玩家状态更新网络包
     */
    public static void updatePlayerStats(Packet packet) {
        // All four values are read before the null check, so the packet is consumed the same way
        // whether or not a player exists.
        int hp = packet.readInt();
        int maxHp = packet.readInt(), mp = packet.readInt(), maxMp = packet.readInt();
        UnitActor p = player;
        if (p == null) {
            DialogHelper.log("更新Player出错，对象不存在");
            return;
        }
        p.hp = hp;
        p.maxHp = maxHp;
        p.mp = mp;
        p.maxMp = maxMp;
    }

    /**
     * 获取本地玩家实例
     *
     * @return UnitActor 当前玩家实例
     */
    public static UnitActor getPlayer() {
        return player;
    }

    /**
     * 获取当前选中的目标对象
     *
     * @return Entity 当前目标对象
     */
    public static Entity getCurrentTarget() {
        return currentTarget;
    }

    /**
     * 清除当前目标对象
     */
    public static void clearCurrentTarget() {
        currentTarget = null;
    }

    /**
     * 设置当前选中目标对象
     *
     * @param entity 新的目标对象
     */
    public static void setCurrentTarget(Entity entity) {
        // No check is made that the entity is in objectList. MaterialEntity compares itself
        // against this reference with == to decide whether to draw its cursor.
        currentTarget = entity;
    }
}
