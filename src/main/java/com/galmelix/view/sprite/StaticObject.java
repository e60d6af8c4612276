/*
 * A static object only advances its body animation on each update and paints it with its feet at
 * the camera-relative position, never mirrored.
 */
package com.galmelix.view.sprite;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.view.map.MapUtil;

/**
 * A static scene object (type 5), loaded by ObjectManager.createObject; never targetable.
 */
public final class StaticObject extends Actor {

    public StaticObject() {
        this.type = 5;
    }

    @Override
    public final void update() {
        this.mainPainter.nextFrame();
    }

    @Override
    public final void paintBody(CanvasPainter painter) {
        // The last argument is false, so the body is never mirrored, and no name is drawn, unlike
        // Gate.
        this.paint(painter, this.screenX - MapUtil.getCameraX(), this.screenY - MapUtil.getCameraY(), false);
    }
}
