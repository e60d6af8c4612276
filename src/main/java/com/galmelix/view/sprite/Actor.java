/*
 * Shows another player or object on the map from server packets and animates it each frame. The
 * read methods fill the pixel position, tile position, health, appearance, mount, energy and guild
 * state. readMove and setTarget set moving, and update then steps the pixel position toward destX
 * and destY. Each frame, update chooses a body or mount animation index from facing and pose. The
 * anim field caches the last index applied; anything that changes the action, mount or body sets
 * it to -1 so the next update applies the animation again. The draw and paint methods place the
 * painters at the pixel position minus the map camera.
 */
package com.galmelix.view.sprite;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.Buff;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Frame;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Painter;
import com.galmelix.markup.Point;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.map.PathFinder;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.actor.IconSet;

/**
 * A moving, animated world object; on its own an other player (type 1). x, y are the tile
 * position; directions are 0 up, 1 down, 2 left, 3 right, 4 to 7 the diagonals (-x-y, +x-y,
 * -x+y, +x+y). The body animation set holds 4 actions per facing (facing * 4 + pose: 0 stand,
 * 1 walk, 2 attack, 3 dead); a mount set the same with stand and walk only.
 */
public class Actor extends Entity {
    /**
     * Indexed by direction: direction 5 gives a step of (+1, -1), and direction 2 gives (-1, 0).
     */
    private static final int[] STEP_X = {0, 0, -1, 1, -1, 1, -1, 1};
    private static final int[] STEP_Y = {-1, 1, 0, 0, -1, -1, 1, 1};
    /**
     * Tile position, kept in step with the pixel position screenX and screenY by moveBy.
     */
    protected int x;
    protected int y;
    /**
     * Copies of x and y written only by setX and setY.
     */
    protected int lastX;
    protected int lastY;
    protected int targetX;
    protected int targetY;
    protected int range;
    protected boolean moving;
    protected PathFinder route;
    private Entity owner;
    /** Ride state: 0 on foot, 1 mounted (rider action 14), 2 mounted (rider action 0). */
    protected int rideState;
    public int speed;
    protected byte statusCode;
    protected int regionX;
    protected int regionY;
    protected int regionWidth;
    protected int regionHeight;
    /**
     * Frames left to draw the hit effect; playHitEffect and die set it to 8, and tick counts it
     * down.
     */
    protected int hitCounter;
    protected Painter effectPainter;
    protected Painter hitPainter;
    protected Painter mountPainter;
    protected Buff hpBuff;
    protected Buff mpBuff;
    protected EffectLayer effectLayer;
    public String nameText;
    protected int kind;
    private byte mode;
    /**
     * Used for the hit-effect height, the spriteName height in drawNameAt and the base of
     * nameOffsetY.
     */
    private int radius = 60;
    private int guildId;
    private int guildRank;
    private boolean teamLeader;
    private int energy;
    private byte typeFlag;
    private byte flags;
    private int spriteAction;
    private int destX;
    private int destY;
    /**
     * Last animation index applied; -1 makes the next update set the animation again.
     */
    private int anim = -1;
    /**
     * Frames left in an attack action (3 to 5); tick returns the actor to standing when it reaches
     * zero.
     */
    private int actionTimer;
    private int nameOffsetY;
    /**
     * Parallel per appearance group: slot indices and part image names, kept so dress can apply
     * them after a later body load.
     */
    private int[][] partSlots = new int[0][];
    private String[][] partNames = new String[0][];

    public Actor() {
        this.type = 1;
        this.visible = true;
        this.mainPainter = new Painter();
        this.effectPainter = new Painter();
        this.hitPainter = new Painter();
        this.mountPainter = new Painter();
    }

    public static boolean isPositionChanged(int x, int y, int tx, int ty) {
        return x != tx || y != ty;
    }

    /** Steps towards the point given by readMove, then animates. */
    public void update() {
        if (this.moving) {
            // The step is clamped to speed on each axis, and facing follows the larger axis. With
            // speed 4, dx 10 and dy -3, direction becomes 3 and the actor moves (+4, -3). When
            // both differences reach zero, it stops and stands.
            int dx = this.destX - this.screenX;
            int dy = this.destY - this.screenY;
            if (dx == 0 && dy == 0) {
                this.moving = false;
                this.setState((byte)0);
            } else {
                if (Math.abs(dx) >= Math.abs(dy)) {
                    this.direction = dx < 0 ? 2 : 3;
                } else {
                    this.direction = dy < 0 ? 0 : 1;
                }
                this.setState((byte)2);
                this.moveBy(Math.max(-this.speed, Math.min(this.speed, dx)), Math.max(-this.speed, Math.min(this.speed, dy)));
            }
        }
        if (this.rideState == 0) {
            this.updateOnFoot();
        } else {
            this.updateMounted();
        }
    }

