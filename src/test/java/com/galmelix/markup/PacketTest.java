/*
 * Pins Packet's byte layout against DataOutputStream and DataInputStream. It covers big-endian
 * ints and shorts, strings in writeUTF form, reads that mirror writes, rewinding with reset, and
 * unchecked failures when reading past the data. The second test shows the frame and id layout
 * that SocketClient, PacketDispatcher and the test helper Packets rely on.
 */
package com.galmelix.markup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** The wire format SocketClient and PacketDispatcher rely on. */
public class PacketTest {
	@Test
	public void writesWhatDataOutputStreamWritesAndReadsItBack() throws Exception {
		Packet p = new Packet((byte) 0);
		p.writeInt(0x00020004);
		p.writeShort(-2);
		// Only the low byte of 200 is kept, so it reads back as (byte) 200, that is -56.
		p.writeByte(200);
		p.writeString("角色 name");
		// The write overloads pick the width from the static type: 4 bytes for int, 2 for short, 1
		// for byte.
		p.write(7);
		p.write((short) 8);
		p.write((byte) 9);

		ByteArrayOutputStream expected = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(expected);
		out.writeInt(0x00020004);
		out.writeShort(-2);
		out.writeByte(200);
		// writeUTF puts a two-byte length before the modified UTF-8 bytes, so writeString must do
		// the same.
		out.writeUTF("角色 name");
		out.writeInt(7);
		out.writeShort(8);
		out.writeByte(9);
		assertArrayEquals(expected.toByteArray(), p.toByteArray());
		// length() counts the bytes written, which equals the stream's size.
		assertEquals(expected.size(), p.length());

		Packet in = new Packet(p.toByteArray());
		assertEquals(0x00020004, in.readInt());
		assertEquals(-2, in.readShort());
		assertEquals((byte) 200, in.readByte());
		assertEquals("角色 name", in.readString());
		assertEquals(7, in.readInt());
		assertEquals(8, in.readShort());
		assertEquals(9, in.readByte());

		// A written packet is read again from the start after rewind, as LayoutLoader does.
		p.reset();
		assertEquals(0x00020004, p.readInt());
	}

	@Test
	public void framesAreReadByDataInputStreamAndServerIdsCarryTheGroupInTheThirdByte() throws Exception {
		// SocketClient prefixes every frame with Packet.writeInt; the server reads it with readInt.
		Packet frame = new Packet((byte) 0);
		frame.writeInt(4);
		// The length prefix 4 covers only the four payload bytes after it.
		frame.writeBytes(new byte[]{0, 1, 0, 3});
		DataInputStream server = new DataInputStream(new ByteArrayInputStream(frame.toByteArray()));
		assertEquals(4, server.readInt());
		assertEquals(0x00010003, server.readInt());

		// A received payload starts with the id; PacketDispatcher routes on (byte)(id >> 16).
		Packet received = new Packet(new byte[]{0x01, 0x06, 0x00, 0x01, 0x7f});
		int id = received.readInt();
		// Bytes 01 06 00 01 read big-endian give 0x01060001; the trailing 0x7f stays unread.
		assertEquals(0x01060001, id);
		// Shifting right by 16 leaves 0x0106 and the byte cast keeps its low byte, 6; 0x010f0002
		// gives 15 the same way.
		assertEquals(6, (byte) (id >> 16));
		assertEquals(15, (byte) (new Packet(new byte[]{0x01, 0x0f, 0x00, 0x02}).readInt() >> 16));
	}

	@Test
	public void readingPastTheEndThrowsAnUncheckedException() {
		Packet p = new Packet(new byte[]{0, 0, 1});
		try {
			// Three bytes cannot make a four-byte int.
			p.readInt();
			fail();
		} catch (RuntimeException expected) {
		}
		Packet s = new Packet(new byte[]{0, 5, 'a'});
		try {
			// The header announces 5 string bytes, but only one follows.
			s.readString();
			fail();
		} catch (RuntimeException expected) {
		}
	}
}
