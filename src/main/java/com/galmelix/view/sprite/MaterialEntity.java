package com.galmelix.view.sprite;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.Frame;
import com.galmelix.markup.Packet;
import com.galmelix.markup.Painter;
import com.galmelix.view.map.MapUtil;
import com.galmelix.view.menu.HudController;

/**
 * 地图上的材料对象
 */
public final class MaterialEntity extends Actor {

    private int power;

    /**
     * 构造材料对象实例并设置默认属性
     */
    public MaterialEntity() {
        this.visible = true;
        // Type 4 matches case 4 in ObjectManager.createObject.
        this.type = 4;
        this.mainPainter = new Painter();
        // The initial state is 2, which setState only records. Loading from a packet later
        // switches to state 0 to make the sprite visible.
        setState((byte) 2);
    }

    /**
     * 每帧更新，材料对象无需帧循环逻辑
     */
    @Override
    public final void update() {
    }

    /**
     * 根据状态切换材料对象的显示和动画
     *
     * @param state 状态枚举值
     */
    @Override
    public final void setState(byte state) {
        this.action = state;
        // Only state 0 shows the sprite and resets its phase. Any other state just records the
        // action.
        switch (state) {
            case 0:
                this.mainPainter.setVisible(true);
                setPhase(0);
                break;
            default:
                break;
        }
    }

    /**
     * 按精灵ID加载帧并设置主精灵偏移
     *
     * @param spriteId 精灵ID
     */
    @Override
    public final void loadBody(int spriteId) {
        Frame f = EffectLoader.loadFrame(spriteId);
        this.mainPainter.setOffset(f.offsetX, f.offsetY);
    }

    /**
     * 从网络包初始化材料对象的基础属性
     *
     * @param packet 材料创建网络包
     */
    @Override
    public final void readSpawn(Packet packet) {
        // The read order must match the packet layout: id, name, sprite id, short frame, short
        // level, x, y, then an int for power.
        int objId = packet.readInt();
        String name = packet.readString();
        int spriteId = packet.readInt();
        short spriteAction = packet.readShort();
        short level = packet.readShort();
        int objX = packet.readInt();
        int objY = packet.readInt();
        // Integer division truncates: 600 gives 5 and 119 gives 0.
        int power = packet.readInt() / 120;
        setRadius(30);
        // The short level goes into level, which getLevel and setLevel also read and write.
        this.level = level;
        this.screenX = objX;
        this.screenY = objY;
        setMaxHp(1);
        setMaxMp(0);
        setRelation(1);
        setHp(1);
        this.entityId = objId;
        this.power = power;
        setSpriteId(spriteId);
        setSpriteAction(spriteAction);
        this.spriteName = name;
        loadBody(spriteId);
        this.direction = 2;
        setState((byte) 0);
    }

    /**
     * 绘制材料对象本体，含名称和选中高亮
     *
     * @param painter 绘制工具对象
     */
    @Override
    public final void paintBody(CanvasPainter painter) {
        int drawX = this.screenX - MapUtil.getCameraX();
        int drawY = this.screenY - MapUtil.getCameraY();
        painter.setColor(0);
        drawTargetCursor(painter, drawX, drawY);
        drawNameAt(painter, drawX, drawY);
    }

    /**
     * 对象被选中时绘制光标
     *
     * @param painter 绘制工具对象
     * @param x       绘制X坐标
     * @param y       绘制Y坐标
     */
    @Override
    public final void drawTargetCursor(CanvasPainter painter, int x, int y) {
        Entity target = ObjectManager.getCurrentTarget();
        // Compared by identity, so the cursor appears only on this exact instance when it is the
        // current target.
        if (target == this) {
            HudController.drawFireCursor(painter, x, y);
        }
    }

    /**
     * 绘制材料对象主精灵帧图
     *
     * @param painter 绘制工具对象
     * @param x       绘制X坐标
     * @param y       绘制Y坐标
     * @param mirror  未使用
     */
    @Override
    public final void paint(CanvasPainter painter, int x, int y, boolean mirror) {
        this.mainPainter.setFlipped(this.flipped);
        this.mainPainter.setX(x);
        this.mainPainter.setY(y);
        this.mainPainter.draw(painter, 3);
    }

    /**
     * 获取材料的主体精灵
     *
     * @return Painter 主精灵对象
     */
    @Override
    public final Painter getMainPainter() {
        return this.mainPainter;
    }

    /**
     * 设置材料对象的行为模式，材料对象不处理
     *
     * @param mode 模式枚举值
     */
    @Override
    public final void setMode(byte mode) {
    }

    /**
     * 设置材料的等级
     *
     * @param level 等级值
     */
    @Override
    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * 获取材料对象当前动作状态
     *
     * @return byte 当前状态枚举值
     */
    @Override
    public final byte getState() {
        return this.action;
    }

    /**
     * 材料对象无额外处理
     */
    @Override
    public final void onReset() {
    }

    /**
     * 获取材料对象当前行为模式
     *
     * @return byte 固定为0
     */
    @Override
    public final byte getMode() {
        return 0;
    }

    /**
     * 获取材料对象的特效精灵，材料无特效返回null
     *
     * @return Painter 当前返回null
     */
    @Override
    public final Painter getEffectPainter() {
        return null;
    }

    /**
     * 获取创建时读取的数值除以120的结果
     *
     * @return int 数值
     */
    public final int getPower() {
        return this.power;
    }
}
