/*
 * Reads item and store slot lists from packets into BoardScreen children of game screens, and
 * builds HUD text layers from amounts. The backpack grid made by type 17170433 is kept in the
 * panel field and reused by type 17170450, so that type must arrive first or panel is still null.
 * Slots are read with LayoutLoader.readStoreSlot, called once per slot entry. Every type, handled
 * or unknown, ends by unlocking game input.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.markup.TextLayout;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.ActionButton;
import com.galmelix.view.menu.BackpackGrid;
import com.galmelix.view.menu.BoardScreen;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.PlayerStatusSprite;

public final class ItemListHandler {
   public BackpackGrid panel;
   private static ItemListHandler instance = null;

   public static ItemListHandler getInstance() {
      if(instance == null) {
         instance = new ItemListHandler();
      }

      return instance;
   }

   /**
    * Fills child 16 of screen 5. The count short gives how many slots follow, with no slot-count
    * header as in readItemSlot.
    */
   private static void readSlots(Packet pkt) {
      BoardScreen board = (BoardScreen) GameContext.getInstance().getScreen(5).findChildById(16);
      short count = pkt.readShort();

      for(int i = 0; i < count; ++i) {
         LayoutLoader.readStoreSlot(pkt, board);
      }

      board.loadTooltip();
   }

   /**
    * Wire order is the board's total slot count short, then the filled count short (also stored as
    * the board's phase), then that many slot entries.
    */
   private static void readItemSlot(BoardScreen board, Packet pkt) {
      short size = pkt.readShort();
      board.setSlotCount(size);
      short count = pkt.readShort();
      board.setPhase(count);

      for(int i = 0; i < count; ++i) {
         LayoutLoader.readStoreSlot(pkt, board);
      }

   }

   private static void readWindowItems(int type, Packet pkt) {
      // Type 17170442 targets child 8 of the current screen and 17170443 targets child 9.
      int childId = type == 17170442?8:9;
      BoardScreen board = (BoardScreen)GameContext.getInstance().getCurrentScreen().findChildById(childId);
      board.clearAllSlots();
      // The first short is read and dropped, which keeps the reader aligned on the count that
      // follows.
      pkt.readShort();
      short count = pkt.readShort();
      int i = 0;

      while(i < count) {
         LayoutLoader.readStoreSlot(pkt, board);
         ++i;
      }

      board.loadTooltip();
   }

   private void readPanelSlots(Packet pkt) {
      // The number of entries read comes from the grid's slot count, not from the packet, and
      // unlike type 17170433 the entries carry no caption string.
      int count = this.panel.getSlotCount();

      for(int i = 0; i < count; ++i) {
         byte slotId = pkt.readByte();
         BoardScreen board = this.panel.getSlot(slotId);
         board.setOwner(slotId);
         readItemSlot(board, pkt);
      }

      // Afterwards the backpack grid on screen 0 is synced with the updated packs.
      BackpackGrid grid = (BackpackGrid)GameContext.getInstance().getScreen(0).findChildById(10);
      (LayoutLoader.getInstance()).syncPacks(grid);
   }

   public final void handle(int type, Packet pkt) {
      switch(type) {
      case 17170433:
         // Each 17170433 replaces any earlier grid, dropping the slots read into it before.
         this.panel = new BackpackGrid(-1, 1, 1, 4, null, 1, 1, null);
         BackpackGrid grid = this.panel;
         int slotCount = grid.getSlotCount();
         int i = 0;

         while(i < slotCount) {
            byte slotId = pkt.readByte();
            BoardScreen board = grid.getSlot(slotId);
            String caption = pkt.readString();
            board.setOwner(slotId);
            board.setCaption(caption);
            readItemSlot(board, pkt);
            ++i;
         }
         break;
      case 17170439:
         readSlots(pkt);
         break;
      case 17170442:
      case 17170443:
         readWindowItems(type, pkt);
         break;
      case 17170450:
         readPanelSlots(pkt);
         break;
      case 17170453:
         PlayerStatusSprite statusSprite = (PlayerStatusSprite)GameContext.getInstance().getCurrentScreen().findChildById(99);
         if(statusSprite != null) {
            LayoutLoader.getInstance();
            LayoutLoader.showPlayer(statusSprite);
         }
         break;
      case 17170454:
         ActionButton button = (ActionButton)GameContext.getInstance().getCurrentScreen().findChildById(160);
         if(button != null) {
            String text = pkt.readString();
            button.setText(text);
         }
         break;
      case 17170457:
         String title = pkt.readString() + " ";
         TextLayout.getInstance().load(title);
         HudController.addLayer(TextLayout.getInstance().measure());
         break;
      case 17170458:
         int bonus = pkt.readInt();
         short value = pkt.readShort();
         String markup;
         if(bonus > 0) {
            // Example: bonus 5 and value 30 give both a bonus segment and a value segment, while
            // bonus 0 or below leaves only the value segment. Each string ends with a space before
            // it is measured.
            markup = "</&<16><17>103></#CEE3EF>" + bonus + "</&<16><17>102></#E99F48>" + value + " ";
         } else {
            markup = "</&<16><17>102></#E99F48>" + value + " ";
         }

         TextLayout.getInstance().load(markup);
         HudController.addLayer(TextLayout.getInstance().measure());
         break;
      case 17170459:
         String amountText = "</&<17><18>133></#ffff00>" + pkt.readInt() + " ";
         TextLayout.getInstance().load(amountText);
         HudController.addLayer(TextLayout.getInstance().measure());
         break;
      default:
         break;
      }

      GameView.unlockInput();
   }
}
