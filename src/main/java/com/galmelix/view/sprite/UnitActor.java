/*
 * Controls the player's own unit. onReset turns key and direction-pad input into steps through
 * moveForward, picking the handler by ride state and action. update then picks a target, follows a
 * stored route toward an owner entity and acts once that entity is in reach. Both acting paths,
 * moveOrInteract and the arrival branch of update, dispatch on entity type, and for type 1 also on
 * relation through canInteract and doInteraction. Position reports and talk, gather and auto-hit
 * requests go out as SocketClient commands, while readSpawn, readHealth and readAttack apply
 * incoming packets. The autoSearch and guardMode flags and ObjectManager's current target are the
 * state these paths share.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.Buff;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Painter;
import com.galmelix.markup.Point;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.ImageAssets;

/**
 * Inherited fields such as screenX, screenY, x, y, direction, action, rideState, moving, route,
 * targetX and targetY are read and written directly here, so their meaning is shared with the
 * superclass code.
 */
public final class UnitActor extends Actor {
    /**
     * Per-axis threshold for isFarFrom: a difference of 50 or more on either axis counts as far.
     */
    private static int farDistance = 50;
    public static int maxRange = 120;
    /**
     * Reach of the automatic search in update. The search may still pick an entity beyond this,
     * but such an entity does not become the current target.
     */
    private static int searchRange = 90;
    /**
     * onReset resets a current target farther than this back to the player itself and turns
     * autoSearch back on.
     */
    private static int chaseRange = 125;
    /**
     * Reach used by isInRange, so it governs talking, gathering, relation 0, 2 and 4 interactions
     * and the arrival checks for types 3 and 4.
     */
    private static int attackRange = 30;
    private static int spacing = 50;
    /**
     * Size of the sideways slide in moveForward when the tile ahead allows sliding. It does not
     * depend on speed, unlike the straight step.
     */
    private static int stepSize = 3;
    public static int[] offsetTable = null;
    /**
     * Static, so every call to readSpawn overwrites it for all instances with the last
     * status byte read.
     */
    private static byte stateCode = 0;
    /**
     * Only set by setAutoMode and returned by isAutoMode; no decision in this class depends on it.
     */
    private boolean autoMode;
    /**
     * Read together with stateIndex by isStateActive; stateIndex counts only while this is true.
     */
    private boolean hasState;
    private int stateIndex;
    private int counter = 0;
    /**
     * When true, update replaces the current target with the first eligible entry of the sorted
     * list on every call. Every explicit choice (cycleTarget, a touch, an attack packet, arrival
     * at an owner, an interaction) clears it so that choice is kept. onReset sets it again when
     * the target is missing, is the player, or is beyond chaseRange.
     */
    private boolean autoSearch = true;
    /**
     * In guard mode, update keeps engaging a type 2 current target and reaching a type 2 entity
     * sends the auto-hit packet. Any key press in onReset, or any touch in tryAutoTarget, sends
     * command 2031623 instead of the normal handling.
     */
    private boolean guardMode = false;

    /**
     * Each instance gets its own painters, hp and mp buffs and effect layer. Type 0 means that
     * passing the player to moveOrInteract only flashes the current panel.
     */
    public UnitActor() {
        this.visible = true;
        this.mainPainter = new Painter();
        this.effectPainter = new Painter();
        this.hitPainter = new Painter();
        this.hpBuff = new Buff();
        this.mpBuff = new Buff();
        this.effectLayer = new EffectLayer();
        this.type = 0;
    }

    /**
     * Used for actions 0 and 1. The first held direction in up, down, left, right order wins, each
     * read from key 11, 13, 10 or 12 or the matching GameView direction. State 2 is set on every
     * step, not only on a turn, and with nothing held the state is left as it is.
     */
    private void handleDirectionKeys() {
        if (this.isKeyPressed(11) || GameView.isDirUp()) {
            if (this.direction != 0) {
                this.direction = 0;
            }
            this.moveForward(0);
            this.setState((byte)2);
        } else if (this.isKeyPressed(13) || GameView.isDirDown()) {
            if (this.direction != 1) {
                this.direction = 1;
            }
            this.moveForward(1);
            this.setState((byte)2);
        } else if (this.isKeyPressed(10) || GameView.isDirLeft()) {
            if (this.direction != 2) {
                this.direction = 2;
            }
            this.moveForward(2);
            this.setState((byte)2);
        } else if (this.isKeyPressed(12) || GameView.isDirRight()) {
            if (this.direction != 3) {
                this.direction = 3;
            }
            this.moveForward(3);
            this.setState((byte)2);
        }
        // Key 14 goes through consumeKey, separately from the direction chain, so one call can
        // both step and interact. The hovered panel is made current first, so the panel clicks in
        // doInteraction and moveOrInteract act on it.
        if (this.consumeKey(14)) {
            HudController.setCurrentPanel(HudController.getHoveredPanel());
            this.moveOrInteract(ObjectManager.getCurrentTarget());
        }
    }

