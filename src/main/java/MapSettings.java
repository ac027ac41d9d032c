/*
 * Immutable bundle of map and text layout parameters: cell and frame sizes, grid dimensions,
 * offsets, palette size, font, sprite sheet and image. The constructor copies each argument into
 * the matching field. Array arguments are kept by reference, not copied.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class MapSettings {
   public static final Boolean TRUE_VALUE = new Boolean(true);
   public static final Boolean FALSE_VALUE = new Boolean(false);
   public final SpriteSheet layerSource;
   public final Image imageSource;
   public final Font font;
   public final int lineSpacing;
   public final int cellWidth;
   public final int anchor;
   public final int cellHeight;
   public final int columns;
   public final int rows;
   public final int offsetX;
   public final int offsetY;
   public final int frameCount;
   public final int frameDelay;
   public final int frameWidth;
   public final int paletteSize;
   private final short[] shortData;
   private final Object[] objectData;

   /**
    * Parameter order differs from field order: offsetY comes first and offsetX tenth. For example,
    * UiConstants passes 0 as offsetY and 1 as offsetX.
    */
   public MapSettings(int offsetY, int frameDelay, int frameCount, int frameWidth, int cellWidth, int cellHeight, int anchor, int columns, int rows, int offsetX, int paletteSize, int lineSpacing, Font font, SpriteSheet layerSource, Image imageSource, short[] shortData, Object[] objectData) {
      this.offsetY = offsetY;
      this.frameDelay = frameDelay;
      this.frameCount = frameCount;
      this.frameWidth = frameWidth;
      this.cellWidth = cellWidth;
      this.cellHeight = cellHeight;
      this.anchor = anchor;
      this.columns = columns;
      this.rows = rows;
      this.offsetX = offsetX;
      this.paletteSize = paletteSize;
      this.lineSpacing = lineSpacing;
      this.font = font;
      this.layerSource = layerSource;
      this.imageSource = imageSource;
      this.objectData = objectData;
      this.shortData = shortData;
   }
}
