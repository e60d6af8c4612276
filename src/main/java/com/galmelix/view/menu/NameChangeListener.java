package com.galmelix.view.menu;

import com.galmelix.login.LoginHandler;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Two-field confirmation. The agreed value is passed to startPasswordUpdate together with stored
 * login entries 0 and 1.
 */
final class NameChangeListener extends ButtonHandler {
    private final TextItem secondField;

    private final ButtonItem okButton;

    private final ButtonItem cancelButton;

    private final TextItem firstField;

    private final DialogHelper emptyAction;

    private final DialogHelper mismatchAction;

    private GuildPanel owner;

    NameChangeListener(GuildPanel parent, ButtonItem okButton,
            TextItem firstField, TextItem secondField,
            DialogHelper mismatchAction, DialogHelper emptyAction,
            ButtonItem cancelButton) {
        this.owner = parent;
        this.okButton = okButton;
        this.firstField = firstField;
        this.secondField = secondField;
        this.mismatchAction = mismatchAction;
        this.emptyAction = emptyAction;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            String pendingFirstField = this.firstField.getCurrentValue();
            String pendingSecondField = this.secondField.getCurrentValue();

            // The mismatch check comes first and is untrimmed, so "a " and "a" count as different.
            if (!pendingFirstField.equals(pendingSecondField)) {
                this.mismatchAction.show();
            } else if (!"".equals(pendingFirstField.trim()) || !"".equals(pendingSecondField.trim())) {
                LoginHandler.startPasswordUpdate(GameView.getLoginInfo(0),
                        GameView.getLoginInfo(1),
                        pendingFirstField);
                // Input is locked right after the request is started, then the dialog closes.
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
