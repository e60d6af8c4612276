/*
 * Lazily builds one shared SessionHandler on the first getInstance call; the class keeps no other
 * state and handles nothing.
 */
package com.galmelix.net.handler;

/**
 * Handler of packet group 7. No packet of the group is read: the dispatcher only makes sure the
 * handler exists.
 */
public final class SessionHandler {
    private static SessionHandler instance = null;

    public static SessionHandler getInstance() {
        if (instance == null) {
            instance = new SessionHandler();
        }
        return instance;
    }
}
