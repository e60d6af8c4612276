package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Confirm handler for a form of text fields. The field count is stored in sessionId, the minimum
 * lengths in itemTypes, the confirm button in warningLabel and the cancel button in itemCount.
 */
final class ConfirmInputListener extends ButtonHandler {
   private UiPacketHandler owner;
   private final int sessionId;
   private final TextItem[] symbolIds;
   private final ButtonItem itemCount;
   private final ButtonItem warningLabel;
   private final byte[] itemTypes;
   private final DialogHelper secondaryLabel;
   private final DialogHelper stateLabel;

   ConfirmInputListener(UiPacketHandler owner, ButtonItem confirmButton, int fieldCount, TextItem[] inputFields, DialogHelper emptyWarning, byte[] minLengths, DialogHelper lengthWarning, ButtonItem cancelButton) {
      this.owner = owner;
      this.warningLabel = confirmButton;
      this.sessionId = fieldCount;
      this.symbolIds = inputFields;
      this.secondaryLabel = emptyWarning;
      this.itemTypes = minLengths;
      this.stateLabel = lengthWarning;
      this.itemCount = cancelButton;
   }

   @Override
   public final void handleButton(ButtonItem button) {
      if(button == this.warningLabel) {
         Packet data = new Packet((byte)0);
         int i = 0;

         for(; i < this.sessionId; ++i) {
            // Each field is trimmed. The first empty field shows the empty warning, and the first
            // too-short field shows the length warning with its minimum; nothing is sent in either
            // case. For example, with a minimum of 4, " ab " trims to length 2 and is rejected.
            String input = this.symbolIds[i].getCurrentValue().trim();
            int length = input.length();
            if(length == 0) {
               this.secondaryLabel.show();
               return;
            }

            if(length < this.itemTypes[i]) {
               DialogHelper box = this.stateLabel;
               String message = "\u8f93\u5165\u5185\u5bb9\u4e0d\u80fd\u5c0f\u4e8e" + this.itemTypes[i] + "\u4e2a\u5b57\u7b26,\u8bf7\u91cd\u65b0\u64cd\u4f5c!";
               box.setMessage(message);
               this.stateLabel.show();
               return;
            }

            data.writeString(input);
         }

         // the request always carries three strings, missing ones are sent empty
         int missing = 3 - this.sessionId;
         // With one field, two empty strings are added. With more than three fields, none are
         // added and all fields are sent.
         if(missing > 0) {
            for(int j = 0; j < missing; ++j) {
               data.writeString("");
            }
         }

         // The client id always follows the fields. Input stays locked until a reply arrives, and
         // the form closes right away.
         data.writeString(GameView.clientId);
         SocketClient.getInstance().sendCommand(1769478, data);
         GameView.lockInput();
         UIActivity.instance.finish();
      } else {
         // Any other button does nothing.
         if(button == this.itemCount) {
            UIActivity.instance.finish();
         }

      }
   }
}
