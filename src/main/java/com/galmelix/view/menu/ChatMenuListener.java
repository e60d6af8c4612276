/*
 * Reacts to the four chat menu buttons, matching each press against the button references given to
 * the constructor. Send writes a packet and sends command 524289, then closes the UI and clears
 * the shared draft in ChatInput.text. Item and face first copy the field's text into
 * ChatInput.text, so the draft survives once the dialog closes, and then set
 * HudController.inputActive. Close clears the draft.
 */
package com.galmelix.view.menu;

import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

/**
 * Handles the buttons of the chat menu.
 */
final class ChatMenuListener extends ButtonHandler {

    /**
     * The four ButtonItem fields are used only for reference comparison in handleButton. They are
     * never read for state.
     */
    private final ButtonItem  sendButton;
    /**
     * Id written into the send packet right after the leading byte 1.
     */
    private final int         targetId;
    private final TextItem    inputField;
    private final ButtonItem  itemButton;
    private final ButtonItem  faceButton;
    private final ButtonItem  closeButton;
    
    ChatMenuListener(final ButtonItem sendButton,
                     final int targetId,
                     final TextItem inputField,
                     final ButtonItem itemButton,
                     final ButtonItem faceButton,
                     final ButtonItem closeButton) {
        super();
        
        this.sendButton = sendButton;
        this.targetId = targetId;
        this.inputField = inputField;
        this.itemButton = itemButton;
        this.faceButton = faceButton;
        this.closeButton = closeButton;
    }
    
    @Override
    public final void handleButton(final ButtonItem button) {
        
        // Matching uses ==, so only the exact instances passed in trigger a branch. Any other
        // button, including an equal-looking copy, falls through and does nothing.
        if (button == this.sendButton) {
            // The field order and count here define the payload of command 524289: byte 1,
            // targetId, empty string, inputField text, empty string.
            final Packet packet = new Packet((byte) 0);
            packet.writeByte(1);
            packet.writeInt(this.targetId);
            packet.writeString("");
            packet.writeString(this.inputField.getCurrentValue());
            packet.writeString("");
            
            SocketClient.getInstance().sendCommand(524289, packet);
            UIActivity.instance.finish();
            // Cleared after sending, so the next chat opening starts with no draft.
            ChatInput.text = "";
        } else if (button == this.itemButton) {
            // The draft is saved before finish(), because the dialog holding the text field is
            // closed on the next line.
            ChatInput.text = this.inputField.getCurrentValue();
            UIActivity.instance.finish();
            SocketClient.getInstance().sendCommand(524296);
            GameView.lockInput();
            // As in the face branch, inputActive tells EmotePicker to reopen chat through
            // HudController.openChatDialog rather than ChatInput.show.
            HudController.inputActive = true;
        } else if (button == this.faceButton) {
            ChatInput.text = this.inputField.getCurrentValue();
            UIActivity.instance.finish();
            // Screen id 73 is the emote grid that EmotePicker handles. Setting inputActive makes
            // EmotePicker reopen chat through HudController after a pick.
            LayoutLoader.getInstance().loadLayout("/ui/dat/face.ui", 73, false, null);
            HudController.inputActive = true;
        } else if (button == this.closeButton) {
            UIActivity.instance.finish();
            // Unlike item and face, close throws the draft away.
            ChatInput.text = "";
        }
    }    
}
