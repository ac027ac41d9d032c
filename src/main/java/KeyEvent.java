/*
 * Single shared record for one tiled layer: tile grid, id, priority, tileset image index and
 * integer properties. getInstance creates the instance lazily, and reset clears it before reuse,
 * so each parsed layer overwrites the previous layer's fields.
 */
import java.util.Hashtable;

public class KeyEvent {
   public int[][] tiles;
   public int id;
   public int priority;
   public int tilesetImage;
   public Hashtable properties;
   private static KeyEvent instance;

   public static KeyEvent getInstance() {
      if(instance == null) {
         instance = new KeyEvent();
      }

      return instance;
   }

   private KeyEvent() {
      this.properties = new Hashtable();
   }

   /**
    * The properties table is cleared in place rather than replaced, so any earlier reference to it
    * is emptied too.
    */
   void reset() {
      this.tiles = (int[][])null;
      this.id = 0;
      this.priority = 0;
      this.tilesetImage = 0;
      this.properties.clear();
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("BinaryDataTiledLayer [");
      buffer.append("id").append('=').append(this.id).append(", ");
      buffer.append("priority").append('=').append(this.priority).append(", ");
      buffer.append("tilesetImage").append('=').append(this.tilesetImage).append(", ");
      buffer.append("properties").append('=').append(this.properties);
      buffer.append(']');
      return buffer.toString();
   }
}