    /**
     * Diagonals with -x (4 and 6) face left (2) and those with +x (5 and 7) face right (3);
     * directions 0 to 3 are used as they are.
     */
    private int facing() {
        switch (this.direction) {
            case 4:
            case 6:
                return 2;
            case 5:
            case 7:
                return 3;
            default:
                return this.direction & 3;
        }
    }

    /**
     * Actions 2 and 10 walk, actions 3 to 6 attack, action 7 is dead, and any other action stands.
     */
    private int pose() {
        switch (this.action) {
            case 2:
            case 10:
                return 1;
            case 3:
            case 4:
            case 5:
            case 6:
                return 2;
            case 7:
                return 3;
            default:
                return 0;
        }
    }

    private void tick() {
        // The hit painter advances only while hitCounter runs, while the effect painter and effect
        // layer advance every frame.
        if (this.hitCounter > 0) {
            this.hitCounter--;
            this.hitPainter.nextFrame();
        }
        this.effectPainter.nextFrame();
        if (this.effectLayer != null) {
            this.effectLayer.update();
        }
        // An attack pose lasts actionTimer frames, then the actor stands again.
        if (this.actionTimer > 0 && --this.actionTimer == 0) {
            this.setState((byte)0);
        }
    }

    /** One frame of the body animation on foot. */
    public void updateOnFoot() {
        // Facing 3 while walking gives 3 * 4 + 1 = 13. The dead pose is the only one set not to
        // loop.
        int animation = this.facing() * 4 + this.pose();
        if (animation != this.anim) {
            this.anim = animation;
            this.mainPainter.setAction(animation);
            this.mainPainter.setLooping(this.pose() != 3);
            this.mainPainter.setPlaying(true);
        }
        this.tick();
        this.mainPainter.nextFrame();
    }

    /** One frame of the mount animation; the rider attached to it advances with it. */
    public void updateMounted() {
        // The mount has only stand and walk, so an attack or death shows the mount standing:
        // facing 2 while walking gives 9, and facing 2 while attacking gives 8.
        int animation = this.facing() * 4 + (this.pose() == 1 ? 1 : 0);
        if (animation != this.anim) {
            this.anim = animation;
            this.mountPainter.setAction(animation);
            this.mountPainter.setPlaying(true);
            // The rider's action depends only on rideState; the rider is not given the body's
            // pose.
            this.mainPainter.setAction(this.rideState == 1 ? 14 : 0);
            this.mainPainter.setPlaying(true);
        }
        this.tick();
        this.mountPainter.nextFrame();
    }

    public void draw(CanvasPainter g) {
        if (this.visible) {
            this.paintBody(g);
        }
    }

    public void drawAll(CanvasPainter g) {
        this.paintOverlay(g);
    }

    public void drawAt(CanvasPainter g, int x, int y, boolean mirror) {
        this.paint(g, x, y, mirror);
    }

    public void paintBody(CanvasPainter g) {
        if (this.rideState == 0) {
            this.paintOnFoot(g);
        } else {
            this.paintMounted(g);
        }
    }

    /** Mounted: effects only in actions 8 and 9, else mount, rider, name and bars. */
    public void paintMounted(CanvasPainter g) {
        if (this.action == 8 || this.action == 9) {
            this.paintOwnEffect(g);
            return;
        }
        this.paintFront(g);
        this.paintStatus(g);
        this.paintHp(g);
    }

    /** On foot: as paintMounted with the body painted by paintBehind. */
    public void paintOnFoot(CanvasPainter g) {
        if (this.action == 8 || this.action == 9) {
            this.paintOwnEffect(g);
            return;
        }
        this.paintBehind(g);
        this.paintStatus(g);
        this.paintHp(g);
    }

    public void paintBehind(CanvasPainter g) {
        // World pixels minus the camera give screen pixels; both paint paths work from this point.
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY();
        this.drawSelectUp(g, drawX, drawY);
        this.drawBase(g, drawX, drawY);
        this.drawNameTag(g, drawX, drawY);
    }

