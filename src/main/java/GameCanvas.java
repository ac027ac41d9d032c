/*
 * One full-screen Canvas forwards lifecycle, key, resize and paint callbacks to whichever Screen
 * is current, and switches the display between itself and ordinary Displayables. show keeps
 * currentScreen and currentDisplayable in step. A Screen target is installed on the shared
 * instance, while any other target first detaches the current Screen. When the canvas becomes
 * visible, showNotify activates the current Screen, and hideNotify deactivates it when hidden. For
 * that reason show calls activate or deactivate itself only while the canvas is already shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {

	public static GameCanvas instance;

	protected Screen currentScreen;
	protected Displayable currentDisplayable;

	private GameCanvas() {
		setFullScreenMode(true);
	}

	protected void hideNotify() {
		if (currentScreen != null)
			currentScreen.deactivate();
	}

	protected void showNotify() {
		if (currentScreen != null)
			currentScreen.activate();
	}

	protected void keyPressed(int key) {
		if (currentScreen != null)
			currentScreen.onEvent(key);
	}

	/**
	 * Key repeats go to onOption and key releases to onSelect, separate from the onEvent used for
	 * presses.
	 */
	protected void keyRepeated(int key) {
		if (currentScreen != null)
			currentScreen.onOption(key);
	}

	protected void keyReleased(int key) {
		if (currentScreen != null)
			currentScreen.onSelect(key);
	}

	protected void sizeChanged(int w, int h) {
		if (currentScreen != null)
			currentScreen.onResize(w, h);
	}

	protected void paint(Graphics g) {
		if (currentScreen != null)
			currentScreen.draw(g);
	}

	public static void show(Display display, Displayable target) {
		// The current Screen is deactivated here only if the canvas is visible, because a hidden
		// canvas was already deactivated by hideNotify; calling again with the same target leaves
		// the tracked state unchanged.
		if (!(target instanceof Screen)) {
			if (instance != null && instance.currentScreen != null
					&& instance.currentDisplayable != target) {
				if (instance.isShown())
					instance.currentScreen.deactivate();
				instance.currentScreen = null;
				instance.currentDisplayable = null;
            }
			display.setCurrent(target);
			return;
		}

		// The canvas is created lazily for the first Screen; when switching on a visible canvas,
		// the outgoing Screen is deactivated before the new one is installed.
		if (instance == null)
			instance = new GameCanvas();
		else if (instance.currentScreen != null && instance.isShown())
			instance.currentScreen.deactivate();

		Screen next = (Screen) target;
		instance.currentScreen = next;
		instance.currentDisplayable = target;

		if (!instance.isShown())
			display.setCurrent(instance);	// showNotify activates it
		else {
			next.activate();
			instance.repaint();
		}
	}

	/**
	 * Prefers the tracked displayable and falls back to what the Display reports when none is
	 * tracked.
	 */
	public static Displayable getCurrentDisplayable(Display display) {
		if (instance != null && instance.currentDisplayable != null)
			return instance.currentDisplayable;
		return display.getCurrent();
	}

	/**
	 * Repaints the shared canvas when it exists, otherwise the given one; a null argument does
	 * nothing even if the shared canvas exists.
	 */
	public static void refresh(Canvas canvas) {
		if (canvas == null)
			return;
		if (instance != null)
			instance.repaint();
		else
			canvas.repaint();
	}
}
