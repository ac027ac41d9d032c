/** Receives the parts of a level map (LevelLoader2). */
public interface GameListener {
	void layout(ViewState view);

	/** The map's tiled layer. */
	void handleKeyEvent(KeyEvent layer);

	/** The map's object layer, before its objects. */
	void handlePointerEvent(PointerEvent layer);

	void placeObject(ObjectRecord obj);
}
