/*
 * Routes each incoming packet to a handler singleton: it reads the leading int id and takes bits
 * 16 to 23 as a group number. The id stays in packetId after dispatch. packetCount counts every
 * packet that passed the length check, including those whose group has no handler.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;

public final class PacketDispatcher {
   private static PacketDispatcher instance;
   private static int packetCount;
   private int packetId = 0;

   public static PacketDispatcher getInstance() {
      if(instance == null) {
         instance = new PacketDispatcher();
      }

      return instance;
   }

   public final void dispatch(Packet pkt) {
      // At least four bytes are needed so the id int can be read; null, empty or shorter packets
      // are dropped and not counted.
      if(pkt != null && !pkt.isEmpty() && pkt.length() >= 4) {
         this.packetId = pkt.readInt();

         // the third byte of the packet id selects the handler group
         byte group = (byte)(this.packetId >> 16);
         // Example: id 17301505 is 0x01080001. Shifting right by 16 gives 0x0108, and the byte
         // cast keeps 0x08, so the packet goes to group 8, the chat handler.
         switch(group) {
         case 1:
            StatusHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 2:
            LoginHandler.getInstance().onPacket(this.packetId, pkt);
            break;
         case 3:
            ServerMessageHandler.getInstance().handleMessage(this.packetId, pkt);
            break;
         case 4:
            GameUpdateHandler.getInstance().handle(this.packetId, pkt);
            // Group 4 is the only group whose input is unlocked by the dispatcher after its
            // handler returns.
            GameView.unlockInput();
            break;
         case 5:
            ObjectMessageHandler.getInstance().handleMessage(this.packetId, pkt);
            break;
         case 6:
            ItemListHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 7:
            // Group 7 only obtains the session handler instance; the packet is not passed on.
            SessionHandler.getInstance();
            break;
         case 8:
            ChatMessageHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 9:
            StateMessageHandler.getInstance().handleMessage(this.packetId, pkt);
            break;
         case 10:
            TradeSlotHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 11:
            UiPacketHandler.getInstance().onPacket(this.packetId, pkt);
            break;
         case 12:
         case 13:
         case 14:
         case 18:
         // Groups 12, 13, 14 and 18 and any unlisted group are ignored, but they are still
         // counted.
         default:
            break;
         case 15:
            BuffHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 16:
         case 17:
            EnhanceHandler.getInstance().handle(this.packetId, pkt);
            break;
         case 19:
            TabDataHandler.getInstance().handle(this.packetId, pkt);
         }

         packetCount += 1;
      }

   }
}
