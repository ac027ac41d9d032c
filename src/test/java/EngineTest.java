/*
 * Tests board rules, key and pointer input, text wrapping and effect layers against one MIDlet
 * that is set up once for all tests. The static board, ceiling and bubble list are rebuilt by
 * layout; put adds each bubble to both the board and the list. shoot then steps the board and
 * every listed bubble frame by frame, dropping bubbles whose getDone is true. Input tests call
 * BaseCanvas directly and use frame to move input on one frame through reflection. assertLayout
 * compares the whole grid as text, so a failure shows both boards.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Board rules, key and pointer state, text wrapping. The MIDlet is started (device, packs, font), then its frame
 * loop is ended so that the test steps frames itself, and level 1 is loaded through the game's own loading steps.
 * Boards are written as rows of kinds (0-9, a-h = 10-17, . empty); odd rows sit half a cell to the right.
 */
public class EngineTest {
	private static GameBoard board;
	private static Bubble ceiling;
	/**
	 * Bubbles that shoot advances each frame; put adds to it, layout clears it, and shoot removes
	 * finished ones.
	 */
	private static final List<Bubble> bubbles = new ArrayList<>();

	@BeforeClass
	public static void loadLevel() {
		Play.boot();
		Play.waitState(1);
		((GameMidlet) BaseCanvas.midlet).destroyApp(true);	// ends the frame loop
		// Leaves the ended loop time to finish its last frame before the test changes game state.
		Play.sleep(300);
		Game.setLevel(0);
		// The level's ten loading steps, 0 to 9, run in order.
		for (int step = 0; step <= 9; step++)
			Game.loadStep(step);
	}

	@Test
	public void threeOfAKindPopTwoDoNot() {
		layout("0 . . . 1");
		// Only two kind-0 bubbles touch after this shot, so nothing pops.
		shoot(0, 1, 0);
		assertLayout("0 0 . . 1");
		shoot(0, 2, 0);
		assertLayout(". . . . 1");
	}

	@Test
	public void wildKind9MatchesAnyKind() {
		layout("0 9 . . 1 1");
		// The wild 9 between the two kind-0 bubbles makes a group of three, so all three go.
		shoot(0, 2, 0);
		assertLayout(". . . . 1 1");
		// A 9 beside the two kind-1 bubbles clears them too; assertLayout with no rows expects an
		// empty board.
		shoot(9, 6, 0);
		assertLayout();
	}

	@Test
	public void bubblesNoLongerHangingFall() {
		layout("0 0 . . . 1",
				" 2 . . . . 3",
				". 4");
		Bubble two = board.getTile(0, 1), four = board.getTile(1, 2);
		// Popping row 0's kind-0 bubbles leaves the 2 and the 4 with no hold, while the 3 still
		// hangs from the 1 above it.
		shoot(0, 2, 0);
		assertLayout(". . . . . 1",
				" . . . . . 3");
		assertEquals("falling", 6, Bubble.getState(two));
		assertEquals("falling", 6, Bubble.getState(four));
	}

	@Test
	public void specialsClearTheirNeighboursOrTheColourTheyTouch() {
		layout("1 2 . . 5",
				" 3 4");
		// On a half-shifted row, (1, 1) touches (2, 0) but (0, 1) does not, so only the 2 and the
		// 4 go with the bomb.
		shoot(8, 2, 0);	// bomb
		assertLayout("1 . . . 5",
				" 3");
		layout("a 2 . 2 . 2 . 1");	// colour bubble (kind 10) and three kind-2 bubbles apart
		// On odd row 1, column 0 touches (0, 0) and (1, 0), so every kind-2 bubble goes, even
		// those apart, along with the colour bubble.
		shoot(2, 0, 1);	// touches it and one kind 2
		assertLayout(". . . . . . . 1");
	}

	@Test
	public void keysArePressedOnceAndHeldUntilReleased() {
		BaseCanvas c = BaseCanvas.instance;
		c.keyPressed(Play.FIRE);
		frame();
		assertTrue(BaseCanvas.isFirePressed() && BaseCanvas.isFireHeld() && BaseCanvas.isAnyKeyPressed());
		frame();
		assertFalse(BaseCanvas.isFirePressed() || BaseCanvas.isAnyKeyPressed());
		assertTrue(BaseCanvas.isFireHeld());
		c.keyReleased(Play.FIRE);
		frame();
		assertFalse(BaseCanvas.isFireHeld());

		c.keyPressed(Play.LEFT);	// down and up between two frames: pressed once, not held
		c.keyReleased(Play.LEFT);
		frame();
		assertTrue(BaseCanvas.isLeftPressed());
		assertFalse(BaseCanvas.isLeftHeld());

		c.keyPressed('3');
		c.keyPressed(-7);
		frame();
		// The test expects '3' at key index 9 and -7 (SOFT_RIGHT) at 19; indices 10 and 18 next to
		// them must stay clear.
		assertTrue("digit 3, right soft key", BaseCanvas.isKeyTriggered(9) && BaseCanvas.isKeyTriggered(19));
		assertFalse(BaseCanvas.isKeyTriggered(18) || BaseCanvas.isKeyTriggered(10));
		// Clears trigger and down state even though both keys are still physically held; a new
		// frame does not bring them back.
		BaseCanvas.resetKeys();
		assertFalse(BaseCanvas.isKeyTriggered(9) || BaseCanvas.isKeyDown(9));
		frame();
		assertFalse("forgotten though still down", BaseCanvas.isKeyDown(9) || BaseCanvas.isKeyDown(19));
		// Released so that no key stays down for later tests.
		c.keyReleased('3');
		c.keyReleased(-7);
	}

