class ItemData {
	public int id;
	public int slotB;
	public int slotC;
	public int slotD;

	private ItemData() {
	}

	public int hashCode() {
		return this.id;
	}

	public boolean equals(Object obj) {
		if (obj instanceof ItemData) {
			ItemData data2 = (ItemData) obj;
			return this.id == data2.id;
		} else {
			return false;
		}
	}

	ItemData(PrivateAccessTag tag) {
		this();
	}
}
