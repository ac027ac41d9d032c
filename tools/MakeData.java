/*
 * Generates data files into the directory given as the first argument. For each LEVELS row it
 * builds a rules entry, as nested elements in the layout LevelReader parses, and a map entry, then
 * writes packs 6 and 8. Pack 7 gets three copies of one silent WAV clip, and Package_Text gets one
 * string record per language from TEXTS. Entries are built in the shared buffer that begin()
 * resets, with el and le writing to it, and pack writes the count, sizes and bodies layout that
 * BaseCanvas.readPack expects.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/** Writes the level rules (/6), sounds (/7), maps (/8) and Package_Text.
 *  Run from the repo root: java tools/MakeData.java src/main/resources */
public class MakeData {
	// type, shots, time, colours, special event codes, map rows ('.' empty, 0-7 colour,
	// a..j = map object types 8..17: a 13, b 8, c 11, d 10, e 14, f 12, g 9, h 15, i 16, j 17)
	static Object[][] LEVELS = {
		{33, -1, 180, 3, new int[]{10}, new String[]{
			"0001112220", "1122200011", "2200011122"}},
		{33, 40, -1, 4, new int[]{12, 11}, new String[]{
			"0011223300", "1122a33001", "2233001122", "33e0011a23", "0011223300"}},
		{34, -1, 150, 4, new int[]{14, 10}, new String[]{
			"0001112223", "3302211003", "1i20i31i02", "2233001122", "0i1i2i3i00"}},
		{35, -1, 90, 4, new int[]{15, 16}, new String[0]},
		{33, -1, 200, 5, new int[]{10, 11, 12}, new String[]{
			"0011223344", "j1122b3340", "4400d11223", "2f3344g011", "1c220h3344", "0011j22334"}},
		{36, -1, 100, 5, new int[]{10, 12, 13}, new String[0]},
		{34, 50, -1, 5, new int[]{11, 14, 16}, new String[]{
			"0011223344", "4e0011e223", "2233i4400i", "i1122334i0", "3344001122", "0i22i33i44"}},
		{37, -1, 120, 6, new int[]{10, 11, 12, 13, 14, 15, 16}, new String[0]},
	};

	/**
	 * Shared target of el, le and the direct writes; begin() replaces both, so each entry is taken
	 * out with toByteArray before the next begin().
	 */
	static ByteArrayOutputStream buf;
	static DataOutputStream out;

	static void begin() { buf = new ByteArrayOutputStream(); out = new DataOutputStream(buf); }

	// element header; attributes as key, value pairs
	static void el(int tag, int value, int children, int... attrs) throws IOException {
		// Children are written next by the caller, exactly as many as children says. Tag, keys and
		// counts keep only their low 8 bits, and attrs must hold key and value pairs.
		out.writeByte(tag); out.writeInt(value); out.writeByte(attrs.length / 2);
		for (int i = 0; i < attrs.length; i += 2) { out.writeByte(attrs[i]); out.writeInt(attrs[i + 1]); }
		out.writeByte(children);
	}

