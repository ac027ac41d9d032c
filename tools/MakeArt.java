// Placeholder art generator (plain shapes, one colour each; sheets 0..18 as the game uses them).
// Run from the repo root: java tools/MakeArt.java src/main/resources
// Writes packs /0 (sheets), /2 (palettes of sheet 3), /3 (images), /4 (font 0).
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class MakeArt {
	// bubble kinds 0..17 (8..17 specials also get an inner square)
	static final int[] KIND = {0xE02828, 0x2F5FFF, 0x28B428, 0xFFE020, 0xA040E0, 0xFF8C1A, 0x20D0E0, 0xFF78C8, 0xF0F0F0,
		0x808080, 0x8B5A2B, 0x006A40, 0x202080, 0xB4FF3C, 0x800020, 0xC8A000, 0x008080, 0x303030};
	/**
	 * Extra characters appended to the font sheet after printable ASCII; each one is kept only
	 * when the loaded font can display it, so the glyph count varies with the font.
	 */
	static final String CHARS = "\u00C4\u00D6\u00DC\u00E4\u00F6\u00FC\u00DF\u00E0\u00E2\u00E7\u00E9\u00E8\u00EA\u00EB\u00EE\u00EF\u00F4\u00F9\u00FB\u00FF\u0153\u00C9\u00C8\u00C0\u00C7\u00D4\u00E1\u00ED\u00F3\u00FA\u00F1\u00C1\u00CD\u00D3\u00DA\u00D1\u00A1\u00BF\u00AB\u00BB\u2019\u2026\u2013\u00A9\u00C2\u00CA\u00CB\u00CE\u00CF\u00D9\u00DB\u0152\u2018\u201C\u201D";
	/**
	 * Set once in main before any drawing; gfx installs it on every Graphics2D, so glyph shapes
	 * and metrics all come from it.
	 */
	static Font font;

	/**
	 * One frame: size w,h and offset ox,oy are written as metrics, and px,py (its place in the
	 * packed PNG) are filled in by build. Its content is the optional img drawn first, then shapes
	 * in order.
	 */
	static class Frame {
		int w, h, ox, oy, px, py;
		BufferedImage img;
		/**
		 * Each entry is {type, x, y, w, h, rgb}, with coordinates relative to the frame.
		 */
		List<int[]> shapes = new ArrayList<>();
		// shape types: 'R' rect, 'U' rounded rect, 'O' filled circle, 'G' ring (2 px)
		Frame sh(int t, int x, int y, int w, int h, int rgb) { shapes.add(new int[] {t, x, y, w, h, rgb}); return this; }
	}

	static class Sheet {
		List<Frame> frames = new ArrayList<>();
		/**
		 * anims hold flat frame,duration pairs; chars hold {char code, frame index} pairs and are
		 * filled only by fontSheet.
		 */
		List<int[]> anims = new ArrayList<>(), chars = new ArrayList<>();
		/**
		 * Returns the frame rather than the sheet so callers can chain sh onto it.
		 */
		Frame add(int w, int h, int ox, int oy) {
			Frame f = new Frame();
			f.w = w; f.h = h; f.ox = ox; f.oy = oy;
			frames.add(f);
			return f;
		}
		Sheet box(int t, int w, int h, int rgb) { add(w, h, 0, 0).sh(t, 0, 0, w, h, rgb); return this; }
		Sheet anim(int... frameDur) { anims.add(frameDur); return this; }
		/**
		 * Builds one animation over consecutive frames with equal durations, e.g. seq(0, 3, 2)
		 * gives {0,2, 1,2, 2,2}.
		 */
		Sheet seq(int first, int n, int dur) {
			int[] a = new int[n * 2];
			for (int i = 0; i < n; i++) { a[2 * i] = first + i; a[2 * i + 1] = dur; }
			return anim(a);
		}
	}

	/**
	 * Antialiasing is off for shapes and text so edges are hard, which keeps the ink bounds of
	 * glyphs exact.
	 */
	static Graphics2D gfx(BufferedImage im) {
		Graphics2D g = im.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.setFont(font);
		return g;
	}

	static void shape(Graphics2D g, int[] s) {
		g.setColor(new Color(s[5]));
		int x = s[1], y = s[2], w = s[3], h = s[4];
		switch (s[0]) {
			case 'R': g.fillRect(x, y, w, h); break;
			// The corner arc is capped at 10 and at half the shorter side: 180x24 gets 10, 24x16
			// gets 8, 60x8 gets 4.
			case 'U': int r = Math.min(10, Math.min(w, h) / 2); g.fillRoundRect(x, y, w, h, r, r); break;
			case 'O': g.fillOval(x, y, w, h); break;
			// drawOval covers w+1 pixels, so w-1 keeps the outer outline inside w; the inner one
			// starts 1 px in with w-3 and ends 1 px inside it.
			case 'G': g.drawOval(x, y, w - 1, h - 1); g.drawOval(x + 1, y + 1, w - 3, h - 3); break;
		}
	}

	// non-transparent pixel bounds {minX, minY, maxX, maxY}, null if empty
	static int[] ink(BufferedImage im) {
		// Stays null until the first pixel with non-zero alpha seeds all four bounds.
		int[] b = null;
		for (int y = 0; y < im.getHeight(); y++)
			for (int x = 0; x < im.getWidth(); x++)
				if ((im.getRGB(x, y) >>> 24) != 0) {
					if (b == null) b = new int[] {x, y, x, y};
					b[0] = Math.min(b[0], x); b[1] = Math.min(b[1], y); b[2] = Math.max(b[2], x); b[3] = Math.max(b[3], y);
				}
		return b;
	}

	// glyph drawn with its origin at (8, 8 + ascent) in a 48x48 image
	static BufferedImage glyph(char c, int rgb) {
		// The 8 px margin leaves room for ink that falls left of the pen origin or above the
		// ascent.
		BufferedImage t = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(t);
		g.setColor(new Color(rgb));
		g.drawString(String.valueOf(c), 8, 8 + g.getFontMetrics().getAscent());
		g.dispose();
		return t;
	}

	// PNG and metrics of a sheet; frames packed in rows up to 512 px wide
	static byte[][] build(Sheet s) throws IOException {
		// w starts at 1 so an empty sheet still gets a 1x1 image, since BufferedImage rejects zero
		// sizes.
		int x = 0, y = 0, rowH = 0, w = 1;
		for (Frame f : s.frames) {
			// Wraps only when the row is not empty, so a frame wider than 512 gets a row of its
			// own. Sheet 1 widths 60,120,180,180,180,180 land at x 0,60,180 on row 0; the fourth
			// would end at 540, so it starts row 1 at y 24.
			if (x > 0 && x + f.w > 512) { x = 0; y += rowH; rowH = 0; }
			f.px = x; f.py = y;
			x += f.w;
			rowH = Math.max(rowH, f.h);
			w = Math.max(w, x);
		}
		BufferedImage im = new BufferedImage(w, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(im);
		ByteArrayOutputStream mb = new ByteArrayOutputStream();
		DataOutputStream m = new DataOutputStream(mb);
		// Metrics are big-endian shorts: frame count, six values per frame, animation count, then
		// per animation its pair count and pairs, then char count and pairs.
		m.writeShort(s.frames.size());
		for (Frame f : s.frames) {
			// Translating then clipping lets shapes use frame-local coordinates and keeps them
			// from spilling into neighbouring frames.
			g.translate(f.px, f.py);
			g.setClip(0, 0, f.w, f.h);
			if (f.img != null) g.drawImage(f.img, 0, 0, null);
			for (int[] sh : f.shapes) shape(g, sh);
			g.setClip(null);
			g.translate(-f.px, -f.py);
			for (int v : new int[] {f.px, f.py, f.w, f.h, f.ox, f.oy}) m.writeShort(v);
		}
		g.dispose();
		m.writeShort(s.anims.size());
		for (int[] a : s.anims) {
			m.writeShort(a.length / 2);
			for (int v : a) m.writeShort(v);
		}
		m.writeShort(s.chars.size());
		for (int[] c : s.chars) { m.writeShort(c[0]); m.writeShort(c[1]); }
		// PNG and metrics come back as two separate pack entries.
		return new byte[][] {png(im), mb.toByteArray()};
	}

	static byte[] png(BufferedImage im) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(im, "png", b);
		return b.toByteArray();
	}

	/**
	 * Pack layout: entry count, all lengths, then all bodies in the same order, so entry i starts
	 * after the sum of earlier lengths.
	 */
	static void pack(File f, List<byte[]> entries) throws IOException {
		try (DataOutputStream o = new DataOutputStream(new FileOutputStream(f))) {
			o.writeInt(entries.size());
			for (byte[] e : entries) o.writeInt(e.length);
			for (byte[] e : entries) o.write(e);
		}
	}

	static Sheet bubbles(int k) {
		Sheet s = new Sheet();
		int c = KIND[k];
		Frame f = s.add(16, 16, 0, 0).sh('O', 0, 0, 16, 16, c);
		// Weighted 3:6:1 over 10. For 0xF0F0F0 this is 240, so the inner square is black; for
		// 0x202080 it is 41, so it is white.
		int lum = ((c >> 16 & 255) * 3 + (c >> 8 & 255) * 6 + (c & 255)) / 10;
		if (k >= 8) f.sh('R', 5, 5, 6, 6, lum > 110 ? 0x000000 : 0xFFFFFF);
		// Frames 1..3 shrink to 12, 8 and 4 px, each offset by (16-d)/2 (2, 4, 6) so they stay
		// centred on the 16 px bubble.
		for (int d = 12; d > 0; d -= 4) s.add(d, d, (16 - d) / 2, (16 - d) / 2).sh('O', 0, 0, d, d, c);
		return s.anim(0, 1000).anim(1, 2, 2, 2, 3, 2);
	}

	// launcher-like sheets: idle, act (2 frames), hidden, off (2 frames)
	static Sheet launcher(int w, int h, int t) {
		Sheet s = new Sheet();
		for (int c : new int[] {0x9098A8, 0xD0D8E8, 0xFFFFFF}) s.box(t, w, h, c);
		// A frame with no shapes and no image stays transparent, which gives the hidden state.
		s.add(w, h, 0, 0);
		s.box(t, w, h, 0x505560).box(t, w, h, 0x707580);
		return s.anim(0, 1000).anim(1, 3, 2, 3).anim(3, 1000).anim(4, 3, 5, 3);
	}

	static Sheet sheet(int id) {
		Sheet s = new Sheet();
		switch (id) {
			case 0: // loading: a dot going round
				for (int i = 0; i < 8; i++) {
					// Eight positions a quarter-pi apart on a 10 px radius; the 12 px dot's centre
					// sits at 16 plus the offset, inside the 32 px frame.
					double a = i * Math.PI / 4;
					s.add(32, 32, 0, 0).sh('O', 10 + (int) Math.round(10 * Math.cos(a)), 10 + (int) Math.round(10 * Math.sin(a)), 12, 12, 0xFFFFFF);
				}
				return s.seq(0, 8, 3);
			case 1: // menu button: appear 0..2, normal 3, selected 4/5
				s.box('U', 60, 8, 0xB8C8E8).box('U', 120, 16, 0xB8C8E8).box('U', 180, 24, 0xB8C8E8).box('U', 180, 24, 0xB8C8E8);
				s.box('U', 180, 24, 0xFFD23C).box('U', 180, 24, 0xFFA020);
				return s.anim(0, 3, 1, 3, 2, 3).anim(4, 6, 5, 6);
			case 2: // soft keys: select, (unused), next, back; odd = pressed
				for (int c : new int[] {0x30B030, 0x70F070, 0x606060, 0x909090, 0x3070E0, 0x70B0FF, 0xC03030, 0xFF7070}) s.box('U', 40, 20, c);
				return s;
			case 3:
				return bubbles(1);
			case 4: // HUD pieces
				s.box('R', 16, 24, 0x5A6478).box('R', 16, 20, 0x404858).box('U', 24, 16, 0xD0D0D0).box('U', 24, 16, 0x909090);
				for (char c = '0'; c <= '9'; c++) {
					BufferedImage t = glyph(c, 0xFFFFFF);
					int[] b = ink(t);
					// Ink larger than 7x10 is cropped from its top-left corner; smaller ink is
					// centred by (7-w)/2 and (10-h)/2.
					int w = Math.min(7, b[2] - b[0] + 1), h = Math.min(10, b[3] - b[1] + 1);
					Frame f = s.add(7, 10, 0, 0);
					f.img = new BufferedImage(7, 10, BufferedImage.TYPE_INT_ARGB);
					f.img.createGraphics().drawImage(t.getSubimage(b[0], b[1], w, h), (7 - w) / 2, (10 - h) / 2, null);
				}
				s.add(3, 10, 0, 0).sh('R', 0, 2, 3, 2, 0xFFFFFF).sh('R', 0, 7, 3, 2, 0xFFFFFF);
				return s.box('R', 8, 16, 0x707A90).box('R', 8, 4, 0xC0C0C0);
			case 5:
				return launcher(40, 40, 'O');
			case 6: // left panel: act grows to the right, over the loaded shot
				s.box('U', 24, 64, 0x8090B0);
				s.add(24, 64, 0, 0).sh('U', 0, 0, 24, 64, 0xB0C0E0);
				s.add(40, 64, 0, 0).sh('U', 0, 0, 40, 64, 0xB0C0E0);
				s.add(56, 64, 0, 0).sh('U', 0, 0, 56, 64, 0xB0C0E0);
				s.add(24, 64, 0, 0);
				s.box('U', 24, 64, 0x505560).box('U', 24, 64, 0x707580);
				// The act animation runs frames 1, 2, 3 and ends on frame 0.
				return s.anim(0, 1000).anim(1, 2, 2, 2, 3, 2, 0, 2).anim(4, 1000).anim(5, 3, 6, 3);
			case 7:
				return launcher(24, 64, 'U');
			case 8: // lever, balloon
				return s.box('U', 48, 20, 0xA08050).box('U', 48, 20, 0xE0C060).anim(0, 1000).anim(1, 1000);
			case 9:
				return s.box('O', 4, 4, 0xFFFFFF);
			case 10: // sparkle
				// Diameters 6 and 4 are circles, 2 and 1 squares, all centred on (16, 16).
				for (int d : new int[] {6, 4, 2, 1}) s.add(32, 32, 0, 0).sh(d > 2 ? 'O' : 'R', 16 - d / 2, 16 - d / 2, d, d, 0xFFFFA0);
				return s.seq(0, 4, 3);
			case 11: // pop ring, centred on a 16 px cell
				// Diameters 16, 20, 24 get offsets 0, -2, -4, so every ring stays centred on the
				// 16 px cell.
				for (int d = 16; d <= 24; d += 4) s.add(d, d, (16 - d) / 2, (16 - d) / 2).sh('G', 0, 0, d, d, 0xFFFFFF);
				return s.seq(0, 3, 2);
			case 12:
				for (int c : new int[] {0xFFE040, 0xFFC020, 0xFFA000, 0x40E0FF, 0x20B0FF, 0x2080FF}) s.box('U', 32, 12, c);
				// Two three-frame loops, one over each colour triple.
				return s.seq(0, 3, 3).seq(3, 3, 3);
			case 13: // box border 0..7, fill 8, stars 9..11, buttons 12..17
				for (int i = 0; i < 8; i++) s.box('R', 8, 8, 0xC8D0E8);
				s.box('R', 8, 8, 0x202C48);
				// Frames 9, 10, 11 carry 3, 2 and 1 squares spaced 24 px apart.
				for (int n = 3; n > 0; n--) {
					Frame f = s.add(72, 24, 0, 0);
					for (int i = 0; i < n; i++) f.sh('R', 4 + 24 * i, 4, 16, 16, 0xFFD800);
				}
				for (int c : new int[] {0xE08020, 0xFFC060, 0x30A030, 0x70F070, 0x3060D0, 0x70A0FF}) s.box('U', 40, 40, c);
				return s;
			case 14: case 15: case 16: // results titles: won, hint, lost
				return s.box('U', 200, 32, 0x30B040).box('U', 200, 20, 0x808080).box('U', 200, 32, 0xD03030);
			case 17: // gallery: locked, locked selected, 0..3 stars, the same selected
				s.box('U', 64, 64, 0x606060).box('U', 64, 64, 0xA0A0A0);
				for (int c : new int[] {0x3050A0, 0x5090FF})
					for (int n = 0; n < 4; n++) {
						Frame f = s.add(64, 64, 0, 0).sh('U', 0, 0, 64, 64, c);
						// For each colour, frames with 0 to 3 squares, giving frames 2..5 and
						// 6..9.
						for (int i = 0; i < n; i++) f.sh('R', 6 + 20 * i, 46, 12, 12, 0xFFE040);
					}
				return s;
			default: // 18 briefing header
				return s.box('U', 256, 32, 0x305090).anim(0, 1000);
		}
	}

	static Sheet fontSheet() {
		StringBuilder cs = new StringBuilder();
		for (char c = 32; c < 127; c++) cs.append(c);
		for (char c : CHARS.toCharArray()) if (font.canDisplay(c)) cs.append(c);
		BufferedImage[] g = new BufferedImage[cs.length()];
		// top and bot gather the union of ink rows over all glyphs into one shared line box; top
		// starts above any possible row.
		int top = 99, bot = 0;
		for (int i = 0; i < g.length; i++) {
			g[i] = glyph(cs.charAt(i), 0xFFFFFF);
			int[] b = ink(g[i]);
			if (b != null) { top = Math.min(top, b[1]); bot = Math.max(bot, b[3]); }
		}
		int lh = bot - top + 1;
		// Metrics come from a fresh Graphics2D with the same font, so advances match the drawn
		// glyphs.
		FontMetrics fm = gfx(g[0]).getFontMetrics();
		Sheet s = new Sheet();
		for (int i = 0; i < g.length; i++) {
			char c = cs.charAt(i);
			int[] b = ink(g[i]);
			// A glyph with no ink, such as the space, gets width lh/3 and no offset.
			int ox = 0, w = lh / 3;
			if (b != null) {
				// ox counts ink pixels left of the pen origin at x 8, pulling them into the frame.
				ox = Math.max(0, 8 - b[0]);
				// Width is the advance or the ink extent plus 1 px spacing, whichever is larger:
				// ink from 9 to 14 with advance 7 gives max(7, 8) = 8.
				w = Math.max(fm.charWidth(c), ox + b[2] - 8 + 2);
			}
			s.add(w, lh, 0, 0).img = g[i].getSubimage(8 - ox, top, w, lh);
			// Frame index equals the position in cs, so char codes map directly to frames.
			s.chars.add(new int[] {c, i});
		}
		return s;
	}

	public static void main(String[] args) throws Exception {
		// Headless mode lets the AWT imaging calls run without a display.
		System.setProperty("java.awt.headless", "true");
		File dir = new File(args[0]), ttf = new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf");
		// Falls back to the logical SansSerif face when the file is absent, so font output depends
		// on the machine.
		font = ttf.exists() ? Font.createFont(Font.TRUETYPE_FONT, ttf).deriveFont(12f) : new Font("SansSerif", Font.PLAIN, 12);

		List<byte[]> p = new ArrayList<>();
		// Each sheet adds two entries, giving PNG at 2*id and metrics at 2*id+1.
		for (int id = 0; id <= 18; id++) p.addAll(Arrays.asList(build(sheet(id))));
		pack(new File(dir, "0"), p);

		p = new ArrayList<>();
		// Only PNGs are kept: every bubble sheet has the same frame sizes and packing, so the
		// metrics already stored for sheet 3 fit all 18.
		for (int k = 0; k < 18; k++) p.add(build(bubbles(k))[0]);
		pack(new File(dir, "2"), p);

		p = new ArrayList<>();
		// ARGB keeps the rounded corners transparent; the two later images use RGB and have no
		// alpha.
		BufferedImage im = new BufferedImage(160, 80, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = gfx(im);
		g.setColor(new Color(0xF08020));
		g.fillRoundRect(0, 0, 160, 80, 24, 24);
		p.add(png(im));
		im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		g = gfx(im);
		g.setColor(new Color(0x1E3C64));
		g.fillRect(0, 0, 320, 240);
		for (int i = 0; i < 3; i++) { g.setColor(new Color(KIND[i])); g.fillOval(70 + 60 * i, 90, 60, 60); }
		p.add(png(im));
		im = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		g = gfx(im);
		g.setColor(new Color(0x1A2A4A));
		g.fillRect(0, 0, 320, 120);
		g.setColor(new Color(0x10203A));
		g.fillRect(0, 120, 320, 120);
		p.add(png(im));
		pack(new File(dir, "3"), p);

		// The font pack holds the sheet PNG and its metrics, including the char table.
		pack(new File(dir, "4"), Arrays.asList(build(fontSheet())));
	}
}
