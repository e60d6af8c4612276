package com.galmelix.view.sprite;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.IconSprite;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ItemPanel;

/**
 * A pooled, horizontally sliding image. It stays idle until launched with an image set, and draw
 * and update do nothing while idle.
 */
final class Projectile {
    private int posX;
    private int posY;
    private int imageWidth;
    private int imageHeight;
    private int phase;
    private int timer;
    private int velocity;
    private EffectLayer owner;
    private boolean idle;
    private IconSprite image;

    Projectile(EffectLayer effectLayer) {
        this.owner = effectLayer;
        this.idle = true;
        this.image = null;
    }

    public final void update() {
        if (this.idle) {
            return;
        }
        switch (this.phase) {
            case 0: {
                // slide in from the right edge
                this.velocity = 10;
                this.posX -= this.velocity;
                // Stops once past screenWidth - imageWidth - 1. The overshoot is clamped back to that
                // x before holding.
                if (this.posX >= GameView.screenWidth - this.imageWidth - 1) break;
                this.posX = GameView.screenWidth - this.imageWidth - 1;
                this.phase = 1;
                this.timer = 25;
                break;
            }
            case 1: {
                // hold at the edge until the timer runs out
                this.timer--;
                this.posX = GameView.screenWidth - this.imageWidth;
                // Set to 25, the hold lasts 26 updates, until the timer goes below zero.
                if (this.timer >= 0) break;
                this.phase = 2;
                this.velocity = 2;
                break;
            }
            case 2: {
                // accelerate out of the screen
                this.velocity = this.velocity + this.velocity + 1;
                // Starting from 2, the step grows 5, 11, 23, 47 and so on. The notice becomes
                // idle once x reaches screenWidth.
                this.posX += this.velocity;
                if (this.posX < GameView.screenWidth) break;
                this.idle = true;
            }
        }
    }

    /**
     * With no image set, launching leaves it idle, so draw never dereferences a null image.
     */
    public final void launch(int x, int y) {
        if (this.image == null) {
            this.idle = true;
            return;
        }
        this.posX = x;
        this.posY = y;
        this.phase = 0;
        this.idle = false;
    }

    public final void draw(CanvasPainter canvasPainter) {
        if (this.idle) {
            return;
        }
        int frameWidth = this.imageWidth + 6;
        int frameColor = this.imageHeight;
        ItemPanel.drawFrame(canvasPainter, this.posX - 3, this.posY, frameWidth, frameColor);
        this.image.setX(this.posX);
        this.image.setY(this.posY);
        this.image.draw(canvasPainter);
    }

    public final void setImage(IconSprite iconSprite) {
        if (iconSprite != null) {
            // A null sprite is ignored and keeps the previous image. imageWidth takes the image width
            // and imageHeight the image height; draw uses them as frame width minus 6 and frame colour.
            this.image = iconSprite;
            this.imageWidth = this.image.getWidth();
            this.imageHeight = this.image.getHeight();
        }
    }

    public final boolean isIdle() {
        return this.idle;
    }
}
