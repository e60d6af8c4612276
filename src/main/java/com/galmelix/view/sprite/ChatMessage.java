/*
 * Holds one chat message and splits its full text (channel tag, optional name, body) into
 * screen-wide lines, each paired with an array of one RGB colour per character. layout() must run
 * after the fields are set and before getLines or getLineColors, which return null until it has
 * run. The two result arrays stay parallel: line n's colour array always has the same length as
 * line n's text.
 */
package com.galmelix.view.sprite;

import com.galmelix.view.canvas.GameView;

/**
 * One chat message as ChatMessageHandler reads it, laid out into lines with one colour per
 * character for ChatPanel. Kinds 0..8 are the channels of ChatPanel.channelTags; 9 and 10 feed
 * the left and right scroll areas.
 */
public final class ChatMessage {
	public byte kind;
	// 发送者ID
	public int senderId;
	public int y;
	// 发送者名字
	public String prefix;
	public String text;
	// kind 7 only: 1 also shows it in the system bar
	public byte tickerFlag;
	// count of the attached entries below
	public byte entryCount;
	public String[] tags;
	public long[] values;
	public byte[] flags;
	public int[] colors;
	private String[] lines;
	private int[][] lineColors;

	public final String getText() {
		// An empty prefix adds nothing; a non-empty one is followed by a colon, so tag "[W]",
		// prefix "abc" and text "hi" give "[W]abc:hi".
		return ChatPanel.channelTags[kind] + (prefix.length() > 0 ? prefix + ":" : "") + text;
	}

	/**
	 * Wraps getText() to the screen width (half of it for the scroll areas). A #NN emoticon (01..18)
	 * is 16 px wide and stays on one line. The tag takes the channel colour, the name yellow, each
	 * attached entry's text its own colour and the rest white.
	 */
	public final void layout() {
		String s = getText();
		int[] colour = new int[s.length()];
		int tagEnd = ChatPanel.channelTags[kind].length();
		// nameEnd is where the body starts, so the yellow span covers the prefix and its colon.
		int nameEnd = s.length() - text.length();
		for (int i = 0; i < s.length(); i++) {
			colour[i] = i < tagEnd ? ChatPanel.channelColors[kind] : (i < nameEnd ? 0xFFFF00 : 0xFFFFFF);
		}
		for (int k = 0; k < entryCount; k++) {
			// Every match of an entry's tag from the body onward is recoloured, and a later entry
			// overwrites an earlier one where matches overlap. The length check skips an empty
			// tag, which would otherwise match at every index.
			for (int at = s.indexOf(tags[k], nameEnd); at >= 0 && tags[k].length() > 0; at = s.indexOf(tags[k], at + 1)) {
				for (int i = at; i < at + tags[k].length(); i++) {
					colour[i] = colors[k];
				}
			}
		}
		int maxWidth = kind >= 9 ? GameView.screenWidth >> 1 : GameView.screenWidth;
		String[] out = new String[0];
		int[][] outColours = new int[0][];
		int start = 0;
		int width = 0;
		// Runs one past the end so that the last line is always emitted when i == s.length().
		for (int i = 0; i <= s.length(); i++) {
			int step = 1;
			int w = 0;
			if (i < s.length()) {
				// "#07" gives icon 7 and is taken as one 16 px unit of three chars; "#00" or "#25"
				// fall through and are measured char by char.
				if (s.charAt(i) == '#' && i + 2 < s.length() && Character.isDigit(s.charAt(i + 1))
						&& Character.isDigit(s.charAt(i + 2))) {
					int icon = (s.charAt(i + 1) - '0') * 10 + s.charAt(i + 2) - '0';
					if (icon > 0 && icon <= 18) {
						step = 3;
						w = 16;
					}
				}
				if (step == 1) {
					w = GameView.textStyle.charWidth(s.charAt(i));
				}
			}
			// Breaks before the char that would overflow, but never on an empty line (i > start),
			// so a char wider than maxWidth still gets a line of its own. Because i jumps by step,
			// an emoticon is never split.
			if (i == s.length() || (width + w > maxWidth && i > start)) {
				String[] grown = new String[out.length + 1];
				int[][] grownColours = new int[out.length + 1][];
				System.arraycopy(out, 0, grown, 0, out.length);
				System.arraycopy(outColours, 0, grownColours, 0, out.length);
				grown[out.length] = s.substring(start, i);
				grownColours[out.length] = new int[i - start];
				System.arraycopy(colour, start, grownColours[out.length], 0, i - start);
				out = grown;
				outColours = grownColours;
				start = i;
				width = 0;
				if (i == s.length()) {
					break;
				}
			}
			width += w;
			// Skips an emoticon's two digits; the loop's i++ supplies the last step.
			i += step - 1;
		}
		lines = out;
		lineColors = outColours;
	}

	public final String[] getLines() {
		return lines;
	}

	public final int[][] getLineColors() {
		return lineColors;
	}
}
