/*
 * Builds fake server packets and hands them straight to the client's packet dispatcher. It also
 * reads back, through reflection, the commands the socket client still holds in its outgoing
 * queue, and compares pixels of a drawn frame with an image. receive and queued share the layout
 * PacketTest pins down: an int id first, then big-endian fields. shows and run only read pixels,
 * so they can be called on any frame copy.
 */
package com.galmelix;

import com.galmelix.markup.ByteQueue;
import com.galmelix.markup.Image;
import com.galmelix.markup.Packet;
import com.galmelix.net.SocketClient;
import com.galmelix.net.handler.PacketDispatcher;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Server packets handed to the client's dispatcher field by field, the commands it has queued, and pixel runs of a frame. */
public final class Packets {
	private Packets() {
	}

	/** A server packet: each Integer written as an int, Short as a short, Byte as a byte, Boolean, String. */
	public static void receive(int id, Object... fields) {
		// The fields go into a writable packet first, then its bytes are wrapped again so the
		// dispatcher reads from the start. Any field type not matched below is cast to String, so
		// a Long throws ClassCastException.
		Packet p = new Packet((byte) 0);
		p.writeInt(id);
		for (Object f : fields) {
			if (f instanceof Integer) {
				p.writeInt((Integer) f);
			} else if (f instanceof Short) {
				p.writeShort((Short) f);
			} else if (f instanceof Byte) {
				p.writeByte((Byte) f);
			} else if (f instanceof Boolean) {
				p.writeBoolean((Boolean) f);
			} else {
				p.writeString((String) f);
			}
		}
		PacketDispatcher.getInstance().dispatch(new Packet(p.toByteArray()));
	}

	/** The commands queued and not yet sent, oldest first: each its id, then its payload's first int if it has one. */
	public static List<int[]> queued() throws Exception {
		// The queue is a private field, so reflection reads it off the singleton client.
		Field f = SocketClient.class.getDeclaredField("outgoingQueue");
		f.setAccessible(true);
		ByteQueue q = (ByteQueue) f.get(SocketClient.getInstance());
		List<int[]> sent = new ArrayList<>();
		// Walks from the last index down to 0. Each entry starts with its payload length, so a
		// length of 8 or more holds the id and one more int, while a length of 4 holds just the
		// id.
		for (int i = q.size() - 1; i >= 0; i--) {
			Packet p = new Packet((byte[]) q.get(i));
			int length = p.readInt();
			sent.add(length >= 8 ? new int[] { p.readInt(), p.readInt() } : new int[] { p.readInt() });
		}
		return sent;
	}

	/** Whether every opaque pixel of the image shows in the frame with its top left at x, y. */
	public static boolean shows(Image frame, int x, int y, Image image) {
		int w = image.getWidth(), h = image.getHeight();
		int[] drawn = new int[w * h], own = new int[w * h];
		frame.getPixels(drawn, w, x, y, w, h);
		image.getPixels(own, w, 0, 0, w, h);
		for (int i = 0; i < own.length; i++) {
			// Only fully opaque pixels count: 0x80FF0000 has alpha 0x80 and is skipped, since a
			// half-transparent pixel blends with what lies below it.
			if (own[i] >>> 24 == 0xFF && own[i] != drawn[i]) {
				return false;
			}
		}
		return true;
	}

	/** How many pixels of a row, from x on, show the colour the image has at its (0, 0). */
	public static int run(Image frame, int x, int y, Image image) {
		// The row runs from x to the frame's right edge, so an x equal to the width gives an empty
		// row and a result of 0.
		int[] row = new int[frame.getWidth() - x], colour = new int[1];
		frame.getPixels(row, row.length, x, y, row.length, 1);
		image.getPixels(colour, 1, 0, 0, 1, 1);
		int n = 0;
		// Counts exact matches up to the first pixel that differs: with colour red and a row of
		// red, red, blue the result is 2.
		while (n < row.length && row[n] == colour[0]) {
			n++;
		}
		return n;
	}
}
