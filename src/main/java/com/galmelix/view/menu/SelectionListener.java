/*
 * On OK, copies the field text into the owning GuildPanel only when the owner's type is 37, then
 * closes the activity. Cancel only closes.
 */
package com.galmelix.view.menu;

import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

final class SelectionListener extends ButtonHandler {
    private final TextItem inputField;

    private final ButtonItem okButton;

    private final ButtonItem cancelButton;

    private GuildPanel owner;

    SelectionListener(GuildPanel owner, ButtonItem okButton,
            TextItem inputField, ButtonItem cancelButton) {
        this.owner = owner;
        this.okButton = okButton;
        this.inputField = inputField;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            // Prints the owner's type to standard output on every OK press.
            System.out.println(owner.getType());
            // Any type other than 37 closes the dialog without changing the owner.
            switch (this.owner.getType()) {
            default:
                break;
            case 37:
                this.owner.setText(this.inputField.getCurrentValue());
                break;
            }
            
            UIActivity.instance.finish();
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }

}
