/*
 * Validates a form of text fields when its confirm button is pressed and, if every field passes,
 * sends the trimmed values and the client id as one command, then closes the activity. The cancel
 * button only closes the activity. Checking stops at the first field that is empty after trimming
 * or shorter than its minimum, and that field's warning dialog is shown instead of sending.
 */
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
 * Confirm handler for a form of text fields.
 */
final class ConfirmInputListener extends ButtonHandler {
   private UiPacketHandler owner;
   private final int fieldCount;
   private final TextItem[] inputFields;
   private final ButtonItem cancelButton;
   private final ButtonItem confirmButton;
   /**
    * Indexed in step with inputFields; each of the first fieldCount entries is the minimum trimmed
    * length for that field.
    */
   private final byte[] minLengths;
   private final DialogHelper emptyWarning;
   private final DialogHelper lengthWarning;

   ConfirmInputListener(UiPacketHandler owner, ButtonItem confirmButton, int fieldCount, TextItem[] inputFields, DialogHelper emptyWarning, byte[] minLengths, DialogHelper lengthWarning, ButtonItem cancelButton) {
      this.owner = owner;
      this.confirmButton = confirmButton;
      this.fieldCount = fieldCount;
      this.inputFields = inputFields;
      this.emptyWarning = emptyWarning;
      this.minLengths = minLengths;
      this.lengthWarning = lengthWarning;
      this.cancelButton = cancelButton;
   }

   @Override
   public final void handleButton(ButtonItem button) {
      if(button == this.confirmButton) {
         Packet data = new Packet((byte)0);
         int i = 0;

         // Fields are checked and written in one pass, so a failure on the second field returns
         // after the first was already written to data, which is then dropped unsent.
         for(; i < this.fieldCount; ++i) {
            String input = this.inputFields[i].getCurrentValue().trim();
            int length = input.length();
            if(length == 0) {
               this.emptyWarning.show();
               return;
            }

            // Example: a minimum of 4 and the input "  ab " trims to length 2, so the length
            // warning is shown with 4 placed into its message.
            if(length < this.minLengths[i]) {
               String message = "\u8f93\u5165\u5185\u5bb9\u4e0d\u80fd\u5c0f\u4e8e" + this.minLengths[i] + "\u4e2a\u5b57\u7b26,\u8bf7\u91cd\u65b0\u64cd\u4f5c!";
               this.lengthWarning.setMessage(message);
               this.lengthWarning.show();
               return;
            }

            data.writeString(input);
         }

         // the request always carries three strings, missing ones are sent empty
         int missing = 3 - this.fieldCount;
         // With fieldCount 1, missing is 2 and two empty strings follow the one input; with 3 or
         // more fields nothing is added.
         if(missing > 0) {
            for(int j = 0; j < missing; ++j) {
               data.writeString("");
            }
         }

         // Input is locked only on this successful send path, after the client id closes the
         // request.
         data.writeString(GameView.clientId);
         SocketClient.getInstance().sendCommand(1769478, data);
         GameView.lockInput();
         UIActivity.instance.finish();
      } else {
         if(button == this.cancelButton) {
            UIActivity.instance.finish();
         }

      }
   }
}
