/*
 * Runs a bubble shooter through one class whose instances take many roles, chosen by the cursor
 * value given to the constructor or set later. The roles include the launcher, shot bubbles, side
 * panels, wall and HUD drawing, spark particles, score labels, a swaying ceiling, the aim trail, a
 * danger line and pooled moving clusters. advance and render dispatch on cursor to per-role update
 * and paint methods. The roles coordinate mostly through shared static fields such as the
 * launcher, panels, ceiling, pending bubbles, the bubble list, the pool and the field rectangle.
 * layout must run before any role that reads field bounds or derived sizes, and every shot-bubble
 * state change goes through setState so that the shared flags and counters stay consistent.
 */
import javax.microedition.lcdui.Graphics;

public class Bubble extends Mover
{
	// static members
	private static Bubble launcher;
	private static Bubble aimGuide;
	private static Bubble leftPanel;
	private static Bubble rightPanel;
	private static Bubble firedBubble;
	private static Bubble ceiling;
	private static Bubble dangerLine;

	/**
	 * Entries whose stage grids attachToNeighbor searches for a landing cell; filled by addBubble
	 * and emptied by removeBubble or releaseBubble.
	 */
	private static RingBuffer bubbleList;
	
	/**
	 * Start of the straight path that the next bubble follows toward the launch point while in
	 * state 10.
	 */
	private static int startX, startY;
	/**
	 * End of that path, so that the bubble's bottom centre meets the launcher's launch point; set
	 * by setPendingShot.
	 */
	private static int targetX2, targetY2;
	private static long lastUpdateTime;
	
	/**
	 * For shot bubbles this is the state machine value driven by setState; ceiling and cluster
	 * roles reuse it as a plain 0/1 flag.
	 */
	private int state,angle;
	private int centerY,centerX;
	/**
	 * Degrees added to the launcher angle per tick while a direction key is held; it ramps from 1
	 * to 5.
	 */
	private static int aimSpeed;
	/**
	 * Milliseconds the aim input has been held, used to ramp aimSpeed; cleared when input stops.
	 */
	private static long aimHoldTime;
	/**
	 * bottomOffset is a third of the launcher animation height and lowers the launcher and panels
	 * below fieldBottom; bubbleSize is set by computeSizes.
	 */
	private static int bottomOffset, bubbleSize;
	
	/**
	 * All four are derived from bubbleSize and cell width in computeSizes, so they stay 0 until
	 * layout runs.
	 */
	private static int dropSpeed, bounceSpeed,inset, dragStep;
	/**
	 * column and row are -1 while the bubble has no grid cell.
	 */
	private int kind,column,row;
	private boolean special;

	private int variant;

	/**
	 * Owner whose stage grid holds this bubble, either the ceiling or a cluster; notifyChild and
	 * notifyDetach route on its cursor.
	 */
	private Bubble parent;
	private int combo = 0;
	/**
	 * Extra hits a stuck bubble absorbs before popping: each hit in state 3 decrements it, and a
	 * negative value moves the bubble to state 4.
	 */
	private int fallCount = 0;

	//=========================================================================
	// Static Variable Declaration
	//=========================================================================
	private static int[] scratchXY = new int[2];
	/**
	 * Previous-frame box of the flying bubble shrunk by inset on every side, filled in state 2 and
	 * read by attachToNeighbor.
	 */
	private static int[] searchBounds = new int[4];
	/**
	 * Set while bubbleSize still holds its default 0 in static initialisation order; prepareShot
	 * assigns it again for each shot.
	 */
	private static int launchSpeed = bubbleSize;
	/**
	 * Milliseconds left before a shot fires automatically; state 1 counts it down, a pointer
	 * release zeroes it, and paintHint shows a hint from 2000 down.
	 */
	private static long shotTimeout = 10000;

	/**
	 * Number of bubbles currently pushed out of their cell; incremented on entering state 8 and
	 * decremented when the bounce back (state 9) ends.
	 */
	private static int movingCount = 0;
	private static boolean bubbleInFlight;
	private static boolean aiming;
	/**
	 * Next bubble waiting beside the right panel, recorded when it enters state 11 and launched
	 * toward the launcher by fire.
	 */
	private static Bubble dropBubble;
	
	/**
	 * Velocity in the fixed-point units of BaseCanvas; velX and velY hold the same motion in
	 * pixels.
	 */
	private int velX2;
	private int velY2;
	/**
	 * Fixed-point position, kept so that slow diagonal motion accumulates sub-pixel steps between
	 * frames.
	 */
	private int fixedX;
	private int fixedY;

	//=========================================================================
	// Dimension Variable Declaration
	//=========================================================================
	public static int fieldLeft = 10;
	/**
	 * Playing-field rectangle; these are defaults that layout recomputes and paintPanel shrinks,
	 * and width and height are not refreshed automatically when an edge changes.
	 */
	public static int fieldTop = 10;
	public static int fieldRight = 310;
	public static int fieldBottom = 230;
	public static int fieldWidth = fieldRight - fieldLeft;
	public static int fieldHeight = fieldBottom - fieldTop;

	private static int sideWidth;

	/**
	 * Parallel arrays, where sparkTimers[i] is the delay in milliseconds before sparks[i] next
	 * plays, or 0 or less while it is animating.
	 */
	static Mover[] sparks;
	static long[] sparkTimers;

	/**
	 * For cursor 12 it selects the value shown: 0 level, 1 time, 2 score, 3 shots. For cursor 11,
	 * 0 is the panel button.
	 */
	private int textKind;
	private static int tapCount = 0;

	private static int panelHeight = 0;
	/**
	 * Panel button sprite whose bounds getPauseButtonBounds reports; null until paintPanel creates
	 * it.
	 */
	private static Bubble focused = null;
	/**
	 * Digit sprite (cursor 13) whose text buffer refreshText rewrites on every tick.
	 */
	private Bubble textSprite = null;
	private int alignment;
	private StringBuffer text;

	final int size = 48;
	private int side;
	private static int[] labelBounds = new int[4];
	/**
	 * A pop restarts the 500 ms comboTimer and bumps comboCount; resolveCombo pays a bonus when
	 * the timer lapses.
	 */
	private static long comboTimer;
	private static int comboCount;
	private String multiplierText;
	private GameBoard stage;
	private int progress;

	/**
	 * Cluster speeds start at 1, -8, 1 and 3 and are recomputed from fieldHeight by computeSpeeds.
	 */
	public static int speedUnit = Math.max(1, 1);
	public static int minSpeed = -Math.max(8, 1);
	public static int baseSpeed = speedUnit;
	public static int maxSpeed = 3*speedUnit;
	
	//level layout
	private static final int[][] initialLayout = {
		{5,0}
	};
	
	/**
	 * Rows are {column, row, kind}, where a kind of -1 makes spawnBubble pick one through
	 * GameBoard.pickNextKind; populateLayout reads the third entry, so any layout passed to
	 * setLayout needs it.
	 */
	private static final int[][] easyLayout = {
		{5,0,-1 }, 
		{4,1,-1 }, {5,1,-1 },
		{4,2,-1 }, {5,2,-1 }, {6,2,-1},
	};

	private static final int[][] hardLayout = {
		{5,0,-1},
		{4,1,-1},{5,1,-1},
		{4,2,-1},{5,2,16},{6,2,-1},
		{4,3,-1},{5,3,-1},
		{5,4,-1}
	};

	/**
	 * Stays null until setLayout is given 0 or 1; populateLayout spawns nothing while it is null.
	 */
	private static int[][] currentLayout;
	private static RingBuffer bubblePool;
	/**
	 * Remaining vertical travel of the ceiling sway, consumed step by step in updateSway and
	 * kicked by addScoreStep and releaseCeiling.
	 */
	private static int bounceVelocity;
	private static Mover lever;
	/**
	 * Nine tenths of the lever sprite height, and the distance between the lever and the ceiling
	 * bar.
	 */
	private static int travelHeight;
	/**
	 * Highest point (smallest y) the ceiling may sway to.
	 */
	private static int limitY;
	private static int fastStep, slowStep;
	private static int bigKick, smallKick, kickStep;
	public static int lastY = 0;
	/**
	 * Progress collected while GameBoard.loading is set, instead of being applied to progress.
	 */
	private int deferredProgress;
	/**
	 * Range the cluster's vertical speed is clamped to by updateOffset.
	 */
	private int minOffset, maxOffset;

	/**
	 * Scratch rectangle tested against the screen in updateMotion; initPool first fills it with
	 * the cluster animation bounds.
	 */
	private static int[] boundsRect;
	private static int boundsWidth;
	private static int boundsHeight;
	/**
	 * Offset from a cluster's position to its grid origin, computed once in initPool.
	 */
	private static int offsetX, offsetY;

	/**
	 * Spacing of aim trail dots, and the length of the cycle that waveStep runs through.
	 */
	private static int waveRange;
	private int trailX, trailY;
	private static int waveStep;
	public static int panelY = 0;
	/**
	 * Whole-screen rectangle that off-screen tests compare against.
	 */
	static final int[] screenRect = { 0, 0, 320, 240 };

    public static void resetLevel()
	{
		// Drops per-level roles and counters and starts a new bubble list built with argument 5,
		// while the pool, sparks, layout and field dimensions carry over.
		launcher = null;
		aimGuide = null;
		leftPanel = null;
		rightPanel = null;
		firedBubble = null;
		ceiling = null;
		dangerLine = null;
		lastUpdateTime = 0;
		bubbleList = new RingBuffer(5);

		comboTimer = 0;
		comboCount = 0;
		movingCount = 0;
		bubbleInFlight = false;
		aiming = false;
		bounceVelocity = 0;
		lever = null;
	}

