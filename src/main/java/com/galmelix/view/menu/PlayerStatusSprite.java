/*
 * Draws one on-screen guide hint, chosen by the sprite's type, and has no input behaviour beyond
 * consuming a few keys. When the away flag is set, paint draws a centred two-line message instead
 * of any type-specific drawing. Otherwise the type selects one of several drawings: a balloon
 * animation composed in a static off-screen buffer, a directional arrow, a bouncing hand-and-tap
 * hint, a minimap panel with wrapped text, an exit prompt, a framed logo, or a laid-out icon. Most
 * drawings are placed at posX/posY plus offsets, which setOffsetX/setOffsetY scale from design
 * units. The icon used by type 213 must be created by loadIcon before paint runs.
 */
package com.galmelix.view.menu;

import com.galmelix.dispatch.EffectLoader;
import com.galmelix.markup.CanvasPainter;
import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.IconSprite;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.Painter;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameView;

public final class PlayerStatusSprite extends BaseSprite {

   /**
    * Screen-pixel offsets added to posX/posY by most drawing cases; set only through the scaling
    * setters below.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Animated painter drawn for the balloon types only when non-null; it is advanced one frame on
    * every paint.
    */
   public Painter balloon;
   public int delay;
   /**
    * Shared by every instance and cleared and redrawn on each balloon paint, so its contents are
    * valid only during a single paint call.
    */
   private static Image buffer;
   /**
    * Wrapped into the minimap panel for type 199.
    */
   String text = "你好";
   /**
    * When true, the away message replaces all type-specific drawing.
    */
   boolean away = false;
   private int step;
   private IconSprite icon;

   public PlayerStatusSprite(byte index, short x, short y, short width, short height, NoviceScreen screen) {
      super(index, x, y, width, height, screen);
      this.init();
      // Created once by the first instance; later instances reuse the same buffer.
      if(buffer == null) {
         buffer = Image.create(100, 100);
      }

   }

   @Override
   public final void paintMenu(CanvasPainter painter) {
   }

