/*
 * Handles the OK and Cancel buttons of a one-field dialog that sends a server command. On OK it
 * builds a packet whose content depends on actionCode, sends it under that same code, then closes
 * the activity. Cancel only closes it.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;

final class ItemActionListener extends ButtonHandler {
    private final TextItem inputField;

    private final ButtonItem okButton;

    private final ButtonItem cancelButton;

    private final int actionCode;

    private GuildPanel owner;

    ItemActionListener(GuildPanel owner, ButtonItem okButton,
            int actionCode, TextItem inputField,
            ButtonItem cancelButton) {
        this.owner = owner;
        this.okButton = okButton;
        this.actionCode = actionCode;
        this.inputField = inputField;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            // The packet starts with nothing written, so any actionCode other than the two cases
            // below is sent with an empty payload.
            Packet packet = new Packet((byte) 0);
            switch (this.actionCode) {
            default:
                break;
            // 917519 writes the field text and also mirrors it into child 139 of the current
            // screen. That cast throws unless child 139 is a GuildPanel or null.
            case 917519:
                packet.write(this.inputField.getCurrentValue());
                ((GuildPanel)GameContext.getInstance().getCurrentScreen().findChildById(139)).setText(this.inputField.getCurrentValue());
                break;
            case 917520:
                packet.write(this.inputField.getCurrentValue());
                break;
            }
            
            // The send runs for every actionCode, matched or not, before the dialog closes.
            SocketClient.getInstance().sendCommand(this.actionCode,
                    packet);
            UIActivity.instance.finish();
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }

}