    public void paintFront(CanvasPainter g) {
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY();
        this.drawSelectDown(g, drawX, drawY);
        this.drawMountAndName(g, drawX, drawY);
    }

    /** The current target's name is drawn again above everything. */
    public void paintOverlay(CanvasPainter g) {
        if (this.visible) {
            this.drawNameTag(g, this.screenX - MapUtil.getCameraX(), this.screenY - MapUtil.getCameraY());
        }
    }

    /** The hit effect over the body. */
    public void paintStatus(CanvasPainter g) {
        if (this.hitCounter > 0) {
            this.hitPainter.setX(this.screenX - MapUtil.getCameraX());
            this.hitPainter.setY(this.screenY - MapUtil.getCameraY() - (this.radius >> 1));
            this.hitPainter.draw(g, 3);
        }
    }

    private void drawBar(CanvasPainter g, int dy, int color, int total, int value) {
        // The guard skips the bar when the maximum is unknown and also avoids dividing by zero.
        if (total <= 0) {
            return;
        }
        // The bar is 32 pixels wide and centred on the actor; the filled part is value scaled to
        // 32 after clamping value into 0..total. For example, 25 of 100 fills 8 pixels.
        int barX = this.screenX - MapUtil.getCameraX() - 16;
        int barY = this.screenY - MapUtil.getCameraY() - this.nameOffsetY + dy;
        g.setColor(0);
        g.fillRect(barX, barY, 32, 3);
        g.setColor(color);
        g.fillRect(barX, barY, 32 * Math.max(0, Math.min(value, total)) / total, 3);
    }

    public void paintHp(CanvasPainter g) {
        // The HP bar sits 6 pixels and the MP bar 3 pixels above the name baseline offset.
        this.drawBar(g, -6, 0xff0000, this.maxHp, this.hp);
    }

    public void paintMp(CanvasPainter g) {
        this.drawBar(g, -3, 0x0060ff, this.maxMp, this.mp);
    }

    /** The actor's own effect sprite (actions 8 and 9). */
    public void paintOwnEffect(CanvasPainter g) {
        this.effectPainter.setX(this.screenX - MapUtil.getCameraX());
        this.effectPainter.setY(this.screenY - MapUtil.getCameraY());
        this.effectPainter.draw(g, 3);
    }

    public void paintEffectLayer(CanvasPainter g) {
        if (this.effectLayer != null) {
            this.effectLayer.draw(g);
        }
    }

    public void drawSelectUp(CanvasPainter g, int x, int y) {
        this.drawTargetCursor(g, x, y);
    }

    public void drawSelectDown(CanvasPainter g, int x, int y) {
        this.drawTargetCursor(g, x, y);
    }

    /** The target ring at the feet, only on the current target. */
    public void drawTargetCursor(CanvasPainter g, int x, int y) {
        // Type 0 never gets the ring, even as the current target.
        if (ObjectManager.getCurrentTarget() == this && this.type != 0) {
            HudController.drawDustCursor(g, x, y);
        }
    }

    public void drawBase(CanvasPainter g, int x, int y) {
        this.paint(g, x, y, false);
    }

    public void drawNameTag(CanvasPainter g, int x, int y) {
        if (this.nameText == null) {
            return;
        }
        // Relations 2, 3 and 4 each have their own colour; any other relation is drawn white.
        switch (this.relation) {
            case 2:
                g.setColor(0x00ff00);
                break;
            case 3:
                g.setColor(0xff4040);
                break;
            case 4:
                g.setColor(0x40c0ff);
                break;
            default:
                g.setColor(0xffffff);
        }
        g.drawText(this.nameText, x, y - this.nameOffsetY - 7, 33);
    }

    /** Mount with the rider attached, then the name. */
    public void drawMountAndName(CanvasPainter g, int x, int y) {
        this.mountPainter.setFlipped(this.flipped);
        this.mountPainter.setX(x);
        this.mountPainter.setY(y);
        this.mountPainter.draw(g, 3);
        this.drawNameTag(g, x, y);
    }

    /** Body, then spriteName (objects that have no nameText). */
    public void drawNameAt(CanvasPainter g, int x, int y) {
        this.paint(g, x, y, false);
        if (this.spriteName != null) {
            g.setColor(0xffffff);
            g.drawText(this.spriteName, x, y - this.radius, 33);
        }
    }

