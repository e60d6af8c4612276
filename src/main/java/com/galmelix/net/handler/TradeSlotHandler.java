package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.menu.BoardScreen;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.TaskHelper;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.IdRegistry;

/**
 * Handles trade screen updates for group 10. All boards and labels are children of screen 1.
 */
public final class TradeSlotHandler {
   private static TradeSlotHandler instance = null;

   public static TradeSlotHandler getInstance() {
      if(instance == null) {
         instance = new TradeSlotHandler();
      }

      return instance;
   }

   public static void handle(int type, Packet pkt) {
      BoardScreen board;
      byte slotId;
      String tag2;
      short count;
      switch(type) {
      case 17432599:
      case 17432600:
         // For both types, the slot byte is the board's child id. It is followed by a short size,
         // a short count that also sets the phase, and the slots.
         slotId = pkt.readByte();
         board = (BoardScreen)GameContext.getInstance().getScreen(1).findChildById(slotId);
         board.setSlotCount(pkt.readShort());
         count = pkt.readShort();
         board.setPhase(count);
         tag2 = "交易栏中装备数量" + count;

         for(int i = 0; i < count; ++i) {
            LayoutLoader.readStoreSlot(pkt, board);
         }

         return;
      case 17432601:
         // Child 13 is unhighlighted by 17432601 and highlighted by 17432608. Child 12 is
         // unhighlighted by 17432609 and highlighted by 17432610.
         board = (BoardScreen)GameContext.getInstance().getScreen(1).findChildById(13);
         board.setHighlight(false);
         return;
      case 17432608:
         BoardScreen ownBoard = (BoardScreen)GameContext.getInstance().getScreen(1).findChildById(13);
         ownBoard.setHighlight(true);
         return;
      case 17432609:
         BoardScreen otherBoard = (BoardScreen)GameContext.getInstance().getScreen(1).findChildById(12);
         otherBoard.setHighlight(false);
         return;
      case 17432610:
         BoardScreen partnerBoard = (BoardScreen)GameContext.getInstance().getScreen(1).findChildById(12);
         partnerBoard.setHighlight(true);
         return;
      case 17432612:
         // The two strings go to the labels at child 154 and child 158, in that order.
         tag2 = pkt.readString();
         String tag3 = pkt.readString();
         TaskHelper label = (TaskHelper)GameContext.getInstance().getScreen(1).findChildById(154);
         label.setLabel(tag2);
         label = (TaskHelper)GameContext.getInstance().getScreen(1).findChildById(158);
         label.setLabel(tag3);
         GameView.unlockInput();
         return;
      case 17432624:
         // This type reads nothing and only records its own id in IdRegistry.
         IdRegistry.getInstance().addId(17432624);
      default:
         break;
      }

   }
}
