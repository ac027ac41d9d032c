import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/** Runs the real MIDlet headless in this JVM and plays it like a player: keys, taps, waiting. */
class Play {
	/**
	 * The key codes depend on the device and are read from the canvas in boot, so they are 0 until
	 * boot runs.
	 */
	static int UP, DOWN, LEFT, RIGHT, FIRE;
	/**
	 * Soft keys have no Canvas game action, so their codes are fixed here rather than read from
	 * the canvas.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int FRAME = 34;	// ms: the game runs at 30 fps

	/**
	 * Starts GameMidlet on a 320x240 screen; "system" class loader: the MIDlet's classes are this JVM's, so the test
	 * reads their statics. (The splash loads Package_Text through GameUtils.openResource: see DataTest's texts.)
	 */
	static void boot() {
		// The canvas appears some time after this call, hence the wait below.
		org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "320", "240", "--propertiesjad", "bubble-shooter.jad", "GameMidlet" });
		waitFor("the canvas", () -> BaseCanvas.instance != null, 3000);
		Canvas c = BaseCanvas.instance;
		UP = c.getKeyCode(Canvas.UP);
		DOWN = c.getKeyCode(Canvas.DOWN);
		LEFT = c.getKeyCode(Canvas.LEFT);
		RIGHT = c.getKeyCode(Canvas.RIGHT);
		FIRE = c.getKeyCode(Canvas.FIRE);
	}

	/** Starts the MIDlet again in the same emulator (after an exit): its record store is kept, as on a phone. */
	static void restart() {
		sleep(300);	// the old frame loop ends
		// Resetting the state from the exit's -1 means waitState sees only the new run's states.
		BaseCanvas.currentState = 0;
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
	}

	/** Turns the phone: its screen becomes w x h. */
	static void screenSize(int w, int h) {
		((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
	}

	/** Holds a key down for ms, then lets it go. */
	static void hold(int code, int ms) {
		BaseCanvas.instance.keyPressed(code);
		sleep(ms);
		BaseCanvas.instance.keyReleased(code);
		// Three frames after release let the game's loop see the key go up before the next input.
		sleep(3 * FRAME);
	}

	static void key(int code) {
		hold(code, 3 * FRAME);
	}

	static void keys(int... codes) {
		for (int c : codes)
			key(c);
	}

	/** A finger: down for three frames at (x, y), then up. */
	static void tap(int x, int y) {
		BaseCanvas.instance.pointerPressed(x, y);
		sleep(3 * FRAME);
		BaseCanvas.instance.pointerReleased(x, y);
		sleep(3 * FRAME);
	}

	/** Taps item i of a menu of n items (OptionMenu: 180x24 buttons, 27 px apart, centred on the screen). */
	static void tapItem(int i, int n) {
		// The item block is 27n - 3 px tall, with no gap after the last item; for n = 2 and i = 0,
		// the y is 120 - 25 + 0 + 12 = 107, the first button's centre.
		tap(160, 120 - (27 * n - 3) / 2 + 27 * i + 12);
	}

	static void waitFor(String what, BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean()) {
			// The message names the current state so that a timeout shows where the program
			// stopped.
			assertTrue("timed out waiting for " + what + " (state " + BaseCanvas.currentState + ")", System.currentTimeMillis() < end);
			sleep(10);
		}
	}

	/** Waits for a screen, then a few frames for it to open. */
	static void waitState(int state) {
		waitFor("state " + state, () -> BaseCanvas.currentState == state, 6000);
		// The extra frames let the new screen finish opening before input is sent.
		sleep(4 * FRAME);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Wrapping the exception as unchecked means the helpers need no throws clause.
			throw new RuntimeException(e);
		}
	}

	/** A private field of the game (static when target is a Class): for what a player sees but no method tells. */
	static Object field(Object target, String name) {
		try {
			Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
			while (true) {
				try {
					Field f = c.getDeclaredField(name);
					f.setAccessible(true);
					// getDeclaredField sees one class only, so the loop climbs the superclasses; a
					// static field is read with a null target.
					return f.get(target instanceof Class ? null : target);
				} catch (NoSuchFieldException e) {
					c = c.getSuperclass();
					if (c == null)
						throw e;
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