    public void paint(CanvasPainter g, int x, int y, boolean mirror) {
        this.mainPainter.setFlipped(this.flipped);
        this.mainPainter.setX(x);
        this.mainPainter.setY(y);
        this.mainPainter.draw(g, 3);
    }

    /** The name sits higher when mounted. */
    public void setupNameOffsets() {
        // With the default radius of 60, the offset is 60 on foot and 80 mounted.
        this.nameOffsetY = this.radius + (this.rideState == 0 ? 0 : 20);
    }

    public void initPainters() {
        // Call after spriteName is set, because nameText is copied from it here.
        this.nameText = this.spriteName;
        this.setupNameOffsets();
        this.anim = -1;
    }

    /** Same record as the local player's (UnitActor.readSpawn), without the camera. */
    public void readSpawn(Packet packet) {
        // Fields must be read in exactly this order, since each read consumes the packet. Note
        // that tile y is read before tile x.
        this.entityId = packet.readInt();
        this.spriteName = packet.readString();
        // One byte is read and discarded.
        packet.readByte();
        byte kind = packet.readByte();
        short level = packet.readShort();
        this.statusCode = packet.readByte();
        this.screenX = packet.readInt();
        this.screenY = packet.readInt();
        this.setY(packet.readInt());
        this.setX(packet.readInt());
        this.setMaxHp(packet.readInt());
        this.setQuestMark(packet.readInt());
        this.setMaxMp(packet.readInt());
        this.setRelation(packet.readInt());
        this.setTypeFlag(packet.readByte());
        this.setRange(packet.readInt());
        this.setFlags(packet.readByte());
        this.speed = packet.readByte();
        // The kind is stored, and the body is loaded only after appearance and mount are read.
        // dress returns early when no body is loaded, so the kept part lists are applied by
        // loadBody instead.
        this.setKind(kind);
        this.readAppearance(packet);
        this.readMount(packet);
        this.readEnergy(packet);
        this.readGuild(packet);
        this.setLevel(level);
        // Spawned actors face down (1) until a move or attack changes the direction.
        this.direction = 1;
        this.loadBody(kind);
        this.initPainters();
    }

    /** Movement of another object: int x, int y, the world pixel to walk to. */
    public void readMove(Packet packet) {
        // Pixel destination; update walks toward it at speed per frame.
        this.destX = packet.readInt();
        this.destY = packet.readInt();
        this.moving = true;
    }

    /**
     * 0x01050005 for another object: int hp, int maxHp, int mp, int maxMp, as 0x01040005 is for
     * the local player (the only source of a monster's or other player's falling health).
     */
    public void readHealth(Packet packet) {
        // The values are assigned directly, so setMaxHp's refill of a zero hp does not apply here.
        this.hp = packet.readInt();
        this.maxHp = packet.readInt();
        this.mp = packet.readInt();
        this.maxMp = packet.readInt();
    }

    public void readAttack(Packet packet) {
        // A dead actor returns before reading any field of the packet.
        if (this.dead) return;
        int targetId = packet.readInt();
        byte mode = packet.readByte();
        byte hitEffect = packet.readByte();
        byte newDirection = packet.readByte();
        // One int is read and discarded.
        packet.readInt();
        Entity target = ObjectManager.findById(targetId);
        // A hit effect of -1 means none; a target that is not an Actor also gets no effect.
        if (target instanceof Actor && hitEffect != -1) {
            ((Actor)target).playHitEffect(hitEffect);
        }
        this.direction = newDirection;
        this.changeMode(mode);
    }

    /**
     * A skill cast: int targetId, byte mode, byte direction, int effectId, int effectId2. The
     * effect plays at the target, or at the caster when the target is unknown.
     */
    public void readSkill(Packet packet) {
        Entity target = ObjectManager.findById(packet.readInt());
        byte mode = packet.readByte();
        this.direction = packet.readByte();
        int effectId = packet.readInt();
        int effectId2 = packet.readInt();
        // When findById finds nothing for the target id, the effect is placed on the caster.
        if (target == null) {
            target = this;
        }
        this.changeMode(mode);
        HudController.addEffect(effectId, target.screenX, target.screenY, effectId2);
    }

