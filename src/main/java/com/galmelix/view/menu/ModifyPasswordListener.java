/*
 * Validates the change-password form and starts the password update. handleButton compares the
 * pressed button by identity with the OK and back buttons it was built with. On OK it reads the
 * account, old password and new password fields and checks them in that order. A field that is
 * blank after trimming shows only its own warning and leaves the form open. When all three pass,
 * it calls LoginHandler with the untrimmed values and closes the form. Back closes the form
 * without any check.
 */
package com.galmelix.view.menu;

import com.galmelix.login.LoginHandler;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.ChoiceItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Buttons of the change-password form. The chosen password type is sent as the flag: "1" when
 * the old password is the account password, "2" when it is the super password.
 */
final class ModifyPasswordListener extends ButtonHandler {
    private final ButtonItem okButton;

    private final TextItem accountField;

    private final DialogHelper accountWarning;

    private final TextItem oldPasswordField;

    private final DialogHelper oldPasswordWarning;

    private final TextItem newPasswordField;

    private final DialogHelper newPasswordWarning;

    private final ChoiceItem passwordType;

    private final ButtonItem backButton;

    ModifyPasswordListener(ButtonItem okButton, TextItem accountField,
            DialogHelper accountWarning, TextItem oldPasswordField,
            DialogHelper oldPasswordWarning, TextItem newPasswordField,
            DialogHelper newPasswordWarning, ChoiceItem passwordType,
            ButtonItem backButton) {
        this.okButton = okButton;
        this.accountField = accountField;
        this.accountWarning = accountWarning;
        this.oldPasswordField = oldPasswordField;
        this.oldPasswordWarning = oldPasswordWarning;
        this.newPasswordField = newPasswordField;
        this.newPasswordWarning = newPasswordWarning;
        this.passwordType = passwordType;
        this.backButton = backButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            String account = this.accountField.getCurrentValue();
            String oldPassword = this.oldPasswordField.getCurrentValue();
            String newPassword = this.newPasswordField.getCurrentValue();
            // Only the first blank field is reported, so a form with every field empty shows just
            // the account warning.
            if ("".equals(account.trim())) {
                this.accountWarning.show();
            } else if ("".equals(oldPassword.trim())) {
                this.oldPasswordWarning.show();
            } else if ("".equals(newPassword.trim())) {
                this.newPasswordWarning.show();
            } else {
                // The flag is the selected index plus one, so index 0 sends "1" and index 1 sends
                // "2".
                LoginHandler.startPasswordUpdateWithOld(account,
                        String.valueOf(this.passwordType.getSelectedIndex() + 1),
                        oldPassword, newPassword);
                // The game view is locked and the activity finished only after the request has
                // started; every failed check returns before this, with the form still open.
                GameView.lockInput();
                UIActivity.instance.finish();
            }
        } else if (button == this.backButton) {
            UIActivity.instance.finish();
        }
    }

}
