import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////
// SpriteSheet: картинка (PNG), нарезанная на кадры со смещениями,
// анимации (списки кадров с длительностями), палитры (другие картинки той же
// раскладки). Может служить битмап-шрифтом: кадры - глифы, таблица символов.
/////////////////////////////////////////////////////////////////////////////
public class SpriteSheet {

	// images[0] - own image, images[p + 1] - palette p
	private Image[]				images			= new Image[1];
	/**
	 * -1 selects the sheet's own image.
	 */
	private int					palette			= -1;

	// frames: rect in the image + draw offset
	private int					frameCount		= 0;
	private short[]				frameX;
	private short[]				frameY;
	private short[]				frameW;
	private short[]				frameH;
	private short[]				frameOffX;
	private short[]				frameOffY;

	// animations: frame index and duration (ticks) of every step
	private short[][]			animFrames		= new short[0][];
	private short[][]			animDurations	= new short[0][];

	private int					firstFrame		= -1;
	private int					lastFrame		= -1;

	// font: char -> glyph frame (chars < 256 in a table, the rest in a Hashtable)
	private int[]				charTable;
	private Hashtable			charMap;
	private int					lineHeight		= 0;
	private int					lines			= 0;
	private static int			lastTextHeight	= 0;

	public SpriteSheet() {
	}

	// --- Загрузка ---

	/** slot 0: the sheet's own image, slot p+1: palette p. */
	public void loadGlyphs(byte[] png, int slot) {
		if (png == null || slot < 0)
			return;
		// The array grows so palettes can load in any order. Slots never filled stay null and fall
		// back to images[0].
		if (slot >= images.length) {
			Image[] grown = new Image[slot + 1];
			System.arraycopy(images, 0, grown, 0, images.length);
			images = grown;
		}
		images[slot] = Image.createImage(png, 0, png.length);
	}

	/** Reads frames, animations and the char map (format in README.md). */
	public void loadMetrics(byte[] data) {
		ByteArrayInputStream bin = new ByteArrayInputStream(data);
		DataInputStream in = new DataInputStream(bin);
		try {
			// Big-endian shorts: the frame count, then x, y, w, h, offX and offY for each frame.
			int n = in.readShort();
			frameCount = n;
			frameX = new short[n];
			frameY = new short[n];
			frameW = new short[n];
			frameH = new short[n];
			frameOffX = new short[n];
			frameOffY = new short[n];
			for (int i = 0; i < n; i++) {
				frameX[i] = in.readShort();
				frameY[i] = in.readShort();
				frameW[i] = in.readShort();
				frameH[i] = in.readShort();
				frameOffX[i] = in.readShort();
				frameOffY[i] = in.readShort();
			}

			// The animation count, then for each animation a length followed by (frame, duration)
			// pairs.
			int animCount = in.readShort();
			animFrames = new short[animCount][];
			animDurations = new short[animCount][];
			for (int a = 0; a < animCount; a++) {
				int len = in.readShort();
				animFrames[a] = new short[len];
				animDurations[a] = new short[len];
				for (int i = 0; i < len; i++) {
					animFrames[a][i] = in.readShort();
					animDurations[a][i] = in.readShort();
				}
			}

			charTable = null;
			charMap = null;
			// The char map is optional. Metrics that end after the animations describe a sheet
			// with no font.
			int charCount = bin.available() >= 2 ? in.readShort() : 0;
			lineHeight = 0;
			for (int i = 0; i < charCount; i++) {
				// The code is read unsigned, so chars above 0x7fff go to the map instead of
				// becoming negative.
				int code = in.readShort() & 0xffff;
				int frame = in.readShort();
				// Chars below 256 use a flat table where -1 means no glyph. All other chars go to
				// the Hashtable.
				if (code < 256) {
					if (charTable == null) {
						charTable = new int[256];
						for (int k = 0; k < 256; k++)
							charTable[k] = -1;
					}
					charTable[code] = frame;
				} else {
					if (charMap == null)
						charMap = new Hashtable();
					charMap.put(new Integer(code), new Integer(frame));
				}
				// The line height is that of the tallest mapped glyph. Glyph frames out of range
				// are ignored.
				if (frame >= 0 && frame < frameCount && frameH[frame] > lineHeight)
					lineHeight = frameH[frame];
			}
			// With no chars mapped, the line height is that of the tallest frame in the sheet.
			if (charCount == 0) {
				for (int i = 0; i < frameCount; i++)
					if (frameH[i] > lineHeight)
						lineHeight = frameH[i];
			}
		} catch (IOException e) {
			// Truncated data also ends up here. Fields read before the failure keep their new
			// values.
			throw new IllegalArgumentException("bad sheet metrics: " + e);
		}
	}

	// --- Кадры ---

	public int getFrameWidth(int f) {
		return (f >= 0 && f < frameCount) ? frameW[f] : 0;
	}

