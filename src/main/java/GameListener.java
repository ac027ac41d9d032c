/** Receives the parts of a level map (LevelLoader2). */
public interface GameListener {
	/**
	 * Called once per map with its size in tiles and the tile size.
	 */
	void layout(ViewState view);

	/** The map's tiled layer. */
	void handleTiledLayer(KeyEvent layer);

	/** The map's object layer, before its objects. */
	void handleObjectLayer(PointerEvent layer);

	void placeObject(ObjectRecord obj);
}
