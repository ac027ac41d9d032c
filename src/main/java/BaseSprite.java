import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/////////////////////////////////////////////////////////////////////////////
// BaseSprite: позиция, sheet и проигрывание его анимаций.
// Статические помощники: рисование рядов/рамок из кадров и звук.
/////////////////////////////////////////////////////////////////////////////
public class BaseSprite {

	public int					posX;
	public int					posY;

	private SpriteSheet			sheet;
	private int					animId		= -1;	// -1: none, hidden
	private int					animStep	= 0;	// step within the animation
	private int					animTicks	= 0;	// ticks spent on the step
	private int					loopsLeft	= 0;	// -1: forever
	private boolean				animDone	= true;

	public BaseSprite() {
	}

	public void setSheet(SpriteSheet s) {
		sheet = s;
	}

	public SpriteSheet getSheet() {
		return sheet;
	}

	public void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	// --- Анимация ---

	/** Plays animation anim forever from its first frame (-1: none, hidden). */
	public void setAnimation(int anim) {
		resetTo(anim, -1);
	}

	/** Plays animation anim `loops` times (-1 forever) from its first frame. */
	public void resetTo(int anim, int loops) {
		animId = anim < 0 ? -1 : anim;
		animStep = 0;
		animTicks = 0;
		loopsLeft = loops < 0 ? -1 : loops;
		animDone = animId < 0 || loops == 0;
	}

	public int getAnimationId() {
		return animId;
	}

	public int getAnimationFrame() {
		return animStep;
	}

	/** A finite animation has played all its loops; true with no animation. */
	public boolean isAnimDone() {
		return animDone;
	}

	public boolean isHidden() {
		return animId < 0;
	}

	/** One tick of the animation. */
	public void updateSprite() {
		if (animDone || animId < 0 || sheet == null)
			return;
		int len = sheet.animLength(animId);
		if (len <= 0)
			return;
		if (++animTicks < sheet.animDuration(animId, animStep))
			return;
		animTicks = 0;
		if (++animStep < len)
			return;
		if (loopsLeft < 0) {
			animStep = 0;
		} else if (--loopsLeft > 0) {
			animStep = 0;
		} else {
			animStep = len - 1; // stays on its last frame
			animDone = true;
		}
	}

	/** Draws the current animation frame at posX, posY on the screen buffer. */
	public void renderSprite() {
		if (sheet == null || animId < 0)
			return;
		Graphics g = BaseCanvas.screenGraphics;
		if (g == null)
			return;
		sheet.drawFrame(g, animId, animStep, posX, posY, 0);
	}

	/** No animation, counters cleared; sheet and position stay. */
	public void resetSprite() {
		animId = -1;
		animStep = 0;
		animTicks = 0;
		loopsLeft = 0;
		animDone = true;
	}

	// --- Рисование из кадров ---

	/** Tiles frame f over the rectangle x, y, w, h (clipped to it). */
	private static void fillFrame(Graphics g, SpriteSheet sheet, int f, int x, int y, int w, int h) {
		int fw = sheet.getFrameWidth(f);
		int fh = sheet.getFrameHeight(f);
		if (w <= 0 || h <= 0 || fw <= 0 || fh <= 0)
			return;
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		for (int ty = y; ty < y + h; ty += fh)
			for (int tx = x; tx < x + w; tx += fw)
				sheet.drawFrame(g, f, tx, ty, 0);
		g.setClip(cx, cy, cw, ch);
	}

	/** A row of frames: first at x1, middle repeated, last ending at x2. */
	public static void drawTile(Graphics g, SpriteSheet sheet, int x1, int y, int x2, int first, int middle, int last, boolean flag) {
		if (sheet == null)
			return;
		int wFirst = sheet.getFrameWidth(first);
		int wLast = sheet.getFrameWidth(last);
		int midX = x1 + wFirst;
		fillFrame(g, sheet, middle, midX, y, x2 - wLast - midX, sheet.getFrameHeight(middle));
		sheet.drawFrame(g, first, x1, y, 0);
		sheet.drawFrame(g, last, x2 - wLast, y, 0);
	}

	/** A column of frames: first at y1, middle repeated, last ending at y2. */
	public static void drawTileMirror(Graphics g, SpriteSheet sheet, int x, int y1, int y2, int first, int middle, int last, boolean flag) {
		if (sheet == null)
			return;
		int hFirst = sheet.getFrameHeight(first);
		int hLast = sheet.getFrameHeight(last);
		int midY = y1 + hFirst;
		fillFrame(g, sheet, middle, x, midY, sheet.getFrameWidth(middle), y2 - hLast - midY);
		sheet.drawFrame(g, first, x, y1, 0);
		sheet.drawFrame(g, last, x, y2 - hLast, 0);
	}