	public int getFrameHeight(int f) {
		return (f >= 0 && f < frameCount) ? frameH[f] : 0;
	}

	/** b = {left, top, right, bottom} of frame f drawn at x, y. */
	public void getFrameBounds(int[] b, int f, int x, int y, int flags) {
		// An unknown frame gives an empty box at x, y.
		if (f >= 0 && f < frameCount) {
			b[0] = x + frameOffX[f];
			b[1] = y + frameOffY[f];
			b[2] = b[0] + frameW[f];
			b[3] = b[1] + frameH[f];
		} else {
			b[0] = b[2] = x;
			b[1] = b[3] = y;
		}
	}

	/** b = {left, top, right, bottom} of step animFrame of animation anim drawn at x, y. */
	public void getAnimationBounds(int[] b, int anim, int animFrame, int x, int y, int flags) {
		getFrameBounds(b, animFrameAt(anim, animFrame), x, y, flags);
	}

	public void drawFrame(Graphics g, int f, int x, int y, int flags) {
		if (f < 0 || f >= frameCount)
			return;
		int w = frameW[f];
		int h = frameH[f];
		if (w <= 0 || h <= 0)
			return;
		Image img = currentImage();
		if (img == null)
			return;
		int sx = frameX[f];
		int sy = frameY[f];
		// A frame lying outside the palette image is taken from the own image. If it lies outside
		// that too, nothing is drawn.
		if (sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight()) {
			img = images[0]; // palette of another layout: own image
			if (img == null || sx < 0 || sy < 0 || sx + w > img.getWidth() || sy + h > img.getHeight())
				return;
		}
		// Drawn untransformed (transform 0), with the frame's offset added.
		g.drawRegion(img, sx, sy, w, h, 0, x + frameOffX[f], y + frameOffY[f], Graphics.TOP | Graphics.LEFT);
	}

	public void drawFrame(Graphics g, int anim, int animFrame, int x, int y, int flags) {
		drawFrame(g, animFrameAt(anim, animFrame), x, y, flags);
	}

	/** p: palette number; -1 or a palette not loaded: the sheet's own image. */
	public void setPalette(int p) {
		palette = p;
	}

	private Image currentImage() {
		// Palette p is stored in images[p + 1].
		if (palette >= 0 && palette + 1 < images.length && images[palette + 1] != null)
			return images[palette + 1];
		return images[0];
	}

	public void setFirstFrame(int f) {
		firstFrame = f;
	}

	public void setLastFrame(int f) {
		lastFrame = f;
	}

	// --- Анимации (для BaseSprite) ---

	int animLength(int anim) {
		return (anim >= 0 && anim < animFrames.length) ? animFrames[anim].length : 0;
	}

	/** Frame index shown at step i of animation anim, -1 if none. */
	int animFrameAt(int anim, int i) {
		if (anim < 0 || anim >= animFrames.length || i < 0 || i >= animFrames[anim].length)
			return -1;
		return animFrames[anim][i];
	}

	/** Ticks step i of animation anim lasts (at least 1). */
	int animDuration(int anim, int i) {
		if (anim < 0 || anim >= animDurations.length || i < 0 || i >= animDurations[anim].length)
			return 1;
		int d = animDurations[anim][i];
		// Durations of 0 or less count as 1 tick, so every step lasts at least one tick.
		return d < 1 ? 1 : d;
	}

	// --- Шрифт ---

	public int getLineHeight() {
		return lineHeight;
	}

	public int getLeading() {
		// Lines are 2 px apart.
		return lineHeight + 2;
	}

	/** Line count of the text last wrapped by wrapText. */
	public int getLines() {
		return lines;
	}

	public static int getLastTextHeight() {
		return lastTextHeight;
	}

	private int glyphOf(char c) {
		if (c < 256) {
			// The table is null when the font maps no char below 256.
			return charTable != null ? charTable[c] : -1;
		}
		if (charMap == null)
			return -1;
		Integer f = (Integer) charMap.get(new Integer(c));
		return f != null ? f.intValue() : -1;
	}

	private int charWidth(char c) {
		int f = glyphOf(c);
		return (f >= 0 && f < frameCount) ? frameW[f] : 0;
	}

