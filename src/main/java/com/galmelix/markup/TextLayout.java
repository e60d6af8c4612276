package com.galmelix.markup;

import com.galmelix.view.canvas.GameView;

/**
 * A single shared layout whose parse state (pos, textLength) and item list carry over between
 * calls. load must run before render, measure, measureLines or toBitmap, which all read what it
 * left.
 */
public final class TextLayout {
	private static final short PLAIN              = 0;
	private static final short IMAGE              = 1;
	private static final short NEWLINE            = 2;
	private int    pos;
	private int    textLength;
	private int    BACKGROUND_COLOR     = 100;
	private static TextLayout instance    = null;
	/**
	 * Static, so every caller shares one list. load clears and refills it, and fitsWidth rewrites
	 * it in place, so wrapping to a narrow width stays in effect for later calls.
	 */
	private static ByteQueue    lineItems    = new ByteQueue();
	private static ByteQueue    spareItems   = new ByteQueue();
	private int[] palette    = new int[]{    
			0x969595, 0xf1f1f1, 0x6af700, 0x00c0ee, 0x9800ee,
			0xf56c00, 0xf50000, 0xface8a, 0xffffff, 0xffffff,
			0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
			0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff,
			0xffffff, 0xffffff, 0xffffff, 0xffffff, 0xffffff
	};

