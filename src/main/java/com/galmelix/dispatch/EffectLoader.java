/*
 * Reads animation sets and image strips from the app's assets and keeps them in two caches. Parsed
 * sets are held in frames by their full asset path, and images named inside a set are held in
 * imageCache by that bare name. Each set is parsed once and then shared by every caller that asks
 * for the same path, until unloadAll empties both caches. loadCommonEffects must run before the
 * digit and hit sizes are read, and packPath must be set before loadGameEffects or loadAll.
 */
package com.galmelix.dispatch;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import com.galmelix.markup.DialogHelper;
import com.galmelix.markup.Frame;
import com.galmelix.markup.Image;
import com.galmelix.markup.ImageLoader;
import com.galmelix.markup.Packet;

/**
 * Loads animation sets and effect images from the assets.
 * Animation set "anim/<id>.ani" (bodies by sprite id), "anim/mount<id>.ani", "anim/effect<id>.ani",
 * big-endian: short offsetX, short offsetY; byte n, n x UTF image name (slot order, "" for none,
 * file "anim/<name>"); byte actions, per action byte frames, per frame byte parts, per part
 * {byte slot, short dx, short dy}. The effect pack (packPath): short n, n x short effect id.
 * Image strips "effect/<name>_<i>.png" from i = 0 while present.
 */
public final class EffectLoader {
	public static String packPath;
	/**
	 * Keyed by the name as written in a set file, without the "anim/" prefix that image() adds
	 * when loading.
	 */
	public static Hashtable imageCache = new Hashtable();
	public static Image digitImage;
	public static int digitWidth;
	public static int digitHeight;
	public static int hitWidth;
	public static int hitHeight;
	public static Image[] effectFrames;
	public static Image[] fireFrames;
	public static Image[] dustFrames;
	/**
	 * Keyed by full asset path, so the body, mount and effect sets of one id never collide.
	 */
	private static Hashtable frames = new Hashtable();

	/**
	 * Copies the whole asset in 1 KB chunks; any exception, a missing asset included, gives null
	 * instead of a partial array.
	 */
	private static byte[] read(String path) {
		try {
			InputStream in = DialogHelper.openResource(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static Image image(String name) {
		Image img = (Image) imageCache.get(name);
		// An empty name gives null without a lookup, and a failed load is not cached, so a missing
		// image is tried again on every call.
		if (img == null && name.length() > 0 && (img = ImageLoader.load("anim/" + name)) != null) {
			imageCache.put(name, img);
		}
		return img;
	}

	// A missing file gives null.
	private static Frame frame(String path) {
		Frame f = (Frame) frames.get(path);
		byte[] data;
		// A cached set is returned at once; a failed read returns null and caches nothing, so the
		// next call reads the file again.
		if (f != null || (data = read(path)) == null) {
			return f;
		}
		Packet p = new Packet(data);
		f = new Frame();
		f.offsetX = p.readShort();
		f.offsetY = p.readShort();
		// Every count in the format is one signed byte, so a set holds at most 127 images,
		// actions, frames per action and parts per frame.
		f.imageData = new Image[p.readByte()];
		for (int i = 0; i < f.imageData.length; i++) {
			f.imageData[i] = image(p.readString());
		}
		f.frameData = new short[p.readByte()][][];
		for (int a = 0; a < f.frameData.length; a++) {
			f.frameData[a] = new short[p.readByte()][];
			for (int k = 0; k < f.frameData[a].length; k++) {
				// Each part takes three shorts: the slot is read from one byte and dx, dy from two
				// each, so a part count of 2 reads 10 bytes and fills 6 shorts.
				short[] parts = f.frameData[a][k] = new short[p.readByte() * 3];
				for (int i = 0; i < parts.length; i++) {
					parts[i] = i % 3 == 0 ? p.readByte() : p.readShort();
				}
			}
		}
		frames.put(path, f);
		return f;
	}

	private static Image[] strip(String name) {
		Image[] list = new Image[0];
		// Indices are tried from 0 and the first missing one ends the strip: with fire_0 and
		// fire_1 present and fire_2 absent the result has two images; with none present it is an
		// empty array, never null.
		for (Image img; (img = ImageLoader.load("effect/" + name + "_" + list.length + ".png")) != null;) {
			Image[] grown = new Image[list.length + 1];
			System.arraycopy(list, 0, grown, 0, list.length);
			grown[list.length] = img;
			list = grown;
		}
		return list;
	}

	public static Frame loadFrame(int id) {
		return frame("anim/" + id + ".ani");
	}

	// Only a set already loaded by loadFrame is found.
	public static Frame findFrame(int id) {
		return (Frame) frames.get("anim/" + id + ".ani");
	}

	public static Frame loadMountFrame(int id) {
		return frame("anim/mount" + id + ".ani");
	}

	public static Frame loadEffect(int id) {
		return frame("anim/effect" + id + ".ani");
	}

	public static void preload(String[] names) {
		for (int i = 0; i < names.length; i++) {
			if (names[i] != null) {
				image(names[i]);
			}
		}
	}

	public static void loadCommonEffects() {
		digitImage = ImageLoader.load("effect/digit.png");
		// The digit image is ten equal cells side by side, so a 120-pixel-wide image gives cells
		// 12 wide; the image must exist, since its width is read at once.
		digitWidth = digitImage.getWidth() / 10;
		digitHeight = digitImage.getHeight();
		hitWidth = digitWidth;
		hitHeight = digitHeight;
	}

	public static void loadEffectImages() {
		effectFrames = strip("balloon");
	}

	public static void loadGameEffects() {
		// Each effect id listed in the pack is parsed into the frames cache; read must find
		// packPath, since its data is used without a check.
		Packet p = new Packet(read(packPath));
		for (int n = p.readShort(); n > 0; n--) {
			loadEffect(p.readShort());
		}
	}

	public static void loadGameEffectImages() {
		fireFrames = strip("fire");
	}

	public static void loadSceneEffects() {
		dustFrames = strip("dust");
	}

	/**
	 * Later requests read everything from the assets again; the static image fields and sizes keep
	 * their values.
	 */
	public static void unloadAll() {
		frames.clear();
		imageCache.clear();
	}

	public static void loadAll() {
		// Effect sets 0 to 3 are loaded whether or not the pack lists them, then every id the pack
		// lists.
		for (int i = 0; i < 4; i++) {
			loadEffect(i);
		}
		loadGameEffects();
	}
}
