/**
 * Holds an item's type, weight and count limits; equality and hashing use only type, and
 * construction needs a PrivateAccessTag.
 */
class ItemData {
	public int type;
	public int weight;
	public int maxCount;
	public int preferredMaxCount;

	private ItemData() {
	}

	public int hashCode() {
		return this.type;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ItemData) {
			ItemData data2 = (ItemData) obj;
			return this.type == data2.type;
		} else {
			return false;
		}
	}

	ItemData(PrivateAccessTag tag) {
		this();
	}
}