	public static TextLayout getInstance() {
		return ( instance == null ? instance = new TextLayout() : instance );
	}
	// Assigns every item its x/y position on the image and draws
	// all non-newline items with the image's painter.
	private static Image positionItems(Image image) {
		// Callers only get here after checking that the list has items, since item 0 is read
		// without a size check.
		int size  = lineItems.size();
		int index   = 0;
		// Never reset between lines, so each line advances by the tallest item seen so far, not
		// just on that line.
		int maxHeight   = 0;
		CanvasPainter painter = image.painter;
		painter.style = GameView.textStyle;
		int startY    = 0;
		int startX    = 0;
		LayoutItem item;

		for ( ;; ) {
			item = (LayoutItem) lineItems.get(index);
			int itemWidth = item.width;
			if ( item.height > maxHeight ) maxHeight = item.height;

			item.x = startX;
			item.y = startY;
			// A NEWLINE's own width is added before the reset, so its x is the end of the line it
			// closes.
			startX    += itemWidth;

			if (item.kind == NEWLINE) {
				startY += maxHeight;
				index++;
				// The x reset only happens when more items follow.
				if (index < size) startX = 0;
				else break;
			} else {
				item.draw(painter);
				index++;
				if (index >= size) break;
			}
		}
		return image;
	}
	/**
	 * Parses a palette color tag at the current position.
	 * Format: </@X> where X is a digit or a-f selecting a palette entry.
	 * @return the resolved color value, or -1 if the current token is not a palette tag
	 */
	private int parsePaletteColor(String input) {
		int color;
		// On no match pos is left where it was, so load can try the next tag kind at the same
		// spot.
		if (!matchAtOpen(input)) {
			color = -1;
		} else {
			int ch = input.charAt(pos);
			color = 0xffffff;
			// Every character up to '>' is read and the last one wins: "</@12>" gives palette[2].
			// An empty "</@>" gives 0xffffff, and an unknown character gives palette[0]. The tag
			// must be closed, or charAt runs past the end and throws.
			while (!skipTagEnd(input)) {
				ch = input.charAt(pos);
				switch (ch) {
				case '0': color = palette[0]; break;
				case '1': color = palette[1]; break;
				case '2': color = palette[2]; break;
				case '3': color = palette[3]; break;
				case '4': color = palette[4]; break;
				case '5': color = palette[5]; break;
				case '6': color = palette[6]; break;
				case '7': color = palette[7]; break;
				case '8': color = palette[8]; break;
				case '9': color = palette[9]; break;
				case 'a': color = palette[10]; break;
				case 'b': color = palette[11]; break;
				case 'c': color = palette[12]; break;
				case 'd': color = palette[13]; break;
				case 'e': color = palette[14]; break;
				case'f': color = palette[16]; break;			
				default:color = palette[0]; break;
				}
				pos++;
			}
		}
		return color;
	}
	/**
	 * Breaks lines so that no line exceeds the given pixel width, placing
	 * a NEWLINE item where the running line width overflows.
	 * @return false as soon as a single item is wider than the width, else true
	 */
	private boolean fitsWidth(int maxWidth) {
		// Example with maxWidth 20 and widths 8,8,8: the third item pushes the line to 24, so a
		// NEWLINE goes in before it and it starts the next line.
		boolean fits = true;
		int lineWidth   = 0;
		int index   = 0;
		while (index < lineItems.size()) {
			LayoutItem item = (LayoutItem) lineItems.get(index);
			int itemWidth = item.width;
			// Returns early, leaving every later item unwrapped.
			if (itemWidth > maxWidth) { fits = false; break; }
			if (item.kind == NEWLINE) {
				lineWidth = 0;
			} else {
				lineWidth += itemWidth;
				if (lineWidth > maxWidth) {
					// The NEWLINE is inserted before the item, which moves on to start the next line.
					item = new LayoutItem(this, NEWLINE);
					lineItems.insert(index++, item);
					lineWidth = itemWidth;
				}
			}
			index++;
		}
		return fits;
	}
	private boolean matchAtOpen(String text) {
		int p = pos;
		// Each step is bounds-checked against textLength. pos moves past "</@" only on a full
		// match.
		if (p >= textLength) return false;
		char c = text.charAt(p);
		if (c != '<') return false;
		p++;
		if (p >= textLength) return false;
		char c2 = text.charAt(p);
		if (c2 != '/') return false;
		p++;
		if (p >= textLength) return false;
		char c3 = text.charAt(p);
		if (c3 != '@') return false;
		p++;
		pos = p;
		return true;
	}
	/**
	 * Converts a hexadecimal string to its integer value.
	 * Processes the string from right to left, computing:
	 * result += digitValue * 16^exponent for each character.
	 */
	private static int parseHex(String hex) {
		int dstLen      = hex.length();
		int result      = 0;
		int exponent    = 0;
		// Works right to left. "ff8000" gives 0xff8000. Non-hex characters count as 0, and an
		// empty string gives 0.
		while (exponent < dstLen) {
			char c = hex.charAt(hex.length() - exponent - 1);
			int digit;
			switch (c) {
			case '0': digit = 0; break;
			case '1': digit = 1; break;
			case '2': digit = 2; break;
			case '3': digit = 3; break;
			case '4': digit = 4; break;
			case '5': digit = 5; break;
			case '6': digit = 6; break;
			case '7': digit = 7; break;
			case '8': digit = 8; break;
			case '9': digit = 9; break;
			case 'A': digit = 10; break;
			case 'a': digit = 10; break;
			case 'b': digit = 11; break;
			case 'B': digit = 11; break;
			case 'C': digit = 12; break;
			case 'c': digit = 12; break;
			case 'D': digit = 13; break;
			case 'd': digit = 13; break;
			case 'E': digit = 14; break;
			case 'e': digit = 14; break;
			case 'f': digit = 15; break;
			case 'F': digit = 15; break;
			default: digit = 0; break;
			}
			result += digit * ImageLoader.pow(16, exponent);
			exponent++;
		}
		return result;
	}
	/**
	 * Format is "</&<w><h>id>". A non-numeric id makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	private LayoutItem parseItemTag(String text) {
		if (!matchAmpOpen(text)) return null;
		char c = text.charAt(pos);
		int itemWidth = parseAngleNumber(text);
		int itemHeight = parseAngleNumber(text);
		StringBuffer idText = new StringBuffer();
		while (!skipTagEnd(text)) {
			c = text.charAt(pos);
			idText.append(c);
			pos++;
		}
		int id = Integer.parseInt(idText.toString());
		LayoutItem node = new LayoutItem(this, IMAGE);
		node.width = itemWidth;
		node.height = itemHeight;
		node.value = id;
		return node;
	}
	/**
	 * Parses a numeric value enclosed in angle brackets: <number>.
	 * Used for image tag attributes (width, height).
	 * @return the parsed integer value, or -1 if the current char is not '<'
	 */
	private int parseAngleNumber(String text) {
		// "<12>" gives 12 and leaves pos past the '>'. An empty "<>" throws NumberFormatException,
		// and a missing '>' makes charAt throw.
		char c = text.charAt(pos);
		if (c != '<') return -1;
		pos++;
		StringBuffer digits = new StringBuffer();
		for (;;) {
			c = text.charAt(pos);
			if (c == '>') break;
			digits.append(c);
			pos++;
		}
		pos++;
		return Integer.parseInt(digits.toString());
	}
	private boolean matchHashOpen(String text) {
		int p = pos;
		if (p >= textLength) return false;
		char c = text.charAt(p);
		if (c != '<') return false;
		p++;
		if (p >= textLength) return false;
		char c2 = text.charAt(p);
		if (c2 != '/') return false;
		p++;
		if (p >= textLength) return false;
		char c3 = text.charAt(p);
		if (c3 != '#') return false;
		p++;
		pos = p;
		return true;
	}
	private boolean skipTagEnd(String text) {
		char c = text.charAt(pos);
		if (c != '>') return false;
		pos++;
		return true;
	}
	private boolean matchAmpOpen(String text) {
		int p = pos;
		if (p >= textLength) return false;
		char c = text.charAt(p);
		if (c != '<') return false;
		p++;
		if (p >= textLength) return false;
		char c2 = text.charAt(p);
		if (c2 != '/') return false;
		p++;
		if (p >= textLength) return false;
		char c3 = text.charAt(p);
		if (c3 != '&') return false;
		p++;
		// Unlike the other openers, this one also needs at least one character after "&".
		if (p >= textLength) return false;
		pos = p;
		return true;
	}
	/**
	 * Removes one "</@...>" tag starting at pos from a copy of the text. Returns null, with pos
	 * unchanged, when no tag starts there.
	 */
	private String extractStyleSection(String text) {
		StringBuffer copy = new StringBuffer();
		copy.append(text);
		int start = pos;
		String result;
		if (!matchAtOpen(text)) {
			result = null;
		} else {
			while (true) {
				if (skipTagEnd(text)) {
					copy.delete(start, pos);
					result = copy.toString();
					break;
				}
				pos++;
			}
		}
		return result;
	}
	/* Removes the </&...> image tag at the current position */
	private String extractAmpSection(String text) {
		StringBuffer copy = new StringBuffer();
		copy.append(text);
		int start = pos;
		String result;
		if (!matchAmpOpen(text)) {
			result = null;
		} else {
			parseAngleNumber(text);
			parseAngleNumber(text);
			while (true) {
				if (skipTagEnd(text)) {
					copy.delete(start, pos);
					result = copy.toString();
					break;
				}
				pos++;
			}
		}
		return result;
	}
	/**
	 * Wraps the loaded items to the given width and renders them into
	 * a new Image of that width.
	 * @return the rendered Image, or null if text is empty or tags only
	 */
	public final Image render(int containerWidth) {
		Image image;
		if (lineItems.size() == 0) {
			image = null;
		} else {
			int containerHeight    = 0;
			// Must run first, because the NEWLINE items it writes are what the height below and
			// positionItems count.
			fitsWidth(containerWidth);
			int index       = 0;
			int size      = lineItems.size();
			// Starting at 1 keeps the image at least 1 pixel tall. Example: items of height 16
			// with one NEWLINE give 16 + 16 = 32.
			int maxHeight   = 1;
			while (true) {
				LayoutItem item = (LayoutItem) lineItems.get(index);
				if (item.height > maxHeight) maxHeight  = item.height;
				if (containerHeight < maxHeight) containerHeight = maxHeight;
				if (item.kind == NEWLINE) containerHeight   += maxHeight;
				index++;
				if (index >= size) break;
			}
			image = Image.create(containerWidth, containerHeight);
			positionItems(image);
		}
		return image;
	}
	/**
	 * Initial parse of a string token into the lineItems LayoutItem list.
	 * Processes each character/token, handling color switches, item tags,
	 * newline markers, and plain text characters.
	 */
	public final void load(String input) {
		// A color set by a tag stays in effect for every later item until another color tag.
		int color    = 0xffffff;
		textLength    = 0;
		pos 	  = 0;    
		lineItems.clear();
		if (input != null) {
			textLength = input.length();
			for (;;) {
				int parsedColor;
				// Tried in order: </#hex>, </@palette>, </&image>, newline, then a plain
				// character. Every pass through the loop either consumes a tag or character or
				// ends at textLength.
				if (!matchHashOpen(input)) {
					parsedColor = -1;
				} else {
					char c = input.charAt(pos);
					StringBuffer hex = new StringBuffer();
					while (!skipTagEnd(input)) {
						c = input.charAt(pos);
						hex.append(c);
						pos++;
					}
					String digits = hex.toString();
					parsedColor = parseHex(digits);
				}
				// A </#rrggbb> tag sets the color directly, a </@...> tag
				// picks a palette color. Otherwise try an image tag,
				// then a newline, then a plain character.

				if (parsedColor != -1) {
					color = parsedColor;
				} else {
					parsedColor = parsePaletteColor(input);
					if (parsedColor != -1) {
						color = parsedColor;
					} else {
						LayoutItem item = parseItemTag(input);
						if (item == null) {
							if (pos >= textLength) {
								item = null;
							} else {
								char ch = input.charAt(pos);
								if (ch == '\n') {
									pos++;
									item = new LayoutItem(this, NEWLINE);
								} else {
									item = null;
								}
							}
							if (item == null) {
								if (pos >= textLength) {
									item = null;
								} else {
									char c = input.charAt(pos);
									int width = GameView.textStyle.charWidth(c);
									// Plain characters all get this fixed height, whatever the
									// glyph.
									int height = GameView.lineHeight;
									pos++;
									item = new LayoutItem( this, PLAIN); 
									item.ch = c;
									item.width = width;
									item.height = height;
								}
							}
						}
						if (item != null) {
							item.color = color;
							lineItems.add(item);
						}
					}
				}
				if (pos >= textLength) {
					break;
				}
			}
		}
	}
	/**
	 * Wraps the layout to a known container width and returns an IconSprite
	 * with the width and height for that wrapping width.
	 * @return the measured IconSprite, or null if text is empty
	 */
	public final IconSprite measureLines(int containerWidth) {
		IconSprite result;
		if (textLength == 0) {
			result = null;
		} else {
			// Same height rule as render. The width is the requested width, not the widest line.
			int maxLineHeight = 0;
			int totalHeight     = 0;
			fitsWidth(containerWidth);
			IconSprite sprite = new IconSprite(lineItems);
			sprite.items.rewind();
			LayoutItem item = (LayoutItem) sprite.items.first();
			while (item != null) {
				if (item.height > maxLineHeight) maxLineHeight = item.height;
				if (totalHeight < maxLineHeight) totalHeight = maxLineHeight;
				if (item.kind == NEWLINE) {
					totalHeight += maxLineHeight;
				}
				item = (LayoutItem) sprite.items.next();
			}
			sprite.width   = containerWidth;
			sprite.height   = totalHeight;
			result = sprite;
		}
		return result;
	}
	// Renders all items into an image as wide as their summed widths,
	// then turns background-colored pixels into transparent white.
	public final Image toBitmap() {
		Image result;
		if (lineItems.size() == 0) {
			result = null;
		} else {
			int composeWidth    = 0;
			int size      = lineItems.size();
			int index       = 0;
			// Nothing is wrapped here. The width is the sum of all item widths, NEWLINE items
			// included, and the height follows the same rule as render.
			int maxHeight   = 1;
			int composeHeight = 0;
			for (;;) {
				LayoutItem item = (LayoutItem) lineItems.get(index);
				int itemWidth = item.width;
				if (item.height > maxHeight) maxHeight  = item.height;
				if (composeHeight < maxHeight) composeHeight = maxHeight;
				if (item.kind == NEWLINE) composeHeight += maxHeight;
				composeWidth   += itemWidth;
				index++;
				if (index >= size) break;
			}
			Image image = Image.create(composeWidth, composeHeight);
			positionItems(image);
			int width = image.bitmap.getWidth();
			int height = image.bitmap.getHeight();
			int pixels[] = new int[width*height];
			image.getPixels(pixels, width, 0, 0, width, height);
			// compare RGB only, ignoring alpha
			int i=0;
			while(i<pixels.length) {
				int px = pixels[i];
				// Only the RGB part is compared, so alpha does not matter. Pixels with RGB 100 or
				// 99 become fully transparent.
				px = px & 0xffffff;
				if (px == BACKGROUND_COLOR || px == 99)
					pixels[i] = 0x00ffffff;
				i++;
			}
			result = Image
					.fromPixels(pixels, width, height);
		}
		return result;
	}
	// Removes color, palette and image tags found at the start of the
	// text, repeating until none is left there.
	public final String stripTags(String input) {
		// Each pass removes at most one tag of each kind, and only at position 0. It stops on the
		// first pass that removes nothing. Example: "</#ff0000></@3>hi" gives "hi", while tags
		// after "hi" stay.
		pos    = 0;
		textLength = input.length();
		String string   = input;
		while (true) {
			StringBuffer copy = new StringBuffer();
			copy.append(string);
			int start = pos;
			String result;
			if (!matchHashOpen(string)) {
				result = null;
			} else {
				while (true) {
					if (skipTagEnd(string)) {
						copy.delete(start, pos);
						result = copy.toString();
						break;
					}
					pos++;
				}
			}
			boolean done;
			if (result != null) {
				// pos and textLength must be reset after each removal, because the match helpers
				// check bounds against textLength.
				pos = 0;
				textLength = result.length();
				done = false;
			} else {
				result = string;
				done = true;
			}
			String stripped = extractStyleSection(result);
			if (stripped != null) {
				pos = 0;
				textLength = stripped.length();
				done = false;
				result = stripped;
			}
			stripped = extractAmpSection(result);
			if (stripped != null) {
				pos = 0;
				textLength = stripped.length();
				done = false;
				result = stripped;
			}
			if (done) {
				return result;
			}
			string = result;
		}
	}
	/**
	 * Computes the layout of all text without wrapping, producing an IconSprite
	 * sized to fit the longest line. Tracks width and height per LayoutItem.
	 * @return the computed IconSprite, or null if text is empty
	 */
	public final IconSprite measure() {
		if (textLength == 0) return null;
		IconSprite sprite = new IconSprite(lineItems);
		sprite.items.rewind();
		LayoutItem item = (LayoutItem) sprite.items.first();
		int maxHeight   = 0;
		int xBase     = 0;
		int maxWidth    = 0;
		int yBase     = 0;
		// The width is the widest line, counting each NEWLINE's width on the line it ends. The
		// height follows the same rule as render.
		while (item != null) {
			int itemWidth = item.width;
			xBase     += itemWidth;
			if (maxWidth < xBase)
				maxWidth   = xBase;
			if (item.height > maxHeight) maxHeight  = item.height;
			if (yBase < maxHeight)
				yBase = maxHeight;

			if (item.kind == NEWLINE) {
				yBase    += maxHeight;
				xBase     = 0;
			}
			item = (LayoutItem) sprite.items.next();
		}
		sprite.width  =  maxWidth;
		sprite.height = yBase;
		return sprite;
	}
}
