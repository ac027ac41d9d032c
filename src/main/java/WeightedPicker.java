/*
 * Chooses ids from SaveRecord entries, each having a period and a remaining count, and returns -1
 * when nothing is picked. A cursor advances once per pick, and an entry is eligible when the
 * cursor is a multiple of its period and it has picks left. One eligible entry is chosen at
 * random; when none qualifies, the cursor walks the list until it finds an entry with picks left.
 * Every successful pick decrements that entry's remaining count.
 */
import java.util.Vector;

public class WeightedPicker {
	private final Vector	entries;
	private final Vector	ready;
	private int				cursor;
	private long			cooldownMs	= 0;
	private long			lastPickTime	= 0;

	public WeightedPicker(int maxEntries) {
		entries = new Vector(maxEntries);
		ready = new Vector(maxEntries);
		cursor = 1;
	}

	public void addEntry(SaveRecord entry) {
		entries.addElement(entry);
	}

	public SaveRecord findById(int id) {
		SaveRecord found = null;
		int len = entries.size();
		for (int i = 0; i < len; i++) {
			SaveRecord e = (SaveRecord) entries.elementAt(i);
			if (e.id == id) {
				found = e;
				break;
			}
		}
		return found;
	}

	public int pickNext() {
		int picked = -1;

		long now = System.currentTimeMillis();
		if (lastPickTime + cooldownMs > now) {
			lastPickTime = now;
			return picked;
		}

		ready.removeAllElements();
		int len = entries.size();
		for (int i = 0; i < len; i++) {
			SaveRecord e = (SaveRecord) entries.elementAt(i);
			if (cursor % e.period == 0 && e.remaining > 0)
				ready.addElement(e);
		}

		advanceCursor(1);

		if (ready.size() < 1) {
			len = entries.size();
			for (int i = 0; i < len; i++) {
				// The fallback indexes by cursor modulo the entry count, e.g. cursor 7 over 3
				// entries starts at index 1.
				int idx = cursor % len;
				SaveRecord e = (SaveRecord) entries.elementAt(idx);
				if (e != null && e.remaining > 0) {
					e.remaining--;
					picked = e.id;
					break;
				}
				advanceCursor(1);
			}
		} else {
			int pick = BaseCanvas.randomRange(0, ready.size());
			SaveRecord e = (SaveRecord) ready.elementAt(pick);
			ready.removeAllElements();
			if (e != null) {
				e.remaining--;
				picked = e.id;
			}
		}

		return picked;
	}

	private void advanceCursor(int amount) {
		cursor += amount;
		if (cursor < 0)
			cursor = 1;
	}
}