	@Test
	public void pointerPressDragRelease() {
		BaseCanvas c = BaseCanvas.instance;
		c.pointerPressed(50, 60);
		frame();
		// (50, 60) lies in the 20 x 20 box at (40, 50) but not in the one at (60, 50).
		assertTrue(BaseCanvas.pointerPressedIn(40, 50, 20, 20) && BaseCanvas.pointerInside(40, 50, 20, 20));
		assertFalse("the press alone is not yet a tap", BaseCanvas.isAnyKeyPressed());
		assertFalse(BaseCanvas.pointerPressedIn(60, 50, 20, 20));
		frame();
		assertFalse(BaseCanvas.pointerPressedIn(40, 50, 20, 20));
		assertTrue("held", BaseCanvas.pointerInside(40, 50, 20, 20));
		c.pointerDragged(100, 100);
		frame();
		assertTrue(BaseCanvas.pointerInside(90, 90, 20, 20));
		assertEquals(100, BaseCanvas.pointerX);
		c.pointerReleased(100, 100);
		frame();
		assertTrue(BaseCanvas.pointerReleasedIn(90, 90, 20, 20));
		assertTrue("lifting the finger counts as a key", BaseCanvas.isAnyKeyPressed());
		assertFalse(BaseCanvas.pointerInside(90, 90, 20, 20) || BaseCanvas.pointerReleasedIn(40, 50, 20, 20));
		BaseCanvas.resetPointer();
		assertFalse(BaseCanvas.pointerReleasedIn(90, 90, 20, 20));
	}

	@Test
	public void textWrapsAtSpacesToTheWidth() {
		SpriteSheet font = ((SpriteSheet[]) Play.field(GameUtils.class, "fonts"))[0];
		// With no target, layoutText gives the text's width, so "one two" fits exactly in w.
		int w = font.layoutText("one two", null);
		assertEquals("one two\nthree", font.wrapText("one two three", w));
		assertEquals(2, font.getLines());
		assertEquals("one\ntwo", font.wrapText("one two", w - 1));
		assertEquals("a word too long stays whole", "a\nunbreakable\nb", font.wrapText("a unbreakable b", font.layoutText("a b", null)));
		assertEquals("one\ntwo three", font.wrapText("one\ntwo three", 1000));
		// A wrapped line may exceed 180 px only if it holds a single word.
		for (int id = 41; id <= 52; id++)	// how-to-play texts in their box
			for (String line : font.wrapText(GameUtils.getText(id), 180).split("\n"))
				assertTrue(line, font.layoutText(line, null) <= 180 || line.indexOf(' ') < 0);
	}

	@Test
	public void effectLayersPassOverASlotGivenNoRoom() {
		EffectLayers layers = new EffectLayers(2);
		layers.allocateSlots(1, 4, false);
		layers.addEffect(0, new Mover());	// no room: dropped
		layers.tick();
		// The test passes if adding, ticking and rendering throw nothing.
		layers.render(Image.createImage(320, 240).getGraphics());
	}

	/** A new board hanging from a ceiling bubble (as the level's does), filled with level bubbles. */
	private static void layout(String... rows) {
		board = new GameBoard();
		board.setSize(11, 8);
		board.setOrigin(Bubble.fieldLeft, Bubble.fieldTop);
		ceiling = new Bubble(0);
		ceiling.setStage(board);
		bubbles.clear();
		for (int row = 0; row < rows.length; row++) {
			String[] kinds = rows[row].trim().split(" +");
			for (int col = 0; col < kinds.length; col++)
				if (!kinds[col].equals("."))
					put(Character.digit(kinds[col].charAt(0), 18), col, row, false);
		}
	}

	private static void put(int kind, int col, int row, boolean shot) {
		Bubble b = Bubble.spawnBubble(kind);
		Bubble.setParent(b, ceiling);
		board.placeTileAt(b, col, row, shot);
		Bubble.setState(b, 3);
		bubbles.add(b);
	}

	/** A shot comes to rest at (col, row); then 40 frames pass. */
	private static void shoot(int kind, int col, int row) {
		put(kind, col, row, true);
		// 40 frames of Play.FRAME (34 ms) are 1360 ms of game time.
		for (int i = 0; i < 40; i++) {
			board.update();
			// Iterates a copy, since finished bubbles are removed from the list inside the loop.
			for (Bubble b : new ArrayList<>(bubbles))
				if (b.getDone())
					bubbles.remove(b);
				else
					b.advance(Play.FRAME);
		}
	}

	private static void assertLayout(String... rows) {
		StringBuilder want = new StringBuilder(), have = new StringBuilder();
		for (int row = 0; row < board.rows; row++) {
			// Rows past those given, and columns past a row's entries, are expected empty.
			String[] kinds = row < rows.length ? rows[row].trim().split(" +") : new String[0];
			for (int col = 0; col < board.columns; col++) {
				Bubble b = board.getTile(col, row);
				want.append(col < kinds.length ? kinds[col] : ".");
				// forDigit with radix 18 reverses layout's parsing, so kind 10 prints as 'a'.
				have.append(b == null ? "." : Character.forDigit(Bubble.getKind(b), 18));
			}
			want.append('\n');
			have.append('\n');
		}
		assertEquals(want.toString(), have.toString());
	}

	/** The frame loop's step: this frame's input ends, the next one's is taken. */
	private static void frame() {
		try {
			// The input of the current frame must end before the next frame's input is taken.
			for (String step : new String[] { "endFrameInput", "beginFrameInput" }) {
				Method m = BaseCanvas.class.getDeclaredMethod(step);
				m.setAccessible(true);
				m.invoke(null);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
