/*
 * Reusable mutable record for one parsed layout object: type, name, priority, position, size and a
 * property table. getInstance lazily creates a single shared instance, so callers fill the same
 * object repeatedly. reset zeroes every numeric field and empties the properties before the next
 * object is filled in.
 */
import java.util.Hashtable;

public class ObjectRecord {
	public int				objectType;
	public int				objectName;
	public int				basePriority;
	public int				posX;
	public int				posY;
	public int				width;
	public int				height;
	public Hashtable		properties	= new Hashtable();
	private static ObjectRecord	instance	= null;

	public static ObjectRecord getInstance() {
		if (instance == null)
			instance = new ObjectRecord();
		return instance;
	}

	private ObjectRecord() {
    }

	void reset() {
		objectType = 0;
		objectName = 0;
		basePriority = 0;
		posX = 0;
		posY = 0;
		width = 0;
		height = 0;
		properties.clear();
	}

	public String toString() {
		return "BinaryDataObject [objectType=" + objectType + ", objectName=" + objectName + ", basePriority=" + basePriority + ", x=" + posX + ", y=" + posY
		        + ", width=" + width + ", height=" + height + ", properties=" + properties + "]";
	}
}
