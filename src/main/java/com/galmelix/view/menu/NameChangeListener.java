/*
 * Checks that two entered values match and are not blank, then passes the first to
 * LoginHandler.startPasswordUpdate along with GameView login info 0 and 1. A mismatch shows
 * mismatchAction and a blank match shows emptyAction; both keep the dialog open. A successful
 * submit locks input and closes, and Cancel only closes.
 */
package com.galmelix.view.menu;

import com.galmelix.login.LoginHandler;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

final class NameChangeListener extends ButtonHandler {
    private final TextItem confirmField;

    private final ButtonItem okButton;

    private final ButtonItem cancelButton;

    private final TextItem passwordField;

    private final DialogHelper emptyAction;

    private final DialogHelper mismatchAction;

    private GuildPanel owner;

    NameChangeListener(GuildPanel owner, ButtonItem okButton,
            TextItem passwordField, TextItem confirmField,
            DialogHelper mismatchAction, DialogHelper emptyAction,
            ButtonItem cancelButton) {
        this.owner = owner;
        this.okButton = okButton;
        this.passwordField = passwordField;
        this.confirmField = confirmField;
        this.mismatchAction = mismatchAction;
        this.emptyAction = emptyAction;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            String password = this.passwordField.getCurrentValue();
            String confirmation = this.confirmField.getCurrentValue();

            // The mismatch test comes first. So "" and " " show mismatchAction, not emptyAction.
            if (!password.equals(confirmation)) {
                this.mismatchAction.show();
            } else if (!"".equals(password.trim()) || !"".equals(confirmation.trim())) {
                LoginHandler.startPasswordUpdate(GameView.getLoginInfo(0),
                        GameView.getLoginInfo(1),
                        password);
                GameView.lockInput();
                UIActivity.instance.finish();
            } else {
                this.emptyAction.show();
            }
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }

}
