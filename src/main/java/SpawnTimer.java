// / Спавн существ на поле
public class SpawnTimer {
	/**
	 * Milliseconds until the next spawn; starting at 0 makes the first tick on a spawning level
	 * spawn at once, even with a zero delta.
	 */
	private static long	timeLeft		= 0;
	private static long	spawnInterval	= 12000;						// timeout
																		// between
																		// spawns

	public static void tick(long delta) {

		// Only level types 35 and 37 (side spawns) and 36 (top spawns) spawn; other types leave
		// the timer untouched.
		switch (Game.getLevelType()) {

			case 35:
			case 37:
				spawnFromSide(delta);
			break;

			case 36:
				spawnFromTop(delta);
			break;
		}
	}

	private static void spawnFromTop(long delta) {
		timeLeft -= delta;

		// The timer restarts after every expiry even when no bubble is available, so a failed
		// attempt waits a full interval; x starts a fifth of the way into the field plus
		// randomInt(fieldWidth / 2), e.g. fieldLeft + 40 plus randomInt(100) on a 200-wide field.
		if (timeLeft <= 0) {
			Bubble bub = Bubble.takeBubble();
			if (bub != null) // enough bubbles
			{

				bub.populateLayout();

				GameBoard.getGame().addEffect(2, bub);

				// set out position
				// set forces

				int posX = Bubble.fieldLeft
						+ Bubble.fieldWidth
						/ 5;
				int[] bnds = bub.getOutBounds();
				int posY = Bubble.fieldTop - bnds[3]
						- 3 * GameBoard.getCellHeight();

				bub.setPlacement(posX + GameUtils.randomInt(Bubble.fieldWidth / 2), posY,
						0, Bubble.speedUnit, Bubble.maxSpeed);

				Bubble.addBubble(bub);

			}
			timeLeft = spawnInterval;
		}
	}

	private static void spawnFromSide(long delta) {
		timeLeft -= delta;

		if (timeLeft <= 0) {
			Bubble bub = Bubble.takeBubble();
			if (bub != null) // enough bubbles
			{

				bub.populateLayout();

				GameBoard.getGame().addEffect(2, bub);

				// set out position
				// set forces

				int minY = Bubble.fieldTop;

				// Starts off the left edge by bounds[2] plus one cell, at fieldTop plus randomInt
				// of a third of the field height.
				bub.setPlacement(-bub.getOutBounds()[2] - GameBoard.getCellWidth(), // start
																					// left
																					// of
																					// field
						minY
								+ GameUtils.randomInt(Bubble.fieldHeight / 3), Bubble.baseSpeed,
						0, Bubble.maxSpeed);

				Bubble.addBubble(bub);

			}
			timeLeft = spawnInterval;
		}
	}

	/**
	 * Clearing timeLeft makes the next spawning tick spawn immediately.
	 */
	public static void reset() {
		timeLeft = 0;
	}
}
