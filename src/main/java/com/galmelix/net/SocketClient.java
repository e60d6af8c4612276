/*
 * Owns the game's single TCP connection as a lazily created singleton. Commands are framed as an
 * int length plus body, optionally encoded with the key, and held in outgoingQueue until
 * flushOutgoing writes them, connecting first when no socket exists. connect sends the header and
 * starts a ReaderThread, whose loop calls receivePackets to push each incoming body onto
 * incomingQueue. dispatchIncoming later hands those bodies to PacketDispatcher on the caller's
 * thread.
 */
package com.galmelix.net;

import com.galmelix.dispatch.DataIds;
import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.Packet;
import com.galmelix.net.handler.PacketDispatcher;
import com.galmelix.view.canvas.GameView;
import com.galmelix.view.menu.GameContext;
import com.galmelix.view.menu.MessageBox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public final class SocketClient {
    private static SocketClient instance = null;
    /**
     * Null means disconnected: connect returns early while it is set, and flushOutgoing connects
     * only when it is null.
     */
    private static Socket socket = null;
    private static String serverHost;
    private static int serverPort;
    private ReaderThread readerThread = null;
    private final int bufferSize = 100;
    private DataInputStream inputStream = null;
    private DataOutputStream outputStream = null;
    /**
     * Holds complete frames, length prefix included, ready to be written as they are.
     */
    private ByteQueue outgoingQueue = new ByteQueue();
    /**
     * Holds packet bodies without their length prefix, in arrival order.
     */
    private ByteQueue incomingQueue = new ByteQueue();
    /**
     * Encoding applies only when this is non-null and DataIds.encryptionEnabled is set.
     */
    private byte[] key = null;
    private static byte[] header;

    static {
        // 20-byte handshake sent right after connecting; only the first two bytes are set
        byte[] bytes = new byte[20];
        bytes[0] = 89;
        bytes[1] = 102;
        header = bytes;
    }

    public static SocketClient getInstance() {
        if (instance == null) {
            instance = new SocketClient();
        }
        return instance;
    }

    /**
     * A port that is null or not a number falls back to 5001.
     */
    public static void setServerAddress(String host, String port) {
        serverHost = host;

        try {
            serverPort = Integer.parseInt(port);
        } catch (Exception e) {
            serverPort = 5001;
        }

    }

    /**
     * The prefix holds the body length taken before encoding; encoding keeps the length unchanged,
     * so the prefix fits either way. Returns false only when toByteArray yields null.
     */
    private boolean encryptAndQueue(Packet packet) {
        byte[] data = packet.toByteArray();
        if (data == null) {
            return false;
        } else {
            Packet buffer = new Packet((byte) 0);
            buffer.writeInt(data.length);
            if (DataIds.encryptionEnabled && this.key != null) {
                byte[] key = this.key;
                if (data != null && key != null) {
                    int dataLen = data.length;
                    int keyLen = key.length;
                    // With 5 data bytes and a 3-byte key, bytes 0 to 2 become ~data[i] ^ key[i],
                    // byte 3 is left as is, and byte 4 becomes key[0] ^ data[4]. A one-byte body
                    // gets only the last-byte step.
                    if (dataLen > 0) {
                        // every byte but the last is inverted and xored with the key; the last one is xored with key[0]
                        for (int i = 0; i < keyLen; ++i) {
                            if (i < dataLen - 1) {
                                data[i] = (byte) (~data[i] ^ key[i]);
                            }
                        }

                        byte last = data[dataLen - 1];
                        data[dataLen - 1] = (byte) (key[0] ^ last);
                    }
                }

                buffer.writeBytes(data);
            } else {
                buffer.writeBytes(data);
            }

            this.outgoingQueue.push(buffer.toByteArray());
            return true;
        }
    }

    /**
     * Each value is cast to byte, so 300 becomes 44. If parsing fails, a value parsed before the
     * failure stays: ("10", "x") gives 10 and 102.
     */
    public static void setHeaderBytes(String first, String second) {
        byte header1 = 89;
        byte header2 = 102;

        try {
            header1 = (byte) Integer.parseInt(first);
            header2 = (byte) Integer.parseInt(second);
        } catch (Exception e) {
        }

        header[0] = header1;
        header[1] = header2;
    }

    public final void sendCommand(int commandId) {
        Packet buffer = new Packet((byte) 0);
        buffer.writeInt(commandId);
        this.encryptAndQueue(buffer);
        if (commandId != 65539) {
            GameContext.getInstance();
        }

    }

    /**
     * The body is the command id followed by the bytes of data.
     */
    public final void sendCommand(int commandId, Packet data) {
        Packet buffer = new Packet((byte) 0);
        buffer.writeInt(commandId);
        buffer.writeBytes(data.toByteArray());
        this.encryptAndQueue(buffer);
    }

    /**
     * Passing false keeps queued commands, so connect can reset the connection without losing
     * them. Exceptions are swallowed, so callers never see a failure.
     */
    public final void close(boolean clearQueues) {
        try {
            if (clearQueues) {
                this.outgoingQueue.clear();
                this.incomingQueue.clear();
            }

            if (this.readerThread != null) {
                this.readerThread.stop();
                this.readerThread = null;
            }

            if (this.outputStream != null) {
                this.outputStream.close();
                this.outputStream = null;
            }

            if (this.inputStream != null) {
                this.inputStream.close();
                this.inputStream = null;
            }

            if (socket != null) {
                socket.close();
                socket = null;
            }

            this.readerThread = null;
            this.outputStream = null;
            this.inputStream = null;
            socket = null;
            GameView.heartbeatOn = false;
        } catch (Exception e) {
        }

    }

    /**
     * Synchronized so concurrent callers cannot open two sockets. The header is flushed before the
     * reader starts, so it comes before every frame. On failure, close(true) drops all queued
     * commands and input is unlocked.
     */
    public final synchronized boolean connect() {
        if (socket != null) {
            return true;
        } else {
            this.close(false);

            try {
                socket = new Socket(serverHost, serverPort);
                this.inputStream = new DataInputStream(socket.getInputStream());
                this.outputStream = new DataOutputStream(socket.getOutputStream());
                this.outputStream.write(header);
                this.outputStream.flush();
                this.readerThread = new ReaderThread(this);
                GameView.heartbeatOn = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                this.close(true);
                GameView.unlockInput();
                return false;
            }
        }
    }

    /**
     * Each frame is a big-endian int length from readInt, then that many body bytes. Reading goes
     * on while lengths are positive; a zero or negative length ends the batch with true. A failure
     * on the first read or a body read tears everything down, resets GameContext and the screen,
     * and returns false, which ends the reader loop.
     */
    public final boolean receivePackets() {
        int length = 0;

        try {
            length = this.inputStream.readInt();

            while (length > 0) {
                byte[] packetData = this.readPacket(length);

                this.incomingQueue.push(packetData);

                try {
                    length = this.inputStream.readInt();
                } catch (Exception e) {
                    return true;
                }
            }

            return true;
        } catch (Exception e) {
            this.close(true);
            GameContext.getInstance().reset();
            GameView.setScreenMode(4);
            GameView.unlockInput();
            e.printStackTrace();
            return false;
        }
    }

    /**
     * read may return fewer bytes than asked, so the loop runs until all length bytes arrive: for
     * 20000 it reads at most 8192, 8192 and 3616. A stream that ends early throws EOFException.
     */
    private byte[] readPacket(int length) throws IOException {
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;

        while (remaining > 0) {
            int readLen = this.inputStream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (readLen < 0) {
                throw new EOFException();
            }

            out.write(chunk, 0, readLen);
            remaining -= readLen;
        }

        return out.toByteArray();
    }

    /**
     * If connect fails, it has already cleared the queues, and this method ends in the catch and
     * returns false.
     */
    public final boolean flushOutgoing() {
        if (this.outgoingQueue == null) {
            return false;
        } else {
            try {
                if (this.outgoingQueue.size() != 0) {
                    if (socket == null) {
                        synchronized (this) {
                            if (!this.connect()) {
                                MessageBox.show("连接网络失败", "确定", null, 167837706, 0);
                            }

                            GameView.unlockInput();
                        }
                    }

                    // The steps go peek, write, pop, so a frame leaves the queue only after its
                    // write returns. A frame whose write throws stays at the head.
                    while (this.outgoingQueue.size() != 0) {
                        byte[] data = (byte[]) this.outgoingQueue.peek();
                        if (data != null) {
                            this.outputStream.write(data);
                        }

                        this.outgoingQueue.pop();
                    }

                    this.outputStream.flush();
                }

                return true;
            } catch (Exception e) {
                GameView.unlockInput();
                return false;
            }
        }
    }

    /**
     * Each body is popped only after dispatch, so a dispatcher exception leaves it at the head.
     * Returns whether anything was waiting.
     */
    public final boolean dispatchIncoming() {
        if (this.incomingQueue.size() != 0) {
            while (this.incomingQueue.size() != 0) {
                Packet packet = new Packet((byte[]) this.incomingQueue.peek());
                PacketDispatcher.getInstance().dispatch(packet);
                this.incomingQueue.pop();
            }

            return true;
        } else {
            return false;
        }
    }
}
