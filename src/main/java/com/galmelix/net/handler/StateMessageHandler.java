/*
 * Handles two state messages: one sets the public enabled flag, the other loads a layout from the
 * packet into a screen.
 */
package com.galmelix.net.handler;

import com.galmelix.markup.Packet;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.LayoutLoader;
import com.galmelix.view.menu.NoviceScreen;

public final class StateMessageHandler {
    private static StateMessageHandler instance = null;
    public boolean enabled;

    public StateMessageHandler() {
    }

    public static StateMessageHandler getInstance() {
        if (instance == null) {
            instance = new StateMessageHandler();
        }
        return instance;
    }

    public final void handleMessage(int msgId, Packet data) {
        switch (msgId) {
            case 17367041:
                int flag = data.readByte();
                // Only the value 1 enables; 0 or any other byte disables.
                if (flag == 1) {
                    this.enabled = true;
                } else {
                    this.enabled = false;
                }
                break;
            case 17367062:
                // Screen 28 from GameContext receives the layout, and input is unlocked
                // afterwards.
                NoviceScreen screen = GameContext.getInstance().getScreen(28);
                LayoutLoader.getInstance().loadLayout(data, screen);
                GameView.unlockInput();
        }

    }
}