	public static void clearReferences()
	{
		// Releases every static object reference, including the pool and sparks, so initPool and a
		// new particle role are needed before those roles are used again.
		sparks = null;
		sparkTimers = null;
		launcher = null;
		aimGuide = null;
		leftPanel = null;
		rightPanel = null;
		firedBubble = null;
		ceiling = null;
		dangerLine = null;
		bubbleList = null;
		focused = null;
		lever = null;
		bubblePool = null;
		boundsRect = null;
	}
	
	public Bubble(int type)
	{
		// Only cursor values with construction-time setup are handled here, and other values get
		// none.
		setCursor(type);
		switch(cursor)
		{
			case 2:
				launcher = this;
				// The launcher is stored before initLauncher runs; the setSide and setPendingShot
				// code that runs later reads it.
				initLauncher(this);
				break;

			case 4:
				setSheet(Game.sheets[4]);
				break;

			case 10:
				initParticles();
				break;

			case 11:
			case 12:
			case 13:
				setSheet(Game.sheets[4]);
				break;

			case 21:
				// The ceiling's lever and bar are placed from fieldTop, so layout must have run
				// first.
				initLever();
				ceiling = this;
				break;
			case 22:
				initAimGuide();
				aimGuide = this;
				break;
			case 23:
				initDangerLine();
				dangerLine = this;
				break;

			case 24:
				initCluster();
				break;

			default:
				break;
		}
	}
	
	public void reset()
	{
		// Clearing stage and parent keeps a tile reused from the pool from pointing at its
		// previous grid or owner.
		super.reset();
		stage = null;
		parent = null;
	}
	
	public void advance(long timeDelta)
	{
		super.advance(timeDelta);
		// Stamped on every advance of any role, so it records the most recent update of any kind.
		lastUpdateTime = System.currentTimeMillis();
		switch(cursor)
		{
			case 2:
                updateAim(this, timeDelta);
                resolveCombo(timeDelta);
                break;
			case 3:
				updateState(this, timeDelta);
				break;
			case 10:
				updateParticles(timeDelta);
				break;
			case 11:
				updateText(timeDelta);
				break;
			case 12:
                refreshText(timeDelta);
                break;
			case 14:
			    updateSlide(timeDelta);
				break;
			case 15:
				finishLabel(this);
				break;
			case 17:
				checkFinished();
				break;
			case 21:
				updateSway(timeDelta);
				break;
			case 22:
				updateWave();
				break;
			case 24:
				updateMotion(timeDelta);
				break;
			default:
				break;
		}
		// Only roles holding a stage, in practice clusters, update their grid after their own
		// update.
		if(stage!=null) stage.update();
	}
	
	/**
	 * Draw on graphics at specified location.
	 * @param g graphics to draw to
	 */
	public void render(Graphics g) {
		// The default branch falls back to Mover rendering for roles without a custom painter.
		switch(cursor)
		{
			case 3:
			    paintClipped(g);
				break;
			case 4: //panel container
				drawWalls(this, g);
				break;
			case 10:
				paintParticles(g);
				break;
			case 13:
				drawText(g);
				break;
			case 16:
				paintHint(g);
				break;
			case 17:
				paintMultiplier(g);
				break;
			case 21:
			    paintLever(g);
				break;
			case 22:
				paintWave(g);
				break;
			case 23:
				paintBar(g);
				break;
			case 24:
                paintClippedBubble(g);
				break;
			default:
				super.render(g);
				break;
		}
	}

    private static void initLauncher(Bubble bubble)
	{
		// An angle of 90 aims straight up; updateAim keeps it between 10 and 170.
		bubble.angle = 90;
		aimSpeed = 1;
		aimHoldTime = 0;
		SpriteSheet sheet = Game.sheets[5];
		bubble.setSheet(sheet);
		bubble.setAnimation(0);
        final int[] bounds = bubble.prevBounds;
        // Bounds are taken at the origin, so their difference is the animation height regardless
        // of position.
        sheet.getAnimationBounds(bounds, bubble.getAnimationId(), 0, 0, 0, 0);
		bottomOffset = (bounds[3] - bounds[1]) / 3;	

		bubble.attachTo(bubble);        
    }
    
    private static void updateAim(Bubble bubble, long dt)
	{
		// Aim input is ignored while the game is not running.
		if(!Game.isRunning()) {
			return;
		}
		boolean doAim = false;
		if(GameCanvas2.isLeftHeld())
		{
			// Left raises the angle, turning the aim toward the left wall; right lowers it.
			bubble.angle += aimSpeed;
			doAim = true;
		}
		else if(GameCanvas2.isRightHeld())
		{
			bubble.angle -= aimSpeed;
			doAim = true;
		}else if(GameCanvas2.pointerInside(0,fieldTop,320,fieldHeight))
		{
			// Pointer aim measures from the launch point; dy is negative when the pointer is above
			// it.
			int dx = BaseCanvas.pointerX - bubble.centerX;
			int dy = BaseCanvas.pointerY - bubble.centerY;
			if(dx==0)
			{
				bubble.angle = 90;
			}
			else
			{					
				// Squaring the scaled sine drops the sign of dy, and the square is mapped linearly
				// onto 0..90. For dx=30 and dy=-40 the length is 50, aimRatio is -800, and the
				// angle is 640000*90/1000/1000 = 57.
				final int aimRatio = 1000 * dy / GameUtils.isqrt(dx*dx + dy*dy);
				int angle = aimRatio * aimRatio * 90 / 1000 / 1000;
				// A pointer to the left of the launcher mirrors the angle, so 57 becomes 123.
				if(dx<0) angle = 180-angle;

				bubble.angle = angle;
			}
			doAim = true;
		}
		else if(GameCanvas2.pointerReleasedIn(0,fieldTop,320,fieldHeight))
		{
			// Releasing the pointer in the field zeroes the timeout, and the fire check below then
			// starts a shot.
			shotTimeout = 0;
			GameCanvas2.resetPointer();
			doAim = true;
		}
		
		if(doAim)
		{
			if(bubble.angle>170)
				bubble.angle=170;
			else if(bubble.angle<10)
				bubble.angle=10;
			
			// The speed ramps to 5*hold/2000+1, giving 2 after 400 ms and reaching the cap of 5 at
			// 1600 ms. After that the hold time is no longer added.
			if(aimSpeed<5)
			{
				aimHoldTime+=dt;
				aimSpeed = (int)(5 * aimHoldTime / 2000) + 1;
				if(aimSpeed>5)
					aimSpeed=5;
			}
		}
		else
		{
			aimSpeed=1;
			aimHoldTime=0;
		}
		
		if(bubble.isAnimDone()) {
			bubble.setAnimation(0);
		}
		
		// A held fire key or an expired timeout starts the shot animations, but only while no
		// bubble is in flight.
		if(GameCanvas2.isFireHeld() || shotTimeout<=0)
		{
			if(!bubbleInFlight) {
				finishShot();
			}
		}
	}
	
	public void attachTo(Bubble parent) {
		// Bounds are read as x, y, width and height; the launcher is centred in the field and sunk
		// by bottomOffset.
		int[] bounds = getOutBounds();
		
		int bubbleWidth = bounds[2];
		int bubbleHeight = bounds[3];
		
		setPosition(fieldLeft + (fieldWidth - bubbleWidth) / 2, fieldBottom - bubbleHeight + bottomOffset);
		
		// The launch point is horizontally centred and a fifth of the height below the top;
		// updateAim and prepareShot aim from it.
		centerY=posY+bubbleHeight/5;
		centerX=posX + bubbleWidth /2;
	}

	public static void prepareShot(Bubble shot)
	{
		// The shot is placed so that its bottom centre sits on the launcher's launch point.
		int[] bounds = shot.getOutBounds();
		launcher.getOutBounds();
		
		shot.setPosition(launcher.centerX - (bounds[2]/2),
				launcher.centerY-bounds[3]);
		
		// The fixed-point copies seed the integration that state 2 performs each tick.
		shot.fixedX = BaseCanvas.toFixed(shot.posX);
		shot.fixedY = BaseCanvas.toFixed(shot.posY);
		
		shotTimeout = 10000;
		firedBubble = shot;
		launchSpeed = bubbleSize;
	}
	
	/**
	 * returns true if the specified bubble is of normal kind: not special.
	 */
	public static boolean isNormalKind(int kind)
	{
		// Every kind from 8 to 16 counts as non-normal. setKind flags only some of them as
		// special, so 9, 14 and 16 are neither normal nor special.
		return	kind != 8 &&
				kind != 10 &&
				kind != 12 &&
				kind != 11 &&
				kind != 13 &&
				kind != 15 &&
				kind != 14 &&
				kind != 9 &&
				kind != 16;
	}

	private static void computeSizes() {
		// With fieldHeight 220 this gives bubbleSize 12, dragStep 4 and dropSpeed 6; inset is
		// never below 2 pixels.
		int cellWidth = GameBoard.getCellWidth();
		bubbleSize = Math.max(fieldHeight / 18, 6);
		bounceSpeed = 3*cellWidth/4;
		dragStep = Math.max(bubbleSize / 3, 1);
		dropSpeed = bubbleSize/2;
		inset = Math.max(cellWidth/5, 2);
	}

    private static void updateBounds(Bubble bubble) {
        // prevBounds receives absolute corners (x1, y1, x2, y2), while bounds keeps x, y, width
        // and height.
        bubble.getSheet().getAnimationBounds(bubble.prevBounds, bubble.getAnimationId(), 0, bubble.posX, bubble.posY, 0);
        bubble.bounds[0] = bubble.prevBounds[0];
        bubble.bounds[1] = bubble.prevBounds[1];
        bubble.bounds[2] = bubble.prevBounds[2]- bubble.prevBounds[0];
        bubble.bounds[3] = bubble.prevBounds[3]- bubble.prevBounds[1];
    }

