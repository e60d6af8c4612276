/*
 * A lazily created singleton set of ids. The network side adds each arrival, and the loading steps
 * consume it with removeId, which checks and clears the id in one synchronized step, so one
 * arrival satisfies exactly one poll.
 */
package com.galmelix.view.sprite;

import java.util.Hashtable;

/**
 * The ids of messages that have arrived, polled by the loading steps. A set: an id added twice
 * is removed by one removeId. Used from the network and the game thread.
 */
public final class IdRegistry {
    private static IdRegistry instance;
    private final Hashtable ids = new Hashtable();

    public static synchronized IdRegistry getInstance() {
        if (instance == null) {
            instance = new IdRegistry();
        }
        return instance;
    }

    public final synchronized void addId(int id) {
        // The value is only a marker; adding an id that is already present changes nothing.
        this.ids.put(Integer.valueOf(id), Boolean.TRUE);
    }

    /** True if the id was present; it is removed. */
    public final synchronized boolean removeId(int id) {
        return this.ids.remove(Integer.valueOf(id)) != null;
    }
}