   @Override
   public final void paint(CanvasPainter painter) {
      if(this.visible) {
         if(this.away) {
            // Centre by halving with a shift, e.g. posX 10 and width 80 give centerX 50.
            int centerX = this.posX + (this.width >> 1);
            int centerY = this.posY + (this.height >> 1);
            // The second line is placed lineHeight pixels below the first.
            int nextLineY = centerY + GameView.lineHeight;
            painter.setColor(16777215);
            painter.drawText("玩家不在", centerX, centerY, 33);
            painter.drawText("当前场景中", centerX, nextLineY, 33);
         } else {
            switch(this.getType()) {
            case 98:
            case 99:
            case 100:
            case 101:
            case 136:
            case 137:
            case 138:
            case 206:
               if(this.balloon != null) {
                  // Clearing is needed because the buffer is shared and still holds the previous
                  // frame.
                  buffer.clear();
                  CanvasPainter bufferPainter = buffer.getPainter();
                  int balloonX = buffer.getWidth() >> 1;
                  // Places the effect frame so its bottom half fits the buffer, e.g. a frame 30
                  // high gives balloonY 100 - 15 = 85.
                  int balloonY = buffer.getHeight() - (EffectLoader.effectFrames[0].getHeight() >> 1);
                  bufferPainter.drawAligned(EffectLoader.effectFrames[0], balloonX, balloonY, 3);
                  this.balloon.setX(balloonX);
                  this.balloon.setY(balloonY);
                  this.balloon.paint(bufferPainter);
                  // Advanced after painting, so the next paint call shows the following frame.
                  this.balloon.nextFrame();
                  DialogHelper.resetClip(painter);
                  painter.drawAligned(buffer, this.posX + this.offsetX, this.posY + this.offsetY, 20);
               }
               break;
            case 178:
               this.drawArrow(painter, 16);
               break;
            case 179:
            case 192:
               this.drawArrow(painter, 32);
               break;
            case 180:
               this.drawArrow(painter, 4);
               break;
            case 181:
               this.drawArrow(painter, 8);
               break;
            case 197: {
               int drawX = this.posX + this.offsetX;
               // The hint sits 50 higher unless a message box exists and is not showing
               int baseY = this.screen.inputHandler != null && !this.screen.inputHandler.isActive()?this.posY + this.offsetY:this.posY + this.offsetY - 50;
               // The hand drops 5 pixels on frames divisible by 5 and the tap icon 2 pixels on
               // frames divisible by 3, e.g. frame 15 moves both and frame 10 moves only the hand.
               int handY = GameView.frameCount % 5 == 0?baseY + 5:baseY;
               int tapY = GameView.frameCount % 3 == 0?baseY + 2:baseY;
               DialogHelper.resetClip(painter);
               painter.drawAligned(ImageAssets.handIcon, drawX, handY, 3);
               painter.drawAligned(ImageAssets.tapIcon, drawX + 15, tapY, 6);
               break;
            }
            // Same placement as type 197, but the hand is drawn through drawImage and the tap icon
            // sits 15 pixels to the left instead of the right.
            case 198: {
               int drawX = this.posX + this.offsetX;
               int baseY;
               if(this.screen.inputHandler != null && !this.screen.inputHandler.isActive()) {
                  baseY = this.posY + this.offsetY;
               } else {
                  baseY = this.posY + this.offsetY - 50;
               }

               int handY = GameView.frameCount % 5 == 0?baseY + 5:baseY;
               int tapY = GameView.frameCount % 3 == 0?baseY + 2:baseY;
               DialogHelper.resetClip(painter);
               DialogHelper.drawImage(painter, ImageAssets.handIcon, drawX, handY, 3, 2);
               DialogHelper.resetClip(painter);
               painter.drawAligned(ImageAssets.tapIcon, drawX - 15, tapY, 10);
               break;
            }
            case 199: {
               Image minimap = ImageAssets.minimap;
               // Until the minimap is loaded, this frame only requests the load and draws nothing.
               if(minimap == null) {
                  ImageAssets.loadMinimap();
               } else {
                  // The minimap is right-aligned and sits 79 pixels above the bottom, e.g. on a
                  // 240x320 screen a 60x40 minimap gives left 180 and top 201.
                  int left = GameView.screenWidth - minimap.getWidth();
                  int top = GameView.screenHeight - 79 - minimap.getHeight();
                  DialogHelper.resetClip(painter);
                  // The panel is half the sprite's height and ends 70 pixels above the bottom,
                  // e.g. height 100 gives panelHeight 50 and panelY 200 on a 320-high screen;
                  // textWidth in the earlier example is 180 - 60 = 120.
                  int panelHeight = this.height / 2;
                  int panelY = GameView.screenHeight - 70 - panelHeight;
                  int textWidth = left - minimap.getWidth();
                  ItemPanel.drawBackground(painter, 0, panelY, GameView.screenWidth, panelHeight);
                  painter.drawAligned(minimap, left, top, 0);
                  painter.setColor(16777215);
                  DialogHelper.drawWrappedText(painter, this.text, 5, panelY + 5, textWidth, 20);
               }
               break;
            }
            case 211: {
               int drawX = this.posX + this.offsetX;
               int drawY = this.posY + this.offsetY;
               DialogHelper.resetClip(painter);
               painter.setColor(16775581);
               painter.drawText("是否确认退出？", drawX, drawY, 17);
               break;
            }
            case 212: {
               Image logo = SplashScreen.logoImage;
               // The logo is loaded on the first paint, and drawing starts on the next paint.
               if(logo == null) {
                  SplashScreen.logoImage = ImageLoader.load("/logo_0.png");
                  break;
               }

               int drawX = this.posX + this.offsetX;
               int drawY = this.posY + this.offsetY;
               DialogHelper.resetClip(painter);
               painter.setColor(13165213);
               painter.drawAligned(logo, drawX, drawY, 3);
               // The outline's corner is computed from the logo's centre, so it frames the logo
               // drawn around drawX/drawY.
               painter.strokeRect(drawX - (logo.getWidth() >> 1), drawY - (logo.getHeight() >> 1), logo.getWidth() - 1, logo.getHeight() - 1);
               painter.setColor(16775581);
               // The label is one line below the logo's lower edge.
               int labelY = drawY + (logo.getHeight() >> 1) + GameView.lineHeight;
               painter.drawText("立即访问", drawX, labelY, 17);
               break;
            }
            case 213: {
               int drawX = this.posX + this.offsetX;
               int drawY = this.posY + this.offsetY;
               // icon is null until loadIcon has run.
               this.icon.setX(drawX);
               this.icon.setY(drawY);
               this.icon.draw(painter);
               break;
            }
            default:
               break;
            }

         }
      }
   }

