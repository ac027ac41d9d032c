/**
 * Reads a level rules entry: element = tag byte, value int, attribute count byte,
 * (key byte, value int)*, child count byte, children.
 */
public class LevelReader {
	private byte[]			data;
	private int				pos;
	private LevelHandler	handler;

	public void open(String pack, int entry) {
		BaseCanvas.openPack(pack);
		data = BaseCanvas.readEntry(entry);
		BaseCanvas.closePack();
	}

	public void setHandler(LevelHandler handler) {
		this.handler = handler;
	}

	public void parse() {
		pos = 0;
		while (pos < data.length && !element(0, true))
			;
	}

	// returns true when the handler asked to stop
	private boolean element(int depth, boolean call) {
		int tag = data[pos++] & 0xFF;
		int value = readInt();
		int attrs = data[pos++] & 0xFF;
		int at = pos;
		pos += attrs * 5;
		int children = data[pos++] & 0xFF;
		call = call && handler.onCommand(tag, value, depth, children);
		if (call) {
			int end = pos;
			pos = at;
			for (int i = 0; i < attrs; i++) {
				int key = data[pos++] & 0xFF;
				handler.onValue(tag, key, readInt());
			}
			pos = end;
		}
		for (int i = 0; i < children; i++) {
			if (element(depth + 1, call))
				return true;
		}
		return call && handler.onSave(tag, value);
	}

	private int readInt() {
		int v = 0;
		for (int i = 0; i < 4; i++)
			v = (v << 8) | (data[pos++] & 0xFF);
		return v;
	}
}