    /**
     * update bubble's state
     * @param bubble mover to act on
     * @param dt delta time in millisec
     */
    private static void updateState(Bubble bubble, long dt) {
        // Shot bubble behaviour depends on its state: 1 loaded, 2 flying, 3 stuck, 4 popping, 6
        // falling, 8 pushed away, 9 returning, 10 sliding to the launcher. Other values do nothing
        // here.
        switch (bubble.state) {
            case 1:
                if (Game.isRunning()) {
                    if (shotTimeout > 0) {
                        shotTimeout -= dt;
                    }
                    // The shot leaves once its bounds overlap those of the left panel, whose
                    // animation finishShot has started.
                    if (GameUtils.rectsIntersect(bubble.prevBounds, leftPanel.prevBounds)) {
                        fire(bubble);
                    }
                }
                break;
            case 2: {
                //updating position
                bubble.fixedX += bubble.velX2;
                // Fixed-point integration first, then pixel position and bounds are derived from
                // it.
                bubble.fixedY += bubble.velY2;

                //converting from fixed point to int
                bubble.setPosition(BaseCanvas.toPixels(bubble.fixedX), BaseCanvas.toPixels(bubble.fixedY));
                //setting bounds
                updateBounds(bubble);

                final int bubbleWidth = bubble.bounds[2];
                final int bubbleHeight = bubble.bounds[3];

                //searching the previous frame
                final int velX = bubble.velX2 * 1;
                final int velY = bubble.velY2 * 1;

                // Example: a 12-pixel bubble with inset 2 yields an 8-pixel box one frame back, so
                // grazing contacts near the corners do not count as hits.
                searchBounds[0] = BaseCanvas.toPixels(bubble.fixedX - velX) + inset;
                searchBounds[1] = BaseCanvas.toPixels(bubble.fixedY - velY) + inset;
                searchBounds[2] = searchBounds[0] + bubbleWidth - 2 * inset;
                searchBounds[3] = searchBounds[1] + bubbleHeight - 2 * inset;

                // A grid hit is checked before the walls; bounceWalls can still stick the bubble
                // to the ceiling when it has passed the ceiling's top.
                attachToNeighbor(bubble);
                bounceWalls(bubble, true, false);

                // A shot that leaves the screen without landing ends the turn.
                if (!isInsideScreen(bubble)) {
                    bubble.setDone(true);
                    bubbleInFlight = false;
                    Game.onBubbleLanded();
                }
                break;
            }
            case 3:
                // Each hit while running spends one fallCount; a kind 16 bubble is skipped because
                // it cannot stick.
                if (bubble.running) {
                    if (bubble.parent != null && canStick(bubble)) {
                        bubble.parent.getStage().activateTile(bubble);
                        bubble.fallCount--;
                    }
                    if (bubble.fallCount < 0) {
                        setState(bubble, 4);
                    } else {
                        bubble.running = false;
                    }
                }
                // Stuck bubbles are pinned to their cell every tick, so the cell position always
                // overrides motion.
                snapToCell(bubble);
                if (!isAboveDangerLine(bubble) && Game.isRunning()) {
                    Game.onDangerLineCrossed();
                }
                break;

            case 4:
                // The bubble is removed only after the pop animation ends, then it feeds the combo
                // and the score; kind 16 is also reported as freed.
                if (bubble.isAnimDone()) {
                    bubble.setDone(true);
                    if (bubble.parent != null) {
                        bubble.parent.getStage().removeTile(bubble);
                    }
                    startCombo();
                    Game.onShotEnded();                 
                    addKindScore(bubble.kind);
                    if(bubble.kind == 16)
						Game.onBubbleFreed(bubble);
                    break;
                }
                snapToCell(bubble);
                break;
            case 6:
                // Falling continues at dropSpeed until the top edge passes fieldBottom, then the
                // bubble scores and is removed.
                if (bubble.posY > fieldBottom) {
                    bubble.setDone(true);
                    addKindScore(bubble.kind);
                    Game.onShotEnded();

					if(bubble.kind == 16)
						Game.onBubbleFreed(bubble);
                }
                break;
            case 8:
                if (!bubble.isMovingX() && !bubble.isMovingY()) {
                    // When the push ends, the bubble heads back to its cell; neighbor may be null
                    // because the diagonal branch does not read it.
                    bounceOff(bubble, null, scratchXY, true);
                }
                break;
            case 9:
				// The condition parses as stopped on both axes, or both pixel velocities zero.
				if(( !bubble.isMovingX() && !bubble.isMovingY()) || bubble.velX == 0
				&& bubble.velY == 0) {
					setState(bubble, 3);
					GameBoard grid = bubble.parent.getStage();
					bubble.setPosition(grid.getPixelXOffset(bubble.column, bubble.row), grid.getPixelY(bubble.row));
				}
				break;
            case 10: {
                // The bubble advances dragStep pixels per tick along the line. When the remaining
                // distance changes sign it has reached or passed the target. Example: from x 250
                // to 154 it moves -4 per tick until x drops to 154 or below.
                if (GameUtils.sign(targetX2 - bubble.posX) != GameUtils.sign(targetX2 - startX)) {
                    // The sliding bubble becomes the loaded shot and the next one is spawned at
                    // the right panel.
                    prepareShot(bubble);
                    setState(bubble, 1);
                    spawnNextBubble();
                    break;
                }
                final int newX = bubble.posX + dragStep * GameUtils.sign(targetX2 - startX);
                bubble.setPosition(newX, GameUtils.interpolateY(startX, startY, targetX2, targetY2, newX));
                break;
            }
            default:
                break;
        }
	}

    private static boolean canStick(Bubble bubble) {
        // Kind 16 never takes hits in state 3 and never counts as done falling.
        return bubble.kind != 16;
    }
    
    private static void snapToCell(Bubble bubble)
	{
		// Needs a parent with a stage; posX and posY are written directly, without going through
		// setPosition.
		GameBoard grid = bubble.parent.getStage();
		//setting position by grid coordinates
		bubble.posX = grid.getPixelXOffset(bubble.column, bubble.row);
		bubble.posY = grid.getPixelY(bubble.row);
	}

    private static void attachToNeighbor(Bubble bubble) {
        final int velX = bubble.velX2 * 1;
        final int velY = bubble.velY2 * 1;
        //clipping bounds
        final int bX = (velX < 0) ? searchBounds[2] : searchBounds[0] - GameBoard.halfCellWidth;
        //clipping with physics fixed point
        final int bX2 = BaseCanvas.toPixels(BaseCanvas.toFixed((velX < 0) ? searchBounds[0] - GameBoard.halfCellWidth : searchBounds[2]) + velX);

        // The sweep box runs from the trailing edge of the previous-frame box to the leading edge
        // plus one frame of velocity, padded by half a cell horizontally. For leftward or upward
        // motion the corners arrive in reverse order.
        final int bY = (velY > 0) ? searchBounds[1] : searchBounds[3];
        //clipping with physics fixed point
        final int bY2 = BaseCanvas.toPixels(BaseCanvas.toFixed((velY > 0) ? searchBounds[3] : searchBounds[1]) + velY);
        // The last argument to getTilesInArea is 1 when horizontal speed dominates and 0
        // otherwise.
        int bubbleCount = bubbleList.size();
        for (int z = 0; z < bubbleCount; z++) {
            Bubble other = (Bubble) bubbleList.get(z);

            final GameBoard grid = other.getStage();
            //testing against all neighbours
            Bubble[] neighbours = grid.getTilesInArea(
                    bX, bY,
                    bX2, bY2, Math.abs(velX) >= Math.abs(velY) ? 1 : 0);

            if (neighbours != null) {
                boolean attached = false;
                for (int i = 0, imax = neighbours.length; i < imax; i++) {
                    Bubble collider = neighbours[i];
					// Moving or removed tiles are nulled in the returned array so they are neither
					// hit nor treated as candidates again.
					if (collider != null) {
						// if there's an invalid bubble replace with null
						if (collider.running || collider.done) {
							neighbours[i] = null;
							continue;
						}
						int[] boundsN = collider.getPrevBounds();

						GameBoard.clipSegment(searchBounds, boundsN, velX, velY, scratchXY);

						// clipSegment reports a miss with negative coordinates; a hit is snapped
						// to a cell and accepted only if that cell is empty.
						if (scratchXY[0] >= 0 && scratchXY[1] >= 0) {
							grid.clampPosition(collider, scratchXY);
							if (grid.getTileAtPixel(scratchXY[0], scratchXY[1]) == null) {
								bubble.setPosition(scratchXY[0], scratchXY[1]);
								setParent(bubble, other);
								//marking it
								grid.placeTile(bubble, true);
								setState(bubble, 3);
								setVariant(bubble, collider.kind);
								attached = true;
								break;
							}
						}
					}
				}

				// After landing, each stuck neighbour is pushed away from the landing point; only
				// the first grid that accepts the bubble is used.
				if (attached) {
					scratchXY[0] = bubble.posX;
					scratchXY[1] = bubble.posY;
					Bubble[] bubbles = grid.collectNeighbours(bubble.column, bubble.row);
					for (Bubble nearby : bubbles) {
						if (nearby == null || nearby.state != 3) {
							continue;
						}
						bounceOff(nearby, bubble, scratchXY, false);
					}
					return;
				}
			}
        }
	}

