/*
 * Handles two packet types of the enhance group. One stores an enhance state byte and, when it is
 * nonzero, starts a HUD progress display that carries a packet holding the enhancing text. The
 * other loads a layout from the packet into a screen chosen by a view-type byte. Both cases end by
 * unlocking game input.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.MenuTexts;
import com.galmelix.view.menu.NoviceScreen;

public final class EnhanceHandler {
   private static EnhanceHandler instance = null;
   private byte enhanceState = 0;
   private String pendingText = null;

   public static EnhanceHandler getInstance() {
      if(instance == null) {
         instance = new EnhanceHandler();
      }

      return instance;
   }

   public final void handle(int type, Packet pkt) {
      switch(type) {
      case 17825798:
         this.enhanceState = pkt.readByte();
         if(this.enhanceState != 0) {
            Packet data = new Packet((byte)0);
            data.writeString(MenuTexts.ENHANCING.text);
            HudController.getInstance().showProgress("\u5f3a\u5316\u4e2d\uff0c\u8bf7\u6309\u8fd4\u56de\u952e\u6253\u65ad\uff01", 20, 1048581, data);
         }

         GameView.unlockInput();
         break;
      case 17825800:
         byte viewType = pkt.readByte();
         int screenIndex = 0;
         // View types 1 and 2 map to screen 16, and 3 and 4 map to screen 24; any other value
         // falls back to screen 0.
         switch(viewType) {
         case 1:
         case 2:
            screenIndex = 16;
            break;
         case 3:
         case 4:
            screenIndex = 24;
         }

         NoviceScreen screen = GameContext.getInstance().getScreen(screenIndex);
         LayoutLoader.getInstance().loadLayout(pkt, screen);
         GameView.unlockInput();
      }

   }
}