    /**
     * Appearance: byte groups; per group byte slot, byte n, n x int part code (IconSet). Kept, so
     * a body loaded later is dressed the same.
     */
    public void readAppearance(Packet packet) {
        // Each group maps one slot code to slot indices through IconSet and its part codes to
        // image names, and preloads those images before the body is dressed.
        int groups = packet.readByte();
        this.partSlots = new int[groups][];
        this.partNames = new String[groups][];
        for (int i = 0; i < groups; i++) {
            this.partSlots[i] = IconSet.getSlots(packet.readByte());
            int[] parts = new int[packet.readByte()];
            for (int j = 0; j < parts.length; j++) {
                parts[j] = packet.readInt();
            }
            this.partNames[i] = IconSet.toNames(parts);
            EffectLoader.preload(this.partNames[i]);
        }
        this.dress();
    }

    /**
     * This needs the body's image data. Without it nothing is replaced, and the stored lists wait
     * for loadBody.
     */
    private void dress() {
        if (this.mainPainter.getImageData() == null) {
            return;
        }
        for (int i = 0; i < this.partSlots.length; i++) {
            this.mainPainter.replaceImages(this.partSlots[i], EffectLoader.imageCache, this.partNames[i]);
        }
    }

    /** Mount: boolean mounted; if mounted byte rideKind (0 rider action 14, 1 action 0), byte mountId. */
    public void readMount(Packet packet) {
        // rideKind 0 gives rideState 1 and rideKind 1 gives rideState 2. Every mounted packet
        // builds a new mount painter that carries the body attached at 100. When not mounted, the
        // old mountPainter is left in place but is not drawn, because rideState is 0.
        this.rideState = 0;
        if (packet.readBoolean()) {
            this.rideState = packet.readByte() + 1;
            Frame f = EffectLoader.loadMountFrame(packet.readByte());
            this.mountPainter = new Painter();
            if (f != null) {
                this.mountPainter.load(f.frameData, f.imageData);
                this.mountPainter.setOffset(f.offsetX, f.offsetY);
            }
            this.mountPainter.attach(100, this.mainPainter);
        }
        // The mount change must force the next update to set both animations again.
        this.anim = -1;
        this.setupNameOffsets();
    }

    /** byte energy (0..10), boolean team leader. */
    public void readEnergy(Packet packet) {
        this.energy = packet.readByte();
        this.teamLeader = packet.readBoolean();
    }

    /** int guild id (0 none), byte guild rank (0 member, 8 and 9 higher ranks). */
    public void readGuild(Packet packet) {
        this.guildId = packet.readInt();
        this.guildRank = packet.readByte();
    }

    /** Attack variant 0..2 plays action 3..5 once. */
    public void changeMode(byte mode) {
        // Mode 0 gives action 3. If the action was already 3, setState returns early, so the timer
        // and anim are set here again to restart the attack.
        this.setState((byte)(3 + mode));
        this.actionTimer = 6;
        this.anim = -1;
    }

    public void setState(byte state) {
        // Repeating the same state keeps the running animation and timer.
        if (this.action == state) {
            return;
        }
        this.action = state;
        this.anim = -1;
        // Only actions 3 to 5 are timed; any other state clears a running attack timer.
        this.actionTimer = state >= 3 && state <= 5 ? 6 : 0;
        // Actions 8 and 9 load their own effect, which paintOnFoot and paintMounted draw in place
        // of the body.
        if (state == 8 || state == 9) {
            Frame f = EffectLoader.loadEffect(state);
            if (f != null) {
                this.effectPainter.load(f.frameData, f.imageData);
                this.effectPainter.setOffset(f.offsetX, f.offsetY);
                this.effectPainter.setPlaying(true);
            }
        }
    }

    /** Starts hit effect `effect` over this actor. */
    public void playHitEffect(int effect) {
        Frame f = EffectLoader.loadEffect(effect);
        if (f == null) {
            return;
        }
        this.hitPainter.load(f.frameData, f.imageData);
        this.hitPainter.setOffset(f.offsetX, f.offsetY);
        this.hitPainter.setLooping(false);
        this.hitPainter.setPlaying(true);
        // Eight frames of the hit effect, counted down by tick.
        this.hitCounter = 8;
    }

    public void die() {
        // The actor switches to the dead pose, and its movement stops so that update does not walk
        // the body any further.
        this.hitCounter = 8;
        this.dead = true;
        this.setState((byte)7);
        this.moving = false;
    }