	/**
	 * Two entries of 3 and 5 bytes give 4 + 8 + 8 = 20 bytes.
	 */
	static void pack(String dir, String name, List<byte[]> entries) throws IOException {
		DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, name)));
		o.writeInt(entries.size());
		for (byte[] e : entries) o.writeInt(e.length);
		for (byte[] e : entries) o.write(e);
		o.close();
	}

	public static void main(String[] a) throws IOException {
		String dir = a[0];
		List<byte[]> rules = new ArrayList<>(), maps = new ArrayList<>(), sounds = new ArrayList<>();
		for (int n = 0; n < LEVELS.length; n++) {
			Object[] l = LEVELS[n];
			int colours = (Integer) l[3];
			int[] spec = (int[]) l[4];
			begin();
			// Root element whose value is the 1-based level number, with 2 children, the two
			// groups below; attribute 20 takes shots, 24 time and 32 type from the LEVELS columns,
			// and a -1 column is written as it is.
			el(19, n + 1, 2, 20, (Integer) l[1], 24, (Integer) l[2], 32, (Integer) l[0]);
			el(26, 27, colours);
			// One child per colour, with key 18 numbering colours from 1.
			for (int k = 0; k < colours; k++) el(22, 0, 0, 18, k + 1, 17, 3, 21, -1, 23, -1);
			el(26, 28, spec.length);
			// One child per special code; key 17 alternates by position, so codes {10, 11, 12} get
			// 1, 2 and 1.
			for (int k = 0; k < spec.length; k++) el(22, 0, 0, 18, spec[k], 17, 1 + k % 2, 21, -1, 23, -1);
			rules.add(buf.toByteArray());

			begin();
			// Eleven-int header, the same for every level.
			for (int v : new int[]{0, 0, 10, 16, 16, 16, 0, 1, 1, 0, 0}) out.writeInt(v);
			String[] rows = (String[]) l[5];
			List<int[]> objs = new ArrayList<>();
			for (int r = 0; r < rows.length; r++)
				for (int c = 0; c < 10; c++) {
					char ch = rows[r].charAt(c);
					// Digits map to their value and a..j to 8..17, with x from the column and y
					// one row lower: 'a' at row 1, column 3 becomes type 8 at x 48, y 32. Each row
					// needs at least 10 characters, and '.' cells add nothing.
					if (ch != '.') objs.add(new int[]{ch <= '9' ? ch - '0' : ch - 'a' + 8, c * 16, (r + 1) * 16});
				}
			// Object count, then seven ints per object, then a trailing 0; a level with no rows
			// writes a count of 0.
			out.writeInt(objs.size());
			for (int[] o : objs)
				for (int v : new int[]{o[0], 0, o[1], o[2], 16, 16, 0}) out.writeInt(v);
			out.writeInt(0);
			maps.add(buf.toByteArray());
		}
		// Entry n of packs 6 and 8 is level n + 1.
		pack(dir, "6", rules);
		pack(dir, "8", maps);

		int len = 2400; // 0.3 s at 8 kHz
		begin();
		// A WAV header, little-endian through le: RIFF size 36 + 2400 = 2436, then a 16-byte fmt
		// chunk with PCM format 1, one channel, 8000 samples and 8000 bytes per second, block
		// align 1 and 8 bits per sample.
		out.writeBytes("RIFF"); le(36 + len, 4); out.writeBytes("WAVEfmt ");
		le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(8000, 4); le(1, 2); le(8, 2);
		out.writeBytes("data"); le(len, 4);
		// 128 is the midpoint of unsigned 8-bit samples, so the clip is silent.
		for (int i = 0; i < len; i++) out.writeByte(128);
		// The same bytes become entries 0, 1 and 2.
		for (int i = 0; i < 3; i++) sounds.add(buf.toByteArray());
		pack(dir, "7", sounds);

		begin();
		for (String[] lang : TEXTS) {
			ByteArrayOutputStream blob = new ByteArrayOutputStream();
			int[] ends = new int[lang.length];
			for (int i = 0; i < lang.length; i++) {
				// A space keeps each unused id in its slot, so the offsets stay aligned with the
				// ids.
				String s = lang[i] == null ? " " : lang[i];
				// UTF-8 makes the offsets byte counts: "Français" takes 9 bytes.
				blob.write(s.getBytes(StandardCharsets.UTF_8));
				ends[i] = blob.size();
			}
			// Record length, not counting these two bytes: blob size field, blob, the 0 and count
			// fields, and one end offset for each string but the last. For {"ab", "c"} the blob is
			// 3 bytes with ends 2 and 3, so the length is 2 + 3 + 4 + 2 = 11, followed by 3,
			// "abc", 0, 2 and the single offset 2.
			le(2 + blob.size() + 4 + 2 * (lang.length - 1), 2);
			le(blob.size(), 2);
			out.write(blob.toByteArray());
			le(0, 2);
			le(lang.length, 2);
			// The last end is left out, as it equals the blob size.
			for (int i = 0; i < lang.length - 1; i++) le(ends[i], 2);
		}
		Files.write(Paths.get(dir, "Package_Text"), buf.toByteArray());
	}

	static void le(int v, int bytes) throws IOException {
		// Low byte first; bits beyond the given byte count are dropped, so 2-byte fields hold 0 to
		// 65535.
		for (int i = 0; i < bytes; i++) out.writeByte(v >> (8 * i));
	}

	// ids 0..53; null = unused (written as " ")
	static String[][] TEXTS = {{
		"Exit", "How to play", "Language", null, "English", "Deutsch", null, "Français", "Main menu", null,
		"Sound", null, null, "Play", "Press any key", "Tap the screen", "Options", "Loading", "Yes", "No",
		"Resume", "About", "Bubble Shooter\nVersion {0}\nA J2ME puzzle game.", "Choose a language", "Enable sound?",
		"Please turn the phone to landscape and press a key.", "Please turn the phone to landscape and tap the screen.",
		"Exit the game?", null, null,
		"Clear all the bubbles! Limit: %N", "Keep the balloons away from the line for %N seconds!",
		"Keep the balloons away from the line for %N seconds!", "Keep the balloons away from the line for %N seconds!",
		"Drop all the trapped bubbles! Limit: %N", "Time", "Target", "Score", null, "Combo", "Restart",
		"Left and right aim the launcher. Fire shoots the bubble. The left soft key pauses the game.",
		"Drag on the screen to aim, release to shoot. Tap the pause button to pause the game.",
		"Match three or more bubbles of one colour to clear them. Bubbles that no longer hang from the ceiling fall.",
		"Blast bubble: turns its neighbours into colour bombs.",
		"Colour bomb: clears the neighbours of the colour it touched.",
		"Bomb: clears all its neighbours.",
		"Line bubble: clears its whole row.",
		"Wild bubble: matches any colour.",
		"Colour bubble: clears every bubble of the colour it touched.",
		"Surprise bubble: turns into a random special bubble.",
		"Stone: cannot be matched, only dropped.",
		"Goals: clear all the bubbles, drop all the trapped bubbles, or keep the balloons away from the line until the time runs out.",
		"Hurry up!"
	}, {
		"Beenden", "Spielanleitung", "Sprache", null, "English", "Deutsch", null, "Français", "Hauptmenü", null,
		"Ton", null, null, "Spielen", "Taste drücken", "Bildschirm antippen", "Optionen", "Laden", "Ja", "Nein",
		"Weiter", "Info", "Bubble Shooter\nVersion {0}\nEin J2ME-Puzzlespiel.", "Sprache wählen", "Ton einschalten?",
		"Bitte das Telefon quer halten und eine Taste drücken.", "Bitte das Telefon quer halten und den Bildschirm antippen.",
		"Spiel beenden?", null, null,
		"Entferne alle Blasen! Limit: %N", "Halte die Ballons %N Sekunden lang von der Linie fern!",
		"Halte die Ballons %N Sekunden lang von der Linie fern!", "Halte die Ballons %N Sekunden lang von der Linie fern!",
		"Lass alle gefangenen Blasen fallen! Limit: %N", "Zeit", "Ziel", "Punkte", null, "Kombo", "Neustart",
		"Links und rechts zielen. Feuer schießt die Blase. Die linke Softtaste pausiert das Spiel.",
		"Zum Zielen über den Bildschirm ziehen, zum Schießen loslassen. Pause-Knopf antippen für Pause.",
		"Drei oder mehr Blasen einer Farbe verbinden, um sie zu entfernen. Blasen, die nicht mehr an der Decke hängen, fallen.",
		"Sprengblase: macht ihre Nachbarn zu Farbbomben.",
		"Farbbombe: entfernt die Nachbarn der berührten Farbe.",
		"Bombe: entfernt alle Nachbarn.",
		"Reihenblase: entfernt ihre ganze Reihe.",
		"Jokerblase: passt zu jeder Farbe.",
		"Farbblase: entfernt alle Blasen der berührten Farbe.",
		"Überraschungsblase: wird zu einer zufälligen Spezialblase.",
		"Stein: passt zu nichts, kann nur fallen.",
		"Ziele: alle Blasen entfernen, alle gefangenen Blasen fallen lassen oder die Ballons bis zum Ende der Zeit von der Linie fernhalten.",
		"Beeil dich!"
	}, {
		"Quitter", "Comment jouer", "Langue", null, "English", "Deutsch", null, "Français", "Menu principal", null,
		"Son", null, null, "Jouer", "Appuyez sur une touche", "Touchez l'écran", "Options", "Chargement", "Oui", "Non",
		"Reprendre", "À propos", "Bubble Shooter\nVersion {0}\nUn jeu de réflexion J2ME.", "Choisissez une langue",
		"Activer le son ?",
		"Tournez le téléphone en mode paysage et appuyez sur une touche.",
		"Tournez le téléphone en mode paysage et touchez l'écran.",
		"Quitter le jeu ?", null, null,
		"Éliminez toutes les bulles ! Limite : %N", "Gardez les ballons loin de la ligne pendant %N secondes !",
		"Gardez les ballons loin de la ligne pendant %N secondes !", "Gardez les ballons loin de la ligne pendant %N secondes !",
		"Faites tomber toutes les bulles piégées ! Limite : %N", "Temps", "Objectif", "Score", null, "Combo", "Recommencer",
		"Gauche et droite pour viser. Feu tire la bulle. La touche écran gauche met le jeu en pause.",
		"Glissez sur l'écran pour viser, relâchez pour tirer. Touchez le bouton pause pour faire une pause.",
		"Alignez trois bulles ou plus d'une couleur pour les éliminer. Les bulles qui ne tiennent plus au plafond tombent.",
		"Bulle explosive : change ses voisines en bombes de couleur.",
		"Bombe de couleur : élimine les voisines de la couleur touchée.",
		"Bombe : élimine toutes ses voisines.",
		"Bulle ligne : élimine toute sa rangée.",
		"Bulle joker : va avec toutes les couleurs.",
		"Bulle couleur : élimine toutes les bulles de la couleur touchée.",
		"Bulle surprise : devient une bulle spéciale au hasard.",
		"Pierre : ne s'associe à rien, elle peut seulement tomber.",
		"Buts : éliminer toutes les bulles, faire tomber les bulles piégées, ou garder les ballons loin de la ligne jusqu'à la fin du temps.",
		"Dépêchez-vous !"
	}};
}
