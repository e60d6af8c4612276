/*
 * Closes the in-game account screen by popping the top screen, but only when GameContext still
 * returns a screen for id 80.
 */
package com.galmelix.view.menu;

/**
 * The in-game account screen 80, where the password is changed.
 */
public final class PasswordScreen {
    /**
     * Closes screen 80 after a successful change; nothing happens when it is not open.
     */
    public static void close() {
        if (GameContext.getInstance().getScreen(80) != null) {
            GameContext.getInstance().popScreen();
        }
    }
}
