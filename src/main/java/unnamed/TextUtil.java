package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Static text, drawing and byte helpers of the UI.
 * Text may carry colour markup: "<c" + hex RGB + ">" colours the text up to "</c>". The markup has
 * no width. A line of a box that starts with '|' is an option line and one that starts with '&' is
 * the selected one (drawn with a cursor); the marker itself is not drawn.
 */
public final class TextUtil {

	/** Profession names and descriptions, indexed by the class index (0 to 2). */
	public static final String[] jobNames = { "侠客", "刀客", "术士" };
	public static final String[] jobDescriptions = {
			"使剑，可穿各类护具，攻守兼备。",
			"使刀或匕首，穿布甲或软皮，擅长近身搏杀。",
			"使杖，只穿布甲，以法术伤敌。" };

	/** Weapon types (bits over Item2.weaponTypeNames) each class may use. */
	private static final int[] classWeapons = { 1, 6, 8 };
	/** The heaviest armour type (index into Item2.armorTypeNames) each class may wear. */
	private static final int[] classArmour = { 2, 1, 0 };

	private static final int[] hpBase = { 60, 50, 40 };
	private static final int[] hpPerLevel = { 14, 12, 9 };
	private static final int[] hpPerStamina = { 10, 9, 7 };
	private static final int[] mpBase = { 20, 20, 40 };
	private static final int[] mpPerLevel = { 4, 4, 8 };
	private static final int[] mpPerIntellect = { 3, 3, 8 };
	private static final int[] mpPerSpirit = { 2, 2, 4 };

	private static final int BOX_COLOR = 0x203048;
	private static final int FRAME_COLOR = 0xC8A050;
	private static final int TEXT_COLOR = 0xFFFFFF;
	private static final int BAR_COLOR = 0xE8D8A8;
	private static final int BAR_PRESSED_COLOR = 0xB89860;
	private static final int HIGHLIGHT_COLOR = 0xFFCC00;

	/** The rectangle last marked by a script (x, y, width, height). */
	public static int[] markedArea = new int[4];

	private TextUtil() {
	}

	/*** bytes and streams */

	public static int readInt(byte[] b, int off) {
		// Each byte is masked with 0xFF to stop sign extension. The order is big-endian, so 00 00
		// 01 2C reads as 300.
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
	}

	public static short readShort(byte[] b, int off) {
		// The result is signed: FF FE reads as -2.
		return (short) ((b[off] & 0xFF) << 8 | b[off + 1] & 0xFF);
	}

