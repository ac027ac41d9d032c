/** Receives the elements of a level rules entry (see LevelReader). */
public interface LevelHandler {
	/** An element starts; false skips it and its children. */
	boolean onCommand(int tag, int value, int depth, int count);

	/** One attribute of the current element. */
	void onValue(int tag, int key, int value);

	/** The element ends; true stops reading. */
	boolean onSave(int tag, int value);
}
