/*
 * Static helpers shared across the game: screen clipping, console error logging, resource and
 * packed image loading, bitmap fonts, blinking text, a scrolling popup text box, loading of a
 * string table, random numbers and small integer math. Fonts live in a static SpriteSheet array;
 * loadFont must fill a slot before any draw or height call uses that index, and setFontIndex picks
 * the slot that drawText, wrapText and similar calls use. The popup runs in order: showPopup wraps
 * and measures the text and stores the box, updatePopup is called each frame to scroll it, and
 * drawPopup or drawPopupIcon clip to the box and draw it. loadTexts fills the texts array that
 * getText reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {

    /**
     * Read once from BaseCanvas when the class initializes.
     */
    public static int screenMode = BaseCanvas.getScreenMode();

    private static long lastFrameTime = 0;
    /**
     * Shared scratch buffer reused by replaceText; StringBuffer.toString returns a new String, so
     * later calls do not change results already returned.
     */
    public static StringBuffer textBuffer = new StringBuffer(200);

    /**
     * Font slots indexed by font id; loadFont allocates a one-element array, so index 0 is the
     * only slot it can store.
     */
    private static SpriteSheet[] fonts;
    /**
     * Slot used by drawText, drawTextEx, wrapText, getCurrentFontHeight and getCurrentFontLines;
     * showPopup and both popup draw methods force it to 0.
     */
    private static int fontIndex = 0;

    /**
     * Number of drawBlinkText calls since the last visibility toggle; blinkPeriod is the number of
     * calls between toggles.
     */
    public static int blinkCounter = 0;
    public static int anchorY = 0;
    public static int anchorX = 0;
    public static int blinkPeriod = 0;
    public static boolean blinkVisible = true;

    /**
     * Popup state: textActive gates updatePopup and the draw methods, textHeight is the wrapped
     * text's height, textScrollY is the y of the text's top, and hitCount counts updatePopup calls
     * since the last scroll step.
     */
    private static boolean textActive = false;
    private static String currentText = null;
    private static int textHeight = 0;
    private static int textScrollY = 0;
    private static int hitCount = 0;

    // Попап
    private static int popupX    = 0;
    private static int popupY    = 0;
    private static int popupWidth = 0;
    private static int popupHeight= 0;
    /**
     * -1 means the next updatePopup call only records the time; scrolling can begin once more than
     * 2000 ms have passed since that recorded time.
     */
    private static long lastBlinkTime;

    public static String[] texts;
    /**
     * End offset of each string inside the decoded text blob, filled by loadTexts.
     */
    private static short[]  textOffsets;
    /**
     * Read cursor into the raw text file, advanced by readShort and by loadTexts.
     */
    private static int      readPos = 0;
    public static boolean   enabled=true;

    /**
     * Sets the clip, then intersects it with the 320x240 screen so it never extends past it, e.g.
     * (300, 0, 50, 50) becomes (300, 0, 20, 50).
     */
    public static final void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
        g.clipRect(0, 0, 320, 240);
    }

    /**
     * A square canvas counts as landscape.
     */
    public static final boolean isLandscape(Canvas c) {
        return c.getWidth() >= c.getHeight();
    }

    public static final void logError(String method, String msg, Throwable e) {
        System.out.println("-------------------------------------------------");
        System.out.println(new StringBuffer().append("-> Function ").append(method).toString());
        System.out.println(new StringBuffer().append("-> Message: ").append(msg).toString());
        if (e != null) {
            System.out.println("--> Exception: ");
            e.printStackTrace();
        }
        System.out.println("-------------------------------------------------");
    }
    // --- Утилиты ---
    public static final void collectGarbage() { System.gc(); }

    /**
     * Only the first occurrence is replaced, e.g. ("Lv {0}/{0}", "{0}", "3") gives "Lv 3/{0}"; if
     * the placeholder is absent the original text is returned unchanged.
     */
    public static final String replaceText(String original, String placeholder, String replacement) {
        if (textBuffer.length() == 0) {
            textBuffer.append('a');
        }
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(original);

        int idx = original.indexOf(placeholder);
        if (idx != -1) {
            textBuffer.delete(idx, idx + placeholder.length());
            textBuffer.insert(idx, replacement);
        }
        return textBuffer.toString();
    }

    public static final String substituteVersion(String key) {
        // MIDlet-Version is the standard MIDP application attribute; a missing or empty value
        // falls back to "Vx.x.x".
        String version = GameCanvas2.midlet.getAppProperty("MIDlet-Version");
        if (version == null || version.equals("")) {
            version = "Vx.x.x";
        }
        return replaceText(key, "{0}", version);
    }

    // --- Ресурсы ---
    public static final InputStream openResource(String name) {
        // The leading slash makes the name absolute from the root of the JAR.
        return GameUtils.class.getResourceAsStream("/"+name);
    }

    /**
     * Opens the pack, reads the entry selected by offset and closes the pack before decoding, so
     * the pack is already closed if image creation fails.
     */
    public static final Image loadImage(String name, int offset ) {
        BaseCanvas.openPack(name);
        byte[] data = BaseCanvas.readEntry(offset);
        BaseCanvas.closePack();
        return Image.createImage(data, 0, data.length);
    }

    // --- Шрифты ---
    public static final void setFontIndex(int index) {
        fontIndex = index;
    }

    /**
     * Throws NullPointerException if that slot has not been loaded.
     */
    public static final int getFontHeight(int index)
    {
        return  fonts[index].getLineHeight();
    }

    public static final int getCurrentFontHeight(){
        return getFontHeight(fontIndex);
    }

    public static final boolean isFontLoaded(int index) {
        return fonts != null && fonts[index] != null;
    }

    /**
     * Font slot index takes its glyph image from entry index and its metrics from entry index + 1
     * of pack "/4"; a slot that is already loaded returns before the pack is opened.
     */
    public static final void loadFont(int index) {
        if (fonts == null) {
            fonts = new SpriteSheet[1];
        }
        if (isFontLoaded(index)) {
            return;
        }
        BaseCanvas.openPack("/4");

        SpriteSheet sheet = new SpriteSheet();

        sheet.loadGlyphs(BaseCanvas.readEntry(index), 0);

        byte[] meta = BaseCanvas.readEntry(index + 1);
        BaseCanvas.closePack();
        sheet.loadMetrics(meta);

        fonts[index] = sheet;
    }

    /**
     * A maxW above zero wraps the text to that width; zero or a negative value draws one unwrapped
     * line.
     */
    public static final void drawText(String text, Graphics g, int maxW, int x, int y, int anchor) {
        SpriteSheet font = fonts[fontIndex];
        if (maxW > 0) {
            font.drawWrapped(g, text, x, y, maxW, anchor);
        } else {
            font.drawString(g, text, x, y, anchor);
        }
    }

    /**
     * firstLine and lineCount select a window of the wrapped lines, so a long text can be shown a
     * page at a time.
     */
    public static final void drawTextEx(String text, Graphics g, int width, int x, int y, int firstLine, int lineCount, int anchor) {
        fonts[fontIndex].drawWrappedEx(g, text, x, y, firstLine, width, lineCount, anchor);
    }

    // --- Мигающий текст ---
    public static final void startBlink(int period, int x, int y) {
        blinkCounter = period;
        blinkPeriod = period;
        anchorX = x;
        anchorY = y;
    }

    /**
     * With period 3 after startBlink, call 1 sees 3 >= 3, resets to 0 and toggles, then calls 2
     * and 3 count up to 2, and call 4 toggles again, so visibility flips every 3 calls; period 0
     * flips on every call.
     */
    public static final void drawBlinkText(Graphics g, String text, int x, int y, int anchor) {
        if (blinkPeriod <= blinkCounter) {
            blinkCounter = 0;
            blinkVisible = !blinkVisible;
        }
        if (blinkVisible) {
            drawText(text, g, 320, x, y, anchor);
        }
        blinkCounter++;
    }

    // --- Центрированный текст (попап) ---
    public static final void drawCenteredText(String text, int height) {
        int h = getFontHeight(0);
        showPopup(text, 280, height, 20, h + h / 2);
    }

    /**
     * layoutText is run so that getLastTextHeight reports the wrapped text's height; hitCount
     * starts at 2 so the first scroll step needs no extra calls, and the text starts at the box's
     * top edge.
     */
    public static final void showPopup(String text, int width, int height, int x, int y) {
        textActive = true;
        setFontIndex(0);

        SpriteSheet sheet = fonts[fontIndex];
        currentText = sheet.wrapText(text, width);
        sheet.layoutText(currentText, null);

        textHeight = SpriteSheet.getLastTextHeight();

        hitCount        = 2;
        textScrollY     = popupY + popupHeight;

        popupX          = x;
        popupY          = y;
        popupWidth      = width;
        popupHeight     = height;
        textScrollY     = popupY;
        lastBlinkTime = -1;
    }

    /**
     * Returns true whenever the popup is active. After the delay, each second call moves the text
     * up one pixel, but only if it is at least as tall as the box. Once it has risen its full
     * height above the box top, it restarts at the bottom edge: with popupY 100, box height 40 and
     * text height 60, it scrolls from 100 up to 40, then jumps to 140.
     */
    public static final boolean updatePopup() {
        if (!textActive) {
            return false;
        }
        boolean redraw = true;

        // Incremented before the check, so after a step resets it to 0 the next step comes two
        // calls later.
        hitCount = hitCount + 1;
        long currentTime = System.currentTimeMillis();
        if (lastBlinkTime<0) {
            lastBlinkTime=currentTime;
        } else if(currentTime-lastBlinkTime>2000)
        {
            if (2 <= hitCount && textHeight >= popupHeight) {
                hitCount = 0;
                textScrollY = textScrollY - 1;
                redraw = true;
            }

            if (Math.abs(popupY - textScrollY) >= textHeight) {
                textScrollY = popupY + popupHeight;
            }
        }
        return redraw;
    }

    /**
     * The optional background sprite is drawn before the clip is set; the text and icons are
     * clipped to the box. The text is centred on the box's middle, and width 320 is passed because
     * currentText was already wrapped by showPopup. The clip is reset to the full screen at the
     * end.
     */
    public static final void drawPopup(String text, Graphics g, Sprite spr,Sprite[] icons) {
        if (!textActive) {
            return;
        }
        if (spr!=null)
        {
            spr.setFlag(256);
            spr.render(g, 0, 0);
        }
        setClipRect(g, popupX, popupY, popupWidth, popupHeight);
        setFontIndex(0);

        fonts[fontIndex].drawWrapped(g, currentText, popupX + popupWidth / 2, textScrollY, 320,
                Graphics.HCENTER | Graphics.TOP);
        if (icons!=null)
        {
            for (int i=0;i<icons.length;i++){
                if (icons[i]!=null) {
                    icons[i].setFlag(256);
                    icons[i].render(g, 0, 0);
                }
            }
        }


        setClipRect(g, 0, 0, 320, 240);
    }

    /**
     * Unlike drawPopup, the sheet frame is drawn after the clip is set, so it is cut to the popup
     * box.
     */
    public static final void drawPopupIcon(String text, Graphics g, SpriteSheet sheet, int frame) {
        if (!textActive) {
            return;
        }



        setClipRect(g, popupX, popupY, popupWidth, popupHeight);

        if (sheet!=null) {
            sheet.drawFrame(g, frame, 0, 0, 0);
        }
        setFontIndex(0);

        fonts[fontIndex].drawWrapped(g, currentText, popupX + popupWidth / 2, textScrollY, 320,
                Graphics.HCENTER | Graphics.TOP);


        setClipRect(g, 0, 0, 320, 240);
    }

    public static String wrapText(String text, int maxWidth) {
        return fonts[fontIndex].wrapText(text, maxWidth);
    }
    public static int getFontLeading(int font){
        return fonts[font].getLeading();
    }
    public static int getCurrentFontLines()
    {
        return   fonts[fontIndex].getLines();
    }

    /**
     * Returns "" when no table is loaded or the id is negative; an id past the end throws, and
     * zero-length entries come back as null.
     */
    public static final String getText(int id) {
        if (texts == null || id < 0) {
            return "";
        }
        return texts[id];
    }

    /**
     * Unsigned 16-bit little-endian read that advances readPos by 2, e.g. bytes 0x34, 0x12 give
     * 0x1234 = 4660.
     */
    private static int readShort(byte[] data) {
        int value = data[readPos++] & 0xFF;
        value += (data[readPos++] & 0xFF) << 8;
        return value;
    }

    public static final boolean hasTexts() {
        // A table needs more than one string to count as loaded.
        return texts != null && textOffsets != null && texts.length > 1;
    }

    /**
     * Package_Text is a run of blocks, each with a 16-bit size prefix counting the bytes after it;
     * the first textId blocks are skipped. The chosen block holds its size, the blob length, the
     * blob, a 16-bit value that is skipped, the string count and count - 1 end offsets. With
     * blobLen 10, count 3 and offsets 4, 4, string 0 is bytes 0-3, string 1 is empty and stays
     * null, and string 2 is bytes 4-9.
     */
    public static final void loadTexts(int textId) {
        readPos = 0;
        InputStream is = openResource("Package_Text");
        byte[] data = null;

        try {
            // The whole resource is read into memory in 512-byte chunks before parsing.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            for (int n; (n = is.read(chunk)) != -1; )
                out.write(chunk, 0, n);
            data = out.toByteArray();
        } catch (Exception e) {
            logError("loadTexts", "reading file", e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {}
        }

        for (int i = 0; i < textId; i++) {
            int size = readShort(data);
            readPos += size;
        }

        // This is the chosen block's own size prefix, which the parser does not need.
        readShort(data);
        int blobLen = readShort(data);

        byte[] blob = new byte[blobLen];
        System.arraycopy(data, readPos, blob, 0, blobLen);
        readPos += blobLen;

        readShort(data);
        int count = (data[readPos++] & 0xFF) | (data[readPos++] & 0xFF) << 8;

        texts      = new String[count];
        textOffsets= new short[count];

        for (int i = 0; i < count - 1; i++) {
            int val = (data[readPos++] & 0xFF);
            val += (data[readPos++] & 0xFF) << 8;
            textOffsets[i] = (short) val;
        }

        // The file stores no end offset for the last string; it ends at the end of the blob.
        textOffsets[count - 1] = (short) blobLen;

        for (int i = 0; i < count; i++) {
            // Masking with 0xFFFF undoes short sign extension, so offsets up to 65535 work, e.g. a
            // stored (short) 40000 reads as -25536 and is masked back to 40000.
            int start = (i == 0) ? 0 : (textOffsets[i - 1] & 0xFFFF);
            int len   = (textOffsets[i] & 0xFFFF) - start;

            if (len != 0) {
                try {
                    // A decoding failure is logged and that entry stays null.
                    texts[i] = new String(blob, start, len, "UTF-8");
                } catch (Exception e) {
                    logError("loadTexts", "parsing byte array", e);
                }
            }
        }
    }

    private static boolean paused = false;

    private static StringBuffer numBuffer = new StringBuffer(5);

    private static Random random = new Random();
    private static long seedCounter = 0;

    /**
     * Returns a value from 0 to max inclusive: the Java remainder of nextInt by max + 1 lies
     * between -max and max, and Math.abs folds it, e.g. max 5 gives 0..5. The generator is
     * reseeded on every call from a running sum of max values (mod 999999999) times the hash of a
     * fresh Object's string. max must not be -1, because % 0 throws ArithmeticException.
     */
    public static final int randomInt(int max) {

        seedCounter = (seedCounter + max) % 999999999L;

        random.setSeed(new Object().toString().hashCode() * seedCounter);

        return Math.abs(random.nextInt() % (max + 1));
    }

    /**
     * Replaces only the first match, e.g. ("a-b-c", "-", "+") gives "a+b-c"; if there is no match,
     * the same string is returned.
     */
    public static final String replaceOnce(String str, String from, String to)
    {
        if(str.indexOf(from)>=0)
            return str.substring(0, str.indexOf(from)) + to + str.substring(str.indexOf(from)+from.length());
        else
            return str;
    }
    public static int sign(int x) {
        int result = 0;
        if (x < 0) {
            result = -1;
        } else if (x > 0) {
            result = 1;
        }
        return result;
    }
    /**
     * Binary search for the floor of the square root; 0 and 1 are returned as they are. For 10: 5
     * squared is too big, so try 2, 3, then 4, whose square 16 is too big, giving 3. The square is
     * taken as a long so large n cannot overflow it.
     */
    public static int isqrt(int n) {
        int result = n;
        if(n != 0 && n != 1) {
            int high = 0;
            int low = n;
            result = n / 2;
            do {
                long sq = (long) result * result;
                if(sq == n) {
                    break;
                }
                if (sq > n) {
                    low = result - 1;
                } else {
                    high = result + 1;
                }
                result = (high + low) / 2;
            } while (high <= low);
        }
        return result;
    }

    /**
     * Returns y0 at x = x0 and y1 at x = x1 along a curve that rises faster than a straight line.
     * The inner term blends linearly from the x span to the y span, then a Pythagorean step is
     * applied; when both spans are equal it is a quarter circle centred at (x1, y0). For (0,0) to
     * (10,10) at x = 5: isqrt(100 - 25) = 8. x1 must differ from x0, or the division throws.
     */
    public static final int interpolateY(int x0, int y0, int x1, int y1, int x) {
        int invertedY;
        int totalDelta = x1 - x0;
        int ydelta = y1 - y0;
        int remainder = x - x0;
        int delta = totalDelta - remainder;
        invertedY=totalDelta+(ydelta-totalDelta)*remainder/totalDelta;
        return   sign(ydelta)*isqrt(invertedY * invertedY -delta*delta )+y0;
    }

   /**
    * Rectangles are [left, top, right, bottom]; the test is strict, so shared edges do not count,
    * e.g. [0,0,10,10] and [10,0,20,10] give false.
    */
   public static boolean rectsIntersect(int[] rectA, int[] rectB) {
        int intersectLeft = rectA[0] > rectB[0] ? rectA[0] : rectB[0];
        int intersectTop = rectA[1] > rectB[1] ? rectA[1] : rectB[1];
        int intersectRight = rectA[2] < rectB[2] ? rectA[2] : rectB[2];
        int intersectBottom = rectA[3] < rectB[3] ? rectA[3] : rectB[3];
        return intersectLeft < intersectRight && intersectTop < intersectBottom;
    }
}