	private int textWidth(String s, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++)
			w += charWidth(s.charAt(i));
		return w;
	}

	/** Draws s[start..end) as one line, left edge at x, top at y. */
	private void drawChars(Graphics g, String s, int start, int end, int x, int y) {
		for (int i = start; i < end; i++) {
			int f = glyphOf(s.charAt(i));
			// Chars with no glyph are skipped and take no width.
			if (f >= 0 && f < frameCount) {
				drawFrame(g, f, x, y, 0);
				x += frameW[f];
			}
		}
	}

	private static int alignX(int x, int w, int anchor) {
		// HCENTER wins over RIGHT. For example, a 40 px line centred on x 100 starts at 80.
		if ((anchor & Graphics.HCENTER) != 0)
			return x - w / 2;
		if ((anchor & Graphics.RIGHT) != 0)
			return x - w;
		return x;
	}

	private static int alignY(int y, int h, int anchor) {
		if ((anchor & Graphics.VCENTER) != 0)
			return y - h / 2;
		// BASELINE is placed like BOTTOM: the whole line height sits above y.
		if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
			return y - h;
		return y;
	}

	/** One line of text at x, y with a MIDP anchor. */
	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null)
			return;
		int len = s.length();
		drawChars(g, s, 0, len, alignX(x, textWidth(s, 0, len), anchor), alignY(y, lineHeight, anchor));
	}

	/** s wrapped to maxW, drawn as a block anchored at x, y. */
	public void drawWrapped(Graphics g, String s, int x, int y, int maxW, int anchor) {
		if (s == null)
			return;
		drawLines(g, wrap(s, maxW), x, y, 0, Integer.MAX_VALUE, anchor);
	}

	/** Lines firstLine .. firstLine+lineCount-1 of s wrapped to width, drawn as a block anchored at x, y. */
	public void drawWrappedEx(Graphics g, String s, int x, int y, int firstLine, int width, int lineCount, int anchor) {
		if (s == null)
			return;
		drawLines(g, wrap(s, width), x, y, firstLine, lineCount, anchor);
	}

	private void drawLines(Graphics g, String s, int x, int y, int firstLine, int lineCount, int anchor) {
		if (firstLine < 0)
			firstLine = 0;
		if (lineCount <= 0)
			return;
		int total = countLines(s);
		int endLine = (lineCount > total - firstLine) ? total : firstLine + lineCount;
		int n = endLine - firstLine;
		if (n <= 0)
			return;
		int leading = getLeading();
		// The block height is (n - 1) * leading + lineHeight. For example, 3 lines of height 10
		// give 2 * 12 + 10 = 34.
		int top = alignY(y, (n - 1) * leading + lineHeight, anchor);

		int line = 0;
		int start = 0;
		int len = s.length();
		// Lines before firstLine are stepped over but not drawn.
		while (line < endLine) {
			int end = s.indexOf('\n', start);
			if (end < 0)
				end = len;
			if (line >= firstLine) {
				drawChars(g, s, start, end, alignX(x, textWidth(s, start, end), anchor), top);
				top += leading;
			}
			line++;
			start = end + 1;
		}
	}

	private static int countLines(String s) {
		// "" has 0 lines. A trailing '\n' adds an empty line, so "a\n" has 2.
		if (s.length() == 0)
			return 0;
		int n = 1;
		for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1))
			n++;
		return n;
	}

	/** s with '\n' put in place of spaces so that every line fits maxW; remembers the line count. */
	public String wrapText(String s, int maxW) {
		if (s == null)
			s = "";
		String r = wrap(s, maxW);
		lines = countLines(r);
		return r;
	}

	private String wrap(String s, int maxW) {
		StringBuffer sb = new StringBuffer(s);
		int len = sb.length();
		int lineStart = 0;
		int lastSpace = -1;
		int w = 0;
		for (int i = 0; i < len; i++) {
			char c = sb.charAt(i);
			// Existing line breaks are kept and start a fresh measurement.
			if (c == '\n') {
				lineStart = i + 1;
				lastSpace = -1;
				w = 0;
				continue;
			}
			if (c == ' ')
				lastSpace = i;
			w += charWidth(c);
			// Breaks only when the line has a space and the char over the width is not its first.
			if (w > maxW && lastSpace >= lineStart && i > lineStart) {
				// break at the last space of the line (a too long word stays whole)
				sb.setCharAt(lastSpace, '\n');
				lineStart = lastSpace + 1;
				lastSpace = -1;
				w = 0;
				// Re-measures the part carried to the new line, up to and including char i.
				for (int k = lineStart; k <= i; k++)
					w += charWidth(sb.charAt(k));
			}
		}
		return sb.toString();
	}

	/** Measures s (already wrapped): getLastTextHeight() = lines * leading. Returns the widest line. */
	public int layoutText(String s, Object unused) {
		if (s == null)
			s = "";
		int maxW = 0;
		int start = 0;
		int len = s.length();
		// len > 0 gives "" width 0. start <= len lets a trailing '\n' measure an empty last line.
		while (start <= len && len > 0) {
			int end = s.indexOf('\n', start);
			if (end < 0)
				end = len;
			int w = textWidth(s, start, end);
			if (w > maxW)
				maxW = w;
			start = end + 1;
		}
		// lastTextHeight is static, so it holds the last measurement made by any sheet.
		lastTextHeight = countLines(s) * getLeading();
		return maxW;
	}
}