    public void revive() {
        this.dead = false;
        this.setState((byte)0);
        this.resetHp();
    }

    public void resetHp() {
        // Both pools are refilled to their maximum; revive relies on this.
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    public void onReset() {
    }

    /** Walks the A* route to the tile under the world pixel px, py (see UnitActor.update). */
    public void setTarget(int px, int py) {
        // The destination tile is the tile under the world pixel px, py. The PathFinder starts
        // from the current tile over the map's collision grid.
        Point t = MapUtil.toTile(px, py);
        this.targetX = t.x;
        this.targetY = t.y;
        this.route = new PathFinder(this.x, this.y, this.targetX, this.targetY, MapUtil.getCollisionGrid());
        this.moving = true;
    }

    public void clearRoute() {
        this.moving = false;
        this.route = null;
        this.owner = null;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    public Entity getOwner() {
        return this.owner;
    }

    public void moveBy(int dx, int dy) {
        this.screenX += dx;
        this.screenY += dy;
        // The tile is recomputed after every step, so x and y always follow the pixel position.
        Point t = MapUtil.toTile(this.screenX, this.screenY);
        this.x = t.x;
        this.y = t.y;
    }

    public void moveByDirection(int dir) {
        // A step in direction 7 at speed 4 moves the actor (+4, +4).
        this.moveBy(STEP_X[dir] * this.speed, STEP_Y[dir] * this.speed);
    }

    /** Also the last reported tile, so a position set by the server is not reported back. */
    public void setX(int x) {
        this.x = x;
        this.lastX = x;
    }

    public void setY(int y) {
        this.y = y;
        this.lastY = y;
    }

    public void setDirection(byte direction) {
        this.direction = direction;
    }

    public int getRadius() {
        return this.radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    /** Loads the body frames for the job/body kind and dresses them. */
    public void loadBody(int kind) {
        Frame f = EffectLoader.loadFrame(kind);
        if (f != null) {
            this.mainPainter.load(f.frameData, f.imageData);
            this.mainPainter.setOffset(f.offsetX, f.offsetY);
            this.dress();
        }
        this.anim = -1;
    }

    public void setSpriteId(int id) {
        Frame f = EffectLoader.loadFrame(id);
        if (f != null) {
            this.mainPainter.load(f.frameData, f.imageData);
        }
    }

    /** The animation index of a sprite loaded by setSpriteId. */
    public void setSpriteAction(int action) {
        this.spriteAction = action;
        this.mainPainter.setAction(action);
    }

    /** Restarts the sprite animation at frame `phase`. */
    public void setPhase(int phase) {
        this.mainPainter.setAction(this.spriteAction);
        this.mainPainter.setPlaying(true);
        // Advancing phase frames from the start of the action reaches frame phase; 0 leaves it on
        // the first frame.
        for (int i = 0; i < phase; i++) {
            this.mainPainter.nextFrame();
        }
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setQuestMark(int mark) {
        this.mark = mark;
    }

    public void setRelation(int relation) {
        this.relation = relation;
    }

    public void setMaxHp(int maxHp) {
        this.maxHp = maxHp;
        // The zero test fills hp on first spawn, so a new actor starts at full health. A nonzero
        // hp is left as it is.
        if (this.hp == 0) {
            this.hp = maxHp;
        }
    }

    public void setMaxMp(int maxMp) {
        this.maxMp = maxMp;
        if (this.mp == 0) {
            this.mp = maxMp;
        }
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public void setTypeFlag(byte typeFlag) {
        this.typeFlag = typeFlag;
    }

    public void setRange(int range) {
        this.range = range;
    }

    public void setFlags(byte flags) {
        this.flags = flags;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return this.mode;
    }

    public Painter getEffectPainter() {
        return this.effectPainter;
    }

    public Painter getMountPainter() {
        return this.mountPainter;
    }

    public int getRideState() {
        return this.rideState;
    }

    public int getGuildId() {
        return this.guildId;
    }

    public int getGuildRank() {
        return this.guildRank;
    }

    public void setGuildId(int guildId) {
        this.guildId = guildId;
    }

    public void setGuildRank(int guildRank) {
        this.guildRank = guildRank;
    }

    public boolean isTeamLeader() {
        return this.teamLeader;
    }

    public int getEnergy() {
        return this.energy;
    }
}
