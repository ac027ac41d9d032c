/** A mutable int usable as a Hashtable key (equal and hashed by value). */
public class IntKey {
	public int	value;

	public IntKey(int value) {
		this.value = value;
	}

	public boolean equals(Object o) {
		return o instanceof IntKey && ((IntKey) o).value == value;
	}

	public int hashCode() {
		return value;
	}
}