	public static void writeInt(byte[] b, int off, int v) {
		// Big-endian like readInt, which reads these four bytes back as v.
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	/**
	 * ETF string: the char count in one byte when under 128, otherwise in two bytes with the high
	 * bit of the first set; then the chars, two bytes each.
	 */
	public static String readString(DataInputStream in) throws IOException {
		int len = in.readUnsignedByte();
		if (len >= 128) {
			// The seven low bits become the high byte, so 0x81 0x02 gives 258 chars. The count is
			// at most 32767.
			len = (len & 0x7F) << 8 | in.readUnsignedByte();
		}
		char[] chars = new char[len];
		for (int i = 0; i < len; i++) {
			chars[i] = in.readChar();
		}
		return new String(chars);
	}

	/*** text */

	/**
	 * Length of the colour tag at i ("<cRRGGBB>" or "</c>"), or 0 when none starts there. Money
	 * is written "$" + its digit count + " " + the value (UiTask); the count is a tag too, so
	 * the money reads "$ 60" as elsewhere. Digits after "$" that the value does not match are text.
	 */
	private static int tagLength(String s, int i) {
		// The indexOf test makes sure a space lies ahead, so the digit scan below stops before the
		// end of s.
		if (i > 0 && s.charAt(i - 1) == '$' && s.indexOf(' ', i) > i) {
			int j = i;
			while (Character.isDigit(s.charAt(j))) {
				j++;
			}
			int k = j + 1 < s.length() && s.charAt(j + 1) == '-' ? j + 2 : j + 1;
			while (k < s.length() && Character.isDigit(s.charAt(k))) {
				k++;
			}
			// Worked case "$2 60": the tag is the "2" at i, j stops on the space, k passes "60",
			// and k - j - 1 = 2 matches. A minus counts as a digit, so "-60" needs the count 3.
			return s.charAt(j) == ' ' && String.valueOf(k - j - 1).equals(s.substring(i, j)) ? j - i : 0;
		}
		if (s.charAt(i) != '<' || i + 3 >= s.length()) {
			return 0;
		}
		if (s.startsWith("</c>", i)) {
			return 4;
		}
		if (s.charAt(i + 1) != 'c') {
			return 0;
		}
		int j = i + 2;
		// One to seven hex digits are accepted, so the colour parsed in drawMarkup always fits an
		// int. "<cFF8000>" is nine chars long.
		while (j < s.length() && j < i + 9 && Character.digit(s.charAt(j), 16) >= 0) {
			j++;
		}
		if (j == i + 2 || j >= s.length() || s.charAt(j) != '>') {
			return 0;
		}
		return j + 1 - i;
	}

	/** Pixel width of s without its markup and without a leading line marker. */
	private static int textWidth(String s, Font f) {
		int w = 0;
		int i = s.length() > 0 && (s.charAt(0) == '|' || s.charAt(0) == '&') ? 1 : 0;
		while (i < s.length()) {
			int t = tagLength(s, i);
			if (t > 0) {
				i += t;
			} else {
				w += f.charWidth(s.charAt(i++));
			}
		}
		return w;
	}

	/**
	 * Breaks s into lines no wider than width pixels (a single wider char still gets a line),
	 * breaking at every '\n'. A colour left open at a break is closed at the end of the line and
	 * opened again on the next, so each line can be drawn on its own. A trailing '\n' adds no
	 * empty line.
	 */
	public static String[] wrapText(String s, int width, Font f) {
		Vector out = new Vector();
		StringBuffer line = new StringBuffer();
		String open = null;
		int lineWidth = 0;
		boolean visible = false;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			int t = tagLength(s, i);
			// Tags take no width and never start a break, so a tag stays on the line of the text
			// before it.
			if (t > 0) {
				String tag = s.substring(i, i + t);
				line.append(tag);
				// A closing tag ends the open colour and a colour tag replaces it. A money count
				// tag leaves it as it was.
				open = t == 4 ? null : s.charAt(i) == '<' ? tag : open;
				i += t;
				continue;
			}
			int cw = f.charWidth(c);
			// The lineWidth > 0 test keeps a char wider than width from pushing an empty line
			// ahead of it. That char then gets a line to itself.
			if (c == '\n' || lineWidth > 0 && lineWidth + cw > width) {
				if (open != null) {
					line.append("</c>");
				}
				out.addElement(line.toString());
				line = new StringBuffer();
				if (open != null) {
					line.append(open);
				}
				lineWidth = 0;
				visible = false;
				if (c == '\n') {
					i++;
					continue;
				}
			}
			line.append(c);
			lineWidth += cw;
			visible = true;
			i++;
		}
		// So "a\n" gives {"a"}, and an empty s still gives one empty line, never an empty array.
		if (visible || out.size() == 0) {
			out.addElement(line.toString());
		}
		String[] lines = new String[out.size()];
		out.copyInto(lines);
		return lines;
	}

	/** Cuts s to width pixels, ending it with ".." when it was cut. */
	public static String fitText(String s, int width, Font f) {
		if (f.stringWidth(s) <= width) {
			return s;
		}
		int end = s.length();
		// When even ".." is wider than width, the loop runs down to 0 and ".." alone is returned.
		while (end > 0 && f.stringWidth(s.substring(0, end)) + f.stringWidth("..") > width) {
			end--;
		}
		return s.substring(0, end) + "..";
	}

	public static String fitText(String s, int width) {
		return fitText(s, width, GameScreen.smallFont);
	}