   @Override
   public final void paintOverlay(CanvasPainter painter) {
   }

   @Override
   public final void handleMenuKeys() {
   }

   @Override
   public final void handleKeys() {
      // Short-circuit order means keys 10, 12, 11, 13, 17 and 14 are tried in turn, and the first
      // one consumed stops the rest, so at most one key is taken per call.
      if(this.visible && !this.consumeKey(10) && !this.consumeKey(12) && !this.consumeKey(11) && !this.consumeKey(13) && !this.consumeKey(17)) {
         this.consumeKey(14);
      }

   }

   public final void loadIcon(String source) {
      // Loads the source into the shared TextLayout instance, then lays it out at this sprite's
      // width; each call replaces the previous icon.
      TextLayout.getInstance().load(source);
      this.icon = TextLayout.getInstance().measureLines(this.width);
   }

   @Override
   protected final void handleTouch() {
   }

   @Override
   protected final void onFocusGained() {
   }

   @Override
   public final void handleDrag() {
   }

   @Override
   protected final void handleMenuTouch() {
   }

   @Override
   public final void onFocusLost(BaseSprite next) {
   }

   @Override
   protected final void handleRelease() {
   }

   @Override
   public final void tick() {
   }

   // Draws the guide arrow for the given direction, nudged by 5 every fifth frame
   private void drawArrow(CanvasPainter painter, int direction) {
      int drawX = this.posX + this.offsetX;
      int drawY = this.posY + this.offsetY;
      DialogHelper.resetClip(painter);
      Image arrow = ImageAssets.arrowGreen;
      // Any direction other than 4, 8, 16 or 32 draws nothing, though the clip has already been
      // reset; only direction 32 draws without the extra drawImage argument.
      switch(direction) {
      case 4:
         drawX = GameView.frameCount % 5 == 0?drawX - 5:drawX;
         DialogHelper.drawImage(painter, arrow, drawX, drawY, 3, 5);
         break;
      case 8:
         drawX = GameView.frameCount % 5 == 0?drawX + 5:drawX;
         DialogHelper.drawImage(painter, arrow, drawX, drawY, 3, 6);
         break;
      case 16:
         drawY = GameView.frameCount % 5 == 0?drawY - 5:drawY;
         DialogHelper.drawImage(painter, arrow, drawX, drawY, 3, 3);
         break;
      case 32:
         drawY = GameView.frameCount % 5 == 0?drawY + 5:drawY;
         painter.drawAligned(arrow, drawX, drawY, 3);
         break;
      default:
         return;
      }

   }

   @Override
   protected final boolean isMenuOpen() {
      return false;
   }

   protected final void setOffsetX(int designX) {
      // Multiplying before dividing keeps the integer result precise, e.g. designX 120 on a
      // 480-wide screen with designWidth 240 gives 240.
      this.offsetX = GameView.screenWidth * designX / Constants.designWidth;
   }

   protected final void setOffsetY(int designY) {
      // Same scaling on the vertical axis, truncated by integer division.
      this.offsetY = GameView.screenHeight * designY / Constants.designHeight;
   }

   public final int getStep() {
      return this.step;
   }

   /**
    * The step value is only stored and returned here; this class never reads it.
    */
   public final void setStep(int step) {
      this.step = step;
   }
}
