public class SaveRecord {
	public int coordX;
	public int coordY;
	public int coordZ;
}
