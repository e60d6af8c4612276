/*
 * Handles the buttons of the chat send dialog. Send posts the typed text to the current channel,
 * or to channel 6 when the world box is checked, and addresses it to the selected contact if there
 * is one. The item and face buttons save the typed text to ChatInput.text and start the next step,
 * send and cancel clear it, and every branch finishes UIActivity.instance.
 */
package com.galmelix.view.menu;

import com.galmelix.net.SocketClient;
import com.galmelix.userinterface.ButtonHandler;
import com.galmelix.userinterface.ButtonItem;
import com.galmelix.userinterface.ChoiceItem;
import com.galmelix.userinterface.TextItem;
import com.galmelix.userinterface.UIActivity;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.sprite.ChatMessage;
import com.galmelix.view.sprite.ChatPanel;

final class ShopDialogListener extends ButtonHandler {

    private final ButtonItem sendButton;
    private final ChatMessage contact;
    private final ChoiceItem worldBox;
    private final TextItem inputField;
    private final ButtonItem itemButton;
    private final ButtonItem faceButton;
    private final ButtonItem cancelButton;

    ShopDialogListener(
    ButtonItem sendButton, ChatMessage contact,
            ChoiceItem worldBox, TextItem inputField,
            ButtonItem itemButton, ButtonItem faceButton,
            ButtonItem cancelButton) {
        this.sendButton = sendButton;
        this.contact = contact;
        this.worldBox = worldBox;
        this.inputField = inputField;
        this.itemButton = itemButton;
        this.faceButton = faceButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void handleButton(ButtonItem button) {
        // Stays -1, with an empty username, when no contact is selected or contact is null.
        int targetId = -1;
        // Each branch compares the button by identity against the items given to the constructor.
        if (button == sendButton) {
            // 选择了对象时带上它的编号和名字；复选框选中时改用频道6
            int channel;
            String username;

            // Both branches take the channel from ChatPanel.currentChannel. Only a selected contact
            // supplies targetId and username.
            if (ChatInput.selectedIndex == -1 || contact == null) {
                // 没有选择对象
                channel = ChatPanel.currentChannel;
                username = "";
            } else {
                // 选择了对象
                ChatInput.selected = contact;
                channel = ChatPanel.currentChannel;
                // targetId and username come from the stored contact's senderId and prefix, and
                // this branch also saves contact as the shared ChatInput.selected.
                targetId = ChatInput.selected.senderId;
                username = ChatInput.selected.prefix;
            }

            if (worldBox.isChecked()) {
                channel = 6;
            }

            ChatInput.sendChat(channel, targetId,
                    username, inputField.getCurrentValue(), "");
            // Sending and cancel clear ChatInput.text; the item and face buttons keep the typed text.
            ChatInput.text = "";
            UIActivity.instance.finish();
        } else if (button == itemButton) {
            ChatInput.text = inputField.getCurrentValue();
            // Locks input after sending and clears inputActive before the activity finishes.
            SocketClient.getInstance().sendCommand(
                    524296);
            GameView.lockInput();
            HudController.inputActive = false;

            UIActivity.instance.finish();
        } else if (button == faceButton) {
            // 表情
            ChatInput.text = inputField.getCurrentValue();
            // The face layout is loaded while the activity is still open; the activity is finished
            // last.
            LayoutLoader.getInstance().loadLayout("ui/dat/face.ui",
                    73, false, null);
            HudController.inputActive = false;
            UIActivity.instance.finish();
        } else if (button == cancelButton) {
            // 取消
            ChatInput.text = "";
            //退出
            UIActivity.instance.finish();
        }
    }
}
