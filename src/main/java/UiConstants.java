/*
 * Static user interface defaults: the system font, one default MapSettings with unit cell sizes
 * and no image or sprite sheet, and OK and Cancel commands.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class UiConstants {
   public static final Font defaultFont = Font.getFont(0, 0, 0);
   public static final SpriteSheet emptyLayer = null;
   public static final Image emptyImage = null;
   public static final MapSettings defaultSettings;
   public static final MapSettings fallbackSettings;
   static final Hashtable cache = new Hashtable(1);
   public static final MapSettings nullSettings;
   public static Display display;
   public static final Command okCommand;
   public static final Command cancelCommand;

   static {
      // All three settings constants refer to this same object.
      defaultSettings = new MapSettings(0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, defaultFont, emptyLayer, emptyImage, (short[])null, (Object[])null);
      fallbackSettings = defaultSettings;
      nullSettings = defaultSettings;
      // Uses MIDP command types OK (4) and CANCEL (3), with priorities 2 and 3.
      okCommand = new Command("OK", 4, 2);
      cancelCommand = new Command("Cancel", 3, 3);
   }
}
