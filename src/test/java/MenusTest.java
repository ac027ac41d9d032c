import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A first session with the real MIDlet, from the splash to the exit and a second start.
 * The methods run in name order, each going on from where the last one left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	/** Splash for 3 s, loading, then (first run: nothing saved) the language menu, in English. */
	@Test
	public void a_start() {
		long t0 = System.currentTimeMillis();
		Play.boot();
		assertEquals(0, BaseCanvas.currentState);
		Play.waitFor("loading", () -> BaseCanvas.currentState == 9, 5000);
		// 2900 ms leaves 100 ms of slack on the 3 s splash.
		assertTrue("splash shown 3 s", System.currentTimeMillis() - t0 >= 2900);
		Play.waitState(1);
		assertEquals("Choose a language", GameUtils.getText(23));
	}

	/** Keys pick "Deutsch": the texts turn German and the choice is in the record store. */
	@Test
	public void b_language() throws Exception {
		Play.key(Play.DOWN);
		assertEquals(1, OptionMenu.selectedIndex);
		Play.key(Play.FIRE);
		Play.waitState(2);
		assertEquals("Ton einschalten?", GameUtils.getText(24));
		RecordStore rs = RecordStore.openRecordStore("/bb_rec.sav", false);
		// The language index is at offset 0 of record 1; 1 is the second menu item, "Deutsch".
		assertEquals("saved language", 1, BaseCanvas.readInt(rs.getRecord(1), 0));
		rs.closeRecordStore();
	}

	/** A tap on "Ja" turns the sound on; the intro follows, and a tap on it (as it asks) opens the main menu. */
	@Test
	public void c_soundThenIntro() {
		Play.tapItem(1, 2);
		assertTrue(BaseCanvas.isSoundEnabled());
		Play.waitState(3);
		Play.tap(160, 120);
		// The state is read once, before any wait, to catch a tap that went past the main menu
		// into the gallery (state 12).
		Play.sleep(300);
		int after = BaseCanvas.currentState;
		// Going back first keeps the later tests starting from the main menu; the assertion comes
		// after.
		if (after == 12)
			Play.key(Play.SOFT_LEFT);	// back from the gallery, so that the session goes on
		Play.waitState(4);
		assertEquals("a tap on the intro leads to the main menu, not further", 4, after);
	}

	/** Keys move the selection (wrapping round) and open an item; a tap opens one too; soft keys go back. */
	@Test
	public void d_mainMenu() {
		Play.key(Play.UP);
		// The main menu has three items, so up from index 0 wraps to 2.
		assertEquals("up from the top wraps to the bottom", 2, OptionMenu.selectedIndex);
		Play.keys(Play.DOWN, Play.DOWN);
		assertEquals(1, OptionMenu.selectedIndex);
		Play.key(Play.FIRE);
		Play.waitState(6);
		Play.key(Play.SOFT_RIGHT);
		Play.waitState(4);
		// The first of three items opens the gallery.
		Play.tapItem(0, 3);
		Play.waitState(12);
		Play.key(Play.SOFT_LEFT);
		Play.waitState(4);
	}

	/** Options: sound toggle, language (back to options), how-to-play pages, about with its version. */
	@Test
	public void e_options() {
		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitState(6);
		Play.key(Play.FIRE);
		assertFalse(BaseCanvas.isSoundEnabled());
		// FIRE toggles the sound, so a second press restores it to on for the rest of the session.
		Play.key(Play.FIRE);
		assertTrue(BaseCanvas.isSoundEnabled());

		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitState(1);
		// The third language item is chosen here; from this point on the texts are French.
		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitState(6);
		assertEquals("Son", GameUtils.getText(10));

		Play.keys(Play.DOWN, Play.DOWN, Play.FIRE);
		Play.waitState(7);
		int first = helpPage();
		Play.key(Play.LEFT);
		// LEFT on the first page leaves the position unchanged.
		assertEquals("no page before the first", first, helpPage());
		Play.key(Play.RIGHT);
		int second = helpPage();
		assertTrue("next page", second > first);
		Play.key(Play.RIGHT);
		assertTrue("next page", helpPage() > second);
		Play.key(Play.LEFT);
		assertEquals("back a page", second, helpPage());
		Play.key(Play.SOFT_RIGHT);
		Play.waitState(4);

		Play.keys(Play.DOWN, Play.FIRE);
		Play.waitState(6);
		Play.keys(Play.UP, Play.FIRE);
		Play.waitState(11);
		String about = (String) Play.field(GameCanvas2.class, "aboutText");
		// The about text is French because of the language chosen above.
		assertEquals("Bubble Shooter\nVersion 1.0.0\nUn jeu de réflexion J2ME.", about);
		Play.key(Play.SOFT_RIGHT);
		Play.waitState(4);
	}

	/** How-to-play position: topic * 100 + page. */
	private static int helpPage() {
		return 100 * (Integer) Play.field(GameCanvas2.class, "howToTopic") + (Integer) Play.field(GameCanvas2.class, "pageIndex");
	}

	/** Exit asks first: "No" goes back, "Yes" ends the program. */
	@Test
	public void f_exit() {
		Play.keys(Play.UP, Play.FIRE);
		Play.waitState(13);
		Play.key(Play.FIRE);
		Play.waitState(4);
		Play.keys(Play.UP, Play.FIRE);
		Play.waitState(13);
		Play.tapItem(1, 2);
		Play.waitFor("the end", () -> BaseCanvas.currentState == -1, 2000);
	}

	/** Started again, the program reads the saved language and asks for the sound at once. */
	@Test
	public void g_restart() throws Exception {
		Field language = GameCanvas2.class.getDeclaredField("language");
		language.setAccessible(true);
		// -1 makes the restarted program read the language from the record store; the statics
		// survive because the MIDlet shares this JVM's class loader.
		language.setInt(null, -1);	// forgotten, as by a new program
		Play.restart();
		Play.waitState(9);
		// Going straight to state 2 skips the language menu, because a language is saved.
		Play.waitState(2);
		assertEquals("Activer le son ?", GameUtils.getText(24));
	}

	/** GameCanvas, a host of Screens: once another displayable is shown, it names that one and calls no screen. */
	@Test
	public void h_screenHost() {
		Display display = Display.getDisplay(BaseCanvas.midlet);
		GameCanvas.show(display, new ScreenCanvas());
		Form call = new Form("Call");
		GameCanvas.show(display, call);
		Play.waitFor("the form shown", () -> display.getCurrent() == call, 2000);
		assertSame(call, GameCanvas.getCurrentDisplayable(display));
		GameCanvas host = GameCanvas.instance;
		// These calls arrive while the form is current; the test passes if none of them throws.
		host.keyPressed(Play.FIRE);
		host.keyRepeated(Play.FIRE);
		host.keyReleased(Play.FIRE);
		host.sizeChanged(320, 240);
		host.paint(Image.createImage(320, 240).getGraphics());
	}

	/**
	 * A Screen that does nothing; it serves only as the host's first screen.
	 */
	static class ScreenCanvas extends Canvas implements Screen {
		public void onEvent(int trigger) {}
		public void onOption(int targetX) {}
		public void onSelect(int isFirst) {}
		public void activate() {}
		public void deactivate() {}
		public void onResize(int width, int height) {}
		public void draw(Graphics g) {}
		protected void paint(Graphics g) {}
	}
}
