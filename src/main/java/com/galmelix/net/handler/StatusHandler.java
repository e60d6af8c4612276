/*
 * Handles status packets. One type echoes a request id back in a reply with a flag telling whether
 * a current screen exists, and another enables or disables game input from a boolean.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;

public final class StatusHandler {
   private static StatusHandler instance = null;

   public static StatusHandler getInstance() {
      if(instance == null) {
         instance = new StatusHandler();
      }

      return instance;
   }

   public static void handle(int type, Packet pkt) {
      switch(type) {
      case 16842756:
         int requestId = pkt.readInt();
         // The reply holds the request id int, then true when a current screen is set or false
         // otherwise, and it is sent as command 65540 in both cases.
         Packet reply = new Packet((byte)0);
         reply.writeInt(requestId);
         if(GameContext.getInstance().getCurrentScreen() != null) {
            reply.writeBoolean(true);
            SocketClient.getInstance().sendCommand(65540, reply);
         } else {
            reply.writeBoolean(false);
            SocketClient.getInstance().sendCommand(65540, reply);
         }

         GameView.unlockInput();
         return;
      case 16842922:
         GameView.setInputDisabled(pkt.readBoolean());
      default:
         break;
      }

   }
}