    /**
     * Used for action 2. Stepping continues while a direction is held and state 2 is set again
     * only when the facing changes. Once nothing is held the unit drops to state 0, which leaves
     * this handler on the next call.
     */
    private void handleDirectionKeysRelease() {
        if (this.isKeyPressed(11) || GameView.isDirUp()) {
            if (this.direction != 0) {
                this.direction = 0;
                this.setState((byte)2);
            }
            this.moveForward(0);
            return;
        }
        if (this.isKeyPressed(13) || GameView.isDirDown()) {
            if (this.direction != 1) {
                this.direction = 1;
                this.setState((byte)2);
            }
            this.moveForward(1);
            return;
        }
        if (this.isKeyPressed(10) || GameView.isDirLeft()) {
            if (this.direction != 2) {
                this.direction = 2;
                this.setState((byte)2);
            }
            this.moveForward(2);
            return;
        }
        if (this.isKeyPressed(12) || GameView.isDirRight()) {
            if (this.direction != 3) {
                this.direction = 3;
                this.setState((byte)2);
            }
            this.moveForward(3);
            return;
        }
        this.setState((byte)0);
    }

    /**
     * Action 11 variant. The direction comes from isStateActive instead of keys; the turn, step
     * and fall back to state 0 work as in handleDirectionKeysRelease.
     */
    private void handleStateSelect() {
        if (this.isStateActive(0)) {
            if (this.direction != 0) {
                this.direction = 0;
                this.setState((byte)2);
            }
            this.moveForward(0);
            return;
        }
        if (this.isStateActive(1)) {
            if (this.direction != 1) {
                this.direction = 1;
                this.setState((byte)2);
            }
            this.moveForward(1);
            return;
        }
        if (this.isStateActive(2)) {
            if (this.direction != 2) {
                this.direction = 2;
                this.setState((byte)2);
            }
            this.moveForward(2);
            return;
        }
        if (this.isStateActive(3)) {
            if (this.direction != 3) {
                this.direction = 3;
                this.setState((byte)2);
            }
            this.moveForward(3);
            return;
        }
        this.setState((byte)0);
    }

    /**
     * Action 3 variant. It steps in the held direction but never calls setState, so the running
     * action continues; with nothing held it does nothing.
     */
    private void applyDirection() {
        if (this.isKeyPressed(11) || GameView.isDirUp()) {
            if (this.direction != 0) {
                this.direction = 0;
            }
            this.moveForward(0);
            return;
        }
        if (this.isKeyPressed(13) || GameView.isDirDown()) {
            if (this.direction != 1) {
                this.direction = 1;
            }
            this.moveForward(1);
            return;
        }
        if (this.isKeyPressed(10) || GameView.isDirLeft()) {
            if (this.direction != 2) {
                this.direction = 2;
            }
            this.moveForward(2);
            return;
        }
        if (this.isKeyPressed(12) || GameView.isDirRight()) {
            if (this.direction != 3) {
                this.direction = 3;
            }
            this.moveForward(3);
        }
    }

    /**
     * Serves actions 4 and 5 and behaves the same as applyDirection, stepping without touching the
     * state.
     */
    private void applyDirectionQuiet() {
        if (this.isKeyPressed(11) || GameView.isDirUp()) {
            if (this.direction != 0) {
                this.direction = 0;
            }
            this.moveForward(0);
            return;
        }
        if (this.isKeyPressed(13) || GameView.isDirDown()) {
            if (this.direction != 1) {
                this.direction = 1;
            }
            this.moveForward(1);
            return;
        }
        if (this.isKeyPressed(10) || GameView.isDirLeft()) {
            if (this.direction != 2) {
                this.direction = 2;
            }
            this.moveForward(2);
            return;
        }
        if (this.isKeyPressed(12) || GameView.isDirRight()) {
            if (this.direction != 3) {
                this.direction = 3;
            }
            this.moveForward(3);
        }
    }

    /**
     * Action 6 variant. Only keys 10 to 13 are read and GameView's direction-pad input is ignored.
     */
    private void applyDirectionStrict() {
        if (this.isKeyPressed(11)) {
            if (this.direction != 0) {
                this.direction = 0;
            }
            this.moveForward(0);
            return;
        }
        if (this.isKeyPressed(13)) {
            if (this.direction != 1) {
                this.direction = 1;
            }
            this.moveForward(1);
            return;
        }
        if (this.isKeyPressed(10)) {
            if (this.direction != 2) {
                this.direction = 2;
            }
            this.moveForward(2);
            return;
        }
        if (this.isKeyPressed(12)) {
            if (this.direction != 3) {
                this.direction = 3;
            }
            this.moveForward(3);
        }
    }

