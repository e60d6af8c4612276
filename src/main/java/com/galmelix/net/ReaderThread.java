/*
 * Background loop that keeps draining the socket: the constructor starts the thread at once, and
 * run calls receivePackets, then waits about 100 ms, until stop or a failed receive ends it. It
 * then closes the shared client.
 */
package com.galmelix.net;

final class ReaderThread implements Runnable {
    private SocketClient client;
    private Thread thread;

    public ReaderThread(SocketClient client) {
        this.client = client;
        this.thread = null;
        if (this.thread == null) {
            this.thread = new Thread(this);
        }

        this.thread.start();
    }

    public final void stop() {
        this.thread = null;
    }

    @Override
    public final void run() {
        Thread current = Thread.currentThread();

        // stop only clears the field, so a receive that is blocked finishes before the loop sees
        // it.
        while (this.thread == current) {
            try {
                if (!this.client.receivePackets()) {
                    this.thread = null;
                }

                synchronized (this) {
                    this.wait(100L);
                }

                Thread.yield();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        SocketClient.getInstance().close(true);
    }
}
