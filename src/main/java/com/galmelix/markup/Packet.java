/*
 * A packet is built empty and written, or wraps received bytes and is read. Writes append at count
 * and double the buffer as needed; reads go through take(), which checks the bounds before the
 * cursor moves. Writing to a wrapped packet grows a copy once the array is full, so after that the
 * caller's array is no longer the buffer.
 */
package com.galmelix.markup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A growable byte buffer written at its end and read from a cursor. Numbers are big-endian, the
 * same order as the frame length the socket reads with DataInputStream.readInt. Strings are
 * DataOutputStream.writeUTF: a 2-byte length, then modified UTF-8. Reading past the end throws
 * an unchecked exception, since no caller catches IOException.
 */
public class Packet {
	private byte[] buf;
	private int    count;
	private int    pos;

	/**
	 * The type is not stored; the packet starts empty with room for 32 bytes.
	 */
	public Packet(byte type) {
		buf = new byte[32];
	}

	public Packet(byte[] data) {
		// The given array is used as the buffer itself, not copied, so later changes to it show in
		// reads.
		buf = data;
		count = data.length;
	}

	private int take(int n) {
		// Returns the start of the n bytes taken; a negative n or a read past count throws before
		// pos moves.
		if (n < 0 || pos + n > count) throw new IllegalStateException("packet underflow at " + pos + " of " + count);
		pos += n;
		return pos - n;
	}

	public final int readInt() {
		int p = take(4);
		// Only the first byte is left unmasked, so it carries the sign: bytes FF FF FF FE read as
		// -2.
		return (buf[p] << 24) | ((buf[p + 1] & 255) << 16) | ((buf[p + 2] & 255) << 8) | (buf[p + 3] & 255);
	}
	public final short readShort() {
		int p = take(2);
		return (short) ((buf[p] << 8) | (buf[p + 1] & 255));
	}
	public final byte readByte() {
		return buf[take(1)];
	}
	public final boolean readBoolean() {
		return readByte() != 0;
	}
	public final long readLong() {
		// The low half is masked to 32 bits so a negative low int does not fill the high half with
		// ones.
		return ((long) readInt() << 32) | (readInt() & 0xffffffffL);
	}
	public final String readString() {
		int n = readShort() & 0xffff;
		// readShort has already consumed the length, take(n) consumes the body, and p steps back 2
		// so readUTF sees length and body together: "ab" stored as 00 02 61 62 at pos 0 gives p =
		// 0 over 4 bytes.
		int p = take(n) - 2;
		try {
			return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(buf, p, n + 2)));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
	public final byte[] readBytes(int n) {
		int p = take(n);
		// The bytes are copied, so changing the result leaves the packet as it was.
		return Arrays.copyOfRange(buf, p, p + n);
	}
	/** The flag byte of an echoed block changes nothing in how its bytes are read. */
	public final byte[] readBytes(int n, boolean flag) {
		return readBytes(n);
	}

	/** Total bytes held, not what is left to read. */
	public final int length() {
		return count;
	}
	public final boolean isEmpty() {
		return count == 0;
	}
	/** Moves the read cursor back to the start; the data stays. */
	public final void reset() {
		pos = 0;
	}
	/** A copy, so a caller may change it without touching a packet that is sent again. */
	public final byte[] toByteArray() {
		// Only the first count bytes are copied; unused capacity is left out.
		return Arrays.copyOf(buf, count);
	}
	/** End of use: the contents are dropped. */
	public final void clear() {
		// The buffer is kept, so later writes reuse it from the start.
		count = 0;
		pos = 0;
	}

	public final void writeByte(int v) {
		// The +1 lets an empty wrapped array grow; from 32 bytes the buffer grows to 65.
		if (count == buf.length) buf = Arrays.copyOf(buf, buf.length * 2 + 1);
		buf[count++] = (byte) v;
	}
	public final void writeShort(int v) {
		// writeByte keeps the low 8 bits through its cast, so the high byte goes first,
		// big-endian.
		writeByte(v >> 8);
		writeByte(v);
	}
	public final void writeInt(int v) {
		writeShort(v >> 16);
		writeShort(v);
	}
	public final void writeBoolean(boolean v) {
		writeByte(v ? 1 : 0);
	}
	public final void writeBytes(byte[] data) {
		for (int i = 0; i < data.length; i++) writeByte(data[i]);
	}
	public final void writeString(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// writeUTF throws when the encoded string is longer than 65535 bytes; that is rethrown
			// unchecked.
			new DataOutputStream(out).writeUTF(s);
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
		writeBytes(out.toByteArray());
	}

	/** The overload the argument's type picks writes that type; write(int) is 4 bytes. */
	public final void write(String s) {
		writeString(s);
	}
	public final void write(int v) {
		writeInt(v);
	}
	public final void write(short v) {
		writeShort(v);
	}
	public final void write(byte v) {
		writeByte(v);
	}
	public final void write(boolean v) {
		writeBoolean(v);
	}
}