    /**
     * Keyed on getRelation. Cases 0, 4 and 2 need attackRange, case 3 uses the HUD's own range test,
     * and any other value is never interactable. doInteraction must handle the same set of values.
     */
    private boolean canInteract(Entity entity) {
        switch (entity.getRelation()) {
            case 0:
            case 4: {
                if (!this.isInRange(entity)) break;
                return true;
            }
            case 3: {
                if (!HudController.isTargetInRange(entity)) break;
                return true;
            }
            case 2: {
                if (!this.isInRange(entity)) break;
                return true;
            }
        }
        return false;
    }

    /**
     * Meant to follow a true canInteract for the same entity, since it assumes that range check
     * has passed. Relation 3 sets state 1 before clicking the current panel, while relations 0, 2
     * and 4 stop in state 0 first; any other relation does nothing.
     */
    private void doInteraction(Entity entity) {
        switch (entity.getRelation()) {
            case 0:
            case 4: {
                this.setState((byte)0);
                HudController.openChatMenu();
                break;
            }
            case 3: {
                this.setState((byte)1);
                HudController.clickCurrentPanel();
                break;
            }
            case 2: {
                this.setState((byte)0);
                HudController.openGuildMenu();
            }
        }
    }

    /**
     * Compares screen positions, not tile values, of this unit and the entity, with attackRange
     * (30) as the limit.
     */
    private boolean isInRange(Entity entity) {
        return ObjectManager.isInRange(this.screenX, this.screenY, entity.screenX, entity.screenY, UnitActor.attackRange);
    }

    /**
     * The packet body is just the target's id as one int, sent under a fixed command id.
     */
    private static void sendAutoHit(Entity entity) {
        Packet packet = new Packet((byte)0);
        packet.writeInt(entity.entityId);
        SocketClient.getInstance().sendCommand(2031624, packet);
    }

    private static void sendTalk(Entity entity) {
        int entityId = entity.entityId;
        Packet packet = new Packet((byte)0);
        packet.writeInt(entityId);
        SocketClient.getInstance().sendCommand(458753, packet);
        // Unlike sendAutoHit, this also clears GameView's direction input after sending.
        GameView.clearDirections();
    }

    /**
     * Casts to MaterialEntity, so the argument must be a type 4 entity as in both calls here. The
     * packet carries the current target's id, not the argument's, then a zero int and the facing
     * byte, so the two must be the same entity. The material's power is passed to the progress
     * display and state 6 is set first.
     */
    private void gatherResources(Entity entity) {
        int power = ((MaterialEntity)entity).getPower();
        this.setState((byte)6);
        Packet packet = new Packet((byte)0);
        packet.writeInt(ObjectManager.getCurrentTarget().entityId);
        packet.writeInt(0);
        packet.writeByte(this.direction);
        SocketClient.getInstance().sendCommand(262147, packet);
        HudController.getInstance().showProgress("\u91c7\u96c6\u4e2d", power, -1, null);
    }

    /**
     * The camera offset turns the world position into a screen position, and subtracting the
     * radius plus 10 pixels places the marker above the sprite. drawAutoMoveIcon and drawGuardIcon
     * use the same point.
     */
    private void drawSelection(CanvasPainter canvasPainter) {
        HudController.drawFocusMarker(canvasPainter, this.screenX - MapUtil.getCameraX(), this.screenY - MapUtil.getCameraY() - this.getRadius() - 10);
    }

    private void drawAutoMoveIcon(CanvasPainter canvasPainter) {
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY() - this.getRadius() - 10;
        canvasPainter.drawAligned(ImageAssets.autoMoveIcon, drawX, drawY, 33);
    }

    private void drawGuardIcon(CanvasPainter canvasPainter) {
        if (this.guardMode) {
            int drawX = this.screenX - MapUtil.getCameraX();
            int drawY = this.screenY - MapUtil.getCameraY() - this.getRadius() - 10;
            canvasPainter.drawAligned(ImageAssets.autoFightIcon, drawX, drawY, 33);
        }
    }

    /**
     * One-shot keys (0, 14, 15) go through consumeKey, while direction keys use isKeyPressed on
     * every call.
     */
    private static boolean consumeKey(int keyCode) {
        return GameView.consumeKey(keyCode);
    }

    private static boolean isKeyPressed(int keyCode) {
        return GameView.wasKeyPressed(keyCode);
    }

    private boolean isStateActive(int index) {
        if (!this.hasState) {
            return false;
        }
        return this.stateIndex == index;
    }

    /**
     * Moves to the next entry of the sorted list and wraps: with 4 entries and the target at index
     * 3, (3 + 1) % 4 = 0 selects the first. A target not in the list starts again at the first
     * entry. Either way autoSearch is switched off so update does not replace the choice.
     */
    public final void cycleTarget() {
        Entity target = ObjectManager.currentTarget;
        int index = ObjectManager.sortedObjectList.indexOf(target);
        if (index == -1) {
            ObjectManager.setCurrentTarget(ObjectManager.sortedObjectList.first());
            this.autoSearch = false;
            return;
        }
        int size = ObjectManager.sortedObjectList.size();
        index++;
        int nextIndex = index % size;
        ObjectManager.setCurrentTarget(ObjectManager.sortedObjectList.get(nextIndex));
        this.autoSearch = false;
    }