	/**
	 * Set bubble heading and speed to bounce off the given obstacle bubble.
	 */
	private static void bounceOff(Bubble bubble, Bubble neighbor, int[] obstacleIdx, boolean diagonal)
	{
		// Non-diagonal: a neighbour hit by a landing shot takes a fifth of the shot's velocity,
		// with signs set so that it moves away from the obstacle point.
		if(!diagonal)
		{
			int	distance = bounceSpeed;

			bubble.velX2 = neighbor.velX2/5;
			bubble.velY2 = neighbor.velY2/5;
			// heading away from the obstacle point
			if( (obstacleIdx[0] < bubble.posX && bubble.velX2 < 0) ||
					(obstacleIdx[0] > bubble.posX && bubble.velX2 > 0) )
				bubble.velX2 *= -1;
			if( (obstacleIdx[1] < bubble.posY)	) bubble.velY2 *= -1;

			// making sure bounce speed is at least 1
			bubble.velX = Math.max( 
					Math.abs( BaseCanvas.toPixels(bubble.velX2)), 1) * GameUtils.sign(bubble.velX2);
			bubble.velY = Math.max(
					Math.abs( BaseCanvas.toPixels(bubble.velY2)), 1) * GameUtils.sign(bubble.velY2);
			// The target lies bounceSpeed pixels away along the heading, measured as a Manhattan
			// distance. With velX 3, velY -1 and distance 9, it moves by +6 and -2.
			int speed = Math.abs(bubble.velX) + Math.abs(bubble.velY);
			bubble.setTarget(bubble.posX + bubble.velX * distance / speed,
					bubble.posY + bubble.velY * distance / speed);
			setState(bubble, 8);
        }
		else
		{
			// heading back
			bubble.velX2 *= -1;
			bubble.velY2 *= -1;
			// making sure speed is at least 1
			bubble.velX = Math.max(
					Math.abs(BaseCanvas.toPixels(bubble.velX2)), 1) * GameUtils.sign(bubble.velX2);
			bubble.velY = Math.max(
					Math.abs(BaseCanvas.toPixels(bubble.velY2)), 1) * GameUtils.sign(bubble.velY2);
			
			// setting target back to the grid cell
			GameBoard grid = bubble.parent.getStage();
			bubble.setTarget(grid.getPixelXOffset(
					bubble.column, bubble.row), grid.getPixelY(bubble.row));
			setState(bubble, 9);
		}
	}


    public static final Bubble spawnBubble(int kind)
	{
		// Tiles come from GameBoard's shared pool, so this returns null when none is free, and
		// callers must check.
		Bubble bubble = (Bubble)GameBoard.acquireTile();
		if(bubble!=null)
		{
			//initializing with the given bubble kind
			initBubble(bubble, kind);
			GameBoard.getGame().addEffect(1, bubble);
		}
		else BaseCanvas.debugLog("spawnBubble(): bubble not spawned.");
		
		return bubble;
	}
	
	private static final void initBubble(Bubble bubble, int kind)
	{
		bubble.reset();
		// setState runs before setKind, so the initKind call inside setState still sees the kind
		// the recycled tile had before.
		bubble.setCursor(3);
		bubble.setSheet(Game.sheets[3]);
		setState(bubble, 1);
		if(kind == -1) {
			//we're calculating next kind
			kind = GameBoard.pickNextKind();
		}
		setKind(bubble, kind);
		
		//marking cell with no slot
		bubble.column = -1;
		bubble.row = -1;
				
		bubble.fallCount = getFallCountFor(kind);
		bubble.variant = -1;
	}   	

	public static void spawnNextBubble()
	{
		Bubble bubble = spawnBubble(-1);
		if(bubble!=null)
		{
			// The waiting bubble sits two thirds of its width to the left of the right panel,
			// resting on fieldBottom; state 11 records it as dropBubble.
			rightPanel.getOutBounds();
			int[] bounds = bubble.getOutBounds();
			bubble.setPosition(rightPanel.posX - (bounds[2]*2/3), fieldBottom - bounds[3]);
			setState(bubble, 11);
		}
	}

	public static void setPendingShot(Bubble bubble)
	{
		// fire passes dropBubble, which may be null, so a missing bubble simply starts nothing.
		if(bubble!=null)
		{
			startX = bubble.posX;
            startY = bubble.posY;
            final int[] bounds = bubble.getOutBounds();
            targetX2 = launcher.centerX - (bounds[2] / 2);
            targetY2 = launcher.centerY - bounds[3];

			setState(bubble, 10);

			// The aim guide's palette follows the kind of the bubble about to be fired.
			aimGuide.setFrameFor(bubble);
		}
	}
	
