/*
 * A label that draws a title image and a centred line of text inside its bounds. All input, focus
 * and menu hooks do nothing, and it never reports an open menu.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.view.canvas.GameView;

public final class TextLabel extends BaseSprite {
   private String text;

   public TextLabel(byte type, short x, short y, short width, short height, NoviceScreen screen) {
      super(type, x, y, width, height, screen);
      this.init();
   }

   @Override
   protected final void handleKeys() {
   }

   @Override
   public final void paint(CanvasPainter painter) {
      short style = this.style;
      String text = this.text;
      short x = this.posX;
      short y = this.posY;
      short width = this.width;
      short height = this.height;
      // Only styles 0 and 1 draw. Any other style leaves the label invisible.
      switch(style) {
         case 0:
         case 1:
            painter.clipRect(x, y, width, height);
            // The image is drawn at the canvas origin, so only the part that overlaps the label's
            // clip rectangle shows.
            painter.drawAligned(ImageAssets.title, 0, 0, 0);
            // Minus binds tighter than the shift, so this is y + (height - lineHeight) / 2. For
            // height 40 and lineHeight 16 the text sits at y + 12.
            DialogHelper.drawText(painter, text, x + (width >> 1), y + (height - GameView.lineHeight >> 1), 16775581, 15967097, 17);
            DialogHelper.resetClip(painter);
            break;
         default:
      }
   }

   @Override
   public final void onFocusLost(BaseSprite next) {
   }

   /**
    * The text is only stored here; paint reads it on every frame.
    */
   public final void setText(String text) {
      this.text = text;
   }

   @Override
   public final void paintMenu(CanvasPainter painter) {
   }

   @Override
   public final void paintOverlay(CanvasPainter painter) {
   }

   @Override
   protected final boolean isMenuOpen() {
      return false;
   }

   @Override
   public final void handleMenuKeys() {
   }

   @Override
   public final void tick() {
   }

   @Override
   protected final void handleTouch() {
   }

   @Override
   protected final void handleMenuTouch() {
   }

   @Override
   public final void onFocusGained() {
   }

   @Override
   protected final void handleDrag() {
   }

   @Override
   protected final void handleRelease() {
   }
}
