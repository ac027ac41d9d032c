/*
 * Single shared record for one object layer: name index, priority, object count and properties.
 * getInstance creates the instance lazily. Unlike KeyEvent there is no reset, so every field keeps
 * its value until it is overwritten.
 */
import java.util.Hashtable;

public class PointerEvent {
   public int binaryName;
   public int priority;
   public int objectsCount;
   public Hashtable properties;
   private static PointerEvent instance;

   public static PointerEvent getInstance() {
      if(instance == null) {
         instance = new PointerEvent();
      }

      return instance;
   }

   private PointerEvent() {
      this.properties = new Hashtable();
   }

   public String toString() {
      StringBuffer buffer = new StringBuffer();
      buffer.append("BinaryDataObjectLayer [");
      buffer.append("binaryName").append('=').append(this.binaryName).append(", ");
      buffer.append("priority").append('=').append(this.priority).append(", ");
      buffer.append("objectsCount").append('=').append(this.objectsCount).append(", ");
      buffer.append("properties").append('=').append(this.properties);
      buffer.append(']');
      return buffer.toString();
   }
}
