/*
 * Handles confirm and cancel for a single text dialog. On confirm, a field that is empty or only
 * whitespace opens the emptyHandler dialog and leaves this one open. Any other text goes out
 * unchanged as the only string of command 1310732, after which input is locked and the UI
 * finishes. Cancel only finishes the UI.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.DialogHelper;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Handles the buttons of the chat input dialog.
 */
final class ChatSubmitListener extends ButtonHandler {

    private final ButtonItem  confirmButton;
    private final TextItem    inputField;
    /**
     * Dialog shown in place of sending when the field is blank.
     */
    private final DialogHelper emptyHandler;
    private final ButtonItem  cancelButton;
    
    ChatSubmitListener(final ButtonItem confirmButton,
                       final TextItem inputField,
                       final DialogHelper emptyHandler,
                       final ButtonItem cancelButton) {
        super();
        
        this.confirmButton = confirmButton;
        this.inputField = inputField;
        this.emptyHandler = emptyHandler;
        this.cancelButton = cancelButton;
    }
    
    @Override
    public final void handleButton(final ButtonItem button) {
        if (button == this.confirmButton) {
            final String text = this.inputField.getCurrentValue();
            // The check uses trim(), so "   " counts as empty, but a non-blank value is sent with
            // its spaces kept.
            if ("".equals(text.trim())) {
                // No finish() here, so the user can fix the text and confirm again.
                this.emptyHandler.show();
            } else {
                final Packet packet = new Packet((byte)0);
                packet.writeString(text);
                SocketClient.getInstance().sendCommand(1310732, packet);
                // Input is locked only on the send path; the empty path leaves it as it was.
                GameView.lockInput();
                UIActivity.instance.finish();
            }
        } else if (button == this.cancelButton) {
            UIActivity.instance.finish();
        }
    }
}
