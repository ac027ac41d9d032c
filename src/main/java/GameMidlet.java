/*
 * Starts the game: the first startApp builds the canvas, shows it and runs its loop on a new
 * thread; later calls only show it again. destroyApp ends that loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
	private GameCanvas2 canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas2(this, Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(canvas);
			new Thread(canvas).start();
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		BaseCanvas.currentState = -1;
	}
}
