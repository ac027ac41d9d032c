/*
 * Interface for a game screen: input callbacks, activation and deactivation, resizing and drawing.
 */
import javax.microedition.lcdui.Graphics;

public interface Screen {
    void onEvent(int trigger);
    void onOption(int targetX);
    void onSelect(int isFirst);
    void activate();
    void deactivate();
    void onResize(int width, int height);
    void draw(Graphics g);
}
