package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;

public final class ChatMessageHandler {
   private static ChatMessageHandler instance = null;

   public static ChatMessageHandler getInstance() {
      if(instance == null) {
         instance = new ChatMessageHandler();
      }

      return instance;
   }

   public static void handle(int type, Packet pkt) {
      switch(type) {
      case 17301505:
         ChatMessage message = new ChatMessage();
         // Field order is kind, senderId, y, prefix, text, then a tickerFlag byte only when kind is 7, then
         // the entry count.
         message.kind = pkt.readByte();
         message.senderId = pkt.readInt();
         message.y = pkt.readInt();
         message.prefix = pkt.readString();
         message.text = pkt.readString();
         if(message.kind == 7) {
            message.tickerFlag = pkt.readByte();
         }

         message.entryCount = pkt.readByte();
         // entryCount serves as the count of parallel entries. Zero or negative leaves the four
         // arrays unassigned.
         if(message.entryCount > 0) {
            message.tags = new String[message.entryCount];
            message.values = new long[message.entryCount];
            message.flags = new byte[message.entryCount];
            message.colors = new int[message.entryCount];

            for(int i = 0; i < message.entryCount; ++i) {
               message.tags[i] = pkt.readString();
               message.values[i] = pkt.readLong();
               message.flags[i] = pkt.readByte();
               message.colors[i] = pkt.readInt();
            }
         }

         // A failure in layout or adding the message is logged and the message dropped. Read
         // errors above are not caught here.
         try {
            message.layout();
            ChatPanel.getInstance().addMessage(message);
         } catch (Exception e) {
            System.err.println("接收聊天数据错误!!!!");
         }

         return;
      default:
         break;
      }

   }
}
