/*
 * Checks two text fields when the confirm button is pressed. If both hold non-blank text, it sends
 * a command with a configured int, both field values, the client id and a login info string, then
 * locks input and closes the activity. The cancel button only closes the activity.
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

final class TwoFieldConfirmListener extends ButtonHandler {
   private UiPacketHandler owner;
   private final TextItem inputField1;
   private final DialogHelper warningLabel;
   private final TextItem inputField2;
   /**
    * Holds the confirm button passed to the constructor, while stateLabel holds the cancel button.
    */
   private final ButtonItem secondaryLabel;
   private final DialogHelper secondaryLabel2;
   private final int configValue;
   private final ButtonItem stateLabel;

   TwoFieldConfirmListener(UiPacketHandler owner, ButtonItem confirmButton, TextItem firstInput, DialogHelper firstWarning, TextItem secondInput, DialogHelper secondWarning, int value, ButtonItem cancelButton) {
      this.owner = owner;
      this.inputField1 = firstInput;
      this.warningLabel = firstWarning;
      this.inputField2 = secondInput;
      this.secondaryLabel2 = secondWarning;
      this.configValue = value;
      this.secondaryLabel = confirmButton;
      this.stateLabel = cancelButton;
   }

   @Override
   public final void handleButton(ButtonItem button) {
      if(button == this.secondaryLabel) {
         // A field that is empty or only whitespace shows its own warning. The first field is
         // checked first, so only one warning appears per press.
         if(this.inputField1.getCurrentValue().length() != 0 && !"".equals(this.inputField1.getCurrentValue().trim())) {
            if(this.inputField2.getCurrentValue().length() != 0 && !"".equals(this.inputField2.getCurrentValue().trim())) {
               Packet data = new Packet((byte)0);
               data.writeInt(this.configValue);
               // Field values are sent untrimmed, unlike in ConfirmInputListener, which trims each
               // value before writing it.
               data.writeString(this.inputField1.getCurrentValue());
               data.writeString(this.inputField2.getCurrentValue());
               data.writeString(GameView.clientId);
               String loginInfo = GameView.getLoginInfo(3);
               data.writeString(loginInfo);
               SocketClient.getInstance().sendCommand(1900558, data);
               GameView.lockInput();
               UIActivity.instance.finish();
            } else {
               this.secondaryLabel2.show();
            }
         } else {
            this.warningLabel.show();
         }
      } else {
         if(button == this.stateLabel) {
            UIActivity.instance.finish();
         }

      }
   }
}
