import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A player's session with level 1 (index 0: 30 bubbles of kinds 0..2 in rows 0..2, 180 s) on the real MIDlet.
 * The methods run in name order, each going on from where the last one left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	/**
	 * Runs once before the ordered tests and leaves the program in the main menu (state 4), where
	 * a_gallery starts.
	 */
	@BeforeClass
	public static void toMainMenu() {
		Play.boot();
		Play.waitState(1);
		Play.key(Play.FIRE);	// English
		Play.waitState(2);
		Play.tapItem(0, 2);		// no sound
		Play.waitState(3);
		Play.key(Play.FIRE);
		Play.waitState(4);
	}

	/** Only level 1 is open; keys move, turn pages and go back; taps select. */
	@Test
	public void a_gallery() {
		Play.key(Play.FIRE);
		Play.waitState(12);
		assertFalse(GameCanvas2.isLevelLocked(0));
		assertTrue(GameCanvas2.isLevelLocked(1));
		Play.keys(Play.RIGHT, Play.FIRE);
		assertEquals("a locked level does not open", 12, BaseCanvas.currentState);
		Play.keys(Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT, Play.RIGHT);	// past the last of 6 cells
		assertEquals(1, Play.field(GameCanvas2.class, "pageGroup"));
		Play.key(Play.SOFT_LEFT);
		assertEquals(0, Play.field(GameCanvas2.class, "pageGroup"));
		Play.key(Play.SOFT_RIGHT);
		assertEquals(1, Play.field(GameCanvas2.class, "pageGroup"));
		Play.keys(Play.LEFT, Play.LEFT);	// page back, then out
		Play.waitState(4);

		Play.key(Play.FIRE);
		Play.waitState(12);
		// The x offset 74 is one 64 px cell plus its 10 px gap, and +32 reaches the centre, so the
		// tap lands at (150, 73).
		Play.tap(44 + 74 + 32, 41 + 32);	// cell 1 (3 x 2 cells of 64 px, 10 px apart, from 44, 41): locked
		assertEquals(12, BaseCanvas.currentState);
		Play.tap(44 + 32, 41 + 32);
		Play.waitState(15);
	}

	/** The briefing names the goal and limit; loading ends on "Tap the screen"; a tap starts play. */
	@Test
	public void b_briefingAndLoading() {
		assertEquals("Clear all the bubbles! Limit: 180", briefing());
		Play.key(Play.FIRE);
		Play.waitState(9);
		waitForPrompt();
		// Without this wait, the state check below could pass before the level had any chance to
		// start on its own.
		Play.sleep(300);
		assertEquals("waits for the player", 9, BaseCanvas.currentState);
		Bubble shot = loadedShot();
		Play.tap(160, 120);
		Play.waitState(10);
		// The result is read before the sleep and asserted after it, so even a failure leaves the
		// board settled for c_pauseMenu.
		boolean fired = Play.field(Bubble.class, "firedBubble") != shot;
		Play.sleep(1500);	// a stray shot settles, so that the session goes on
		assertFalse("the tap that starts the level fires nothing", fired);
	}

	/** Pause by soft key or by the pause button; resume, main menu, restart (a fresh board). */
	@Test
	public void c_pauseMenu() {
		// The count is recorded so that the test can show that resuming keeps the same board.
		int tiles = GameBoard.getTileCount();
		Play.key(Play.SOFT_LEFT);
		Play.waitState(8);
		assertFalse(Game.isRunning());
		Play.key(Play.FIRE);
		Play.waitState(10);
		assertTrue(Game.isRunning());
		assertEquals(tiles, GameBoard.getTileCount());

		int[] pause = Bubble.getPauseButtonBounds();
		// The bounds are averaged as two corners, which puts the tap at the button's centre.
		Play.tap((pause[0] + pause[2]) / 2, (pause[1] + pause[3]) / 2);
		Play.waitState(8);
		// Two downs select the third pause item, the main menu.
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitState(4);
		assertNull("level unloaded", GameBoard.getInstance());
		Play.key(Play.FIRE);
		Play.waitState(12);
		Play.key(Play.FIRE);
		Play.waitState(15);
		start();

		Play.key(Play.SOFT_LEFT);
		Play.waitState(8);
		// One down selects the second pause item, restart, which leads back to the briefing.
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitState(15);
		start();
		// 30 tiles and a score of 0 are the state of a freshly loaded level 1.
		assertEquals(30, GameBoard.getTileCount());
		assertEquals(0, Game.getScore());
	}

	/** Real shots aimed by taps and keys: a match pops, a bubble left hanging falls, a bomb clears around it; the HUD. */
	@Test
	public void d_play() {
		GameBoard board = GameBoard.getInstance();
		Bubble a = load(2);
		Bubble launcher = (Bubble) Play.field(Bubble.class, "launcher");
		// Centres are compared as left edge plus half the width (getOutBounds()[2]), because the
		// shot and the launcher differ in size.
		assertEquals("the shot sits centred on the launcher", launcher.posX + launcher.getOutBounds()[2] / 2, a.posX + a.getOutBounds()[2] / 2);
		Play.tap(117, 100);		// left of straight up
		// 31 is the 30 starting bubbles plus A.
		Play.waitFor("A on the board", () -> GameBoard.getTileCount() == 31, 3000);
		assertSame("A hangs from the two kind-0 bubbles above it", a, board.getTile(3, 3));

		Bubble b = load(0);
		Play.tap(164, 100);		// straight up, right of A: lands beside kind-0 bubbles (2..4, 2)
		Play.waitFor("A falls", () -> Bubble.getState(a) == 6, 3000);
		// The count is 31 + B = 32, minus the 4 popped (B and the three kind-0 bubbles), minus A
		// falling, which gives 27.
		Play.waitFor("4 popped, A fallen", () -> GameBoard.getTileCount() == 27, 3000);
		for (int col = 2; col <= 4; col++)
			assertNull(board.getTile(col, 2));
		// This expects at least 30 points for each of the 4 popped bubbles; falling bubbles may
		// add more.
		assertTrue(Game.getScore() >= 4 * 30);

		load(8);	// bomb, a little left into the gap: lands below (3, 1) and (4, 1), beside (5, 2)
		Play.tap(132, 100);
		// The count is 27 + the bomb = 28, minus the bomb and its 3 neighbours, which gives 24.
		Play.waitFor("bomb and 3 neighbours gone", () -> GameBoard.getTileCount() == 24, 3000);
		assertNull(board.getTile(3, 1));
		assertNull(board.getTile(4, 1));
		assertNull(board.getTile(5, 2));

		Bubble d = load(3);		// a kind not on the board: stays where it lands
		// Holding RIGHT for half a second turns the aim before the shot is fired.
		Play.hold(Play.RIGHT, 500);
		Play.key(Play.FIRE);
		Play.waitFor("D on the board", () -> GameBoard.getTileCount() == 25, 3000);
		assertTrue("aimed right of the launcher (column 4)", Bubble.getColumn(d) > 4);

		Play.key(Play.SOFT_LEFT);
		Play.waitState(8);
		int t = Game.getTimeLeft();
		// The limit is 180 s and less than 30 s of play has passed by this point.
		assertTrue(t > 150 && t < 180);
		// The time shows as m:ss; for example, t = 165 gives "2:45".
		assertEquals(Arrays.asList("1", t / 60 + ":" + t % 60 / 10 + t % 10, "" + Game.getScore()), hud());
		Play.key(Play.FIRE);
		Play.waitState(10);
	}

	/** Hidden (say, by a call) and shown again: after 1 s the running level is in the pause menu. */
	@Test
	public void e_hiddenAndShown() {
		Display display = Display.getDisplay(BaseCanvas.midlet);
		display.setCurrent(new Form("Call"));
		Play.sleep(300);
		long shown = System.currentTimeMillis();
		display.setCurrent(BaseCanvas.instance);
		Play.waitFor("the pause menu", () -> BaseCanvas.currentState == 8, 3000);
		// 900 ms leaves some slack below the 1 s pause delay.
		assertTrue("after the pause delay", System.currentTimeMillis() - shown >= 900);
		assertFalse(Game.isRunning());
		Play.key(Play.FIRE);
		Play.waitState(10);
	}

	/** A portrait screen stops the game and shows a message; landscape again leads to the pause menu. */
	@Test
	public void f_portrait() {
		Play.screenSize(240, 320);
		Play.sleep(300);
		int ticks = Game.getTicks();
		Play.sleep(500);
		assertEquals("the game stands still", ticks, Game.getTicks());
		// The screen is painted at landscape size, but only the 240 x 240 square is scanned, which
		// both orientations cover.
		Image screen = Image.createImage(320, 240);
		BaseCanvas.instance.paint(screen.getGraphics());
		int[] row = new int[240];
		int lit = 0;
		for (int y = 0; y < 240; y++) {
			screen.getRGB(row, 0, 240, 0, y, 240, 1);
			for (int p : row)
				lit += (p & 0xFFFFFF) != 0 ? 1 : 0;
		}
		// More than 50 lit pixels means some text was drawn; under a fifth of the area means the
		// screen is mostly black.
		assertTrue("a black screen with a line of text: " + lit + " lit pixels", lit > 50 && lit < 240 * 240 / 5);
		Play.screenSize(320, 240);
		Play.waitFor("the pause menu", () -> BaseCanvas.currentState == 8, 3000);
		Play.key(Play.FIRE);
		Play.waitState(10);
	}

	/** Lost when the time runs out; won when the board is cleared: results, next level open and saved. */
	@Test
	public void g_endOfLevel() {
		Play.key(Play.SOFT_LEFT);
		Play.waitState(8);
		// This leaves about 1 s on the clock; getTimeLeft is scaled by 1000 before it goes to
		// addTime.
		Game.addTime(-(Game.getTimeLeft() - 1) * 1000);	// the clock near its end
		Play.key(Play.FIRE);
		Play.waitFor("lost", () -> Game.getPhase() == 3, 3000);
		Play.waitState(14);
		assertFalse(Game.isStarted());
		assertTrue(GameCanvas2.isLevelLocked(1));
		// On the results screen of a lost level, the first button restarts.
		Play.key(Play.FIRE);	// restart
		Play.waitState(15);
		start();

		Play.key(Play.SOFT_LEFT);
		Play.waitState(8);
		GameBoard board = GameBoard.getInstance();
		for (int col = 0; col < board.columns; col++)
			for (int row = 0; row < board.rows; row++)
				if (board.getTile(col, row) != null)
					board.getTile(col, row).setRunning(true);	// as if matched: all pop
		Play.key(Play.FIRE);
		Play.waitFor("won", () -> Game.getPhase() == 2, 5000);
		Play.waitState(14);
		assertTrue(Game.isStarted());
		int stars = Game.getStars();
		assertTrue(stars >= 1);
		assertFalse(GameCanvas2.isLevelLocked(1));

		// Clearing the in-memory save means that only the record store can reopen level 2.
		Arrays.fill(GameCanvas2.saveBuffer, (byte) 0);
		GameCanvas2.accessRecordStore(false);	// as at a restart
		assertFalse("kept: level 2 open", GameCanvas2.isLevelLocked(1));
		// The saved stars are read before leaving the results screen and are compared after the
		// next level has loaded.
		byte saved = ((byte[]) Play.field(GameCanvas2.class, "recordStars"))[0];

		// "next" is the third results button.
		Play.keys(Play.RIGHT, Play.RIGHT, Play.FIRE);	// "next"
		Play.waitState(15);
		assertEquals(1, Game.currentLevel());
		assertEquals("Clear all the bubbles! Limit: 40", briefing());
		assertEquals("kept: the stars the results screen showed", stars, saved);
	}

	/** From the briefing: load, then a key starts play. */
	private static void start() {
		Play.key(Play.FIRE);
		Play.waitState(9);
		waitForPrompt();
		Play.key(Play.FIRE);
		Play.waitState(10);
	}

	/** Loaded: the loading screen blinks "Tap the screen" (its animation is flagged to wait). */
	private static void waitForPrompt() {
		Play.waitFor("the prompt", () -> Game.getPhase() == 1 && ((Sprite[]) Play.field(GameCanvas2.class, "loadingSprites"))[1].hasFlag(64), 3000);
	}

	private static String briefing() {
		return ((String) Play.field(GameUtils.class, "currentText")).replace('\n', ' ');
	}

	private static Bubble loadedShot() {
		Play.waitFor("a loaded shot", () -> {
			Bubble b = (Bubble) Play.field(Bubble.class, "firedBubble");
			return b != null && Bubble.getState(b) == 1;
		}, 3000);
		return (Bubble) Play.field(Bubble.class, "firedBubble");
	}

	/** The loaded shot, made of the given kind. */
	private static Bubble load(int kind) {
		Bubble b = loadedShot();
		// The kind is set after the shot has loaded and before it is fired, so the test decides
		// what each shot is.
		Bubble.setKind(b, kind);
		return b;
	}

	/** The HUD's numbers: level, time (or shots), score. */
	private static List<String> hud() {
		List<String> texts = new ArrayList<>();
		for (Mover m : ((Mover[][]) Play.field(Play.field(Game.class, "instance"), "slots"))[0])
			if (m != null && m.getCursor() == 13)
				texts.add(((Bubble) m).getText().toString());
		return texts;
	}
}
