/*
 * Keeps HudController's parallel entry arrays (names, flags, icons, levels, current and max
 * values, selection) in step with tab data packets. A full list packet reallocates the arrays only
 * when the entry count changes, then overwrites every entry. Later packets update one entry found
 * by name, and a clear packet nulls every array. The update cases read names.length, so they
 * assume a full list has arrived since the last clear.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.sprite.ObjectManager;

public final class TabDataHandler {
   private static TabDataHandler instance = null;

   private TabDataHandler() {
   }

   public static TabDataHandler getInstance() {
      if(instance == null) {
         instance = new TabDataHandler();
      }

      return instance;
   }

   public static void handle(int type, Packet pkt) {
      switch(type) {
      case 18022405:
         byte count = pkt.readByte();
         // Equal counts reuse the existing arrays, and every field is then overwritten in place.
         if(HudController.entryCount != count) {
            HudController.names = new String[count];
            HudController.flags = new boolean[count];
            HudController.iconIds = new int[count];
            HudController.levels = new int[count];
            HudController.currentValues = new int[count];
            HudController.maxValues = new int[count];
            HudController.selected = new boolean[count];
            HudController.entryCount = count;
         }

         for(int i = 0; i < count; ++i) {
            HudController.selected[i] = pkt.readBoolean();
            HudController.names[i] = pkt.readString();
            HudController.flags[i] = pkt.readBoolean();
            int iconId = 0;
            // Type bytes 0, 1, 2 and 3 map to icon ids 64, 67, 65 and 66; any other byte leaves
            // icon id 0.
            switch(pkt.readByte()) {
            case 0:
               iconId = 64;
               break;
            case 1:
               iconId = 67;
               break;
            case 2:
               iconId = 65;
               break;
            case 3:
               iconId = 66;
            }

            HudController.iconIds[i] = iconId;
            HudController.levels[i] = pkt.readInt();
            HudController.currentValues[i] = pkt.readInt();
            HudController.maxValues[i] = pkt.readInt();
         }

         // After the entries, a final boolean sets the player's auto mode.
         ObjectManager.player.setAutoMode(pkt.readBoolean());
         return;
      case 18022409:
         HudController.entryCount = 0;
         clearEntries();
         return;
      case 18022411:
         int nameCount = HudController.names.length;
         String name = pkt.readString();
         // an unknown name falls back to the first entry
         int index = 0;

         for(int i = 0; i < nameCount; ++i) {
            if(HudController.names[i].equals(name)) {
               index = i;
               break;
            }
         }

         // Wire order here is level, max, then current, which differs from the full list's level,
         // current, max.
         HudController.levels[index] = pkt.readInt();
         HudController.maxValues[index] = pkt.readInt();
         HudController.currentValues[index] = pkt.readInt();
         return;
      case 18022412:
         int length = HudController.names.length;
         String target = pkt.readString();
         // As with 18022411, a name that is not found updates entry 0.
         int found = 0;

         for(int i = 0; i < length; ++i) {
            if(HudController.names[i].equals(target)) {
               found = i;
               break;
            }
         }

         HudController.maxValues[found] = pkt.readInt();
         return;
      default:
      }
   }

   /**
    * entryCount is not reset here. The 18022409 case sets it to 0 before calling this, so any
    * nonzero count in the next full list reallocates the arrays.
    */
   public static void clearEntries() {
      HudController.names = null;
      HudController.flags = null;
      HudController.iconIds = null;
      HudController.levels = null;
      HudController.currentValues = null;
      HudController.maxValues = null;
      HudController.selected = null;
   }
}