	/** Splits s at every sep; empty pieces are kept. */
	public static String[] splitString(String s, char sep) {
		// count is the number of separators plus one, so "" gives {""} and "a,,b" gives {"a", "",
		// "b"}.
		int count = 1;
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) == sep) {
				count++;
			}
		}
		String[] parts = new String[count];
		int start = 0;
		for (int k = 0; k < count - 1; k++) {
			int end = s.indexOf(sep, start);
			parts[k] = s.substring(start, end);
			start = end + 1;
		}
		parts[count - 1] = s.substring(start);
		return parts;
	}

	/** A comma-separated list of numbers as an int[]. */
	public static Object parseList(String s) {
		// Without this, parseInt("") would throw NumberFormatException for an empty list.
		if (s.length() == 0) {
			return new int[0];
		}
		String[] parts = splitString(s, ',');
		int[] values = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// trim lets "1, 2" pass, but an empty or non-numeric piece, as in "1,,2", throws
			// NumberFormatException.
			values[i] = Integer.parseInt(parts[i].trim());
		}
		return values;
	}

	/** Adds the elements of more to acc (made when null) and returns acc. */
	public static Vector appendAll(Vector acc, Vector more) {
		if (acc == null) {
			acc = new Vector();
		}
		if (more != null) {
			for (int i = 0; i < more.size(); i++) {
				acc.addElement(more.elementAt(i));
			}
		}
		return acc;
	}

	/** Money as shown after "金钱:" and "售价:". */
	public static String formatMoney(int v) {
		// No digit-count tag is written here, so tagLength leaves this text as it is.
		return "$ " + v;
	}

	/*** drawing */

	/**
	 * Draws one line of text with its colour markup at (x, y), top left. A leading '|' is
	 * skipped and a leading '&' is drawn as a cursor.
	 */
	private static void drawMarkup(Graphics g, String s, int x, int y, int color) {
		Font f = g.getFont();
		int i = 0;
		if (s.length() > 0 && (s.charAt(0) == '|' || s.charAt(0) == '&')) {
			if (s.charAt(0) == '&') {
				int h = f.getHeight();
				g.setColor(HIGHLIGHT_COLOR);
				g.fillTriangle(x, y + h / 2 - 4, x, y + h / 2 + 4, x + 4, y + h / 2);
			}
			i = 1;
		}
		int current = color;
		StringBuffer run = new StringBuffer();
		while (i <= s.length()) {
			int t = i < s.length() ? tagLength(s, i) : 0;
			if (i == s.length() || t > 0) {
				if (run.length() > 0) {
					String text = run.toString();
					g.setColor(current);
					// Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) is the top left of the
					// run.
					g.drawString(text, x, y, 20);
					// Each run is drawn on its own, so x moves on by its width before the next
					// colour starts.
					x += f.stringWidth(text);
					run.setLength(0);
				}
				if (i == s.length()) {
					break;
				}
				// The colour is the hex between "<c" and ">". A closing tag returns to color, and
				// a money count tag is skipped without being drawn or changing the colour.
				current = t == 4 ? color : s.charAt(i) == '<' ? Integer.parseInt(s.substring(i + 2, i + t - 1), 16) : current;
				i += t;
			} else {
				run.append(s.charAt(i++));
			}
		}
	}

	/**
	 * Message box of text lines, sized to the text. x and y -1 centre it on the screen; x -2 gives
	 * the full width. lineColors maps an Integer line to an Integer RGB. The portrait is drawn on
	 * the left. Style 1 adds the left soft key, 2 the right one, 3 both, 4 a "more" arrow.
	 * Returns the height of the box.
	 */
	public static int drawBox(Graphics g, int x, int y, Object[] lines, Hashtable lineColors, PipSprite portrait, int style) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		int textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			// An item line (the batch summary of UiTask type 4) shows its name and count change.
			int w = lines[i] instanceof Item2 ? textWidth(((Item2) lines[i]).getDisplayName(true, -1), f)
					: textWidth(lines[i].toString(), f);
			if (w > textWidth) {
				textWidth = w;
			}
		}
		int left = portrait != null ? portrait.getWidth(0) + 4 : 0;
		// The 10 is the 5 px inset on each side at which the portrait and text are drawn.
		int width = textWidth + 10 + left;
		if (style == 4) {
			// room for the "more" arrow, which would otherwise cover the end of the last line
			width += 8;
		}
		int height = lines.length * GameScreen.lineHeight + 10;
		// A portrait taller than the text sets the height, again with 5 px above and below.
		if (portrait != null && portrait.getHeight(0) + 10 > height) {
			height = portrait.getHeight(0) + 10;
		}
		if (x == -2) {
			// The full width is the screen less 4 px on each side, whatever the text needs.
			x = 4;
			width = GameWorld.screenWidth - 8;
		} else if (x == -1) {
			x = (GameWorld.screenWidth - width) / 2;
		}
		if (y == -1) {
			y = (GameWorld.screenHeight - height) / 2;
		}
		drawBox(g, x, y, width, height);
		if (portrait != null) {
			portrait.drawFrame(g, 0, x + 5, y + 5, 20);
		}
		for (int i = 0; i < lines.length; i++) {
			int color = TEXT_COLOR;
			Object c;
			// Keys must be Integer, since Hashtable.get matches by equals.
			if (lineColors != null && (c = lineColors.get(new Integer(i))) != null) {
				color = ((Integer) c).intValue();
			}
			if (lines[i] instanceof Item2) {
				// In the item's quality colour, e.g. "金创药-1" for one used up, "金创药 + 5" for five gained.
				((Item2) lines[i]).draw(g, x + 5 + left, y + 5 + i * GameScreen.lineHeight
						+ (GameScreen.lineHeight - GameScreen.smallFontHeight) / 2, true, false, textWidth + 1, false, 0);
				continue;
			}
			drawMarkup(g, lines[i].toString(), x + 5 + left,
					y + 5 + i * GameScreen.lineHeight + (GameScreen.lineHeight - GameScreen.smallFontHeight) / 2, color);
		}
		if (style == 4) {
			// The arrow's tip sits in the 8 px added for style 4 and points down.
			drawArrow(g, x + width - 9, y + height - 6, 1, true, TEXT_COLOR);
		} else if (style >= 1 && style <= 3) {
			// Style 1 gives the left key only, 2 the right only and 3 both. The keys go to the
			// screen corners, not to the box.
			drawSoftKeys(g, style != 2, style != 1);
		}
		return height;
	}

	/** Empty framed box. */
	public static void drawBox(Graphics g, int x, int y, int w, int h) {
		drawBackground(g, x, y, w, h);
		g.setColor(0);
		// drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the outline exactly w by
		// h. The gold frame sits one pixel inside it.
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(FRAME_COLOR);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/**
	 * Question box with two key captions under the text, centred on the screen. selected 0 or 1
	 * highlights the left or the right caption, -1 neither.
	 */
	public static void drawChoice(Graphics g, String[] lines, Hashtable colors, int width, int selected, String leftKey, String rightKey) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		int lh = GameScreen.lineHeight;
		int w = width + 10;
		// The extra line holds the key captions. The 14 px are 5 above the text, 4 between text
		// and keys, and 5 below.
		int h = (lines.length + 1) * lh + 14;
		int x = (GameWorld.screenWidth - w) / 2;
		int y = (GameWorld.screenHeight - h) / 2;
		drawBox(g, x, y, w, h);
		for (int i = 0; i < lines.length; i++) {
			int color = TEXT_COLOR;
			Object c;
			if (colors != null && (c = colors.get(new Integer(i))) != null) {
				color = ((Integer) c).intValue();
			}
			drawMarkup(g, lines[i], x + 5, y + 5 + i * lh, color);
		}
		int ky = y + 9 + lines.length * lh;
		int rx = x + w - 5 - f.stringWidth(rightKey);
		if (selected == 0) {
			// The highlight starts 2 px left of the caption and one pixel above it, and is 4 px
			// wider.
			drawHighlight(g, x + 3, ky - 1, f.stringWidth(leftKey) + 4, lh);
		} else if (selected == 1) {
			drawHighlight(g, rx - 2, ky - 1, f.stringWidth(rightKey) + 4, lh);
		}
		g.setColor(selected == 0 ? HIGHLIGHT_COLOR : TEXT_COLOR);
		g.drawString(leftKey, x + 5, ky, 20);
		g.setColor(selected == 1 ? HIGHLIGHT_COLOR : TEXT_COLOR);
		g.drawString(rightKey, rx, ky, 20);
	}

	/** Soft-key captions at the bottom corners: "确定" on the left, "返回" on the right. */
	public static void drawSoftKeys(Graphics g, boolean left, boolean right) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		int h = GameScreen.lineHeight;
		int y = GameWorld.screenHeight - h;
		if (left) {
			drawBar(g, 0, y, f.stringWidth("确定") + 8, h, false, "确定");
		}
		if (right) {
			int w = f.stringWidth("返回") + 8;
			drawBar(g, GameWorld.screenWidth - w, y, w, h, false, "返回");
		}
	}

	/** Dialog background colour over the rectangle. */
	public static void drawBackground(Graphics g, int x, int y, int w, int h) {
		g.setColor(BOX_COLOR);
		g.fillRect(x, y, w, h);
	}

	/**
	 * Raised bar (title bar or button) with a centred black caption; pressed draws it sunk. It is
	 * at least one line high.
	 */
	public static void drawBar(Graphics g, int x, int y, int w, int h, boolean pressed, String caption) {
		if (h < GameScreen.lineHeight) {
			h = GameScreen.lineHeight;
		}
		g.setColor(pressed ? BAR_PRESSED_COLOR : BAR_COLOR);
		g.fillRect(x, y, w, h);
		// Light top and left edges over dark bottom and right ones give the raised look; pressed
		// swaps them.
		g.setColor(pressed ? 0x604020 : 0xFFFFFF);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(pressed ? 0xFFFFFF : 0x604020);
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		if (caption.length() > 0) {
			Font f = GameScreen.smallFont;
			g.setFont(f);
			g.setColor(0);
			g.drawString(caption, x + (w - f.stringWidth(caption)) / 2 + (pressed ? 1 : 0),
					y + (h - f.getHeight()) / 2 + (pressed ? 1 : 0), 20);
		}
	}

	/** Tab: the active one is light, the others grey. */
	public static void drawTabFrame(Graphics g, int x, int y, int w, boolean active) {
		drawTabBox(g, x, y, w, active, active ? BAR_COLOR : 0x909090);
	}

	/** Tab filled with fillRgb, open at the bottom when active. */
	public static void drawTabBox(Graphics g, int x, int y, int w, boolean active, int fillRgb) {
		int h = GameScreen.lineHeight + 2;
		g.setColor(fillRgb);
		g.fillRect(x, y, w, h);
		g.setColor(FRAME_COLOR);
		g.drawLine(x, y + h - 1, x, y);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		// An active tab has no bottom edge, so it opens onto the panel below.
		if (!active) {
			g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		}
	}

	/**
	 * Text in a field w wide and one line high: framed draws the field's frame, centred centres
	 * the text in it.
	 */
	public static void drawLabel(Graphics g, String text, int x, int y, int w, boolean framed, int color, boolean centred) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		if (framed) {
			g.setColor(FRAME_COLOR);
			g.drawRect(x, y, w - 1, GameScreen.lineHeight - 1);
		}
		int tx = centred ? x + (w - textWidth(text, f)) / 2 : x + 2;
		drawMarkup(g, text, tx, y + (GameScreen.lineHeight - GameScreen.smallFontHeight) / 2, color);
	}

	/** s in color over a black shadow one pixel down and right. */
	public static void drawShadow(Graphics g, String s, int x, int y, int color) {
		GameWorld.drawShadowText(g, s, x, y, 20, color);
	}

	/** Draws s (with markup, in the current colour) centred on x, top at y; returns its width. */
	public static int drawCentered(String s, Graphics g, int x, int y, int anchor) {
		int w = textWidth(s, g.getFont());
		drawMarkup(g, s, x - w / 2, y, g.getColor());
		return w;
	}

	/** White text with a black outline (the page counter's look). */
	public static void drawStyledString(String s, Graphics g, int x, int y, int anchor) {
		GameWorld.drawText(g, s, x, y, anchor, 0xFFFFFF, 0);
	}

	/** Wraps s to w and draws it in the current colour when draw is set; returns its height. */
	public static int drawWrapped(Graphics g, String s, int x, int y, int w, boolean draw) {
		return drawWrapped(g, s, x, y, w, GameScreen.lineHeight, draw, false, -1, false);
	}

	/**
	 * Wraps s to w and, when draw is set, draws the lines lineH apart, centred in w when centred
	 * is set, in color (-1: the current colour), over a shadow when shadow is set. Returns the
	 * height of the text.
	 */
	public static int drawWrapped(Graphics g, String s, int x, int y, int w, int lineH, boolean draw, boolean centred, int color, boolean shadow) {
		Font f = GameScreen.smallFont;
		String[] lines = wrapText(s, w, f);
		if (draw) {
			g.setFont(f);
			if (color == -1) {
				color = g.getColor();
			}
			for (int i = 0; i < lines.length; i++) {
				int tx = centred ? x + (w - textWidth(lines[i], f)) / 2 : x;
				if (shadow) {
					drawMarkup(g, lines[i], tx + 1, y + i * lineH + 1, 0);
				}
				drawMarkup(g, lines[i], tx, y + i * lineH, color);
			}
		}
		return lines.length * lineH;
	}

	/**
	 * Markup text wrapped to w in the rectangle (x, y, w, h), from line firstLine on while lines
	 * fit. lineColors and lineOffsets (may be null) give each line's colour and x offset; color
	 * is the default colour, shadowColor (flat: none) the shadow, lineH the line step (0: the
	 * font's). Returns the number of lines.
	 */
	public static int drawRichText(Graphics g, String s, int x, int y, int w, int h, int firstLine, boolean flat, int[] lineColors, int[] lineOffsets, int color, int shadowColor, int lineH) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		if (lineH == 0) {
			lineH = GameScreen.lineHeight;
		}
		String[] lines = wrapText(s, w, f);
		// The caller's clip is saved here and put back at the end.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		// Only whole lines are drawn; a line that would reach past y + h stops the loop.
		for (int i = firstLine, ty = y; i < lines.length && ty + lineH <= y + h; i++, ty += lineH) {
			// lineColors and lineOffsets are indexed by line in the whole text, not by visible
			// row.
			int lineColor = lineColors != null && i < lineColors.length ? lineColors[i] : color;
			int tx = lineOffsets != null && i < lineOffsets.length ? x + lineOffsets[i] : x;
			if (!flat) {
				drawMarkup(g, lines[i], tx + 1, ty + 1, shadowColor);
			}
			drawMarkup(g, lines[i], tx, ty, lineColor);
		}
		g.setClip(cx, cy, cw, ch);
		return lines.length;
	}

	/**
	 * One line of s in the rectangle: text wider than w scrolls right to left with the frame
	 * count; text that fits is drawn still, centred when centred is set.
	 */
	public static void drawScroll(Graphics g, String s, int x, int y, int w, int h, boolean centred) {
		Font f = GameScreen.smallFont;
		g.setFont(f);
		int tw = textWidth(s, f);
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		int ty = y + (h - f.getHeight()) / 2;
		if (tw <= w) {
			drawMarkup(g, s, centred ? x + (w - tw) / 2 : x, ty, g.getColor());
		} else {
			// The text moves 2 px a frame from the right edge until it has left on the left. With
			// tw 100 and w 60 the cycle is 160 px, or 80 frames.
			int shift = (int) (GameWorld.frameCount * 2 % (tw + w));
			drawMarkup(g, s, x + w - shift, ty, g.getColor());
		}
		g.setClip(cx, cy, cw, ch);
	}

	/**
	 * Panel or button skin over the rectangle. A PipSprite skin is drawn as nine pieces (frames 0
	 * to 8: corners, edges and centre, row by row); any other skin as a framed box. state not 0
	 * highlights the frame; color not -1 fills a plain skin with it.
	 */
	public static void drawSkin(Graphics g, int x, int y, int w, int h, int state, int color, Object skin) {
		if (skin instanceof PipSprite) {
			PipSprite p = (PipSprite) skin;
			int lw = p.getWidth(0);
			int th = p.getHeight(0);
			int rw = p.getWidth(2);
			int bh = p.getHeight(6);
			int cx = g.getClipX();
			int cy = g.getClipY();
			int cw = g.getClipWidth();
			int ch = g.getClipHeight();
			int[] xs = { x, x + lw, x + w - rw };
			int[] ys = { y, y + th, y + h - bh };
			// When w or h is less than the corners together, the middle size is negative and that
			// piece is not drawn.
			int[] ws = { lw, w - lw - rw, rw };
			int[] hs = { th, h - th - bh, bh };
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					int frame = row * 3 + col;
					int fw = p.getWidth(frame);
					int fh = p.getHeight(frame);
					// The clip is reset to the caller's before each piece, since clipRect can only
					// narrow it.
					g.setClip(cx, cy, cw, ch);
					g.clipRect(xs[col], ys[row], ws[col], hs[row]);
					// The fw and fh > 0 tests keep an empty frame from looping forever. The clip
					// cuts the last tile.
					for (int py = ys[row]; fh > 0 && py < ys[row] + hs[row]; py += fh) {
						for (int px = xs[col]; fw > 0 && px < xs[col] + ws[col]; px += fw) {
							p.drawFrame(g, frame, px, py, 20);
						}
					}
				}
			}
			g.setClip(cx, cy, cw, ch);
		} else {
			drawBox(g, x, y, w, h);
			if (color != -1) {
				g.setColor(color);
				g.fillRect(x + 2, y + 2, w - 4, h - 4);
			}
		}
		if (state != 0) {
			drawHighlight(g, x, y, w, h);
		}
	}

	/**
	 * Small triangle pointing up (0), down (1), left (2) or right (3) with its tip at (x, y).
	 * blink hides it every other five frames.
	 */
	public static void drawArrow(Graphics g, int x, int y, int dir, boolean blink, int color) {
		// The arrow is shown for five frames and hidden for the next five.
		if (blink && GameWorld.frameCount / 5L % 2L != 0L) {
			return;
		}
		g.setColor(color);
		switch (dir) {
			case 0:
				g.fillTriangle(x, y, x - 4, y + 4, x + 4, y + 4);
				break;
			case 1:
				g.fillTriangle(x, y, x - 4, y - 4, x + 4, y - 4);
				break;
			case 2:
				g.fillTriangle(x, y, x + 4, y - 4, x + 4, y + 4);
				break;
			default:
				g.fillTriangle(x, y, x - 4, y - 4, x - 4, y + 4);
				break;
		}
	}

	/** Selection frame, two pixels wide. */
	public static void drawHighlight(Graphics g, int x, int y, int w, int h) {
		g.setColor(HIGHLIGHT_COLOR);
		g.drawRect(x, y, w - 1, h - 1);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
	}

	/** Frame iconId of the icon sprite, top left at (x, y). */
	public static void drawIcon(Graphics g, int x, int y, int iconId) {
		GameWorld.iconSprite.drawFrame(g, iconId, x, y, 20);
	}

	/** Closes every queued dialog (each one's onDismiss runs). */
	public static void closeDialogs() {
		// The loop ends only when UiTask.remove takes the dialog out of the queue.
		while (UiTask.queue.size() > 0) {
			UiTask.remove((UiTask) UiTask.queue.elementAt(0));
		}
	}

	/*** items and stats */

	/**
	 * The class and level rule of an item: the level must reach reqLevel, and equipment must be
	 * of a weapon type (main hand, slot 7) or armour type the class may use.
	 */
	public static boolean canEquip(byte classIndex, short level, Item2 it) {
		if (!canEquipAtLevel(level, it)) {
			return false;
		}
		// Only type 3 is checked against the class; other items pass on level alone.
		if (it.type != 3) {
			return true;
		}
		// classIndex must be 0 to 2 here, or the class tables throw
		// ArrayIndexOutOfBoundsException.
		if (it.slot == 7) {
			// Each class's mask has one bit per usable weapon type: class 1's 6 allows types 1 and
			// 2, and class 2's 8 allows only type 3. A shift uses only the low five bits of its
			// count, so a type of 32 acts as 0.
			return (classWeapons[classIndex] >> it.getAttribute((byte) 127) & 1) != 0;
		}
		// Class 0 may wear armour types 0 to 2, class 1 types 0 and 1, and class 2 only type 0.
		return it.getAttribute((byte) 124) <= classArmour[classIndex];
	}

	/** The level rule alone. */
	public static boolean canEquipAtLevel(int level, Item2 it) {
		return level >= it.reqLevel;
	}

	/** Equipment the player may put on now. */
	public static boolean canWear(Item2 it, Walker player) {
		return it.type == 3 && canEquip(player.profile.classIndex, player.profile.level, it);
	}

	/** Maximum HP (stat 13) of a class from stamina, strength and level. */
	public static int calcMaxHp(byte cls, int stamina, int agility, int strength, int intellect, int spirit, short level) {
		// Class 0 at level 10 with stamina 20 and strength 15: 60 + 140 + 200 + 30 = 430.
		return hpBase[cls] + level * hpPerLevel[cls] + stamina * hpPerStamina[cls] + strength * 2;
	}

	/** Maximum MP (stat 14) of a class from intellect, spirit and level. */
	public static int calcMaxMp(byte cls, int stamina, int agility, int strength, int intellect, int spirit, short level) {
		// Class 2 at level 10 with intellect 20 and spirit 10: 40 + 80 + 160 + 40 = 320.
		return mpBase[cls] + level * mpPerLevel[cls] + intellect * mpPerIntellect[cls] + spirit * mpPerSpirit[cls];
	}

	/** The item's bonus per stat id (0 to 37), or null when it has no attributes. */
	public static short[] getStats(Item2 it) {
		if (it.attributes == null) {
			return null;
		}
		short[] stats = new short[CharacterStats.statLabels.length];
		for (int i = 0; i < it.attributes.length; i++) {
			// Ids outside the table are dropped, and an id listed twice has its bonuses added up.
			if (it.attributes[i][0] >= 0 && it.attributes[i][0] < stats.length) {
				stats[it.attributes[i][0]] += it.attributes[i][1];
			}
		}
		return stats;
	}

	/** The item's detail text as lines of the tooltip width. */
	public static String[] getLines(Item2 it) {
		StringBuffer buffer = new StringBuffer();
		if (it.type == 3) {
			it.appendDetails(buffer, false);
		} else {
			buffer.append(it.getDisplayName(false, -1)).append("\n").append(it.getDescription());
		}
		return wrapText(buffer.toString(), GameWorld.screenWidth * 9 / 10, GameScreen.smallFont);
	}

	/** buildDetail for the player. */
	public static Object buildInfo(byte[] fmt, Item2 it, int mode) {
		return buildDetail(GameWorld.player.profile, fmt, it, mode);
	}

	/**
	 * The stats listed in fmt (stat ids) of rec, as an int[]. With an item, each value is the
	 * stat with the item worn in place of rec's piece in that slot: mode 0 gives that value, any
	 * other mode only the change.
	 */
	public static Object buildDetail(CharacterStats rec, byte[] fmt, Item2 it, int mode) {
		int[] values = new int[fmt.length];
		for (int i = 0; i < fmt.length; i++) {
			int change = 0;
			if (it != null) {
				change = it.getAttribute(fmt[i]);
				// The compared piece is whatever rec wears in the item's own slot. Nothing is
				// subtracted when that slot is empty.
				Item2 worn = rec.equipment[it.slot];
				if (worn != null) {
					change -= worn.getAttribute(fmt[i]);
				}
			}
			// With stat 50, a worn piece giving 8 and the item giving 12, mode 0 gives 54 and
			// other modes give 4.
			values[i] = mode == 0 ? rec.getStat(fmt[i]) + change : change;
		}
		return values;
	}

	/** "name  level级" of a pet record. */
	public static Object summarize(ExtendedRecord rec) {
		return rec.name + "  " + rec.level + "级";
	}

	/** The names of the stats, indexed by stat id. */
	public static Object listNames() {
		return CharacterStats.statLabels;
	}

	/*** script helpers */

	/** The two-bit game flag i of GameWorld.flagBits. */
	public static int getFlag(int i) {
		// Flag i uses bits 2i and 2i + 1, so flag 3 is bits 6 and 7. The result is 0 to 3.
		return (int) (GameWorld.flagBits >> (i << 1)) & 3;
	}

	public static int testBit(int v, int bit) {
		return v >> bit & 1;
	}

	/** v with the bits of mask cleared. */
	public static int applyMask(int v, int mask) {
		return v & ~mask;
	}

	/**
	 * Index of the cell holding the point (px, py) in a grid of cols columns of cellW x cellH
	 * from (x, y), or -1 left of or above the grid or right of its last column.
	 */
	public static int locate(int px, int py, int x, int y, int cellW, int cellH, int cols) {
		// Rows are not bounded, so a point below the grid still yields an index. cellW and cellH
		// must not be 0.
		if (px < x || py < y || px >= x + cellW * cols) {
			return -1;
		}
		// From (10, 20) with 30 x 30 cells and 4 columns, the point (75, 85) is row 2, column 2,
		// index 10.
		return (py - y) / cellH * cols + (px - x) / cellW;
	}

	/** 1 when the point (px, py) lies in the rectangle grown by margin on every side, else 0. */
	public static int locateRect(int px, int py, int x, int y, int w, int h, int margin) {
		return px >= x - margin && px < x + w + margin && py >= y - margin && py < y + h + margin ? 1 : 0;
	}

	public static void markArea(int x, int y, int w, int h) {
		markedArea[0] = x;
		markedArea[1] = y;
		markedArea[2] = w;
		markedArea[3] = h;
	}

	/** Number of contacts with that status (1: online). */
	public static int countOf(byte status) {
		int count = 0;
		for (int i = 0; i < GameWorld.contacts.size(); i++) {
			if (((Contact) GameWorld.contacts.elementAt(i)).status == status) {
				count++;
			}
		}
		return count;
	}

	public static Object getVersion() {
		return GameScreen.appVersion;
	}

	/** Drops the queued dialogs and the cached resources (the MIDlet is ending). */
	public static void clear() {
		// This bypasses UiTask.remove, so unlike closeDialogs no onDismiss runs.
		UiTask.queue.removeAllElements();
		GameWorld.resourceCache.clear();
	}

	/** Drops the packets not yet handled (the connection is gone). */
	public static void reset() {
		GameScreen.messageQueue.removeAllElements();
	}
}
