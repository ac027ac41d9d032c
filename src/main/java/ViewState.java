/*
 * Holds one shared map header made on first getInstance; reset zeroes the sizes and empties
 * properties, which stays the same Hashtable.
 */
import java.util.Hashtable;

/** The map header: size in tiles, tile size, properties. */
public class ViewState {
	public int				width;
	public int				height;
	public int				tileWidth;
	public int				tileHeight;
	public Hashtable		properties	= new Hashtable();
	private static ViewState	instance	= null;

	public static ViewState getInstance() {
		if (instance == null)
			instance = new ViewState();
		return instance;
	}

	private ViewState() {
	}

	void reset() {
		width = 0;
		height = 0;
		tileWidth = 0;
		tileHeight = 0;
		properties.clear();
	}
}
