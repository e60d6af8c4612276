/*
 * Applies player and HUD updates from packets of one dispatcher group, with one switch case per
 * packet type. Most cases read their fields in a fixed order straight into ObjectManager's player
 * or HudController's static slot and panel state, so reading a field out of order shifts every
 * later read. Some cases rebuild HUD state wholesale after clearing slots or panels, while others
 * patch a single panel found by id. Unknown types are ignored and nothing is read from the packet.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.HudController;
import com.galmelix.view.sprite.Entity;
import com.galmelix.view.sprite.ObjectManager;
import com.galmelix.view.sprite.SkillSlot;
import com.galmelix.view.sprite.UnitActor;

public final class GameUpdateHandler {
   private static GameUpdateHandler instance = null;

   public static GameUpdateHandler getInstance() {
      if(instance == null) {
         instance = new GameUpdateHandler();
      }

      return instance;
   }

   public static void handle(int type, Packet pkt) {
      switch(type) {
      case 17039361:
         ObjectManager.updatePlayerPosition(pkt);
         return;
      case 17039365:
         ObjectManager.updatePlayerStats(pkt);
         return;
      case 17039370:
         // Slots are cleared first, so rows absent from this packet stay empty. For each entry the
         // panel id int is read inside getPanelById before setSlot's column byte, so the wire
         // order is id then column.
         HudController.clearSlots();
         byte rowCount = pkt.readByte();

         for(int row = 0; row < rowCount; ++row) {
            byte slotCount = pkt.readByte();

            for(int col = 0; col < slotCount; ++col) {
               SkillSlot slot = HudController.getPanelById(pkt.readInt());
               HudController.setSlot(row, pkt.readByte(), slot);
            }
         }

         // After all rows, one more byte chooses the active slot row.
         HudController.selectSlotRow(pkt.readByte());
         return;
      case 17039372:
         UnitActor player = ObjectManager.getPlayer();
         player.setGuildId(pkt.readInt());
         player.setGuildRank(pkt.readByte());
         return;
      case 17039373: {
         int slotId = pkt.readInt();
         int skillId = pkt.readInt();
         // the server sends the cooldown in 1/120 units
         int cooldown = pkt.readInt() / 120;
         byte level = pkt.readByte();
         // Built like a type 1 or 3 entry of the panel list but without the toggle byte, then kept
         // as the hovered panel.
         SkillSlot slot = new SkillSlot();
         slot.setSelected(true);
         slot.setMode(1);
         slot.setSkillId(skillId);
         slot.setIconIndex(slotId);
         // Example: a raw cooldown of 600 gives max progress 5, and 119 truncates to 0.
         slot.setMaxProgress(cooldown);
         slot.setItemId(level);
         slot.setCount(1);
         HudController.addPanel(slot);
         // the default attack (the 攻击 button, key 14); 0x0104000E registers it again
         HudController.setHoveredPanel(slot);
         return;
      }
      case 17039374: {
         // The panel list is rebuilt. Per entry the wire order is an id int and a type byte, then
         // fields by type: type 0 adds skill int, cooldown int and count short; types 1 and 3 add
         // skill, cooldown, a level byte and a toggle byte; type 2 adds only a skill int; any
         // other type adds nothing.
         HudController.clearPanels();
         byte panelCount = pkt.readByte();

         for(int i = 0; i < panelCount; ++i) {
            int id = pkt.readInt();
            SkillSlot slot = new SkillSlot();
            byte slotType = pkt.readByte();
            slot.setMode(slotType);
            slot.setSelected(true);
            switch(slotType) {
            case 0: {
               int skillId = pkt.readInt();
               int cooldown = pkt.readInt() / 120;
               short count = pkt.readShort();
               slot.setIconIndex(id);
               slot.setSkillId(skillId);
               slot.setMaxProgress(cooldown);
               slot.setCount(count);
               break;
            }
            case 1:
            case 3: {
               int skillId = pkt.readInt();
               int cooldown = pkt.readInt() / 120;
               byte level = pkt.readByte();
               byte toggled = pkt.readByte();
               // Only a toggle byte of exactly 1 sets confirm; 0 or any other value leaves it
               // false.
               slot.setConfirm(false);
               if(toggled == 1) {
                  slot.setConfirm(true);
               }

               slot.setIconIndex(id);
               slot.setSkillId(skillId);
               slot.setMaxProgress(cooldown);
               slot.setItemId(level);
               slot.setCount(1);
               break;
            }
            case 2: {
               int skillId = pkt.readInt();
               slot.setIconIndex(id);
               slot.setSkillId(skillId);
               slot.setCount(1);
               break;
            }
            default:
               break;
            }

            HudController.addPanel(slot);
         }

         // After the received panels, the hovered panel is appended, because the list was cleared
         // above.
         HudController.addPanel(HudController.getHoveredPanel());
         return;
      }
      case 17039375:
         byte updateCount = pkt.readByte();

         for(int i = 0; i < updateCount; ++i) {
            int panelId = pkt.readInt();
            byte count = pkt.readByte();
            SkillSlot slot = HudController.getPanelById(panelId);
            slot.startProgress();
            // A count byte of -1 only restarts the panel's progress and keeps its current count.
            if(count != -1) {
               slot.setCount(count);
            }
         }

         return;
      case 17039376:
         int entityId = pkt.readInt();
         int targetX = pkt.readInt();
         int targetY = pkt.readInt();
         ObjectManager.getPlayer().setGuardMode(false);
         Entity entity = ObjectManager.findById(entityId);
         // With no entity for the id, the player gets a bare target position and no owner.
         // Otherwise it moves to or interacts with the entity. Only this second branch unlocks
         // input here, though the dispatcher unlocks input after every packet of this group
         // anyway.
         if(entity == null) {
            ObjectManager.getPlayer().setOwner(null);
            ObjectManager.getPlayer().setTarget(targetX, targetY);
            GameContext.getInstance().popScreen();
            HudController.resetMenus();
         } else {
            HudController.setCurrentPanel(HudController.getHoveredPanel());
            ObjectManager.getPlayer().moveOrInteract(entity);
            HudController.resetMenus();
            GameContext.getInstance().popScreen();
            GameView.unlockInput();
         }

         return;
      case 17039377:
         HudController.setExpProgress(pkt.readShort());
         return;
      case 17039379:
         byte direction = pkt.readByte();
         UnitActor actor = ObjectManager.getPlayer();
         // The direction byte is read before the player check, so the packet is consumed either
         // way.
         if(actor == null) {
            DialogHelper.log("更新Player出错，对象不存在");
         } else {
            actor.setDirection(direction);
         }

         return;
      case 17039380:
         // Ranks 0 to 4 are passed through unchanged; any other byte leaves the rank as it was.
         switch(pkt.readByte()) {
         case 0:
            HudController.getInstance().setRank(0);
            break;
         case 1:
            HudController.getInstance().setRank(1);
            break;
         case 2:
            HudController.getInstance().setRank(2);
            break;
         case 3:
            HudController.getInstance().setRank(3);
            break;
         case 4:
            HudController.getInstance().setRank(4);
         }

         return;
      case 17039381:
         HudController.getInstance().cancelProgress();
         return;
      case 17039392:
         ObjectManager.getPlayer().setGuardMode(true);
         return;
      case 17039393:
         ObjectManager.getPlayer().cycleTarget();
         return;
      case 17039394:
         ObjectManager.getPlayer().setGuardMode(false);
         return;
      case 17039633:
         ObjectManager.player.readAppearance(pkt);
         return;
      case 17039634:
         ObjectManager.player.readMount(pkt);
         return;
      case 17039635:
         ObjectManager.player.readEnergy(pkt);
         return;
      case 17039636:
         ObjectManager.player.readGuild(pkt);
      default:
      }
   }
}
