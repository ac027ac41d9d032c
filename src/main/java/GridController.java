/////////////////////////////////////////////////////////////////////////////
// GridController: размещает объекты уровня на игровом поле.
/////////////////////////////////////////////////////////////////////////////
class GridController implements GameListener {
	/**
	 * Column shift added to every placed object so that a layout narrower than ten columns is
	 * centered, e.g. width 8 gives (10 - 8) / 2 = 1; layout sets it.
	 */
	int	offsetX		= 0;
	/**
	 * Number of rows objects may occupy; placeObject drops any object whose row is at or beyond
	 * it.
	 */
	int	maxRow;

	/**
	 * Must run before placeObject, because it installs a fresh GameBoard and sets the cell sizes,
	 * grid dimensions, origin, offsetX and maxRow that placement reads.
	 */
	public void layout(ViewState view) {

		// Create board with specs from layout
		GameBoard.setInstance(new GameBoard());

		// On non-balloon levels every placed bubble needs a ceiling as its parent, so one is
		// created in effect layer 0 when none exists yet.
		if (!Game.isBalloonLevel() && Bubble.getCeiling() == null) {
			// Create artificial ceiling
			Bubble ceiling = new Bubble(21);
			GameBoard.gameHandle().addEffect(0, ceiling);
			ceiling.setStage(GameBoard.getCurrentInstance());
			Bubble.addBubble(ceiling);
		}

		// Read params from layout
		GameBoard.setTileWidth(view.tileWidth);
		GameBoard.setTileHeight(view.tileHeight);
		GameBoard.loadCellSize();

		// Init controller
		int activeCols = Bubble.fieldWidth
				/ GameBoard.getCellWidthField() + 1;
		int activeRows = Bubble.fieldHeight
				/ GameBoard.getCellHeightField() + 1;
		int minX = Bubble.fieldLeft;
		int minY = Bubble.lastY;
		int maxX = Bubble.fieldWidth;

		// Count usable rows
		maxRow = (Bubble.panelY - Bubble.lastY)
				/ GameBoard.getCellHeightField() - 1;

		// maxRow is (panelY - lastY) / cellHeight - 1, e.g. a 200-pixel band with 20-pixel cells
		// gives 9; on low-res devices it is capped to 7.
		if (Game.isLowRes()) {
			if (maxRow > 7)
				maxRow = 7;
		}

		GameBoard.getCurrentInstance().setSize(activeCols, activeRows);

		GameBoard.getCurrentInstance().setOrigin(Bubble.fieldLeft, Bubble.fieldTop);

		// Calculate horizontal centering offset

		offsetX = (10 - view.width) / 2;

		// Init ceiling lever if available
		if (!Game.isBalloonLevel()) {
			Bubble ceiling = Bubble.getCeiling();
			if (ceiling != null)
				ceiling.initLever();
		}
	}

	public void handleObjectLayer(PointerEvent layer) {
	}

	public void handleTiledLayer(KeyEvent layer) {
	}

	/**
	 * Only object types 0 to 17 are placed and others are ignored; a cell that already holds a
	 * tile is left as is, so duplicate records for one cell add nothing.
	 */
	public void placeObject(ObjectRecord obj) {

		switch (obj.objectType) {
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
				// Subtracting one puts a y lying exactly on a cell boundary into the row above,
				// e.g. with 20-pixel tiles y=40 gives 39/20 = row 1 rather than 2.
				int row = gridY(obj.posY - 1); // refine y-pos to stage with
												// offset
				int col = gridX(obj.posX) + offsetX;

				if (row >= maxRow) {
					return; // ignore row outside usable area
				}

				// The tile array is indexed column first, then row.
				if (GameBoard.getTiles(GameBoard.getCurrentInstance())[col][row] == null) {
					Bubble ceiling = Bubble.getCeiling();
					Bubble bubble = createUnit(obj);

					// The parent is whatever ceiling exists, which layout creates only for
					// non-balloon levels.
					Bubble.setParent(bubble, ceiling);

					// pos on stage is refined to gridXY
					bubble.setPosition(
							GameBoard.getOriginXOf(GameBoard.getCurrentInstance()) + col
									* GameBoard.getCellWidthField(), GameBoard.getOriginYOf(GameBoard.getCurrentInstance()) + row
									* GameBoard.getCellHeightField());

					// place bubble on board
					GameBoard.getCurrentInstance().placeTile(bubble, false);

					// Each newly placed bubble gets state 3 and adds its kind's points to the
					// level target; kind 16 also adds one to the rescue count.
					Bubble.setState(bubble, 3);
					Game.addTarget(Bubble.getPoints(Bubble.getKind(bubble)));

					if (Bubble.getKind(bubble) == 16)
						Game.addToRescue(1);
				}
				break;

			default:
				break;

		}
	}

	private Bubble createUnit(ObjectRecord obj) {
		return Bubble.spawnBubble(mapObjectType(obj.objectType));
	}

	/**
	 * Types 0 to 7 and 15 to 17 keep their number, while 8 to 14 are permuted (e.g. 8 becomes 13
	 * and 9 becomes 8); any other value yields -1.
	 */
	private int mapObjectType(int objType) {
		int spriteType = -1;

		switch (objType) {
			case 0:
				spriteType = 0;
				break;
			case 1:
				spriteType = 1;
				break;
			case 2:
				spriteType = 2;
				break;
			case 3:
				spriteType = 3;
				break;
			case 4:
				spriteType = 4;
				break;
			case 5:
				spriteType = 5;
				break;
			case 6:
				spriteType = 6;
				break;
			case 7:
				spriteType = 7;
				break;
			case 8:
				spriteType = 13;
				break;
			case 9:
				spriteType = 8;
				break;
			case 10:
				spriteType = 11;
				break;
			case 11:
				spriteType = 10;
				break;
			case 12:
				spriteType = 14;
				break;
			case 13:
				spriteType = 12;
				break;
			case 14:
				spriteType = 9;
				break;
			case 15:
				spriteType = 15;
				break;
			case 16:
				spriteType = 16;
				break;
			case 17:
				spriteType = 17;
				break;
		}
		return spriteType;
	}

	/**
	 * Converts pixel x to a column, then shifts it by half the amount the board's column count
	 * exceeds ten, e.g. x=45 with 20-pixel tiles on a 12-column board gives 2 + 1 = 3.
	 */
	public int gridX(int x) {
		return x / GameBoard.getTileWidth()
				+ (GameBoard.getCurrentInstance().columns - 10) / 2;
	}

	/**
	 * Integer division truncates toward zero, so the posY of 0 passed in as -1 still maps to row
	 * 0.
	 */
	public int gridY(int y) {
		return y / GameBoard.getTileHeight();
	}

}