	/** A box from x1, y1 to x2, y2: interior tiled with fill, edges tiled, corners. */
	public static void drawFrameBox(Graphics g, SpriteSheet sheet, int x1, int y1, int x2, int y2, int fill,
			int tl, int t, int tr, int l, int r, int bl, int b, int br) {
		if (sheet == null)
			return;
		int wl = sheet.getFrameWidth(l);
		int wr = sheet.getFrameWidth(r);
		int ht = sheet.getFrameHeight(t);
		int hb = sheet.getFrameHeight(b);
		// interior
		fillFrame(g, sheet, fill, x1 + wl, y1 + ht, x2 - wr - (x1 + wl), y2 - hb - (y1 + ht));
		// edges and corners
		drawTile(g, sheet, x1, y1, x2, tl, t, tr, false);
		drawTile(g, sheet, x1, y2 - hb, x2, bl, b, br, false);
		fillFrame(g, sheet, l, x1, y1 + sheet.getFrameHeight(tl), wl,
				y2 - sheet.getFrameHeight(bl) - (y1 + sheet.getFrameHeight(tl)));
		fillFrame(g, sheet, r, x2 - wr, y1 + sheet.getFrameHeight(tr), wr,
				y2 - sheet.getFrameHeight(br) - (y1 + sheet.getFrameHeight(tr)));
	}

	// --- Звук ---

	private static Player[]		channels;
	private static byte[][]		sounds		= new byte[0][];

	public static void initChannels(int n) {
		releaseSounds();
		channels = new Player[n];
	}

	/** Keeps the bytes of entry i of pack as sound i. */
	public static void loadSound(String pack, int i) {
		BaseCanvas.openPack(pack);
		byte[] data = BaseCanvas.readEntry(i);
		BaseCanvas.closePack();
		if (i >= sounds.length) {
			byte[][] grown = new byte[i + 1][];
			System.arraycopy(sounds, 0, grown, 0, sounds.length);
			sounds = grown;
		}
		sounds[i] = data;
	}

	/** loop: 0 forever, n > 0 that many times. Nothing while sound is off. */
	public static void playSound(int channel, int id, int loop, int volume, int priority) {
		if (!BaseCanvas.isSoundEnabled())
			return;
		if (channels == null || channel < 0 || channel >= channels.length)
			return;
		if (id < 0 || id >= sounds.length || sounds[id] == null)
			return;
		closeChannel(channel);
		Player p = null;
		try {
			p = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/x-wav");
			p.realize();
			p.prefetch();
			p.setLoopCount(loop == 0 ? -1 : loop);
			VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
			if (vc != null)
				vc.setLevel(volume);
			channels[channel] = p;
			p.start();
		} catch (Throwable e) {
			BaseCanvas.debugLog("playSound " + id + ": " + e);
			channels[channel] = null;
			if (p != null) {
				try {
					p.close();
				} catch (Throwable e2) {
				}
			}
		}
	}

	public static boolean isPlaying(int channel) {
		if (channels == null || channel < 0 || channel >= channels.length || channels[channel] == null)
			return false;
		return channels[channel].getState() == Player.STARTED;
	}

	private static void closeChannel(int channel) {
		Player p = channels[channel];
		channels[channel] = null;
		if (p == null)
			return;
		try {
			if (p.getState() == Player.STARTED)
				p.stop();
		} catch (Throwable e) {
			BaseCanvas.debugLog("stopSound: " + e);
		}
		try {
			p.close();
		} catch (Throwable e) {
			BaseCanvas.debugLog("closeSound: " + e);
		}
	}

	/** Stops every channel. */
	public static void stopSound() {
		if (channels == null)
			return;
		for (int i = 0; i < channels.length; i++)
			closeChannel(i);
	}

	/** Per frame: closes the players that have ended. */
	public static void updateSounds() {
		if (channels == null)
			return;
		for (int i = 0; i < channels.length; i++) {
			Player p = channels[i];
			if (p != null && p.getState() != Player.STARTED)
				closeChannel(i);
		}
	}

	/** Closes every player (the loaded sounds stay). */
	public static void releaseSounds() {
		stopSound();
	}
}
