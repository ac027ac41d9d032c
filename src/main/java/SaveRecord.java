/**
 * Plain mutable record of an id, a period and a remaining count.
 */
public class SaveRecord {
	public int id;
	public int period;
	public int remaining;
}
