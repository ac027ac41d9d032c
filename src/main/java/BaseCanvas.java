/*
 * Runs a fixed-rate game loop on a Canvas and gives the game static services for input, resource
 * packs, big-endian byte packing, fixed-point maths and random numbers. run() calls initResources
 * once. Each frame then copies the input gathered by the event callbacks into per-frame state,
 * calls renderFrame to draw into an off-screen buffer through screenGraphics, repaints, and clears
 * that frame's one-shot presses. Event handlers and the loop thread share input state under
 * inputLock. Setting currentState to -1 ends the loop and destroys the MIDlet, and showing the
 * canvas again after a hide adds a wait before frames resume.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class BaseCanvas extends Canvas implements Runnable
{
  public static BaseCanvas instance = null;
  /**
   * Kept only when the constructor receives a MIDlet; run() calls notifyDestroyed on it when the
   * loop ends and skips that while it is null.
   */
  public static MIDlet midlet = null;
  /**
   * Graphics of the off-screen buffer: renderFrame draws here and paint copies the buffer to the
   * screen.
   */
  public static Graphics screenGraphics = null;
  /**
   * -1 stops the frame loop; it is volatile because another thread, such as destroyApp, sets it
   * while run() polls it.
   */
  public static volatile int currentState = 0;
  public static int pointerX = 0;
  public static int pointerY = 0;

  /**
   * Logical screen size: the constructor creates the buffer at this size, so set it before
   * construction; pointer coordinates are scaled to it.
   */
  private static int screenWidth = 320;
  private static int screenHeight = 240;
  /**
   * Milliseconds per frame, 33 at the default 30 fps by integer division.
   */
  private static int frameDelay = 1000 / 30;
  private static int pauseDelay = 0;
  private static boolean soundEnabled = false;
  private static final Random random = new Random();
  private Image buffer = null;
  /**
   * Tells the first showNotify from later ones, so only a return from a hide schedules the resume
   * wait.
   */
  private boolean shownBefore = false;
  private volatile boolean resumePending = false;
  private volatile boolean hidden = false;

  // keys: virtual keys 1..19; events go to pending*, copied at the start of a frame
  private static final int KEY_COUNT = 20;
  /**
   * Guards the bindings and every pending field, which the event thread writes and beginFrameInput
   * reads.
   */
  private static final Object inputLock = new Object();
  /**
   * Parallel arrays with one slot per binding; bindKey swaps in new copies whole under the lock.
   */
  private static int[] bindCodes = new int[0];
  private static int[] bindKeys = new int[0];
  private static boolean[] bindActions = new boolean[0];
  /**
   * Held state survives between frames, but the pressed flags are cleared once copied, so a press
   * and release within one frame is still seen once by isKeyTriggered.
   */
  private static final boolean[] pendingDown = new boolean[KEY_COUNT];
  private static final boolean[] pendingPressed = new boolean[KEY_COUNT];
  private static final boolean[] keyDown = new boolean[KEY_COUNT];
  private static final boolean[] keyPressedNow = new boolean[KEY_COUNT];
  private static boolean pendingAnyKey = false;
  private static boolean anyKey = false;

  // pointer, same scheme
  private static boolean pendingPointerDown = false;
  private static boolean pendingPointerPressed = false;
  private static boolean pendingPointerReleased = false;
  private static int pendingX = 0, pendingY = 0, pendingPressX = 0, pendingPressY = 0, pendingReleaseX = 0, pendingReleaseY = 0;
  private static boolean pointerDown = false;
  private static boolean pointerPressedNow = false;
  private static boolean pointerReleasedNow = false;
  private static int pressX = 0, pressY = 0, releaseX = 0, releaseY = 0;

  // packs: name -> byte[][] entries
  private static final Hashtable packCache = new Hashtable();
  private static byte[][] packEntries = null;
  private static DataInputStream entryStream = null;

  // sine table, 8 bits of fraction, one entry per degree
  private static final int[] SIN = new int[360];
  static {
    for (int i = 0; i < 360; i++) {
      // Rounds to nearest: SIN[90] is 256, SIN[30] is 128 and SIN[270] is -256.
      SIN[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 256.0 + 0.5);
    }
  }

  public BaseCanvas(Object midlet, Object display){
    setFullScreenMode(true);
    instance = this;
    if (midlet instanceof MIDlet) {
      BaseCanvas.midlet = (MIDlet) midlet;
    }
    // The buffer size is fixed here; later setScreenWidth or setScreenHeight calls do not resize
    // it.
    buffer = Image.createImage(screenWidth, screenHeight);
    screenGraphics = buffer.getGraphics();
  }

  // --- hooks ---
  public void initResources() {}
  public void renderFrame() {}
  public void updateLogic() {}
  public void onHide() {}

  protected void showNotify() {
    hidden = false;
    if (shownBefore) {
      resumePending = true;
    }
    shownBefore = true;
  }

  protected void hideNotify() {
    hidden = true;
    onHide();
  }

  protected void paint(Graphics g) {
    if (buffer != null) {
      g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  // --- frame loop ---
  public void run() {
    // A failing initResources is printed and the loop still starts.
    try {
      initResources();
    } catch (Throwable e) {
      e.printStackTrace();
    }
    while (currentState != -1) {
      long start = System.currentTimeMillis();
      try {
        // After a return from hiding, waits pauseDelay in 20 ms steps so an exit request still
        // ends it early, then restarts the frame timer and runs updateLogic once; the loop calls
        // updateLogic nowhere else.
        if (resumePending) {
          resumePending = false;
          long until = System.currentTimeMillis() + pauseDelay;
          while ((currentState != -1) && (System.currentTimeMillis() < until)) {
            Thread.sleep(20);
          }
          start = System.currentTimeMillis();
          if (currentState != -1) {
            updateLogic();
          }
        }
        // While hidden no input is read and nothing is drawn; continue skips the frame-rate sleep
        // below, and the +1 keeps a 1 ms sleep even when frameDelay is 0.
        if (hidden) {
          Thread.sleep(frameDelay + 1);
          continue;
        }
        // Input is latched before renderFrame, and endFrameInput runs only after serviceRepaints
        // has painted, so one-shot presses last exactly one frame.
        beginFrameInput();
        renderFrame();
        repaint();
        serviceRepaints();
        endFrameInput();
      } catch (Throwable e) {
        e.printStackTrace();
      }
      // Sleeps what is left of the frame budget: with frameDelay 33 and 20 ms of work it sleeps 13
      // ms, and an overrun only yields.
      long rest = frameDelay - (System.currentTimeMillis() - start);
      try {
        if (rest > 0) {
          Thread.sleep(rest);
        } else {
          Thread.yield();
        }
      } catch (InterruptedException e) {}
    }
    if (midlet != null) {
      midlet.notifyDestroyed();
    }
  }

  private static void beginFrameInput() {
    synchronized (inputLock) {
      for (int k = 0; k < KEY_COUNT; k++) {
        keyDown[k] = pendingDown[k];
        keyPressedNow[k] = pendingPressed[k];
        pendingPressed[k] = false;
      }
      anyKey = pendingAnyKey;
      pendingAnyKey = false;
      pointerDown = pendingPointerDown;
      pointerPressedNow = pendingPointerPressed;
      pointerReleasedNow = pendingPointerReleased;
      pendingPointerPressed = false;
      pendingPointerReleased = false;
      pressX = pendingPressX;
      pressY = pendingPressY;
      releaseX = pendingReleaseX;
      releaseY = pendingReleaseY;
      pointerX = pendingX;
      // pointerX and pointerY become the latest press, drag or release position.
      pointerY = pendingY;
    }
  }

  // this frame's presses and releases are used up
  private static void endFrameInput() {
    // This also keeps updateLogic, which runs before the next beginFrameInput, from seeing the
    // previous frame's presses.
    synchronized (inputLock) {
      for (int k = 0; k < KEY_COUNT; k++) {
        keyPressedNow[k] = false;
      }
      anyKey = false;
      pointerPressedNow = false;
      pointerReleasedNow = false;
    }
  }

  public static void setFrameRate(int fps) {
    // 60 fps gives 16 ms; 0, a negative rate or one above 1000 gives 0, which runs frames back to
    // back with a yield.
    frameDelay = (fps > 0) ? 1000 / fps : 0;
  }

  public static void setPauseDelay(int ms) {
    pauseDelay = ms;
  }

  public static void setScreenWidth(int w) {
    screenWidth = w;
  }

  public static void setScreenHeight(int h) {
    screenHeight = h;
  }

  public static int getScreenMode() {
    // 1 when the logical size is at least 320 by 240, otherwise 0; the defaults give 1.
    return ((screenWidth >= 320) && (screenHeight >= 240)) ? 1 : 0;
  }

  // --- keys ---
  public static void resetKeyMap() {
    synchronized (inputLock) {
      bindCodes = new int[0];
      bindKeys = new int[0];
      bindActions = new boolean[0];
    }
  }

  /**
   * Appends one binding; with gameAction true, keyCode is compared with getGameAction's result
   * instead of the raw code. Duplicates are kept and each matching binding fires, so one physical
   * key can drive several virtual keys.
   */
  public static void bindKey(boolean gameAction, int keyCode, int key) {
    synchronized (inputLock) {
      int n = bindCodes.length;
      int[] codes = new int[n + 1];
      int[] keys = new int[n + 1];
      boolean[] actions = new boolean[n + 1];
      System.arraycopy(bindCodes, 0, codes, 0, n);
      System.arraycopy(bindKeys, 0, keys, 0, n);
      System.arraycopy(bindActions, 0, actions, 0, n);
      codes[n] = keyCode;
      keys[n] = key;
      actions[n] = gameAction;
      bindCodes = codes;
      bindKeys = keys;
      bindActions = actions;
    }
  }

  private void keyEvent(int keyCode, boolean down) {
    int action = 0;
    try {
      // getGameAction throws for a code the device does not map; action then stays 0, which never
      // matches a game-action binding.
      action = getGameAction(keyCode);
    } catch (Exception e) {}
    synchronized (inputLock) {
      if (down) {
        // Every key press counts for isAnyKeyPressed, bound or not; releases do not.
        pendingAnyKey = true;
      }
      for (int i = 0; i < bindCodes.length; i++) {
        int k = bindKeys[i];
        boolean match = bindActions[i] ? ((action != 0) && (action == bindCodes[i])) : (keyCode == bindCodes[i]);
        if (!match || (k < 0) || (k >= KEY_COUNT)) {
          continue;
        }
        pendingDown[k] = down;
        if (down) {
          pendingPressed[k] = true;
        }
      }
    }
  }

  public void keyPressed(int keyCode) {
    keyEvent(keyCode, true);
  }

  public void keyRepeated(int keyCode) {
    // Repeats set the pressed flag again, so isKeyTriggered fires on each repeat.
    keyEvent(keyCode, true);
  }

  public void keyReleased(int keyCode) {
    keyEvent(keyCode, false);
  }

  public static boolean isKeyDown(int k) {
    return (k >= 0) && (k < KEY_COUNT) && keyDown[k];
  }

  public static boolean isKeyTriggered(int k) {
    return (k >= 0) && (k < KEY_COUNT) && keyPressedNow[k];
  }

  /**
   * Fixed virtual keys 1 up, 2 down, 3 left, 4 right, 5 fire, read without a range check.
   */
  public static boolean isUpHeld() { return keyDown[1]; }
  public static boolean isDownHeld() { return keyDown[2]; }
  public static boolean isLeftHeld() { return keyDown[3]; }
  public static boolean isRightHeld() { return keyDown[4]; }
  public static boolean isFireHeld() { return keyDown[5]; }
  public static boolean isUpPressed() { return keyPressedNow[1]; }
  public static boolean isDownPressed() { return keyPressedNow[2]; }
  public static boolean isLeftPressed() { return keyPressedNow[3]; }
  public static boolean isRightPressed() { return keyPressedNow[4]; }
  public static boolean isFirePressed() { return keyPressedNow[5]; }
  public static boolean isAnyKeyPressed() { return anyKey; }

  /**
   * Clears pending and latched key state, so a key held across the call reads as up until it is
   * pressed again.
   */
  public static void resetKeys() {
    synchronized (inputLock) {
      for (int k = 0; k < KEY_COUNT; k++) {
        keyDown[k] = false;
        keyPressedNow[k] = false;
        pendingDown[k] = false;
        pendingPressed[k] = false;
      }
      anyKey = false;
      pendingAnyKey = false;
    }
  }

  // --- pointer ---
  private int scaleX(int x) {
    int w = getWidth();
    // Maps a device x to the logical width: on a 640-pixel-wide canvas with screenWidth 320, 100
    // becomes 50; a zero or equal width leaves x as it is.
    return ((w > 0) && (w != screenWidth)) ? x * screenWidth / w : x;
  }

  private int scaleY(int y) {
    int h = getHeight();
    return ((h > 0) && (h != screenHeight)) ? y * screenHeight / h : y;
  }

  public void pointerPressed(int x, int y) {
    x = scaleX(x);
    y = scaleY(y);
    synchronized (inputLock) {
      pendingPointerDown = true;
      pendingPointerPressed = true;
      pendingPressX = pendingX = x;
      pendingPressY = pendingY = y;
    }
  }

  public void pointerDragged(int x, int y) {
    x = scaleX(x);
    y = scaleY(y);
    synchronized (inputLock) {
      pendingX = x;
      pendingY = y;
    }
  }

  public void pointerReleased(int x, int y) {
    x = scaleX(x);
    y = scaleY(y);
    synchronized (inputLock) {
      pendingPointerDown = false;
      pendingPointerReleased = true;
      // A pointer release counts as an any-key press; a press does not.
      pendingAnyKey = true;
      pendingReleaseX = pendingX = x;
      pendingReleaseY = pendingY = y;
    }
  }

  private static boolean inRect(int px, int py, int x, int y, int w, int h) {
    // Half-open: x 10 with w 20 covers 10 to 29.
    return (px >= x) && (py >= y) && (px < x + w) && (py < y + h);
  }

  public static boolean pointerPressedIn(int x, int y, int w, int h) {
    // Press and release positions are kept apart, so a tap whose press and release both arrive
    // between two frames passes both pointerPressedIn and pointerReleasedIn in the next frame.
    return pointerPressedNow && inRect(pressX, pressY, x, y, w, h);
  }

  public static boolean pointerReleasedIn(int x, int y, int w, int h) {
    return pointerReleasedNow && inRect(releaseX, releaseY, x, y, w, h);
  }

  public static boolean pointerInside(int x, int y, int w, int h) {
    return pointerDown && inRect(pointerX, pointerY, x, y, w, h);
  }

  public static void resetPointer() {
    synchronized (inputLock) {
      pointerDown = false;
      pointerPressedNow = false;
      pointerReleasedNow = false;
      pendingPointerDown = false;
      pendingPointerPressed = false;
      pendingPointerReleased = false;
    }
  }

  // --- packs: int count, count x int size, then the entries ---
  private static byte[][] readPack(String name) {
    InputStream in = BaseCanvas.class.getResourceAsStream(name);
    if (in == null) {
      throw new RuntimeException("Pack not found: " + name);
    }
    DataInputStream dis = new DataInputStream(in);
    try {
      // All sizes come first, then every body in order. A short file raises an IOException,
      // rethrown as a RuntimeException.
      int count = dis.readInt();
      byte[][] entries = new byte[count][];
      for (int i = 0; i < count; i++) {
        entries[i] = new byte[dis.readInt()];
      }
      for (int i = 0; i < count; i++) {
        dis.readFully(entries[i]);
      }
      return entries;
    } catch (IOException e) {
      throw new RuntimeException("Pack " + name + ": " + e);
    } finally {
      try {
        dis.close();
      } catch (IOException e) {}
    }
  }

  public static void loadPackage(String name) {
    // Reads and caches a pack once; later calls with the same name do nothing, and nothing here
    // removes cached packs.
    if (packCache.get(name) == null) {
      packCache.put(name, readPack(name));
    }
  }

  public static void openPack(String name) {
    byte[][] entries = (byte[][]) packCache.get(name);
    // Without an earlier loadPackage the pack is read again on every call and not cached.
    packEntries = (entries != null) ? entries : readPack(name);
  }

  public static byte[] readEntry(int i) {
    if (packEntries == null) {
      throw new RuntimeException("readEntry(" + i + "): no pack open");
    }
    // Returns the cached array itself, not a copy; an index outside the pack throws
    // ArrayIndexOutOfBoundsException.
    return packEntries[i];
  }

  // the opened entry stays readable until the next openEntry
  public static void openEntry(int i) {
    // readInt and readBytes read from this stream, so one of them called before any openEntry
    // throws NullPointerException.
    entryStream = new DataInputStream(new ByteArrayInputStream(readEntry(i)));
  }

  public static int readInt() {
    try {
      return entryStream.readInt();
    } catch (IOException e) {
      // Reading past the entry's end raises EOFException, rethrown here.
      throw new RuntimeException("readInt: " + e);
    }
  }

  public static byte[] readBytes(int n) {
    byte[] b = new byte[n];
    try {
      entryStream.readFully(b);
    } catch (IOException e) {
      throw new RuntimeException("readBytes: " + e);
    }
    return b;
  }

  public static void closePack() {
    // Drops only the open-pack reference: cached packs and the open entry stream stay usable.
    packEntries = null;
  }

  // --- bytes (big-endian) ---
  public static void writeByte(byte[] buf, int off, byte v) {
    buf[off] = v;
  }

  public static byte readByte(byte[] buf, int off) {
    return buf[off];
  }

  public static void writeInt(byte[] buf, int off, int v) {
    // 0x01020304 becomes bytes 1, 2, 3, 4 at off to off + 3.
    buf[off] = (byte) (v >> 24);
    buf[off + 1] = (byte) (v >> 16);
    buf[off + 2] = (byte) (v >> 8);
    buf[off + 3] = (byte) v;
  }

  public static int readInt(byte[] buf, int off) {
    // Masking with 0xFF stops sign extension: bytes FF FF FF FE read back as -2.
    return ((buf[off] & 0xFF) << 24) | ((buf[off + 1] & 0xFF) << 16) | ((buf[off + 2] & 0xFF) << 8) | (buf[off + 3] & 0xFF);
  }

  // --- maths: fixed point, 8 bits of fraction ---
  public static int toFixed(int px) {
    // 256 units per pixel: 3 becomes 768.
    return px << 8;
  }

  public static int toPixels(int fx) {
    // The arithmetic shift floors: 384 gives 1 and -128 gives -1.
    return fx >> 8;
  }

  public static int angleIndex(int degrees) {
    // Java's % keeps the sign, so -30 stays -30 and is moved to 330; 450 gives 90.
    int i = degrees % 360;
    return (i < 0) ? i + 360 : i;
  }

  public static int sinOf(int i) {
    return SIN[angleIndex(i)];
  }

  public static int cosOf(int i) {
    // cosOf(0) reads SIN[90], 256.
    return SIN[angleIndex(i + 90)];
  }

  public static int randomRange(int min, int max) {
    // Half-open: randomRange(3, 7) returns 3 to 6, and an empty or reversed range returns min.
    if (max <= min) {
      return min;
    }
    return min + random.nextInt(max - min);
  }

  // --- misc ---
  public static void setSoundEnabled(boolean on) {
    soundEnabled = on;
  }

  public static boolean isSoundEnabled() {
    return soundEnabled;
  }

  public static void check(boolean cond, String msg) {
    if (!cond) {
      // Only prints; execution goes on.
      System.out.println(msg);
    }
  }

  public static void debugLog(String msg) {
    System.out.println(msg);
  }
}
