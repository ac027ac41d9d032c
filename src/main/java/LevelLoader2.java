/*
 * Reads a level from a resource pack through BaseCanvas's sequential read calls: a header, then a
 * counted list of layers, each either tiled or an object layer, passing every parsed record to the
 * GameListener. Each read consumes the next value from the stream, so the read order must match
 * the binary layout exactly. Header, tiled-layer, object-layer and object data reach the listener
 * in shared singleton instances that are refilled for each item.
 */
import java.util.Hashtable;

public class LevelLoader2 {
   private int levelWidth;
   private int levelHeight;
   private final GameListener listener;
   private Hashtable levelProperties = new Hashtable();
   private Hashtable tileProperties = new Hashtable();

   public LevelLoader2(GameListener listener) {
      this.listener = listener;
   }

   public void parseLevel(String resourceName, int resourceId) {
      BaseCanvas.openPack(resourceName);
      BaseCanvas.openEntry(resourceId);
      this.parseLevelHeader();
      int layerCount = BaseCanvas.readInt();
      if(layerCount > 0) {
         for(int i = 0; i < layerCount; ++i) {
            int layerType = BaseCanvas.readInt();
            switch(layerType) {
            case 0:
               this.parseTiledLayer();
               break;
            case 1:
               this.parseObjectLayer();
               break;
            default:
               // An unknown layer type stops parsing, and the remaining layers are not read.
               throw new RuntimeException(new StringBuffer().append("MapBinaryParserloadLevelFromResource: Unknown layer type: ").append(layerType).toString());
            }
         }
      }

      BaseCanvas.closePack();
   }

   private void parseLevelHeader() {
      // Two leading header ints are read and discarded, which keeps the stream aligned with the
      // fields that follow.
      BaseCanvas.readInt();
      BaseCanvas.readInt();
      ViewState viewState = ViewState.getInstance();
      viewState.reset();
      this.levelWidth = BaseCanvas.readInt();
      this.levelHeight = BaseCanvas.readInt();
      viewState.width = this.levelWidth;
      viewState.height = this.levelHeight;
      viewState.tileWidth = BaseCanvas.readInt();
      viewState.tileHeight = BaseCanvas.readInt();
      readProperties(viewState.properties);
      // The listener is called only after the header properties are read, so layout receives a
      // complete ViewState.
      this.listener.layout(viewState);
   }

   private void parseTiledLayer() {
      KeyEvent tiledLayer = KeyEvent.getInstance();
      tiledLayer.reset();
      tiledLayer.id = BaseCanvas.readInt();
      // The stored priority is scaled by 1000; for example, a stored 2 becomes 2000. Object layers
      // use the same scaling.
      tiledLayer.priority = BaseCanvas.readInt() * 1000;
      tiledLayer.tilesetImage = BaseCanvas.readInt();
      int tileCount = BaseCanvas.readInt();
      // The grid is indexed [x][y] and sized from the header, so parseLevelHeader must run before
      // any tiled layer.
      int[][] tileData = new int[this.levelWidth][this.levelHeight];
      int x = 0;
      int y = 0;

      // Tiles fill row by row: x wraps to 0 at levelWidth and y advances. With width 3, tile index
      // 3 lands at (0,1). Fewer tiles than width times height leave the rest 0. More tiles push y
      // past levelHeight and throw ArrayIndexOutOfBoundsException.
      for(int i = 0; i < tileCount; ++i) {
         if(x >= this.levelWidth) {
            x = 0;
            ++y;
         }

         tileData[x][y] = BaseCanvas.readInt();
         ++x;
      }

      tiledLayer.tiles = tileData;
      readProperties(tiledLayer.properties);
      this.listener.handleTiledLayer(tiledLayer);
   }

   private void parseObjectLayer() {
      PointerEvent objectLayer = PointerEvent.getInstance();
      objectLayer.binaryName = BaseCanvas.readInt();
      objectLayer.priority = BaseCanvas.readInt() * 1000;
      objectLayer.objectsCount = BaseCanvas.readInt();
      // The listener hears about the layer before its objects, so every placeObject call for this
      // layer follows handleObjectLayer.
      this.listener.handleObjectLayer(objectLayer);
      int objectCount = objectLayer.objectsCount;

      for(int i = 0; i < objectCount; ++i) {
         this.parseObject(objectLayer.priority);
      }

      // Layer properties follow the objects in the stream and go into levelProperties, not into
      // the PointerEvent's own table.
      readProperties(this.levelProperties);
   }

   private void parseObject(int basePriority) {
      ObjectRecord record = ObjectRecord.getInstance();
      record.reset();
      record.objectType = BaseCanvas.readInt();
      record.objectName = BaseCanvas.readInt();
      record.posX = BaseCanvas.readInt();
      record.posY = BaseCanvas.readInt();
      record.width = BaseCanvas.readInt();
      record.height = BaseCanvas.readInt();
      readProperties(record.properties);
      // basePriority is set last, so placeObject receives a fully populated record.
      record.basePriority = basePriority;
      this.listener.placeObject(record);
   }

   /**
    * Each property is a length-prefixed key string followed by an int value, stored as an Integer.
    * A count of zero or less reads nothing. Duplicate keys keep the last value, and the table is
    * not cleared first, so entries accumulate.
    */
   private static void readProperties(Hashtable hashtable) {
      int propertyCount = BaseCanvas.readInt();
      if(propertyCount > 0) {
         for(int i = 0; i < propertyCount; ++i) {
            String key = readString(BaseCanvas.readInt());
            int value = BaseCanvas.readInt();
            hashtable.put(key, new Integer(value));
         }
      }

   }

   /**
    * The bytes are decoded with the platform default charset.
    */
   public static String readString(int length) {
      byte[] bytes = BaseCanvas.readBytes(length);
      return new String(bytes);
   }
}
