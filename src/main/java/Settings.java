/**
 * Global static scores and settings, defaulting to sound, music and vibration on, not paused, a 25
 * frames-per-second target and debug off.
 */
public final class Settings {

	public static int		playerScore	= 0;
	public static int		highScore	= 0;
	public static boolean	soundEnabled	= true;
	public static boolean	paused			= false;
	public static boolean	musicEnabled	= true;
	public static int		targetFps		= 25;

	public static boolean	vibrationEnabled = true;

	public static boolean	debugMode = false;

	Settings() {

	}

}
