/*
 * Runs one level session in static state shared with LevelLoader, Bubble and GameBoard through
 * setters and play-event callbacks. loadStep builds the level in steps 0 to 9, which must run in
 * that order: step 0 creates the layer instance that later steps fill, and step 9 starts play.
 * update advances effects and clocks each frame and decides the outcome, and paint draws the
 * prerendered background under the layers. Phase moves from 0 to 1 (play) and then to 2 (won) or 3
 * (lost). It then waits out a 2000 ms end timer and the Bubble panel before switching canvas
 * state, saving first on a win.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////
// Game: сессия уровня - листы спрайтов, загрузка, правила, конец уровня.
/////////////////////////////////////////////////////////////////////////////
public class Game extends EffectLayers {

	public static final int			levelCount	= 8;
	public static int				mode		= 0;
	public static SpriteSheet[]		sheets		= new SpriteSheet[19];

	private static Game				instance	= null;
	private static Image			background	= null;
	private static int				level		= 0;

	// level settings (LevelLoader)
	private static int				timeLimit	= -9999999;	// seconds
	private static int				shotLimit	= -9999999;
	private static int				levelType	= 33;

	// session
	private static boolean			running		= false;
	private static boolean			paused		= false;
	private static int				phase		= 0;		// 1 play, 2 won, 3 lost
	private static int				ticks		= 0;
	private static long				lastTime	= -1;
	private static long				timeLeft	= 0;
	private static long				timePlayed	= 0;
	private static long				endTimer	= 0;
	private static int				shotsUsed	= 0;
	private static int				score		= 0;
	private static int				bonus		= 0;
	private static int				target		= 0;
	private static int				record		= 0;
	private static int				toRescue	= 0;

	/**
	 * Layer indexes 0 to 3 set up here are the ones addEffect calls in loadStep and elsewhere
	 * refer to.
	 */
	private Game() {
		super(4);
		allocateSlots(0, 24, false);	// scene and HUD
		allocateSlots(1, 200, true);	// bubbles and their effects
		allocateSlots(2, 5, false);		// balloon clusters
		allocateSlots(3, 8, true);		// score texts
	}

	// --- Sheets ---
	public static void loadSheet(int id) {
		// A loaded sheet is cached until unloadSheet. Pack "/0" keeps each sheet as two entries,
		// the image at 2*id and the metrics at 2*id+1, so id 4 reads entries 8 and 9.
		if (sheets[id] != null)
			return;
		BaseCanvas.openPack("/0");
		SpriteSheet sheet = new SpriteSheet();
		sheet.loadGlyphs(BaseCanvas.readEntry(2 * id), 0);
		sheet.loadMetrics(BaseCanvas.readEntry(2 * id + 1));
		BaseCanvas.closePack();
		sheets[id] = sheet;
	}

	public static void unloadSheet(int id) {
		sheets[id] = null;
	}

	// palettes of sheet 3 from the open pack
	public static void loadTiles() {
		// Needs a pack already open (step 1 opens "/2") and sheet 3 already loaded. Entry k
		// becomes palette k, image slot k+1, so entries 0..17 fill slots 1..18.
		for (int kind = 0; kind < 18; kind++)
			sheets[3].loadGlyphs(BaseCanvas.readEntry(kind), kind + 1);
	}

	// --- Levels ---
	public static int currentLevel() {
		return level;
	}

	public static void setLevel(int index) {
		level = index;
	}

	public static int getLevelOffset(int index) {
		return index;
	}

	public static void loadStep(int step) {
		switch (step) {
			case 0:
				// unloadLevel drops the previous level first. reset clears counters before
				// LevelLoader runs, so the limits and type it sets survive.
				unloadLevel();
				reset();
				instance = new Game();
				new LevelLoader().load();
				// timeLimit is in seconds, so 90 becomes 90000 ms. An untimed level (limit ≤ 0)
				// keeps 0.
				timeLeft = timeLimit > 0 ? timeLimit * 1000L : 0;
				break;
			case 1:
				for (int id = 3; id <= 12; id++)
					loadSheet(id);
				BaseCanvas.openPack("/2");
				loadTiles();
				BaseCanvas.closePack();
				GameUtils.loadFont(0);
				break;
			case 2:
				GameBoard.loadCellSize();
				Bubble.resetLevel();
				Bubble.layout(sheets[4]);
				background = Image.createImage(320, 240);
				Graphics g = background.getGraphics();
				g.setColor(0x102040);
				g.fillRect(0, 0, 320, 240);
				Bubble.paintPanel(g, instance);
				break;
			case 3:
				instance.addEffect(0, new Bubble(10));
				instance.addEffect(0, new Bubble(4));
				break;
			case 4:
				instance.addEffect(0, new Bubble(2));
				for (int side = 0; side < 2; side++) {
					Bubble panel = new Bubble(14);
					panel.setSide(side);
					instance.addEffect(0, panel);
				}
				break;
			case 5:
				instance.addEffect(0, new Bubble(23));
				instance.addEffect(0, new Bubble(16));
				break;
			case 6:
				GameBoard.initialize(instance);
				break;
			case 7:
				if (isBalloonLevel()) {
					Bubble.initPool();
					// Level type 37 uses layout 1; other balloon types use 0.
					Bubble.setLayout(levelType == 37 ? 1 : 0);
				}
				SpawnTimer.reset();
				break;
			case 8:
				Bubble.addHud(instance);
				break;
			case 9:
				Bubble shot = Bubble.spawnBubble(-1);
				Bubble.prepareShot(shot);
				Bubble guide = new Bubble(22);
				guide.setTrail(shot.posX, shot.posY);
				instance.addEffect(0, guide);
				Bubble.spawnNextBubble();
				// The phase 1 branch of update only starts counting time and shots from here.
				phase = 1;
				running = true;
				break;
		}
	}

	public static void update() {
		if (instance == null)
			return;
		long now = System.currentTimeMillis();
		// After reset or an unpause lastTime is -1, so the first delta is 0 and no pause or load
		// time is charged.
		long delta = lastTime < 0 ? 0 : now - lastTime;
		lastTime = now;
		instance.tick();
		ticks++;
		if (phase == 1) {
			if (isRunning()) {
				timePlayed += delta;
				if (timeLimit > 0) {
					timeLeft -= delta;
					if (timeLeft <= 0) {
						timeLeft = 0;
						// Running out of time is a win on balloon levels (type 35 and up) and a
						// loss on the others.
						endLevel(levelType >= 35);
					}
				}
			} else if (getShotsLeft() == 0 && shotLimit > 0) {
				// last shot fired: let the board settle before it counts as lost
				endTimer += delta;
				// Counts only while play has stopped with no shots left, so the loss comes once
				// more than 2000 ms have built up.
				if (endTimer > 2000)
					endLevel(false);
			}
		} else if (phase >= 2) {
			// endLevel set this to 2000, and it counts down here.
			endTimer -= delta;
			if (endTimer <= 0 && !Bubble.isPanelReady()) {
				if (phase == 2) {
					// Only a win stores the record and saves. Both outcomes then go to canvas
					// state 14.
					record = score;
					GameCanvas2.saveResult(level, (byte) getStars(), score);
					GameCanvas2.unlockLevel(level);
					GameCanvas2.accessRecordStore(true);
				}
				GameCanvas2.setState(14);
			}
		}
	}

	public static void paint(Graphics g) {
		if (instance == null)
			return;
		g.setClip(0, 0, 320, 240);
		g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		instance.render(g);
		// render may narrow the clip, so it is restored to the full 320x240 screen.
		g.setClip(0, 0, 320, 240);	// bubbles clip themselves below the ceiling
	}

	public static void unloadLevel() {
		if (instance != null) {
			instance.release();
			instance = null;
			// Bubble and GameBoard references are cleared only when an instance existed; the
			// sheets and background are dropped either way.
			Bubble.clearReferences();
			GameBoard.release();
		}
		for (int id = 3; id <= 12; id++)
			unloadSheet(id);
		background = null;
		running = false;
		GameUtils.collectGarbage();
	}

	public static void reset() {
		running = false;
		paused = false;
		phase = 0;
		ticks = 0;
		lastTime = -1;
		timePlayed = 0;
		endTimer = 0;
		shotsUsed = 0;
		score = 0;
		bonus = 0;
		target = 0;
		record = 0;
		toRescue = 0;
	}

	private static void endLevel(boolean won) {
		if (phase != 1)
			return;
		// The phase check makes ending one-shot: a danger-line crossing after a timeout changes
		// nothing.
		phase = won ? 2 : 3;
		running = false;
		endTimer = 2000;
		Bubble.deactivateAll();
	}

	private static void checkWon() {
		if (phase != 1)
			return;
		// Type 33 is won when every tile left on the board is of kind 14 or 17. Type 34 is won
		// once toRescue reaches 0. Balloon types are won only by the timeout in update.
		if (levelType == 33 && GameBoard.getTileCount() == GameBoard.getCount(14) + GameBoard.getCount(17))
			endLevel(true);
		else if (levelType == 34 && toRescue <= 0)
			endLevel(true);
	}

	// --- State ---
	public static void setPaused(boolean value) {
		paused = value;
		if (!paused && instance != null) {
			// Restarting the clocks on resume keeps the paused time out of the next delta.
			instance.resetClock();
			lastTime = -1;
		}
	}

	public static void setRunning(boolean value) {
		running = value;
	}

	public static boolean isRunning() {
		// With a shot limit of 40, this turns false once shotsUsed reaches 40, which hands control
		// to the end-timer branch of update.
		return running && !paused && phase == 1 && (shotLimit <= 0 || shotsUsed < shotLimit);
	}

	public static boolean isFrozen() {
		return phase >= 2;
	}

	public static int getTicks() {
		return ticks;
	}

	public static int getPhase() {
		return phase;
	}

	public static boolean isLowRes() {
		return BaseCanvas.getScreenMode() == 0;
	}

	// balloon levels have no ceiling
	public static boolean isBalloonLevel() {
		return levelType >= 35;
	}

	public static void applyBounds(int[] bounds) {
		for (int i = 0; i < 4; i++) {
			// Even indexes are clamped to 0..320 and odd ones to 0..240, so {-5, 300, 400, 10}
			// becomes {0, 240, 320, 10}.
			int max = (i % 2 == 0) ? 320 : 240;
			if (bounds[i] < 0)
				bounds[i] = 0;
			else if (bounds[i] > max)
				bounds[i] = max;
		}
	}

	// --- Level settings (LevelLoader) ---
	public static void setTimeLimit(int seconds) {
		timeLimit = seconds;
	}

	public static void setShotLimit(int shots) {
		shotLimit = shots;
	}

	public static void setLevelType(int type) {
		levelType = type;
	}

	public static int getLevelType() {
		return levelType;
	}

	public static int getLimit() {
		// Returns seconds on timed levels and shots otherwise, so a 90 s level gives 90.
		return timeLimit > 0 ? timeLimit : shotLimit;
	}

	// --- Play events ---
	public static void addTarget(int points) {
		target += points;
	}

	public static void addToRescue(int count) {
		toRescue += count;
	}

	public static void onBubbleFreed(Bubble bubble) {
		// A freed bubble with cursor 24 scores 100. One of kind 16 counts as rescued. Either way
		// the win check follows.
		if (bubble.getCursor() == 24)
			addScore(100);
		else if (Bubble.getKind(bubble) == 16)
			toRescue--;
		checkWon();
	}

	public static void onShotEnded() {
		checkWon();
	}

	public static void onBubbleLanded() {
		shotsUsed++;
	}

	public static void onBoardChanged() {
		shotsUsed++;
	}

	public static void onDangerLineCrossed() {
		endLevel(false);
	}

	public static void addScore(int points) {
		score += points;
	}

	public static void addBonus(int points) {
		bonus += points;
	}

	public static void addTime(int ms) {
		if (timeLimit > 0)
			timeLeft += ms;
	}

	// --- HUD and results ---
	public static int getScore() {
		return score;
	}

	public static int getTimeLeft() {
		// Rounds up, so 1500 ms shows 2 and 1 ms shows 1.
		return (int) ((timeLeft + 999) / 1000);
	}

	public static int getShotsLeft() {
		// Without a shot limit this is also 0, which is why update additionally checks shotLimit >
		// 0.
		return shotLimit > 0 ? shotLimit - shotsUsed : 0;
	}

	public static int getTarget() {
		return target;
	}

	public static int getStars() {
		if (phase != 2)
			return 0;
		// One star for winning, one more for reaching the target, one for any bonus. Score 500
		// against target 400 with no bonus gives 2.
		return 1 + (score >= target ? 1 : 0) + (bonus > 0 ? 1 : 0);
	}

	public static int getRecord() {
		return record;
	}

	public static int getTime() {
		return (int) (timePlayed / 1000);
	}

	public static boolean isStarted() {
		return phase == 2;
	}
}
