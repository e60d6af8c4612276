/*
 * Handles the one-field role-name form. handleButton matches the pressed button by identity. A
 * valid confirm passes the typed text to NoviceScreen.sendCreateRole and then closes the activity.
 * Cancel only closes it.
 */
package com.galmelix.view.menu;

import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

/**
 * Handles a one-field text form. Confirming submits the text, cancelling closes the form without
 * submitting.
 */
final class RoleNameConfirmListener extends ButtonHandler {
   private final ButtonItem confirmButton;
   private final TextItem inputField;
   private final DialogHelper warningDialog;
   private final ButtonItem cancelButton;

   RoleNameConfirmListener(ButtonItem confirmButton, TextItem inputField, DialogHelper warningDialog, ButtonItem cancelButton) {
      this.confirmButton = confirmButton;
      this.inputField = inputField;
      this.warningDialog = warningDialog;
      this.cancelButton = cancelButton;
   }

   @Override
   public final void handleButton(ButtonItem button) {
      if (button == this.confirmButton) {
         // Empty or whitespace-only input shows the warning and keeps the form open. Accepted text
         // is submitted untrimmed.
         if (this.inputField.getCurrentValue().length() == 0 || "".equals(this.inputField.getCurrentValue().trim())) {
            this.warningDialog.show();
            return;
         }

         // The role is sent before the activity is finished, so the text is read while the form
         // still exists.
         NoviceScreen.sendCreateRole(this.inputField.getCurrentValue());
         UIActivity.instance.finish();
      } else if (button == this.cancelButton) {
         UIActivity.instance.finish();
      }

   }
}