	private static boolean bounceWalls(Bubble bubble, boolean stopAtCeiling, boolean bounceFloor)
	{
		// prevBounds[2] is the right edge. A wall hit flips both the pixel and fixed velocities
		// and resynchronises the fixed position.
		if(bubble.prevBounds[2] > fieldRight)
		{
			bubble.posX = fieldRight - bubble.bounds[2];
			bubble.fixedX = BaseCanvas.toFixed(bubble.posX);
			bubble.velX *= -1;
			bubble.velX2 *= -1;
		}
		
		if(bubble.posX < fieldLeft)
		{
			bubble.posX = fieldLeft;
			bubble.fixedX = BaseCanvas.toFixed(bubble.posX);

			bubble.velX *= -1;
			bubble.velX2 *= -1;
		}

		// The floor is only a wall when bounceFloor is true; only that case and a ceiling stick
		// with stopAtCeiling return true.
		if(bubble.prevBounds[3] >= fieldBottom && bounceFloor)
		{
			bubble.posY = fieldBottom - bubble.bounds[3];
			bubble.fixedY = BaseCanvas.toFixed(bubble.posY);
			bubble.velY *= -1;
			bubble.velY2 *= -1;
			return true;
		}

		if(ceiling != null)
		{
			int top = ceiling.getStage().getOriginY();
			// Passing the ceiling grid's top makes the bubble stick there, shifted by half its
			// width while that still fits inside fieldRight.
			if(bubble.posY < top)
			{
				// sticking the bubble to the ceiling
				bubble.posY = top;
				bubble.fixedY = BaseCanvas.toFixed(bubble.posY);
				int x = bubble.posX + bubble.bounds[2] / 2;
				if(x + bubble.bounds[2] < fieldRight) {
					bubble.posX = x;
				}
				setParent(bubble, ceiling);
				ceiling.getStage().placeTile(bubble, true);
				setState(bubble, 3);
				if(stopAtCeiling) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	private static void finishShot()
	{
		// Only the panel and launcher animations start here; velocity is set in fire once the
		// loaded bubble meets the left panel.
		leftPanel.activate();
		launcher.activate();
		shotTimeout = 10000;
	}
	
	private static void fire(Bubble bubble)
	{
		setState(bubble, 2);
		// Screen y grows downward, so the sine term is negated to send an upward aim up the
		// screen.
		final int idx = BaseCanvas.angleIndex(launcher.angle);
		final int cos = BaseCanvas.cosOf(idx);
        final int sin = BaseCanvas.sinOf(idx);

		bubble.velX2 = launchSpeed * cos;
		bubble.velY2 = -launchSpeed * sin;
		bubble.velX = BaseCanvas.toPixels(bubble.velX2);
		bubble.velY = BaseCanvas.toPixels(bubble.velY2);
		
		firedBubble = null;
		
		// The waiting bubble begins its slide as soon as the current one leaves.
		setPendingShot(dropBubble);
		rightPanel.activate();
	}
	
	public static void setKind(Bubble bubble, int kind)
	{
		bubble.kind = kind;
		
		initKind(bubble);
		
		// special marks kinds 8, 10, 11, 12, 13 and 15.
		switch(kind)
		{
			case 8:
			case 10:
			case 12:
			case 11:
			case 13:
			case 15:
				bubble.special = true;
				break;
			default:
				bubble.special = false;	
				break;
		}
	}
	
	public static boolean isSpecial(Bubble bubble) { return bubble.special; }
	
	public static void setState(Bubble bubble, int state)
	{
		// Side effects of leaving the old state run before those of entering the new one. Example:
		// 3 to 8 raises movingCount to 1, 8 to 9 keeps it at 1, and 9 to 3 lowers it back to 0.
		int oldState = bubble.state;
		bubble.state = state;
		
		//leaving previous state
		switch(oldState)
		{
			case 1:
				aiming=false;
				break;
			case 2:
				bubbleInFlight=false;
				break;
			case 8:
				// Going from 8 straight to 9 keeps the count, because state 9 does not increment
				// on entry.
				if(state!=9) movingCount--;
				break;
			case 9:
				movingCount--;
				break;
			default:
				break;
		}
		switch(state)
		{
			case 1:
				aiming=true;
				break;

			case 2:
				bubbleInFlight=true;
				break;

			case 3:
				bubble.clearVelocity();
				break;

			case 6:
				bubble.velY = dropSpeed;
				break;

			case 8:
				movingCount++;
				break;

			case 11:
				dropBubble = bubble;
				break;

			default:
				break;
		}
		
		// Visuals are refreshed on every transition; entering state 4 also spawns the pop label.
		initKind(bubble);
	}

    public static int getState(Bubble bubble) { return bubble.state; }
    
    /**
     * Returns bubble's kind.
     * @return bubble's value kind
     */
    public static int getKind(Bubble bubble) { return bubble.kind; }
        
    /**
     * Updates the image and animation for the bubble's state and kind.
     */
    private static void initKind(Bubble bubble)
	{
		// In state 4 the label kind is 2 for kind 8, 1 for kind 12 and 0 otherwise, and the
		// animation restarts on 1. Other states show frame 0 for kinds 0 to 17, or -1 for anything
		// else.
		int frame = -1;

		switch(bubble.state)
		{
			case 4:
			{
				int max = 0;
				switch(bubble.kind)
				{
					case 8:
						max = 2;
						break;

					case 12:
						max = 1;
						break;

					default:
						break;
				}

				spawnEffect(bubble, max);

				bubble.resetTo(1, 1);
				break;
			}

			default:
				switch(bubble.kind)
				{
					case 0:
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15:
					case 16:
					case 17:
						frame = 0;
						break;

					default:
						break;
				}

				bubble.setAnimation(frame);
				// The palette equals the kind, except that kind 1 uses -1.
				bubble.palette = bubble.kind==1? -1 : bubble.kind;
				break;
		}

    }
	
	public static void setVariant(Bubble bubble, int value)
	{
		bubble.variant = value;
	}
	
	public static int getVariant(Bubble bubble) { return bubble.variant; }
	
	public static void setColumn(Bubble bubble, int column)
	{
		bubble.column = column;
	}
	
	public static void setRow(Bubble bubble, int row) { bubble.row = row; }
	
	public static int getColumn(Bubble bubble) { return bubble.column; }
	
	public static int getRow(Bubble bubble) { return bubble.row; }
	
	public static void clearCell(Bubble bubble)
	{
		bubble.column = -1;
		bubble.row = -1;
	}
	
	public static int getMovingCount() { return movingCount; }
		
	public static boolean isCaptured(Bubble bubble)
	{
		// A captured bubble is still running, has no hits left and is not kind 16.
		return bubble.running
		&& isDoneFalling(bubble);
	}
	
	public static int getPoints(int kind) {
		switch(kind) {
			case 8:
			case 9:
			case 11:
				return 50;
			case 10:
			case 12:
				return 100;

			default: return 30;
		}
	}    	
	private static void addKindScore(int kind)
	{
		// Kinds 8 to 12 add nothing on this path; every other kind adds getPoints, which is 30 for
		// all of them.
		int score = getPoints(kind);
		switch(kind)
		{
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				break;
			default:
				Game.addScore(score);
				break;
		}
	}

    public static void setParent(Bubble bubble, Bubble parent)
	{
		bubble.parent = parent;
	}

    private void paintClipped(Graphics g) {
        // Clipping from fieldTop keeps shots from drawing over the HUD above the field.
        g.clipRect(0,fieldTop, 320, 240);
		super.render(g);
    }

    private static int getFallCountFor(int kind) {
        switch(kind)
        {
		// Kinds 11 and 15 absorb one extra hit before popping.
		case 11:
		case 15: return 1;
        }
        return 0;
    }

    public static void setFallCount(Bubble bubble, int count) {
        bubble.fallCount = count;
    }

    public static boolean isDoneFalling(Bubble bubble) {
        return bubble.fallCount<=0 && canStick(bubble);
    }

    public static void layout(SpriteSheet sheet)
	{
		// The field is centred for 10.5 cells. With a cell width of 28 and a half cell of 14,
		// fieldLeft is (320-280-14)/2 = 13 and fieldRight is 307.
		fieldLeft = (320 - GameBoard.getCellWidth() * 10 - GameBoard.halfCellWidth) / 2;
		fieldLeft = Math.max(fieldLeft, 0);
		fieldTop = sheet.getFrameHeight(0);
		fieldRight = 320 - fieldLeft;
		fieldRight = Math.min(fieldRight, 320);
		fieldBottom = 240;

		fieldWidth = fieldRight - fieldLeft;
		fieldHeight = fieldBottom - fieldTop;

		// Outside low resolution, a field taller than 24 cell heights keeps its bottom, and the
		// top moves down to match.
		if(!Game.isLowRes()) {
			int maxCells = 24*GameBoard.getCellHeight();
			if(fieldHeight>maxCells) {
				fieldTop += fieldHeight-maxCells;
				fieldHeight = maxCells;
			}
		}

		sideWidth = fieldWidth/8;
		// Each derived size reads fieldHeight, so these calls must follow the final field values
		// above.
		computeSizes();
		computeKickSpeeds();
		computeSpeeds();
		computeWaveRange();
    }

	private static void drawWalls(Bubble bubble, Graphics g) {
        SpriteSheet sheet = bubble.getSheet();
        // maxX mirrors minX about the screen width, so both wall columns sit one wall-tile width
        // outside the field.
        int lastTileWidth = sheet.getFrameWidth(15);
        int lastTileHeight = sheet.getFrameHeight(15);

        int tileHeight = sheet.getFrameHeight(0);
        int minY = fieldTop - tileHeight;

        int minX = fieldLeft - lastTileWidth;
        int maxX = 320 - lastTileWidth - minX - 1;

        int x2 = maxX + lastTileWidth;

        //rows above the ceiling
        int y = minY;
        // The row step is subtracted before drawing, so rows fill from just above the ceiling row
        // up past the top of the screen.
        while (y >= 0)
        {
            y -= lastTileHeight;
            BaseSprite.drawTile(g, sheet, minX, y, x2, 15, 15, 15, true);
        }
        //ceiling
        BaseSprite.drawTile(g, sheet, 0, minY, 320, 0, 0, 0, true);
        //left wall
        BaseSprite.drawTileMirror(g, sheet, minX, fieldTop-1, 240, 15, 15, 15, false);
        //right wall
        BaseSprite.drawTileMirror(g, sheet, maxX, fieldTop-1, 240, 15, 15, 15, false);
	}

    private static void initParticles()
	{
		SpriteSheet sheet = Game.sheets[10];
        final int[] bounds = new int[4];
        sheet.getAnimationBounds(bounds, 0, 0, 0, 0, 0);
        // One spark fits per sprite-sized cell of the screen; the screen is split into a 3x3 grid
        // of 106x80 regions.
        int count = 320/bounds[2]*(240/bounds[3]);
		sparks = new Mover[count];
		sparkTimers = new long[count];
		// The stride walks the nine regions evenly. For count 40, offset is 4 and stride is 2,
		// which visits all nine. For count 39, offset 3 gives stride 3, then 3+2=5.
		int offset = count%9;
        int stride = 1;
        if(offset!=0)
        {
            stride = 9/offset;
            if(9%stride!=1) stride+=8%stride;
        }
        int idx = BaseCanvas.randomRange(0, 9);
        for(int i=0;i<count;i++)
        {
			Mover spark = new Mover();
            spark.setSheet(sheet);
            int xs = idx % 3 * 106;
            int ys = idx / 3 * 80;
			// Each spark gets a random spot in the upper-left quarter of its region and a random
			// start delay.
			spark.setPosition(BaseCanvas.randomRange(0, 53)+xs, BaseCanvas.randomRange(0, 40)+ys);
			sparks[i] = spark;
			sparkTimers[i] = BaseCanvas.randomRange(0,1000);
            idx = (idx + stride) % 9;
        }
	}

    private void updateParticles(long dt)
	{
		int count = sparks.length;
		for(int i=0;i<count;i++)
		{
			Mover spark = sparks[i];
			
			//if we're waiting
			if(sparkTimers[i]>0)
			{
				//ticking down
				sparkTimers[i]-=dt;
				if(sparkTimers[i]<=0)
				{
					spark.resetTo(0,1);
					spark.setPalette(BaseCanvas.randomRange(-1, 3));
				}
			}
			else
			{
				//animation completed
				if(spark.isAnimDone())
				{
					//resetting cooldown
					sparkTimers[i]=BaseCanvas.randomRange(0,1000);
					//hiding
					spark.setAnimation(-1);
				}
				else
				{
					sparks[i].updateSprite();
				}
			}
		}
	}
	
    private void paintParticles(Graphics g)
	{
        int count = sparks.length;
        for(int i=0;i<count;i++) sparks[i].render(g);
    }

    public static void paintPanel(Graphics g, EffectLayers panels)
	{
        // Each call lowers fieldBottom by another panel height, so it relies on layout having set
        // fieldBottom first.
        panelHeight = Game.sheets[4].getFrameHeight(1);
        SpriteSheet sheet = Game.sheets[4];
        fieldBottom -= panelHeight;
        fieldHeight = fieldBottom - fieldTop;

        BaseSprite.drawTile(g, sheet, 0, fieldBottom, 319, 1, 1, 1, true);
        
        // A single text sprite is created, textKind 0, which becomes the panel button.
        for(int i=0;i<1;i++)
        {
            Bubble text = new Bubble(11);
			text.setTextKind(i);
            panels.addEffect(0, text);
        }
	}

	private void setTextKind(int textKind)
	{
		this.textKind = textKind;
		setFrame(-1);
		switch(this.textKind)
		{
			case 0:
				setFrame(2);
				int[] bounds = getOutBounds();
				// The button sits half its width in from the screen edge and is centred vertically
				// in the panel.
				setPosition(bounds[2]/2,fieldBottom+(panelHeight-bounds[3])/2);
				focused = this;
				break;
		}
	}

	private void updateText(long dt)
	{
		switch (textKind)
		{
			case 0:
				int[] bounds = getOutBounds();
				// Frame 3 shows the pressed look while key 18 is down or the pointer is over the
				// button.
				if(!GameCanvas2.isKeyDown(18) && !GameCanvas2.pointerInside(posX,posY,bounds[2],bounds[3])) {
					setFrame(2);
				} else {
					setFrame(3);
				}
				break;
			default:
				break;
		}
	}

	public static int[] getPauseButtonBounds()
	{
		if(focused!=null) return focused.getPrevBounds();
		return null;
	}

	public static void addHud(EffectLayers stage)
	{
		buildHud(stage);
	}

	private static void buildHud(EffectLayers stage)
	{
        // Each HUD item pairs a cursor-12 sprite that picks the value with a cursor-13 sprite that
        // draws its digits below it.
        Bubble icon = new Bubble(13);

        int frameHeight = icon.getSheet().getFrameHeight(4);
        int frameWidth = icon.getSheet().getFrameWidth(4);

		// level counter
		Bubble hud = new Bubble(12);
		// Text sits above fieldTop, sized from frame 4 of the digit sheet.
		int textY = fieldTop - frameHeight/2;
		hud.setFrame(-1);
		int[] bounds = hud.getOutBounds();
		int textHeight = bounds[3];
		int textWidth = bounds[2];
        hud.setPosition(fieldLeft, textY - frameHeight - textHeight);
		hud.textKind = 0;
		hud.textSprite = icon;

        icon.setPosition(hud.posX + textWidth / 2, hud.posY + textHeight + 2);
        icon.setText(new StringBuffer(2));
        icon.setAlignment(Graphics.HCENTER);

        stage.addEffect(0, hud);
        stage.addEffect(0, icon);

		// time or bubble counter
		hud = new Bubble(12);
        icon = new Bubble(13);
		hud.setFrame(-1);
		bounds = hud.getOutBounds();
		textHeight = bounds[3];
		textWidth = bounds[2];
        hud.setPosition(fieldLeft + (fieldWidth - textWidth) / 2, textY - frameHeight - textHeight);
        // The middle item shows shots left if any remain at build time, otherwise time left.
        hud.textKind = Game.getShotsLeft() > 0 ? 3 : 1;
		hud.textSprite = icon;
        icon.setText(new StringBuffer(5));
        icon.setPosition(hud.posX + textWidth / 2, hud.posY + textHeight + 2);
        icon.setAlignment(Graphics.HCENTER);

        stage.addEffect(0, hud);
        stage.addEffect(0, icon);

		// score
		hud = new Bubble(12);
        icon = new Bubble(13);
		hud.setFrame(-1);
		bounds = hud.getOutBounds();
		textHeight = bounds[3];
		textWidth = bounds[2];
		hud.setPosition(fieldRight - textWidth, textY - frameHeight - textHeight);
		hud.textKind = 2;
		hud.textSprite = icon;
        // The buffer capacities are 2, 5 and 15 for level, time and score.
        icon.setText(new StringBuffer(15));
        icon.setPosition(hud.posX + textWidth - (textWidth - frameWidth) / 2, hud.posY + textHeight + 2);
        icon.setAlignment(Graphics.RIGHT);

        stage.addEffect(0, hud);
        stage.addEffect(0, icon);
	}

	private void refreshText(long dt)
	{
		int frame = -1;
		
		final StringBuffer buffer = textSprite.getText();
		// The digit buffer is cleared and refilled on every tick.
		buffer.delete(0, buffer.length());

		switch(textKind)
		{
			case 0:
				buffer.append(Game.currentLevel()+1);
				break;

			case 1:
				buffer.append("0:00");
				final int time = Game.getTimeLeft();
				// A "0:00" template is overwritten digit by digit. For 125 seconds this gives '2',
				// then 0 and 5, which reads "2:05".
				buffer.setCharAt(0, (char)(time / 60 + 48));	// colon position is 1
				buffer.setCharAt(2, (char)(time % 60 / 10 + 48));
				buffer.setCharAt(3, (char)(time % 60 % 10 + 48));
				break;

			case 2:
				buffer.append(Game.getScore());
				break;

			case 3:
				buffer.append(Game.getShotsLeft());
				break;

			default:
				break;
		}
	}
	
	public void setAlignment(int alignment) { this.alignment = alignment; }
	
	public void setText(StringBuffer nextText) { this.text = nextText; }
		
	public StringBuffer getText() { return text; }
		
	public void drawText(Graphics g)
	{
		int centerX = 0, centerY=0;
		
		int lineHeight = 0;
		int lineHeight2 = 0;
		int textWidth = 0;
		
		SpriteSheet sheet = getSheet();
		final int len = text.length();

		int frame;
		for(int i=0;i<len;i++)
		{
			char c = text.charAt(i);
			// '0' to '9' map to frames 4 to 13 and ':' maps to frame 14.
			frame = (c==':')? 14 : 4+(c - 48);
			textWidth+=sheet.getFrameWidth(frame)+1;
			int frameHeight = sheet.getFrameHeight(frame);
			if(frameHeight>lineHeight) lineHeight=frameHeight;
		}

		// Width adds a 1-pixel gap per glyph; the alignment bits shift the start point. For "12"
		// with 6-pixel glyphs, HCENTER starts 7 pixels left of posX.
		if((alignment & Graphics.BOTTOM) != 0) centerY -= lineHeight;
		else if((alignment & Graphics.VCENTER) != 0) centerY -= lineHeight >> 1;
		
		if((alignment & Graphics.RIGHT) != 0) centerX -= textWidth;
		else if((alignment & Graphics.HCENTER) != 0) centerX -= textWidth >> 1;

		for(int i=0;i<len;i++)
		{
			char c = text.charAt(i);
			frame = (c==':')? 14 : 4+(c - 48);
			// lineHeight2 is the running x offset of the next glyph.
			sheet.drawFrame(g, frame, posX + centerX + lineHeight2, posY+centerY, 0);
			lineHeight2+=getSheet().getFrameWidth(frame)+1;
		}
	}

	public void setSide(int side)
	{
		this.side = side;

        // Side 0 becomes the left panel and any other value the right; each stored reference
        // replaces the previous one.
        if(this.side == 0) {
            setSheet(Game.sheets[6]);
            leftPanel = this;
        } else {
            setSheet( Game.sheets[7] );
            rightPanel = this;
        }

		setAnimation(0);
        final int[] bounds = this.prevBounds;
		getSheet().getAnimationBounds(bounds,getAnimationId(),0,0,0,0);

		final int width = bounds[2] - bounds[0];
		final int height = bounds[3] - bounds[1];

		int pos = 0;
        int centerX = fieldLeft + fieldWidth/2;
		
		// Spacing uses the launcher width when a launcher exists, so creating the launcher first
		// gives the intended gap.
		if(launcher!=null) pos = launcher.getOutBounds()[2];

		if(this.side == 0) {
			// The left panel ends half a cell left of the launcher, and the right panel starts one
			// cell to its right.
			pos = fieldLeft + (fieldWidth-pos)/2 - width - GameBoard.getCellWidth()/2;
		} else {
            pos = fieldLeft + (fieldWidth+pos)/2 + GameBoard.getCellWidth();
		}

		setPosition(pos, fieldBottom - height + bottomOffset);
	}

	private void updateSlide(long dt) {
		// Animation 0 keeps restarting unless the sprite is in animation 3.
		if(!isFinished() && isAnimDone()) {
			setAnimation(0);
		}
	}

	private void deactivate() {
		// Animations: 3 deactivates, 1 activates and 2 hides; isFinished checks for 3.
		resetTo(3, 1);
	}

    private void activate() {
        resetTo(1, 1);
    }

    private void hide() {
        setAnimation(2);   
    }

    private boolean isFinished() {
		return getAnimationId() == 3;
	}

    public static boolean isPanelReady() {
        // True while the left panel plays animation 3 and has not yet finished it.
        return leftPanel.isFinished() && !leftPanel.isAnimDone();
    }

	public static void deactivateAll() {
        leftPanel.deactivate();
        rightPanel.deactivate(); 
        launcher.deactivate();
	}

	public static void hideAll() {
        leftPanel.hide();
        rightPanel.hide();
        launcher.hide();

        // Pending shot bubbles are removed so that none fire after hiding.
        if(firedBubble!=null) {
            firedBubble.setDone(true);
            firedBubble = null;
        }
        if(dropBubble!=null) {
            dropBubble.setDone(true);
            dropBubble = null;
        }
    }

    private static final int mapKindToFrame(int kind) {
		int frame = -1;

		// Kinds 0 and 2 to 7 keep their own palette, kinds 9, 10, 11, 13, 14 and 17 use 18, and
		// anything else uses -1.
		switch (kind) {
			case 0:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				frame = kind;
				break;

			case 1:
				frame = -1;
				break;

			case 9:
			case 10:
			case 11:
			case 13:
			case 14:
				frame = 18;
				break;

			case 17:
			{
				frame = 18;
				break;
			}

			default:
				break;
		}
		return frame;
    }

    /**
	 * Spawn a label from a tile.
	 */
	private static void attachLabel(Bubble effect, Bubble bubble, int textKind)
	{
        effect.setCursor(15);
        SpriteSheet sheet = Game.sheets[11];
        int mode = 0;

		// Label kind 0 uses sheet 11 tinted by the bubble kind, 1 uses sheet 12 mode 0, and 2 uses
		// sheet 12 mode 1.
		if(textKind==0) {
			effect.setPalette(mapKindToFrame(bubble.kind));
		} else {
			sheet = Game.sheets[12];
			effect.setPalette(-1);

			switch (textKind) {
				case 1:
					mode = 0;
					break;

				case 2:
					mode = 1;
					break;

				default:
					break;
			}

		}
		sheet.getAnimationBounds(labelBounds, mode, 0, 0, 0, 0);
        final int[] bounds = bubble.getOutBounds();
        // The label is centred on the bubble, using animation bounds taken at the origin.
        effect.setPosition(
                bounds[0] + bounds[2]/2 - (labelBounds[2] - labelBounds[0])/2,
                bounds[1] + bounds[3]/2 - (labelBounds[3] - labelBounds[1])/2);
        effect.setSheet(sheet);
		effect.resetTo(mode,1);

    }

	private static void finishLabel(Bubble bubble) {
        if(bubble.isAnimDone()) bubble.setDone(true);
    }

	//effect
	private static void spawnEffect(Bubble bubble, int effectKind)
	{
        // A pooled tile is borrowed as the label; nothing is shown if the pool is empty.
        final Bubble effect = (Bubble)GameBoard.acquireTile();
		if(effect!=null)
		{
			attachLabel(effect, bubble, effectKind);
			GameBoard.getGame().addEffect(1, effect);
		}
	}	

	private static void startCombo() {
        // Each pop restarts a 500 ms window, so pops closer together than that build one combo.
        comboTimer = 500;
        comboCount++;
    }

	private static void resolveCombo(long dt) {
        // Runs from the launcher's advance, so combos resolve only while a launcher exists.
        if(comboTimer>0)
        {
            comboTimer-=dt;
            if(comboTimer<=0 && comboCount>0) {
                int delay = 0;
				int multi = 0;
				int kind = -1;

                // More than 3, 5 or 7 pops pay 50, 80 or 100 per pop. Example: 6 pops give 80*6 =
                // 480 with multiplier 5; 3 or fewer pay nothing and only reset the count.
                if(comboCount>7) {
					delay = 100;
					kind = 39;
					multi = 7;
				}
                else if(comboCount>5) {
					delay = 80;
					kind = 39;
					multi = 5;
				}
                else if(comboCount>3) {
					delay = 50;
					kind = 39;
					multi = 3;
				}

                final int value = delay * comboCount;
                comboCount = 0;
                if(value>0) {
					// The label appears at the screen centre, and the same value goes to score,
					// bonus and time.
					showScoreEffect(kind, multi, 160, 120);
					Game.addScore(value);
					Game.addBonus(value);
					Game.addTime(value);
				}
            }
        }
    }

	public void showMultiplier(int kind, int multiplier, int x, int y) {
        setCursor(17);
        // Builds "text x N" once, and then the label rises 2 pixels per tick for a lifetime of
        // 1500.
        multiplierText = new StringBuffer().append(GameUtils.getText(kind)).append(" x ").append(multiplier).toString();
        velY = -2;
        lifetime = 1500;
		setPosition(x, y);
        setActive(true);
    }

    private void paintMultiplier(Graphics g) {
        GameUtils.drawText(multiplierText, g, 320, posX, posY, 3);
    }

    private void checkFinished() {
        // The label is removed once getActive reports false.
        if(!getActive()) setDone(true);
    }

	public static void showScoreEffect(int kind, int multiplier, int x, int y)
	{
        // Uses a pooled tile like spawnEffect; the label goes to effect layer 3.
        Bubble label = (Bubble)GameBoard.acquireTile();
		if(label!=null)
		{
            label.showMultiplier(kind, multiplier,x,y);
			GameBoard.getGame().addEffect(3, label);
		}
	}
	
	public void setStage(GameBoard stage)
	{
        this.stage = stage;
	}
	
	public GameBoard getStage() { return stage; }


    public static void notifyChild(Bubble origin, boolean increment) { 
        Bubble target = origin.parent;
        
		if(target!=null) {
            // A ceiling parent (cursor 21) feeds the lever sway, a cluster parent (cursor 24)
            // feeds its own progress, and any other parent is ignored.
            switch(target.cursor) {

                case 21:
                    notifyCeiling(origin, increment);
                    break;

                case 24:
                    target.notifyAdd(origin, increment);
                    break;

                default:
                    break;
            }
        }
    }


	public static void notifyDetach(Bubble origin, boolean increment) {
        Bubble target = origin.parent;

		if(target!=null) {
            switch(target.cursor) {

                case 21:
                    releaseCeiling(origin, increment);
                    break;

                case 24:
                    target.notifyRemove(origin, increment);
                    break;

                default:
                    break;
            }
        }
    }

    public static void addBubble(Bubble tile) {
        bubbleList.addLast(tile);
    }

	public static void removeBubble(Bubble tile) {
        bubbleList.remove(tile);
    }

    public static void setLayout(int layout) {
        // Values other than 0 and 1 leave the previous layout in place.
        switch(layout) {
            case 0:
                currentLayout = easyLayout;
                break;
            case 1:
                currentLayout = hardLayout;
                break;
            default:
                break;
        }
    }

	private static void computeSpeeds() {
		// With fieldHeight 220 this gives speedUnit 1, minSpeed -5 and maxSpeed 3.
		speedUnit = Math.max(fieldHeight/140, 1);
		minSpeed = -Math.max(fieldHeight/40, 1);
		baseSpeed = speedUnit;
        maxSpeed = 3*speedUnit;
	}

    private void initCluster() {        
        setSheet(Game.sheets[8]);

        GameBoard stage = new GameBoard();
        // Each cluster owns a 10x10 grid.
        stage.setSize(10,10);
        setStage(stage);
        stage.setTargets(initialLayout);
    }

	public void populateLayout() {
        progress = 0;
        setAnimation(0);
        final GameBoard stage = this.stage;
		setDone(false);
        //layout not yet set
        if(currentLayout != null)
        {
            // Each entry spawns a bubble, makes this cluster its parent and places it at its
            // column and row without finishing the placement.
            for(int i=0, imax=currentLayout.length;i<imax;i++)
            {
                int[] bubbleInfo = currentLayout[i];
                //spawning bubble with specified kind.
                Bubble bubble = Bubble.spawnBubble(bubbleInfo[2]);
                Bubble.setParent(bubble, this);
				//placing on grid
                stage.placeTileAt(bubble, bubbleInfo[0], bubbleInfo[1],false);

                Bubble.setState(bubble, 3);
            }
        }
        // state 1 marks a cluster not yet seen on screen; updateMotion recycles a cluster only
        // after it has been visible.
        state = 1;
    }

	public void setPlacement(int x, int y, int speed, int min, int max) {
        minOffset =min;
        maxOffset =max;
		velX = speed;
		// Vertical speed starts at the minimum until progress is added.
		velY = minOffset;
        posX = x;
		posY = y;
        stage.setOrigin(x + offsetX, y + offsetY);
	}

    public void addProgress(int slot, boolean finished) {
        progress +=slot;
		// Vertical speed is recomputed only when finished is true.
		if(finished) updateOffset();
	}

	public void reduceProgress(int slot) {
        progress -=slot;
		updateOffset();

		// Once no slots remain, the cluster gets the minimum vertical speed, stops sideways and is
		// reported freed.
		if(progress <=0) {
			velY = minSpeed;
			velX = 0;
            Game.onBubbleFreed(this);
		}
	}

    private void updateOffset() {
        // Speed is interpolated over progress 10 to 20 and clamped. With min -3 and max 3,
        // progress 15 gives -3+6*5/10 = 0, and anything below 10 clamps to -3.
        velY = minOffset +(maxOffset- minOffset)*(progress -10)/10;

		//clamping speed
        if(maxOffset < velY)
            velY = maxOffset;
        else if(minOffset > velY)
            velY = minOffset;
		
		updateFrame();
    }

	public void notifyAdd(Bubble origin, boolean finished) {
        addProgress(getSlot(origin), finished);
	}

    public void notifyRemove(Bubble origin, boolean presenting) {
        reduceProgress(getSlot(origin));
	}

    public void updateMotion(long dt) {

        if(velX != 0 || velY != 0) {
            // Position changes only while progress is positive: skipped every fourth tick, and
            // zeroed while the game is frozen.
            if(progress >0) {
                if(Game.isFrozen()) {
                    clearVelocity();
                } else if(Game.getTicks() % 4 != 0) {
					posX += velX;
					posY += velY;
				}
            }
            stage.setOrigin(posX + offsetX, posY + offsetY);
            boundsRect[0] = posX;
            boundsRect[1] = posY;
            boundsRect[2] = posX + boundsWidth;
            boundsRect[3] = posY + boundsHeight;

            // A cluster that was visible (state 0) and then leaves the screen is cleared and
            // returned to the pool.
            if (!GameUtils.rectsIntersect(boundsRect, screenRect)) {
                if (state == 0) {
                    setDone(true);
                    stage.clearAll();
                    releaseBubble(this);
                }
            } else {
                state = 0;
            }
		}
	}

    public static void initPool() {
        bubblePool = new RingBuffer(5);
        for(int i=0;i<5;i++) {
            // The pool holds five cluster bubbles built once; takeBubble and releaseBubble cycle
            // them.
            Bubble bubble = new Bubble(24);
            bubblePool.addLast(bubble);
        }
        boundsRect = new int[4];
        Game.sheets[8].getAnimationBounds(boundsRect, 0, 0, 0, 0, 0);
        boundsWidth = boundsRect[2] - boundsRect[0];
        boundsHeight = boundsRect[3] - boundsRect[1];

        // offsetX centres an 11-cell grid on the sprite; offsetY puts the grid origin at nine
        // tenths of the sprite height.
        offsetX =(boundsRect[2] - 11 * GameBoard.getCellWidth()) /2;
        offsetY = (boundsRect[3]*9)/10;
    }

    public static Bubble takeBubble() {
        return (Bubble)bubblePool.removeFirst();
    }

    public static void releaseBubble(Bubble bubble) {
        // A released cluster is also dropped from the collision list.
        bubblePool.addLast(bubble);
        removeBubble(bubble);
    }

    private void paintClippedBubble(Graphics g) {
        g.clipRect(0,fieldTop, 320, 240);
		super.render(g);
	}

	private void updateFrame() {
		int frame = 0;
        // Frame 1 shows whenever the speed is above the minimum.
        if(velY > minOffset) frame = 1;
		setAnimation(frame);
	}

    private static void computeKickSpeeds() {
        // With fieldHeight 220: fastStep 3, slowStep 1, bigKick 22, smallKick 2, kickStep 4.
        fastStep = Math.max(fieldHeight/70, 1);
		slowStep = Math.max(fastStep/3, 1);
		bigKick = fieldHeight/10;
		smallKick = fieldHeight/80;
        kickStep = fieldHeight/50;
    }

    private void paintLever(Graphics g) {
        // The bar spans the field plus sideWidth on each side, drawn with frame 16.
        BaseSprite.drawTile(g, getSheet(), fieldLeft - sideWidth, posY, fieldRight + sideWidth, 16, 16, 16, false);
        lever.render(g);
    }

    private void updateSway(long deltaTime) {
		// Large remaining velocity moves fastStep every tick; small velocity moves slowStep every
		// third tick.
		int delta = slowStep;
		int modulo = 3;
        if(Math.abs(bounceVelocity) > kickStep) {
			delta = fastStep;
			modulo = 1;
		}

		if(Game.getTicks() % modulo == 0) {
			// The last step is trimmed to the remaining velocity so the sway lands exactly on
			// zero.
			if( Math.abs(bounceVelocity) <delta )
			delta =  bounceVelocity ;
            else
			delta = GameUtils.sign(bounceVelocity) * delta;

			boolean started = false;
			if(bounceVelocity !=0) {
				bounceVelocity -=delta;
				posY +=delta;
				// The ceiling may not rise above limitY, and reaching it cancels the remaining
				// velocity.
				if(posY <limitY) {
					posY =limitY;
					bounceVelocity = 0;
				}
				started = true;
			}
			
			//updating bounce velocity
			if(bounceVelocity == 0) {
				// When velocity runs out a new kickStep is set, upward after a downward step in
				// state 1, otherwise downward. This keeps the ceiling swaying without end.
				if (delta > 0 && state == 1) {
					bounceVelocity = -kickStep;
				} else {
					bounceVelocity = kickStep;
				}
				
				state = 1;
				//updating lever look
                updateLeverFrame();
            }

			if(started) {
                GameBoard ball = GameBoard.getInstance();
                // The shared grid's top follows the bar's bottom edge, and the lever rides
                // travelHeight above the bar.
                ball.setOrigin(ball.getOriginX(), getPrevBounds()[3]);
				lever.posY = posY - travelHeight;
			}
		}
        lever.advance(deltaTime);
	}

	public void initLever() {
        setSheet(Game.sheets[4]);
        setFrame(16);
		bounceVelocity = 0;
		progress = 0;
		lever = new Mover();
		lever.setSheet( Game.sheets[8] );
		lever.setAnimation(0);

        final int[] bounds = lever.getOutBounds();
		// The lever sits at fieldTop, and the bar travelHeight below it sets the grid origin and
		// limitY.
		lever.setPosition(fieldLeft + (fieldWidth-bounds[2])/2, fieldTop);
		travelHeight = (bounds[3]*9)/10;
		
		limitY = fieldTop + travelHeight;
		setPosition(fieldLeft, lever.posY + travelHeight);
		GameBoard ball = GameBoard.getInstance();
		ball.setOrigin(ball.getOriginX(), getPrevBounds()[3]);
        lastY = posY;
    }

    public void addScoreStep(int slot, boolean finished) {
        // While the board loads, slots accumulate in deferredProgress and cause no kick.
        if(GameBoard.loading) {
			deferredProgress += slot;
			return;
		}
        progress += slot;

        int kick = 0;
		
		if(finished) {
            // A kind 14 bubble (slot 2) gives a big kick; other bubbles give a small kick only
            // once progress exceeds 6.
            switch(slot) {
                case 2:
                    kick = bigKick;
                    break;
                default:
                    if(progress>6) {
                        kick = smallKick;
                    }
                    break;
            }
            if(kick !=0) {
                bounceVelocity = kick;
                state = 0;
            }

            updateLeverFrame();
        }
    }

	public void subtractProgress(int slot) {
        progress -= slot;
	}
	
	private static final int getSlot(Bubble bubble)
	{		
		int slot = 1;

		switch(getKind(bubble))
		{
			case 14: slot=2; break;
			default: break;
		}
				
		return slot;
	}
	
    public static void notifyCeiling(Bubble caller, boolean increment) {
        ceiling.addScoreStep(getSlot(caller), increment);
	}
	
	public static void releaseCeiling(Bubble caller, boolean finished) {
        ceiling.subtractProgress(getSlot(caller));
        if(finished) {
            // Removing kind 14 pulls the ceiling back by bigKick; otherwise a pending small kick
            // equal to smallKick is cancelled.
            switch(caller.kind) {
                case 14:
                    bounceVelocity -= bigKick;
                    ceiling.state = 0;
                    break;

                default:
                    if(bounceVelocity == smallKick) {
                        bounceVelocity = 0;
                    }
                    break;
            }

            ceiling.updateLeverFrame();
        }
    }

    public static Bubble getCeiling() {
        return ceiling;
    }

	private void updateLeverFrame() {
		int frame = 0;
        // The lever shows frame 1 when progress exceeds 6 or a kick larger than kickStep is
        // pending.
        if(progress>6 || bounceVelocity>kickStep) frame = 1;
		lever.setAnimation(frame);
	}

    private static void computeWaveRange() {
		waveRange = fieldHeight/20;
	}

    private void initAimGuide() {
        setSheet(Game.sheets[9]);
        setFrame(0);
    }

    private void paintWave(Graphics g) {
        // The trail is drawn only while a loaded shot exists.
        if(firedBubble!=null)
        {
            final int idx = BaseCanvas.angleIndex(launcher.angle);
            final int cos = BaseCanvas.cosOf(idx);
            final int sin = BaseCanvas.sinOf(idx);
            // One step is waveRange pixels along the aim, in fixed point. waveStep slides the
            // start point along the aim, which animates the dots.
            int velX2 = waveRange * cos;
            int velY2 = - waveRange * sin;

            final int width = getOutBounds()[2];
            final int tile = GameBoard.getCellWidth()/4;
            // The trail reflects at walls set a quarter cell inside the field, allowing for the
            // dot width on the right.
            int x =BaseCanvas.toFixed(fieldLeft + tile);
            int x2 =BaseCanvas.toFixed(fieldRight - tile - width);

            int heading = waveStep;
            int velX3 = heading * cos;
            int velY3 = heading * sin;

            velX3 = BaseCanvas.toPixels(velX3);
            velY3 = -BaseCanvas.toPixels(velY3);

            int baseX = BaseCanvas.toFixed(trailX + velX3);
            int baseY = BaseCanvas.toFixed(trailY + velY3);
            int iterations = 10;
            int eq = 0;
            for(int i=0;i< iterations;i++) {

                int iterX = baseX + velX2 * eq;
                int iterY = baseY + velY2 * eq;

                // reflecting the trail off the side walls
                if(iterX > x2 || iterX < x ) {
                    // An overshoot past a wall is mirrored back inside, x velocity flips and
                    // counting restarts from the reflected point.
                    int offset = iterX < x ? x : x2;
                    int extra = offset - iterX;
                    velX2 = - velX2;
                    iterX = offset + extra;
                    eq = 0;
                    baseX = iterX;
                    baseY = iterY;
                }

                // At most ten dots are drawn, stopping at the first one that would be above
                // fieldTop; this sprite is moved to each dot in turn to render it.
                if(BaseCanvas.toPixels(iterY) < fieldTop) return;
                eq++;
                posX = BaseCanvas.toPixels(iterX);
                posY = BaseCanvas.toPixels(iterY);
                super.render(g);
            }
        }
    }

	public void setTrail(int x, int y) {
        trailX = x;
        trailY = y;
	}

	public void setFrameFor(Bubble origin) {

		int frame;
		// Kind 1 gets palette -1 and unlisted kinds get 7.
		switch(origin.kind) {
			case 0: frame = 2; break;
			case 1: frame = -1; break;
			case 2: frame = 0; break;
			case 3: frame = 3; break;
			case 4: frame = 1; break;
			case 5: frame = 4; break;
			case 6: frame = 6; break;
			case 7: frame = 5; break;
			default: frame = 7; break;
		}

		palette = frame;
	}

    private void updateWave() {
		// waveStep advances every fourth tick and wraps to 0 at waveRange.
		if(Game.getTicks() % 4 == 0) {
			waveStep++;
			if(waveStep>= waveRange) waveStep = 0;
		}
	}
    
    private void paintBar(Graphics g)
	{
        BaseSprite.drawTile(g, getSheet(), fieldLeft - sideWidth, posY, fieldRight + sideWidth, 16, 16, 16, false);
    }

    private void initDangerLine() {
        setSheet(Game.sheets[4]);
        setFrame(16);
        // The line defaults to three quarters down the field, or to the left panel's top when that
        // panel exists.
        int y = fieldTop + fieldHeight*3/4;
        if(leftPanel != null) {
			y = leftPanel.posY;
		}

        setPosition(fieldLeft, y);
        panelY = y;
    }

	public static boolean isAboveDangerLine(Bubble bubble) {
        // A bubble whose top is below the line counts as not above it; with no danger line every
        // bubble passes.
        if(dangerLine!=null
                && dangerLine.posY< bubble.posY)
            return false;
        return true;
    }

    private void paintHint(Graphics g) {
        // The hint blinks during the last 2000 ms before the automatic shot.
        if(shotTimeout<=2000)
		GameUtils.drawBlinkText(g, GameUtils.getText(53), 160,fieldTop+fieldHeight/2,Graphics.HCENTER);
    }

    public static boolean isInsideScreen(Bubble bounds)
	{
        return GameUtils.rectsIntersect( bounds.getPrevBounds(), screenRect);
    }
}
