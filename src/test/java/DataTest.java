/*
 * Tests the readers of the packaged data against the shipped resources, so the expected numbers
 * are tied to that data. They cover pack entries, texts in three languages, a level map through
 * LevelLoader2, rules through LevelReader, and LevelLoader's effect on Game and GameBoard. They
 * also check WeightedPicker picking and RingBuffer ordering.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** The readers of the game's own data (packs, texts, maps, rules) and its two small containers. No MIDlet needed. */
public class DataTest {

	@Test
	public void packEntriesComeInOrderAndSize() {
		BaseCanvas.openPack("/3");
		for (int i = 0; i < 3; i++)
			assertEquals("PNG", new String(BaseCanvas.readEntry(i), 1, 3));
		byte[] intro = BaseCanvas.readEntry(1);
		// Bytes 16 and 20 of a PNG are the IHDR width and height as big-endian ints.
		assertEquals("intro width (PNG header)", 320, BaseCanvas.readInt(intro, 16));
		assertEquals(240, BaseCanvas.readInt(intro, 20));
		try {
			BaseCanvas.readEntry(3);
			fail("/3 has 3 entries");
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		BaseCanvas.openPack("/7");
		assertEquals("RIFF", new String(BaseCanvas.readEntry(2), 0, 4));
		BaseCanvas.openPack("/8");
		// After openEntry, readInt() with no arguments reads successive ints from that entry.
		BaseCanvas.openEntry(1);
		int[] header = { BaseCanvas.readInt(), BaseCanvas.readInt(), BaseCanvas.readInt(), BaseCanvas.readInt() };
		assertArrayEquals(new int[] { 0, 0, 10, 16 }, header);
		BaseCanvas.closePack();
		try {
			// With the pack closed, reading an entry must throw.
			BaseCanvas.readEntry(0);
			fail("no pack open");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void textsInThreeLanguages() {
		String[][] expected = { { "Play", "About", "Hurry up!" }, { "Spielen", "Info", "Beeil dich!" }, { "Jouer", "À propos", "Dépêchez-vous !" } };
		for (int lang = 0; lang < 3; lang++) {
			GameUtils.loadTexts(lang);
			// Each language table has 54 strings. Indexes 13, 21 and 53 are checked across all
			// three.
			assertEquals(54, GameUtils.texts.length);
			assertArrayEquals(expected[lang], new String[] { GameUtils.getText(13), GameUtils.getText(21), GameUtils.getText(53) });
		}
		assertTrue(GameUtils.hasTexts());
		assertTrue(GameUtils.getText(22).startsWith("Bubble Shooter\nVersion {0}\n"));
	}

	@Test
	public void mapReaderPlacesEveryBubbleOfALevel() {
		final char[][] grid = new char[10][10];
		for (char[] row : grid)
			Arrays.fill(row, '.');
		final int[] seen = new int[3];
		new LevelLoader2(new GameListener() {
			public void layout(ViewState view) {
				assertArrayEquals(new int[] { 10, 16, 16, 16 }, new int[] { view.width, view.height, view.tileWidth, view.tileHeight });
				seen[0]++;
			}

			public void handleTiledLayer(KeyEvent layer) {
			}

			public void handleObjectLayer(PointerEvent layer) {
				seen[1] = layer.objectsCount;
			}

			public void placeObject(ObjectRecord o) {
				assertEquals(16, o.width);
				// Radix 18 maps types 0..9 to digits and 10..17 to 'a'..'h', so type 12 prints as
				// 'c'.
				grid[o.posY / 16 - 1][o.posX / 16] = Character.forDigit(o.objectType, 18);	// cell (c, r) is at (16c, 16(r+1))
				seen[2]++;
			}
		}).parseLevel("/8", 1);
		// One layout call, an object layer announcing 50 objects, and 50 objects placed.
		assertArrayEquals(new int[] { 1, 50, 50 }, seen);
		String[] rows = new String[6];
		for (int r = 0; r < 6; r++)
			rows[r] = new String(grid[r]);
		// Five full rows of ten make the 50 bubbles, and the sixth row stays empty.
		assertArrayEquals(new String[] { "0011223300", "1122833001", "2233001122", "33c0011823", "0011223300", ".........." }, rows);
	}

	@Test
	public void rulesReaderWalksElementsSkipsAndStops() {
		// "<tag=value" marks an element start, "key=value" an attribute, ">" an end. Nothing is
		// skipped, and the first item (tag 22) ends the parse at its onSave. With 27 skipped, that
		// group prints only its start and no attributes, children or ">". Reading goes on into
		// group 28, whose first item stops it.
		assertEquals("<19=2 20=40 24=-1 32=33 <26=27 <22=0 18=1 17=3 21=-1 23=-1 >", trace(0));
		assertEquals("the normal group skipped", "<19=2 20=40 24=-1 32=33 <26=27 <26=28 <22=0 18=12 17=1 21=-1 23=-1 >", trace(27));
	}

	/** Level 2's rules as read; the handler skips the group of the given value and stops after the first item. */
	private static String trace(final int skip) {
		final StringBuilder s = new StringBuilder();
		LevelReader reader = new LevelReader();
		reader.open("/6", 1);
		reader.setHandler(new LevelHandler() {
			public boolean onCommand(int tag, int value, int depth, int count) {
				s.append("<" + tag + "=" + value + " ");
				// Returning false hides the element's attributes, its children's callbacks and its
				// onSave.
				return tag != 26 || value != skip;
			}

			public void onValue(int tag, int key, int value) {
				s.append(key + "=" + value + " ");
			}

			public boolean onSave(int tag, int value) {
				s.append("> ");
				return tag == 22;
			}
		});
		reader.parse();
		return s.toString().trim();
	}

	@Test
	public void levelRulesSetLimitsTypeAndBubbleTables() {
		Game.setLevel(3);	// level 4: balloons, 90 s
		// LevelLoader reads the rules of Game's current level.
		new LevelLoader().load();
		assertArrayEquals(new int[] { 35, 90 }, new int[] { Game.getLevelType(), Game.getLimit() });

		Game.setLevel(1);	// level 2: 40 shots; kinds 0..3 (weight 3); specials: event 12 -> kind 9 (weight 1), 11 -> 11 (2)
		new LevelLoader().load();
		assertArrayEquals(new int[] { 33, 40 }, new int[] { Game.getLevelType(), Game.getLimit() });
		WeightedPicker normal = (WeightedPicker) Play.field(GameBoard.class, "kindTable");
		WeightedPicker special = (WeightedPicker) Play.field(GameBoard.class, "specialTable");
		assertEquals(3, normal.findById(3).period);
		assertNull(normal.findById(4));
		assertEquals(1, special.findById(9).period);
		assertEquals(2, special.findById(11).period);
		// An entry without a max count gets Integer.MAX_VALUE remaining.
		assertEquals("no max count: unlimited", Integer.MAX_VALUE, special.findById(11).remaining);
	}

	@Test
	public void pickerGivesEachEntryItsCountThenNothing() {
		// Id 5 has 2 picks, id 6 has 1. After three picks everything is used up and -1 comes back.
		// Sorting removes any dependence on pick order.
		WeightedPicker p = picker(5, 1, 2, 6, 1, 1);
		int[] picks = new int[5];
		for (int i = 0; i < 5; i++)
			picks[i] = p.pickNext();
		Arrays.sort(picks);
		assertArrayEquals(new int[] { -1, -1, 5, 5, 6 }, picks);
	}

	@Test
	public void pickerNeverOffersAnEntryWithNoneLeft() {
		for (int trial = 0; trial < 50; trial++) {
			WeightedPicker p = picker(0, 1, 1, 1, 2, 100);	// id 0 once; id 1 every second pick
			// Id 0 has one pick and uses it first. Only id 1 remains, so every later pick must be
			// 1.
			assertEquals(0, p.pickNext());
			for (int i = 0; i < 5; i++)
				assertEquals("pick " + i + " of trial " + trial, 1, p.pickNext());
		}
	}

	@Test
	public void pickerTakesTheOneEntryThatIsDue() {
		WeightedPicker p = picker(0, 2, 5, 1, 1, 5);	// first pick: only id 1 is due
		assertEquals(1, p.pickNext());
	}

	/** Entries as (id, period, remaining) triples. */
	private static WeightedPicker picker(int... v) {
		// Every three arguments make one entry, so six values give two entries.
		WeightedPicker p = new WeightedPicker(v.length / 3);
		for (int i = 0; i < v.length; i += 3) {
			SaveRecord r = new SaveRecord();
			r.id = v[i];
			r.period = v[i + 1];
			r.remaining = v[i + 2];
			p.addEntry(r);
		}
		return p;
	}

	@Test
	public void ringBufferKeepsOrderAcrossTheWrapAndRemovals() {
		RingBuffer r = new RingBuffer(4);
		for (String s : new String[] { "a", "b", "c", "d", "x" })
			r.addLast(s);	// x: full, ignored (remove compares identity: literals here)
		assertEquals("a", r.removeFirst());
		assertEquals("b", r.removeFirst());
		r.addLast("e");
		r.addLast("f");	// wraps round the array's end
		r.remove("e");	// in the middle, across the wrap
		// After a and b leave and e, f join, the buffer holds c d e f. Removing e leaves c d f.
		assertEquals("c d f", contents(r));
		r.addLast("g");
		r.addFirst("z");	// full, ignored
		r.remove("c");	// the first
		r.addFirst("b");
		assertEquals("b d f g", contents(r));
		for (String s : "b d f g".split(" "))
			assertEquals(s, r.removeFirst());
		assertTrue(r.isEmpty());
		// An empty buffer returns null instead of throwing.
		assertNull(r.removeFirst());
	}

	private static String contents(RingBuffer r) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < r.size(); i++)
			s.append(r.get(i)).append(' ');
		return s.toString().trim();
	}
}
