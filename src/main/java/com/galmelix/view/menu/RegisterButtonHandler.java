/*
 * Validates the registration form and starts registration. handleButton matches the pressed button
 * by identity. On OK it reads the name, password and confirmation and checks them in order: each
 * must be non-blank after trimming, and then the password must equal the confirmation. The first
 * failing check shows its warning and keeps the form open. On success it starts the register
 * thread with GameView's client, platform and device values, locks game input and finishes the
 * activity. Back only finishes the activity.
 */
package com.galmelix.view.menu;

import com.galmelix.login.LoginHandler;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Buttons of the registration form. The fields are checked in order and the first failing check
 * shows its warning; the super password may stay empty.
 */
final class RegisterButtonHandler extends ButtonHandler {
    private final ButtonItem okButton;

    private final TextItem nameField;

    private final DialogHelper nameWarning;

    private final TextItem passwordField;

    private final DialogHelper passwordWarning;

    private final TextItem confirmField;

    private final DialogHelper confirmWarning;

    private final DialogHelper mismatchWarning;

    private final TextItem superPasswordField;

    private final ButtonItem backButton;

    RegisterButtonHandler(ButtonItem okButton, TextItem nameField,
            DialogHelper nameWarning, TextItem passwordField,
            DialogHelper passwordWarning, TextItem confirmField,
            DialogHelper confirmWarning, DialogHelper mismatchWarning,
            TextItem superPasswordField, ButtonItem backButton) {
        this.okButton = okButton;
        this.nameField = nameField;
        this.nameWarning = nameWarning;
        this.passwordField = passwordField;
        this.passwordWarning = passwordWarning;
        this.confirmField = confirmField;
        this.confirmWarning = confirmWarning;
        this.mismatchWarning = mismatchWarning;
        this.superPasswordField = superPasswordField;
        this.backButton = backButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            String name = this.nameField.getCurrentValue();
            String password = this.passwordField.getCurrentValue();
            String confirm = this.confirmField.getCurrentValue();
            // Blank means empty after trim; the values that are later compared and sent are the
            // untrimmed originals.
            if ("".equals(name.trim())) {
                this.nameWarning.show();
            } else if ("".equals(password.trim())) {
                this.passwordWarning.show();
            } else if ("".equals(confirm.trim())) {
                this.confirmWarning.show();
            } else if (!password.equals(confirm)) {
                this.mismatchWarning.show();
            } else {
                // The super-password field goes through as typed, empty or not; no check above
                // looks at it.
                LoginHandler.startRegisterThread(name, GameView.clientId, "2011",
                        password, this.superPasswordField.getCurrentValue(),
                        GameView.platform, "2.0.0.0", GameView.deviceId);
                // Reached only after every check passes, so a failed check never locks input or
                // closes the form.
                GameView.lockInput();
                UIActivity.instance.finish();
            }
        } else if (button == this.backButton) {
            UIActivity.instance.finish();
        }
    }

}
