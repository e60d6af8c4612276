/*
 * Routes taps from the chat input dialog's buttons. Send posts the typed text on channel 1 to the
 * sender of the entry picked in ChatInput. The item and face buttons save the text and open the
 * next step, and close just ends the activity; each of the four branches finishes
 * UIActivity.instance.
 */
package com.galmelix.view.menu;

import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;

final class ConfirmListener extends ButtonHandler {

    private ChatInput owner;
    private final ButtonItem sendButton;
    private final TextItem inputField;
    private final ButtonItem itemButton;
    private final ButtonItem faceButton;
    private final ButtonItem closeButton;

    ConfirmListener(ChatInput owner, ButtonItem sendButton,
            TextItem inputField, ButtonItem itemButton, ButtonItem faceButton,
            ButtonItem closeButton) {

        this.owner = owner;
        this.sendButton = sendButton;
        this.inputField = inputField;
        this.itemButton = itemButton;
        this.faceButton = faceButton;
        this.closeButton = closeButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        if (button == sendButton) {

            // Takes the entry at the shared ChatInput.selectedIndex from owner's list and stores
            // it as the shared selection, so that index must be in range of owner.entries.
            ChatInput.selected = owner.entries[ChatInput.selectedIndex];
            ChatInput.sendChat(1, ChatInput.selected.senderId,
                    "", inputField.getCurrentValue(), "");
            UIActivity.instance.finish();
        } else if (button == itemButton) {
            // The typed text is kept in ChatInput.text after the activity closes. Unlike
            // ShopDialogListener, these branches set inputActive to true.
            ChatInput.text = inputField.getCurrentValue();
            UIActivity.instance.finish();
            SocketClient.getInstance().sendCommand(
                    524296);
            GameView.lockInput();
            HudController.inputActive = true;
        } else if (button == faceButton) {
            // 表情
            ChatInput.text = inputField.getCurrentValue();
            // Loads the face layout before finishing, whereas the item branch finishes first and
            // then sends its command.
            LayoutLoader.getInstance().loadLayout("/ui/dat/face.ui",
                    73, false, null);
            HudController.inputActive = true;
            UIActivity.instance.finish();
        } else if (button == closeButton) {
            // Only closes the activity; ChatInput.text keeps whatever it held before.
            UIActivity.instance.finish();
        }
    }
}
