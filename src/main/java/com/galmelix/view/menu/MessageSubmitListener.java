/*
 * On OK, sends the field text with the player's entity id to the server as command 131089, then
 * locks input and closes the activity. If the text is blank it shows emptyAction instead and the
 * dialog stays open. Cancel only closes.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ObjectManager;

final class MessageSubmitListener extends ButtonHandler {
	
	private final TextItem inputField;

    private final ButtonItem okButton;

    private final ButtonItem cancelButton;

    private final DialogHelper emptyAction;

    MessageSubmitListener(ButtonItem okButton, TextItem inputField,
            DialogHelper emptyAction,
            ButtonItem cancelButton) {
        this.okButton = okButton;
        this.inputField = inputField;
        this.emptyAction = emptyAction;
        this.cancelButton = cancelButton;
    }
    
    @Override
    public final void handleButton(ButtonItem button) {
        if (button == this.okButton) {
            String name = this.inputField.getCurrentValue();
            // trim() makes a value of only spaces count as empty. For example, "   " shows
            // emptyAction and sends nothing.
            if ("".equals(name.trim())) {
                this.emptyAction.show();
            } else {
                Packet packet = new Packet((byte) 0);
                // Payload order is the int entity id, then the text.
                packet.writeInt(ObjectManager.player.entityId);
                packet.write(name);
                SocketClient.getInstance().sendCommand(131089,
                        packet);
                // Input is locked right after the send and before the activity is finished.
                GameView.lockInput();
                UIActivity.instance.finish();
            }
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }

    }
}