    public final boolean isAutoMode() {
        return this.autoMode;
    }

    /**
     * Steps run in this order: automatic target choice, guard-mode engagement, the ride-state
     * update, the position report, route following with arrival actions, then camera scroll.
     * Clearing the sorted object list comes last, after the search has used it.
     */
    @Override
    public final void update() {
        if (this.autoSearch) {
            // The list is sorted before walking it, so the first entry that passes the battle-mode
            // filter is the one chosen.
            ObjectManager.sortedObjectList.rewind();
            Entity entity = ObjectManager.sortedObjectList.first();
            search:
            while (true) {
                // If the walk ends with no match, it falls back to the first entry, so a non-empty
                // list always offers a candidate to the range test below.
                if (entity == null) {
                    entity = ObjectManager.sortedObjectList.first();
                    break;
                }
                // Battle mode 0 takes any entity, 1 types 2 to 4, 2 only type 1 with relation 3. Any
                // other mode never matches, so the walk runs to the end.
                switch (HudController.getBattleMode()) {
                    case 0: {
                        break search;
                    }
                    case 1: {
                        switch (entity.type) {
                            case 2:
                            case 3:
                            case 4: {
                                break search;
                            }
                            default: {
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        if (entity.type == 1 && entity.getRelation() == 3) {
                            break search;
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                entity = ObjectManager.sortedObjectList.next();
            }
            // The candidate must also lie within searchRange (90). Otherwise the current target
            // stays unchanged even though autoSearch is on.
            if (entity != null && ObjectManager.isInRange(this.screenX, this.screenY, entity.screenX, entity.screenY, UnitActor.searchRange)) {
                ObjectManager.setCurrentTarget(entity);
            }
        }
        // Guard mode engages a type 2 current target again on every call. moveOrInteract then
        // either hits it when in reach or sets a walk toward it.
        if (this.guardMode) {
            Entity target = ObjectManager.getCurrentTarget();
            if (target != null && target.type == 2) {
                HudController.setCurrentPanel(HudController.getHoveredPanel());
                this.moveOrInteract(target);
            }
        }
        switch (this.rideState) {
            case 0: {
                this.updateOnFoot();
                break;
            }
            case 1:
            case 2: {
                this.updateMounted();
            }
        }
        // A report is sent only when x or y (the values readSpawn fills from the tile fields)
        // differ from the last report, so standing still sends nothing. The packet carries the
        // screen position and facing.
        if (this.lastY != this.y || this.lastX != this.x) {
            this.lastX = this.x;
            this.lastY = this.y;
            Packet packet = new Packet((byte)0);
            packet.writeInt(this.screenX);
            packet.writeInt(this.screenY);
            packet.writeByte(this.direction);
            SocketClient.getInstance().sendCommand(262146, packet);
            packet.clear();
        }
        // While walking, the owner set by moveOrInteract or cleared by tryAutoTarget is tested
        // first; if it is in reach the unit acts instead of taking a step.
        if (this.moving) {
            boolean handled = false;
            if (this.getOwner() != null) {
                // Uses the same type dispatch and range tests as moveOrInteract. Each branch here
                // also makes the owner the current target and turns autoSearch off, and type 0 or
                // an unlisted type is never handled on arrival.
                switch (this.getOwner().type) {
                    case 1: {
                        if (!this.canInteract(this.getOwner())) break;
                        ObjectManager.setCurrentTarget(this.getOwner());
                        this.autoSearch = false;
                        this.doInteraction(this.getOwner());
                        handled = true;
                        break;
                    }
                    case 3: {
                        if (!this.isInRange(this.getOwner())) break;
                        this.setState((byte)0);
                        ObjectManager.setCurrentTarget(this.getOwner());
                        this.autoSearch = false;
                        UnitActor.sendTalk(this.getOwner());
                        handled = true;
                        break;
                    }
                    case 2: {
                        if (!HudController.isTargetInRange(this.getOwner())) break;
                        this.setState((byte)1);
                        ObjectManager.setCurrentTarget(this.getOwner());
                        this.autoSearch = false;
                        HudController.clickCurrentPanel();
                        // Arriving at a type 2 owner only sends the auto-hit packet in guard mode;
                        // otherwise it just closes the panel.
                        if (this.guardMode) {
                            UnitActor.sendAutoHit(this.getOwner());
                        }
                        handled = true;
                        break;
                    }
                    case 4: {
                        if (!this.isInRange(this.getOwner())) break;
                        ObjectManager.setCurrentTarget(this.getOwner());
                        this.autoSearch = false;
                        this.gatherResources(this.getOwner());
                        handled = true;
                    }
                }
            }
            // Acting on arrival ends the walk; otherwise it would act again every frame.
            this.moving = !handled;
            if (!handled) {
                // When this finds no difference between x, y and targetX, targetY, the else branch
                // ends the walk in state 0.
                if (Actor.isPositionChanged(this.x, this.y, this.targetX, this.targetY)) {
                    // pick one of eight directions toward the next route node; 8 means the route is used up
                    int newDirection;
                    while (true) {
                        if (!this.route.hasNext()) {
                            newDirection = 8;
                            break;
                        }
                        int dx = this.route.getX() - this.x;
                        int dy = this.route.getY() - this.y;
                        if (dy == 0 && dx == 0) {
                            this.route.next();
                            continue;
                        }
                        // Vertical-only moves give 0 (dy < 0) or 1, horizontal-only 2 (dx < 0) or
                        // 3, as the keys do; diagonals 4 to 7. For example, dx = 5, dy = -3 gives
                        // 5. Nodes at the current position are popped first.
                        if (dy > 0) {
                            newDirection = dx > 0 ? 7 : (dx < 0 ? 6 : 1);
                            break;
                        }
                        if (dy < 0) {
                            newDirection = dx > 0 ? 5 : (dx < 0 ? 4 : 0);
                            break;
                        }
                        if (dx > 0) {
                            newDirection = 3;
                            break;
                        }
                        if (dx < 0) {
                            newDirection = 2;
                            break;
                        }
                    }
                    // An exhausted route stops the walk in state 0 and prints a console message
                    // instead of stepping.
                    if (newDirection == 8) {
                        this.setState((byte)0);
                        this.moving = false;
                        System.out.println("A\u661f\u6307\u5411\u70b9\u4e0d\u80fd\u79fb\u52a8\uff01\uff01\uff01");
                    } else {
                        // State 10 is set only when the heading changes. Action 10 is the case
                        // where both paint methods add the auto-move icon.
                        if (this.direction != newDirection) {
                            this.direction = newDirection;
                            this.setState((byte)10);
                        }
                        this.moveByDirection(this.direction);
                    }
                } else {
                    this.setState((byte)0);
                    this.moving = false;
                }
                // Any key or direction input cancels the walk and sends a bare command with no
                // packet. The check runs after the step, so one route step is still taken on that
                // call.
                if (GameView.consumeAnyKey() || GameView.hasDirection()) {
                    this.setState((byte)0);
                    this.moving = false;
                    SocketClient.getInstance().sendCommand(262166);
                }
            }
        }
        // The camera follows the screen position on every call, whether or not the unit moved.
        MapUtil.scrollCamera(this.screenX, this.screenY);
        ObjectManager.clearSortedObjects();
    }

    /**
     * Reads are positional: one byte after the name is read and discarded, the int stored through
     * setY is read before the one stored through setX, and appearance, mount, energy and guild
     * blocks follow in that order. Reordering any read shifts everything after it. Facing always
     * starts at 1, the code the down key sets, and the camera centres on the spawn position.
     */
    @Override
    public final void readSpawn(Packet packet) {
        int id = packet.readInt();
        String name = packet.readString();
        packet.readByte();
        byte kind = packet.readByte();
        short level = packet.readShort();
        byte status = packet.readByte();
        int posX = packet.readInt();
        int posY = packet.readInt();
        int tileY = packet.readInt();
        int tileX = packet.readInt();
        int maxHp = packet.readInt();
        int questMark = packet.readInt();
        int maxMp = packet.readInt();
        int relation = packet.readInt();
        byte typeFlag = packet.readByte();
        int range = packet.readInt();
        byte flags = packet.readByte();
        byte moveSpeed = packet.readByte();
        // setKind runs before the helper reads and loadBody(kind) after them; the helpers keep
        // reading from the same packet at its current position.
        this.setKind(kind);
        this.readAppearance(packet);
        this.readMount(packet);
        this.readEnergy(packet);
        this.readGuild(packet);
        this.entityId = id;
        this.statusCode = status;
        UnitActor.stateCode = status;
        this.setLevel(level);
        this.screenX = posX;
        this.screenY = posY;
        this.setX(tileX);
        this.setY(tileY);
        this.direction = 1;
        this.loadBody(kind);
        this.spriteName = name;
        this.setQuestMark(questMark);
        this.setRelation(relation);
        this.setMaxHp(maxHp);
        this.setMaxMp(maxMp);
        this.setTypeFlag(typeFlag);
        this.speed = moveSpeed;
        this.initPainters();
        this.setRange(range);
        this.setFlags(flags);
        MapUtil.centerCamera(posX, posY);
    }

    /**
     * Ride state 0 paints through paintOnFoot and states 1 and 2 through paintMounted; any other
     * ride state paints nothing.
     */
    @Override
    public final void paintBody(CanvasPainter canvasPainter) {
        switch (this.rideState) {
            case 0: {
                this.paintOnFoot(canvasPainter);
                break;
            }
            case 1:
            case 2: {
                this.paintMounted(canvasPainter);
            }
        }
    }

    public final void setAutoSearch(boolean autoSearch) {
        this.autoSearch = autoSearch;
    }

    /**
     * Reads four ints in the order regionX, regionY, regionWidth, regionHeight; no health value is
     * read here.
     */
    @Override
    public final void readHealth(Packet packet) {
        int regionX = packet.readInt();
        int regionY = packet.readInt();
        int regionWidth = packet.readInt();
        int regionHeight = packet.readInt();
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    /**
     * Acts at once when the entity is in reach for its type; type 0 only flashes the current
     * panel. Otherwise the player's owner and walk target are set to the entity and its position,
     * so update's arrival branch finishes the action later. Types 1 to 4 out of reach, and any
     * other type, take that walk path.
     */
    public final void moveOrInteract(Entity entity) {
        if (entity == null) {
            ObjectManager.setCurrentTarget(this);
        }
        switch (entity.type) {
            case 0: {
                HudController.flashCurrentPanel();
                return;
            }
            case 1: {
                if (!this.canInteract(entity)) break;
                this.doInteraction(entity);
                this.autoSearch = false;
                return;
            }
            case 3: {
                if (!this.isInRange(entity)) break;
                this.setState((byte)0);
                UnitActor.sendTalk(entity);
                this.autoSearch = false;
                return;
            }
            case 2: {
                if (!HudController.isTargetInRange(entity)) break;
                HudController.clickCurrentPanel();
                // A type 2 target in reach only sends the auto-hit in guard mode; otherwise the panel
                // is just closed.
                if (!this.guardMode) return;
                UnitActor.sendAutoHit(entity);
                return;
            }
            case 4: {
                if (!this.isInRange(entity)) break;
                this.autoSearch = false;
                this.gatherResources(entity);
                return;
            }
        }
        int destX = entity.screenX;
        int destY = entity.screenY;
        ObjectManager.getPlayer().setOwner(entity);
        ObjectManager.getPlayer().setTarget(destX, destY);
    }

    public final void setAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
    }

    @Override
    public final void paintOverlay(CanvasPainter canvasPainter) {
    }

    public final void setGuardMode(boolean guardMode) {
        this.guardMode = guardMode;
    }

    /**
     * Layout: target id int, mode byte, hit effect byte, facing byte, panel id int. A dead unit
     * returns before reading anything. Targeting another actor makes it the current target and
     * stops auto search. Facing and mode always apply once the actor is found, and the panel's
     * progress starts only when the id matches a panel.
     */
    @Override
    public final void readAttack(Packet packet) {
        if (this.dead) return;
        int targetId = packet.readInt();
        byte mode = packet.readByte();
        byte hitEffect = packet.readByte();
        byte newDirection = packet.readByte();
        int slotId = packet.readInt();
        Actor actor = (Actor)ObjectManager.findById(targetId);
        if (actor == null) {
            System.out.println("\u653b\u51fb\u7684\u76ee\u6807\u4e3a\u7a7a\uff01\uff01\uff01");
            return;
        }
        if (actor != this) {
            ObjectManager.setCurrentTarget(actor);
            this.autoSearch = false;
        }
        // -1 means no hit effect to play on the target.
        if (hitEffect != -1) {
            actor.playHitEffect(hitEffect);
        }
        this.direction = newDirection;
        this.changeMode(mode);
        SkillSlot skillSlot = HudController.getPanelById(slotId);
        if (skillSlot == null) return;
        skillSlot.startProgress();
    }

    /**
     * Square test, not a distance: with a threshold of 50, dx 49 and dy 50 is far, while dx 49 and
     * dy 49 is not.
     */
    public final boolean isFarFrom(int px, int py) {
        if (Math.abs(px - this.screenX) >= farDistance) return true;
        if (Math.abs(py - this.screenY) < farDistance) return false;
        return true;
    }

    /**
     * Colour 0 is set once, before the select-up marker, the base and the name tag are drawn at
     * the camera-relative point.
     */
    @Override
    public final void paintBehind(CanvasPainter canvasPainter) {
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY();
        canvasPainter.setColor(0);
        this.drawSelectUp(canvasPainter, drawX, drawY);
        this.drawBase(canvasPainter, drawX, drawY);
        this.drawNameTag(canvasPainter, drawX, drawY);
    }

    /**
     * Only directions 0 to 3 move. Any other value gives a zero offset, so the current tile is
     * tested and nothing moves. The tile one speed step ahead must be inside the map and not
     * blocked. A walkable tile takes the full step, a slidable one a stepSize side step chosen by
     * MapUtil, and any other tile no step. Example: speed 4 facing left from screenX 100 tests the
     * tile under screenX 96.
     */
    public final void moveForward(int moveDirection) {
        int offsetY;
        int offsetX;
        switch (moveDirection) {
            case 0: {
                offsetY = -this.speed;
                offsetX = 0;
                break;
            }
            case 1: {
                offsetY = this.speed;
                offsetX = 0;
                break;
            }
            case 2: {
                offsetX = -this.speed;
                offsetY = 0;
                break;
            }
            case 3: {
                offsetX = this.speed;
                offsetY = 0;
                break;
            }
            default: {
                offsetY = 0;
                offsetX = 0;
            }
        }
        Point point = MapUtil.toTile(this.screenX + offsetX, this.screenY + offsetY);
        int tileX = point.x;
        int tileY = point.y;
        if (!MapUtil.isInside(tileX, tileY)) return;
        if (MapUtil.isBlocked(tileX, tileY)) return;
        if (MapUtil.isWalkable(tileX, tileY)) {
            this.moveBy(offsetX, offsetY);
        } else if (MapUtil.canSlide(tileX, tileY)) {
            // blocked straight ahead: slide sideways by a small step
            int slideY;
            int slideX;
            // Slide codes differ from movement codes: 0 moves toward negative x, 1 positive x, 2
            // negative y and 3 positive y, whereas moveDirection uses 0 and 1 for up and down and
            // 2 and 3 for left and right.
            switch (MapUtil.getSlideDirection(moveDirection, tileX, tileY)) {
                case 0: {
                    slideX = -UnitActor.stepSize;
                    slideY = 0;
                    break;
                }
                case 1: {
                    slideX = UnitActor.stepSize;
                    slideY = 0;
                    break;
                }
                case 2: {
                    slideY = -UnitActor.stepSize;
                    slideX = 0;
                    break;
                }
                case 3: {
                    slideY = UnitActor.stepSize;
                    slideX = 0;
                    break;
                }
                default: {
                    slideY = 0;
                    slideX = 0;
                }
            }
            this.moveBy(slideX, slideY);
        }
    }

    /**
     * Mounted counterpart of paintBehind: after colour 0, the select-down marker is drawn, then
     * mount and name, at the camera-relative point.
     */
    @Override
    public final void paintFront(CanvasPainter canvasPainter) {
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY();
        canvasPainter.setColor(0);
        this.drawSelectDown(canvasPainter, drawX, drawY);
        this.drawMountAndName(canvasPainter, drawX, drawY);
    }

    /**
     * The front variant, used for ride states 1 and 2. Action 10 adds the auto-move marker, 7 (set by
     * die) draws only body, status and hp, and 8 and 9 draw effects only.
     */
    @Override
    public final void paintMounted(CanvasPainter canvasPainter) {
        switch (this.action) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 11: {
                this.paintFront(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
                this.drawSelection(canvasPainter);
                this.paintMp(canvasPainter);
                break;
            }
            case 8: {
                this.paintOwnEffect(canvasPainter);
                this.paintEffectLayer(canvasPainter);
                break;
            }
            case 9: {
                this.paintOwnEffect(canvasPainter);
                break;
            }
            case 10: {
                this.paintFront(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
                this.drawSelection(canvasPainter);
                this.drawAutoMoveIcon(canvasPainter);
                this.paintMp(canvasPainter);
                break;
            }
            case 7: {
                this.paintFront(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
            }
        }
        // The guard icon is drawn after every action branch, including the effect-only actions 8
        // and 9 and any action not listed, whenever guardMode is on.
        this.drawGuardIcon(canvasPainter);
    }

    /**
     * Same as paintMounted but with paintBehind; used for ride state 0.
     */
    @Override
    public final void paintOnFoot(CanvasPainter canvasPainter) {
        switch (this.action) {
            case 0: 
            case 1: 
            case 2: 
            case 3: 
            case 4: 
            case 5: 
            case 6: 
            case 11: {
                this.paintBehind(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
                this.drawSelection(canvasPainter);
                this.paintMp(canvasPainter);
                break;
            }
            case 8: {
                this.paintOwnEffect(canvasPainter);
                this.paintEffectLayer(canvasPainter);
                break;
            }
            case 9: {
                this.paintOwnEffect(canvasPainter);
                break;
            }
            case 10: {
                this.paintBehind(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
                this.drawSelection(canvasPainter);
                this.drawAutoMoveIcon(canvasPainter);
                this.paintMp(canvasPainter);
                break;
            }
            case 7: {
                this.paintBehind(canvasPainter);
                this.paintStatus(canvasPainter);
                this.paintHp(canvasPainter);
            }
        }
        this.drawGuardIcon(canvasPainter);
    }

    /**
     * Target upkeep comes first, then direction input chosen by ride state and action, then the
     * one-shot keys. Key 15 is checked before the guard-mode test, so it still cycles targets in
     * guard mode. In guard mode any key sends command 2031623 and returns early, so key 0 is not
     * checked on that call.
     */
    @Override
    public final void onReset() {
        // A missing target falls back to the player itself, so code after this call has a current
        // target. Having the player as target, or a target beyond chaseRange (125), switches
        // autoSearch back on so update can find a new one.
        if (ObjectManager.getCurrentTarget() == null) {
            ObjectManager.setCurrentTarget(this);
            this.autoSearch = true;
        } else if (ObjectManager.getCurrentTarget() == this) {
            this.autoSearch = true;
        } else if (!ObjectManager.isInRange(this.screenX, this.screenY, ObjectManager.getCurrentTarget().screenX, ObjectManager.getCurrentTarget().screenY, chaseRange)) {
            ObjectManager.setCurrentTarget(this);
            this.autoSearch = true;
        }
        // Ride state 0 and ride states 1 and 2 use the same dispatch by action. An action not listed, such
        // as 7 after death, reads no direction input.
        switch (this.rideState) {
            case 0: {
                switch (this.action) {
                    case 0: {
                        this.handleDirectionKeys();
                        break;
                    }
                    case 1: {
                        this.handleDirectionKeys();
                        break;
                    }
                    case 2: {
                        this.handleDirectionKeysRelease();
                        break;
                    }
                    case 4: 
                    case 5: {
                        this.applyDirectionQuiet();
                        break;
                    }
                    case 3: {
                        this.applyDirection();
                        break;
                    }
                    case 11: {
                        this.handleStateSelect();
                        break;
                    }
                    case 6: {
                        this.applyDirectionStrict();
                    }
                }
                break;
            }
            case 1: 
            case 2: {
                switch (this.action) {
                    case 0: {
                        this.handleDirectionKeys();
                        break;
                    }
                    case 1: {
                        this.handleDirectionKeys();
                        break;
                    }
                    case 2: {
                        this.handleDirectionKeysRelease();
                        break;
                    }
                    case 4: 
                    case 5: {
                        this.applyDirectionQuiet();
                        break;
                    }
                    case 3: {
                        this.applyDirection();
                        break;
                    }
                    case 11: {
                        this.handleStateSelect();
                        break;
                    }
                    case 6: {
                        this.applyDirectionStrict();
                    }
                }
            }
        }
        // Uses consumeKey, so a held key 15 does not cycle again on the next call unless it is
        // pressed again.
        if (UnitActor.consumeKey(15)) {
            this.cycleTarget();
        }
        // The early return skips the key 0 command that follows.
        if (this.guardMode && GameView.consumeAnyKey()) {
            SocketClient.getInstance().sendCommand(2031623);
            return;
        }
        if (UnitActor.consumeKey(0)) {
            System.out.println("C_\u8bf7\u6c42\u6302\u673a");
            SocketClient.getInstance().sendCommand(2031622);
        }
    }

    /**
     * Reacts only to a touch inside the play area, which leaves 90 pixels at the right and the
     * game bar height plus 6 at the bottom. Adding the camera offset turns the touch into world
     * coordinates. The first visible entity within 20 of that point is targeted and passed to
     * moveOrInteract, skipping types 0, 5 and 7. In guard mode the touch only sends command
     * 2031623.
     */
    public final void tryAutoTarget() {
        if (!GameView.consumeTouchIn(0, 0, GameView.screenWidth - 90, GameView.screenHeight - ImageAssets.gameBar.getHeight() - 6)) return;
        if (this.guardMode) {
            SocketClient.getInstance().sendCommand(2031623);
            return;
        }
        int touchX = GameView.scaledTouchX;
        int touchY = GameView.scaledTouchY;
        int worldX = touchX + MapUtil.getCameraX();
        int worldY = touchY + MapUtil.getCameraY();
        ObjectManager.visibleObjectList.rewind();
        Entity entity = ObjectManager.visibleObjectList.first();
        while (entity != null) {
            switch (entity.type) {
                case 0: 
                case 5: 
                case 7: {
                    entity = ObjectManager.visibleObjectList.next();
                    continue;
                }
                default: {
                    if (!ObjectManager.isInRange(entity.screenX, entity.screenY, worldX, worldY, 20)) {
                        entity = ObjectManager.visibleObjectList.next();
                        continue;
                    }
                    break;
                }
            }
            break;
        }
        // No entity near the touch: the owner is cleared so the arrival branch in update does
        // nothing, and the touched point becomes the walk target with a touch effect drawn there.
        if (entity == null) {
            this.setOwner(null);
            this.setTarget(worldX, worldY);
            HudController.startTouchEffect(worldX, worldY);
            return;
        }
        this.autoSearch = false;
        HudController.setCurrentPanel(HudController.getHoveredPanel());
        ObjectManager.setCurrentTarget(entity);
        this.moveOrInteract(entity);
    }

    /**
     * State 7 is the action that the paint methods draw with body, status and hp only, and that
     * onReset reads no direction input for. Clearing moving stops route following in update, and
     * dead makes readAttack ignore later packets.
     */
    @Override
    public final void die() {
        this.hitCounter = 8;
        this.dead = true;
        this.setState((byte)7);
        this.moving = false;
    }
}
