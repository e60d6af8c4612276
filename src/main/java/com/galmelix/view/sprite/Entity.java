/*
 * Base for every scene object, holding the identity, world position, vital stats and status-icon
 * rows that the HUD and lists read through the getters. Subclasses supply update, readSpawn (which
 * fills the fields from a spawn record) and the drawing methods, and they set mainPainter, which
 * getMainPainter hands out. setState and getState store and return the current action byte.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Painter;

/**
 * Every object in the scene. Type codes: 0 local player, 1 other player, 2 monster, 3 NPC,
 * 4 material, 5 static object, 7 gate. screenX/screenY are world pixels (the feet).
 */
public abstract class Entity {
    public int entityId;
    /**
     * Set by each subclass constructor (Gate 7, Monster 2, Npc 3, StaticObject 5); the shown spawn
     * readers never change it.
     */
    public int type;
    /**
     * World pixels. Painting subtracts MapUtil's camera offset, and Monster and Npc derive tile
     * coordinates from these values with MapUtil.toTile.
     */
    public int screenX;
    public int screenY;
    /**
     * Monster.update marks a dead monster removable once its hitCounter is 0.
     */
    public boolean dead;
    public boolean visible;
    /** Set when the object must drop out of the scene; GameFlow removes it. */
    public boolean removable;
    public String spriteName;
    /** Second column of the NPC list (an NPC title or gate destination). */
    public String info;
    public int direction;
    protected byte action;
    protected Painter mainPainter;
    protected boolean flipped;
    /** The level: setLevel and getLevel read and write it. */
    protected int level;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    /** Relation to the local player (getRelation): 0, 4 friendly, 2 guild, 3 hostile. */
    protected int relation;
    /** Quest mark 0..6 (getQuestMark). */
    protected int mark;
    /**
     * Both rows keep the caller's array by reference, so later changes to that array show through
     * the getters.
     */
    private int[] statusIcons;
    private int[] lowerStatusIcons;

    public abstract void update();

    /**
     * Must read the fields in the order the server wrote them; reading one out of order shifts
     * every value after it.
     */
    public abstract void readSpawn(Packet packet);

    public abstract void draw(CanvasPainter g);

    /** Draws the overlay of the current target. */
    public abstract void drawAll(CanvasPainter g);

    /** Draws the body with its feet at x, y (HUD portraits). */
    public abstract void drawAt(CanvasPainter g, int x, int y, boolean mirror);

    public void setState(byte state) {
        this.action = state;
    }

    public byte getState() {
        return this.action;
    }

    public int getRelation() {
        return this.relation;
    }

    public int getQuestMark() {
        return this.mark;
    }

    /** Maximum HP (the bar's total). */
    public int getMaxHp() {
        return this.maxHp;
    }

    /** Current HP. */
    public int getHp() {
        return this.hp;
    }

    /** Maximum MP. */
    public int getMaxMp() {
        return this.maxMp;
    }

    /** Current MP. */
    public int getMp() {
        return this.mp;
    }

    /** The level shown on the HUD badge. */
    public int getLevel() {
        return this.level;
    }

    /** First row of status icons; may be null. */
    public int[] getStatusIcons() {
        return this.statusIcons;
    }

    /** Second row of status icons; may be null. */
    public int[] getLowerStatusIcons() {
        return this.lowerStatusIcons;
    }

    public void setStatusIcons(int[] icons) {
        this.statusIcons = icons;
    }

    public void setLowerStatusIcons(int[] icons) {
        this.lowerStatusIcons = icons;
    }

    public Painter getMainPainter() {
        return this.mainPainter;
    }
}
