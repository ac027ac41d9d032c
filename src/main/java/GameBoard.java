/*
 * Keeps a hexagonal grid of bubbles, with odd rows shifted right by half a cell, and applies the
 * play rules to it. The static initialize builds the per-kind counters and a pool of spare bubbles
 * before loading the level, so the counters exist before any tile is placed. loadCellSize must
 * also run before any pixel-to-cell conversion. Tiles enter through placeTileAt, which keeps
 * tileCount and the per-kind counts in step and may queue a pending move. Each update resolves
 * that move, drops bubbles cut off from the anchors, then tests whether only kinds 14 and 17
 * remain. All neighbour searches fill one shared six-slot static buffer.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class GameBoard {
    public static boolean loading = false;
    private static EffectLayers game;
    private static RingBuffer tilePool;

    /**
     * Maps each kind 0 to 17 to its live count on the board; every entry is created in
     * initCounters, and values change only through adjustCount.
     */
    private static Hashtable counts; // IntKey -> IntKey

    // shared reusable IntKey for hashtable lookups
    private static IntKey lookupKey;
    /**
     * Indexed [column][row]. Each occupied cell holds the bubble whose stored column and row match
     * that cell.
     */
    private Bubble[][] tiles;
    /**
     * Flood-fill marks. Every search clears the cells it set before returning, so the array is all
     * false between calls.
     */
    private boolean[][] visited;
    /**
     * Members gathered by the current match search; emptied at the end of clearMatches.
     */
    private Vector group;
    /**
     * Used as a stack through addFirst and removeFirst, so searches run depth-first. Capacity is
     * one slot per cell, and each search pushes a cell at most once.
     */
    private RingBuffer frontier;
    /**
     * Per-search tallies indexed by kind, reset at the start of each clearMatches.
     */
    private static int[] colorCounts;
    private int originX;
    private int originY;
    @SuppressWarnings("unused")
    private int pixelWidth;
    @SuppressWarnings("unused")
    private int pixelHeight;
    private static int cellWidth;
    private static int cellHeight;
    public int columns = 9;
    private static int tileWidth;
    public int rows = 18;
    private static int tileHeight;
    public static int halfCellWidth;
    private static int tileCount;
    private boolean needsRefresh;
    /**
     * Set by placeTileAt when its flag is true; the match pass for pendingCol and pendingRow then
     * waits in update until no bubble is moving.
     */
    private boolean pendingMove;
    private int pendingCol;
    private int pendingRow;
    private static WeightedPicker kindTable;
    private static WeightedPicker specialTable;
    private static boolean initialized;
    /**
     * Optional list of (column, row) anchor cells for applyGravity. When null, every cell of row 0
     * is an anchor.
     */
    private int[][] targets;
    private static GameBoard instance;
    /**
     * Six slots, which is exactly the largest number of neighbours a hex cell can have. Arrays
     * returned by the search methods are this same buffer, so the next search overwrites them.
     */
    private static Bubble[] neighbourBuffer;
    private static final int TILE_POOL_SIZE = 200;

    /**
     * Order matters: counters first, because loading places tiles and placeTileAt updates counts;
     * then the pool; then the level.
     */
    public static void initialize(EffectLayers game) {
        GameBoard.game = game;
        initCounters();
        initPool();
        loadLevel();
    }

    public static EffectLayers getGame() {
        return game;
    }

    public static GameBoard getInstance() {
        return instance;
    }

    /**
     * Creates one entry per kind 0 to 17. Only fresh IntKey objects are stored as keys, never the
     * mutable lookupKey.
     */
    private static void initCounters() {
        tileCount = 0;
        colorCounts = new int[18];
        initialized = true;
        lookupKey = new IntKey(0);
        counts = new Hashtable<IntKey, IntKey>();

        for (int kind = 0; kind < 18; kind++) {
            counts.put(new IntKey(kind), new IntKey(0));
        }
    }
    
    /**
     * Drops the shared static state. initialize must run again before the board is used, since the
     * pool, counters and neighbour buffer are gone.
     */
    public static void release(){
        tilePool = null;
        game = null;
        neighbourBuffer = null;
        colorCounts = null;
        instance = null;
        counts = null;
    }

    /**
     * Reallocates every per-size array, so any tiles already placed are discarded. cellWidth and
     * cellHeight should be loaded first, because the pixel sizes are derived from them.
     */
    public void setSize(int columns, int rows) {
        this.columns = columns;
        this.rows = rows;
        tiles = new Bubble[this.columns][this.rows];
        visited = new boolean[this.columns][this.rows];
        group = new Vector(this.columns * this.rows);
        frontier = new RingBuffer(this.columns * this.rows);
        needsRefresh = false;
        pixelWidth = this.columns * cellWidth;
        pixelHeight = this.rows * cellHeight;
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    public final int getOriginX() {
        return originX;
    }

    private static void initPool() {
        tilePool = new RingBuffer(TILE_POOL_SIZE);

        for (int i = 0; i < TILE_POOL_SIZE; i++) {
            tilePool.addLast(new Bubble(-1));
        }
    }

    /**
     * Returns null when the pool is empty. The removed item is cast to Bubble, so anything passed
     * to releaseTile must be a Bubble.
     */
    public static Mover acquireTile() {
        Bubble tile = null;

        if (tilePool.size() > 0) {
            tile = (Bubble) tilePool.removeFirst();
        }

        return tile;
    }

    public static void releaseTile(Mover tile) {
        tilePool.addLast(tile);
    }

    /**
     * A failure while parsing is reported and printed, not rethrown. The loading flag is still
     * cleared afterwards.
     */
    private static void loadLevel() {
        loading = true;
        neighbourBuffer = new Bubble[6];
        LevelLoader2 loader = new LevelLoader2(new GridController());

        try {
            loader.parseLevel("/8", Game.getLevelOffset(Game.currentLevel()));
        } catch (Throwable e) {
            BaseCanvas.check(false, "Error loading level");
            e.printStackTrace();
        }

        loading = false;
    }

    /**
     * Odd rows are shifted right by half a cell. For an even row, the rows above and below
     * contribute columns col-1 and col; for an odd row they contribute col and col+1. The own row
     * contributes col-1 and col+1. Example: col 4 on even row 2 checks (3,1), (4,1), (3,2), (5,2),
     * (3,3), (4,3). Results are stored row above first, left to right.
     */
    public Bubble[] collectNeighbours(int col, int row) {
        int count = 0;
        int end = row + 2;

        for (int r = row - 1; r < end; r++) {
            // The own row starts one column left and spans three cells, and the centre cell is
            // skipped below. Other rows span two cells, starting one column left only when the
            // centre row is even.
            int offset = (row != r) ? (row % 2 == 0 ? 1 : 0) : 1;
            int span = (row != r) ? 2 : 3;
            int c = col - offset;
            int stop = c + span;

            for (; c < stop; c++) {

                if (c >= 0 && c < columns && r >= 0 && r < rows) {
                    Bubble neighbour = tiles[c][r];

                    if (neighbour != null && (c != col || r != row)) {
                        neighbourBuffer[count++] = neighbour;
                    }
                }
            }
        }

        int length = neighbourBuffer.length;

        // Nulls the unused tail so callers can stop at the first null.
        for (int r = count; r < length; r++) {
            neighbourBuffer[r] = null;
        }

        // Returns null rather than an all-null buffer when no neighbour exists.
        if (count > 0) {
            return neighbourBuffer;
        }

        return null;
    }

    /**
     * Out-of-range coordinates, including negative ones, give null instead of an exception.
     */
    public Bubble getTile(int col, int row) {

        if (col >= 0 && col < tiles.length && row >= 0 &&
                row < tiles[col].length) {
            return tiles[col][row];
        }

        return null;
    }

    public Bubble getTileAtPixel(int x, int y) {
        return getTile(getColumn(x), getRow(y));
    }

    /**
     * Walks the cells between the two corner pixels, starting at the first corner and stepping
     * toward the second. It keeps at most six occupied tiles, because it fills the shared
     * neighbour buffer. Mode 0 walks row by row; any other mode walks column by column, which
     * changes which tiles fit when more than six are in range.
     */
    public Bubble[] getTilesInArea(int x1, int y1, int x2, int y2, int mode) {
        int count = 0;
        Object placeholder = null;
        int stepX = (x1 > x2) ? -1 : 1;
        int stepY = (y1 > y2) ? -1 : 1;
        int col1 = getColumn(x1);
        int row1 = getRow(y1);
        int col2 = getColumn(x2);
        int row2 = getRow(y2);
        int spanX = Math.abs(col2 - col1) + 1;
        int spanY = Math.abs(row2 - row1) + 1;

        if (mode == 0) {
            for (int y = 0; y < spanY && count < neighbourBuffer.length; y++) {
                for (int x = 0; x < spanX && count < neighbourBuffer.length; x++) {
                    Bubble tile;

                    if ((tile = getTile(col1 + (x * stepX), row1 + (y * stepY))) != null) {
                        neighbourBuffer[count++] = tile;
                    }
                }
            }
        } else {
            for (int x = 0; x < spanX && count < neighbourBuffer.length; x++) {
                for (int y = 0; y < spanY && count < neighbourBuffer.length; y++) {
                    Bubble tile;

                    if ((tile = getTile(col1 + (x * stepX), row1 + (y * stepY))) != null) {
                        neighbourBuffer[count++] = tile;
                    }
                }
            }
        }

        for (int i = count; i < neighbourBuffer.length; i++) {
            neighbourBuffer[i] = null;
        }

        if (count > 0) {
            return neighbourBuffer;
        }

        return null;
    }

    /**
     * Rectangles are {left, top, right, bottom}. Finds where rect1, moved by (deltaX, deltaY),
     * first touches rect2, and writes that top-left position of rect1 to result. A true return
     * means the touch is on rect2's left or right face. False means a top or bottom face, or no
     * touch, in which case result stays (-1, -1). The static scratch arrays are shared by every
     * call.
     */
    public static final boolean clipSegment(int[] rect1, int[] rect2,
            int deltaX, int deltaY, int[] result) {
        result[0] = -1;
        result[1] = -1;
        // Distance from rect1's leading vertical edge to the facing edge of rect2.
        int gapX = (deltaX > 0) ? (rect2[0] - rect1[2]) : (rect2[2] - rect1[0]);
        int edgeX = (deltaX > 0) ? rect1[2] : rect1[0];
        int gapY = (deltaY > 0) ? (rect2[1] - rect1[3]) : (rect2[3] - rect1[1]);
        int edgeY = (deltaY > 0) ? rect1[3] : rect1[1];
        int boxW = rect1[2] - rect1[0];
        int boxH = rect1[3] - rect1[1];
        int hitX = 0;
        int hitY = 0;

        // Tests contact on a vertical face; skipped when there is no horizontal motion, which also
        // avoids dividing by zero. Example: rect1 {0,0,10,10}, rect2 {20,0,30,10}, delta (15,0)
        // gives gapX 10 and travelY 0. That contact lies within the step, so the hit is (10,0) and
        // the method returns true.
        if (deltaX != 0) {
            // Vertical travel while covering gapX, truncated by integer division. A hit needs both
            // the gap and this travel to fit within one step.
            int travelY = (gapX * deltaY) / deltaX;
            int y = edgeY + travelY;

            if (Math.abs(travelY) <= Math.abs(deltaY) &&
                    Math.abs(gapX) <= Math.abs(deltaX)) {
                // edgeY is rect1's top when moving up or level, so y is already the new top. When
                // moving down, edgeY is the bottom, so the top is y - boxH.
                if (deltaY <= 0 && y <= rect2[3] && (y + boxH) >= rect2[1]) {
                    scratchHitA[0] = rect1[0] + gapX;
                    scratchHitA[1] = y;
                    hitX = 1;
                } else if (deltaY > 0 && y >= rect2[1] &&
                        (y - boxH) <= rect2[3]) {
                    scratchHitA[0] = rect1[0] + gapX;
                    scratchHitA[1] = y - boxH;
                    hitX = 1;
                }
            }
        }

        // The same test for a horizontal face; edgeX is the leading vertical edge, so the stored
        // left is x or x - boxW depending on direction.
        if (deltaY != 0) {
            int travelX = (gapY * deltaX) / deltaY;
            int x = edgeX + travelX;

            if (Math.abs(travelX) <= Math.abs(deltaX) &&
                    Math.abs(gapY) <= Math.abs(deltaY)) {
                if (deltaX <= 0 && x <= rect2[2] && (x + boxW) >= rect2[0]) {
                    scratchHitB[0] = x;
                    scratchHitB[1] = rect1[1] + gapY;
                    hitY = 1;
                } else if (deltaX > 0 && x >= rect2[0] &&
                        (x - boxW) <= rect2[2]) {
                    scratchHitB[0] = x - boxW;
                    scratchHitB[1] = rect1[1] + gapY;
                    hitY = 1;
                }
            }
        }

        // When both faces are hit, the x-face result wins if its x lies no farther from edgeX than
        // the other result's x.
        if (hitY != 0 && hitX != 0) {
            if (Math.abs(scratchHitA[0] - edgeX) <= Math.abs(scratchHitB[0] - edgeX)) {
                result[0] = scratchHitA[0];
                result[1] = scratchHitA[1];

                return true;
            } else {
                result[0] = scratchHitB[0];
                result[1] = scratchHitB[1];

                return false;
            }
        } else if (hitY != 0) {
            result[0] = scratchHitB[0];
            result[1] = scratchHitB[1];

            return false;
        } else if (hitX != 0) {
            result[0] = scratchHitA[0];
            result[1] = scratchHitA[1];

            return true;
        } else {
            return false;
        }
    }

    /**
     * cellHeight is three quarters of the frame height, so adjacent hex rows overlap. Example: a
     * 32-pixel frame gives rows 24 pixels apart. Does nothing when the sheet is absent, leaving
     * earlier sizes in place.
     */
    public static void loadCellSize() {
        SpriteSheet sprite = Game.sheets[3];

        if (sprite != null) {
            cellWidth = sprite.getFrameWidth(0);
            cellHeight = (sprite.getFrameHeight(0) * 3) / 4;
            halfCellWidth = cellWidth / 2;
        }
    }

    public static int getCellWidth() {
        return cellWidth;
    }

    public static int getCellHeight() {
        return cellHeight;
    }

    public void placeTile(Bubble bubble, boolean flag) {
        placeTileAt(bubble, getColumn(bubble.posX), getRow(bubble.posY), flag);
    }

    /**
     * An occupied target cell is emptied through removeTileAt first, so its counts are decremented
     * before the new bubble is counted. Example pixel position with origin (8,16) and cells 20 by
     * 15: col 2, row 3 gives x = 8 + 40 + 10 = 58, y = 16 + 45 = 61.
     */
    public void placeTileAt(Bubble bubble, int col, int row, boolean flag) {

        int kind = Bubble.getKind(bubble);

        if (tiles[col][row] != null) {
            removeTileAt(col, row);
        }

        tileCount++;
        adjustCount(kind, 1);
        tiles[col][row] = bubble;
        bubble.setPosition(originX + (col * cellWidth) + ((row % 2 == 1) ? halfCellWidth : 0),
            originY + (row * cellHeight));

        // Keeps the bubble from being drawn above the field's top limit.
        if (bubble.posY < Bubble.fieldTop) {
            bubble.posY = Bubble.fieldTop;
        }

        Bubble.setColumn(bubble, col);
        Bubble.setRow(bubble, row);

        // With the flag set, matching is deferred to the next update. Only one pending cell is
        // remembered, so a second deferred placement before then replaces the first.
        if (flag) {
            pendingMove = true;
            pendingCol = col;
            pendingRow = row;
        } else {
            Bubble.notifyChild(bubble, false);
        }
    }

    public void removeTile(Bubble bubble) {
        removeTileAt(Bubble.getColumn(bubble), Bubble.getRow(bubble));
    }

    /**
     * Expects an occupied cell: tileCount and the kind count are decremented unconditionally.
     */
    public void removeTileAt(int col, int row) {
        Bubble bubble = tiles[col][row];
        int kind = Bubble.getKind(bubble);
        tiles[col][row] = null;
        tileCount--;
        adjustCount(kind, -1);
        Bubble.clearCell(bubble);
        Bubble.notifyDetach(bubble, true);
    }

    /**
     * Special bubbles and kinds 14 and 17 never join a match group.
     */
    private static boolean isMatchable(Bubble bubble) {
        return !Bubble.isSpecial(bubble) && Bubble.getKind(bubble) != 14 && Bubble.getKind(bubble) != 17;
    }

    /**
     * Kind 9 acts as a wildcard that matches any kind.
     */
    private static boolean sameKind(int a, int b) {
        return (a == b) || a == 9 || b == 9;
    }

    private void resolvePendingMove() {

        // Waits until no bubble is moving. The order is fixed: specials next to the cell fire
        // first, then a kind 11 blast, then matching, then wild conversion. The flag is cleared
        // last, so an early return would retry on the next update.
        if (pendingMove && Bubble.getMovingCount() <= 0) {
            Bubble bubble = getTile(pendingCol, pendingRow);

            if (bubble != null) {
                Bubble.notifyChild(bubble, true);
            }

            triggerAt(pendingCol, pendingRow);
            handleAt(pendingCol, pendingRow);
            clearMatches(pendingCol, pendingRow);
            triggerSpecial(pendingCol, pendingRow);
            Game.onBoardChanged();
            pendingMove = false;
        }
    }

    /**
     * Depth-first flood fill from the cell over matchable, not-yet-running bubbles of a compatible
     * kind. It returns whether any member was set running.
     */
    private boolean clearMatches(int col, int row) {
        Bubble bubble = tiles[col][row];

        if (bubble != null && isMatchable(bubble)) {
            
        	for (int k = 0; k < 18; k++) {
                colorCounts[k] = 0;
            }
            
            boolean matched = false;
            int kind = Bubble.getKind(bubble);
            int bonusRun = 0;
            frontier.addFirst(bubble);
            group.addElement(bubble);
            visited[col][row] = true;

            while (!frontier.isEmpty()) {
                Bubble current = (Bubble) frontier.removeFirst();
                int currentKind = Bubble.getKind(current);
                int curCol = Bubble.getColumn(current);
                int curRow = Bubble.getRow(current);

                // kind follows the last non-wild bubble popped. bonusRun counts wild bubbles
                // popped since then, and that run is credited to the next non-wild neighbour's
                // kind when it is added.
                if (currentKind != 9) {
                    kind = currentKind;
                    bonusRun = 0;
                } else {
                    bonusRun++;
                }

                colorCounts[kind]++;

                // Example: a kind 0 bubble with two kind 0 neighbours. The three pops bring
                // colorCounts[0] to 3, which also sets colorCounts[9] to 3, so all three clear
                // along with any wilds in the group.
                if (colorCounts[kind] >= 3) {
                	/* Three of a kind also lets the
                	 * wild bubbles (kind 9) in the group clear
                	 */
                    colorCounts[9] = 3;
                }

                int end = curRow + 2;

                for (int r = curRow - 1; r < end; r++) {
                    int offset = (curRow != r) ? (curRow % 2 == 0 ? 1 : 0) : 1;
                    int span = (curRow != r) ? 2 : 3;
                    int c = curCol - offset;
                    int stop = c + span;

                    for (; c < stop; c++) {

                        if (c >= 0 && c < columns && r >= 0 && r < rows) {
                            Bubble neighbour = tiles[c][r];

                            // Bubbles already running are skipped, so bubbles cleared earlier in
                            // the same pass are not counted again.
                            if (neighbour != null && isMatchable(neighbour) &&
                                    !neighbour.getRunning() && !visited[c][r]) {
                                int neighbourKind = Bubble.getKind(neighbour);

                                if (sameKind(neighbourKind, kind)) {
                                    frontier.addFirst(neighbour);
                                    group.addElement(neighbour);
                                    visited[c][r] = true;

                                    if (neighbourKind != 9) {
                                        colorCounts[neighbourKind] += bonusRun;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only kinds whose tally reached 3 clear. Every member's visited mark is reset here,
            // which restores the all-false invariant.
            int size = group.size();

            for (int r = 0; r < size; r++) {
                Bubble member = (Bubble) group.elementAt(r);
                int memberKind = Bubble.getKind(member);

                if (colorCounts[memberKind] >= 3) {
                    member.setRunning(true);
                    needsRefresh = true;
                    matched = true;
                }

                int memberCol = Bubble.getColumn(member);
                int memberRow = Bubble.getRow(member);
                visited[memberCol][memberRow] = false;
            }

            group.removeAllElements();
            return matched;
        }

        return false;
    }

    /**
     * Runs only after something was cleared and no bubble is moving. A flood from each anchor
     * marks every connected, settled, uncaptured bubble with state 7. The sweep afterwards drops
     * bubbles still in state 3, because nothing reached them, and sets every other uncaptured
     * bubble back to state 3.
     */
    private void applyGravity() {

        if (needsRefresh && Bubble.getMovingCount() <= 0) {
            needsRefresh = false;
            boolean useDefault = targets == null;
            int count = useDefault ? columns : targets.length;

            for (int i = 0; i < count; i++) {
                int col;
                int row;

                if (useDefault) {
                    col = i;
                    row = 0;
                } else {
                    col = targets[i][0];
                    row = targets[i][1];
                }

                Bubble bubble = tiles[col][row];

                if (bubble != null && isSettled(bubble) && !Bubble.isCaptured(bubble)) {
                    // Each bubble is marked before or as it is pushed, and a marked bubble no
                    // longer passes isSettled. So no bubble is pushed twice and the flood ends.
                    markHanging(bubble);
                    frontier.addFirst(bubble);

                    while (!frontier.isEmpty()) {
                        Bubble current = (Bubble) frontier.removeFirst();
                        int curCol = Bubble.getColumn(current);
                        int curRow = Bubble.getRow(current);
                        int end = curRow + 2;

                        for (int r = curRow - 1; r < end; r++) {
                            int offset = (curRow != r) ? (curRow % 2 == 0 ? 1 : 0) : 1;
                            int span = (curRow != r) ? 2 : 3;
                            int c = curCol - offset;
                            int stop = c + span;

                            for (; c < stop; c++) {

                                if (c >= 0 && c < columns && r >= 0 && r < rows) {
                                    Bubble neighbour = tiles[c][r];

                                    if (neighbour != null && isSettled(neighbour) && !Bubble.isCaptured(
                                                neighbour)) {
                                        frontier.addFirst(neighbour);
                                        markHanging(neighbour);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int row = 0; row < rows; row++) {

                for (int col = 0; col < columns; col++) {
                    Bubble bubble = tiles[col][row];

                    if (bubble != null && !Bubble.isCaptured(bubble)) {

                        if (isSettled(bubble)) {
                            // Unreached bubbles start falling and leave the grid, which also
                            // updates tileCount and the kind counts.
                            startFalling(bubble);
                            removeTileAt(col, row);
                        } else {
                            settle(bubble);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only empties cells and marks bubbles done; tileCount and the per-kind counts are left
     * unchanged.
     */
    public void clearAll() {

        for (int row = 0; row < rows; row++) {

            for (int col = 0; col < columns; col++) {
                Bubble bubble = tiles[col][row];

                if (bubble != null) {
                    tiles[col][row] = null;
                    bubble.setDone(true);
                }
            }
        }
    }

    /**
     * Example: tileCount 5 with three kind 14 and two kind 17 bubbles means only those kinds
     * remain. Every settled bubble in row 0 is then set running.
     */
    private void checkLevelComplete() {
        // Lookups mutate the shared key, so they depend on IntKey equality and hashing following
        // its value.
        lookupKey.value = 14;
        int first = ((IntKey) counts.get(lookupKey)).value;
        lookupKey.value = 17;
        int second = first + ((IntKey) counts.get(lookupKey)).value;

        if (tileCount == second) {
            int length = tiles.length;

            for (int col = 0; col < length; col++) {
                Bubble bubble = tiles[col][0];

                if (bubble != null && isSettled(bubble)) {
                    bubble.setRunning(true);
                }
            }
        }
    }

    public static void moveCount(int fromKind, int toKind) {
        adjustCount(fromKind, -1);
        adjustCount(toKind, 1);
    }

    /**
     * Kinds outside 0 to 17 have no entry, so the dereference throws NullPointerException.
     */
    private static void adjustCount(final int kind, final int delta) {
        lookupKey.value = kind;
        IntKey entry = (IntKey) counts.get(lookupKey);
        entry.value += delta;
    }

    public static int getCount(final int kind) {
        lookupKey.value = kind;
        IntKey entry = (IntKey) counts.get(lookupKey);

        return entry.value;
    }

    /**
     * Pending move first, then gravity, so bubbles cleared by the move are detached on a later
     * update once motion stops. The completion test runs last.
     */
    public void update() {
        this.resolvePendingMove();
        this.applyGravity();
        this.checkLevelComplete();
    }

    private static boolean isSettled(Bubble bubble) {
        return Bubble.getState(bubble) == 3;
    }

    private static void startFalling(Bubble bubble) {
        Bubble.setState(bubble, 6);
    }

    private static void settle(Bubble bubble) {
        Bubble.setState(bubble, 3);
    }

    private static void markHanging(Bubble bubble) {
        Bubble.setState(bubble, 7);
    }

    /**
     * Routes the kind change through moveCount so the per-kind counts stay equal to what is on the
     * grid.
     */
    private static void convertTile(Bubble bubble, int kind) {
        Bubble.notifyDetach(bubble, true);
        int oldKind = Bubble.getKind(bubble);
        Bubble.setKind(bubble, kind);
        GameBoard.moveCount(oldKind, kind);
        Bubble.notifyChild(bubble, true);
    }

    /**
     * Settled special neighbours of the placed bubble start running and take its kind as their
     * variant. The placed bubble also runs if it is special itself.
     */
    private boolean triggerAt(int col, int row) {
        Bubble bubble = tiles[col][row];

        if (bubble == null) {
            return false;
        }

        boolean matched = false;
        int kind = Bubble.getKind(bubble);
        this.collectNeighbours(col, row);
        int length = neighbourBuffer.length;

        for (int i = 0; i < length; i++) {
            Bubble neighbour = neighbourBuffer[i];

            if (neighbour == null) {
                break;
            }

            if (isSettled(neighbour) && Bubble.isSpecial(neighbour)) {
                neighbour.setRunning(true);
                Bubble.setVariant(neighbour, kind);
                needsRefresh = true;
                matched = true;
            }
        }

        if (Bubble.isSpecial(bubble)) {
            bubble.setRunning(true);
            needsRefresh = true;
            matched = true;
        }

        return matched;
    }

    /**
     * Only a special kind 11 bubble that is not already running acts here. Other kinds wait for
     * activateTileAt.
     */
    public void handleAt(int col, int row) {
        Bubble bubble = tiles[col][row];

        if (bubble == null || bubble.getRunning() || !Bubble.isSpecial(bubble)) {
            return;
        }

        switch (Bubble.getKind(bubble)) {
        case 11:
            this.triggerBlast(col, row);
            break;
        }
    }

    public void activateTile(Bubble bubble) {
        this.activateTileAt(Bubble.getColumn(bubble), Bubble.getRow(bubble));
    }

    /**
     * needsRefresh is set even when nothing fires, so the next update still runs the gravity pass.
     */
    public void activateTileAt(int col, int row) {

        Bubble bubble = tiles[col][row];

        if (bubble != null && Bubble.isSpecial(bubble)) {

            switch (Bubble.getKind(bubble)) {
            case 13:
                this.clearByKind(col, row);
                break;

            case 12:
                this.clearColumn(col, row);
                break;

            case 11:
                this.triggerBlast(col, row);
                break;

            case 15:
                convertTile(bubble, specialTable.pickNext());
                break;

            case 8:
                clearNeighbours(col, row);
                break;

            case 10:
                clearKind(Bubble.getVariant(bubble));
                break;
            }
        }

        needsRefresh = true;
    }

    private static boolean isActivatable(Bubble bubble) {
        return !Bubble.isSpecial(bubble) && Bubble.getKind(bubble) != 16;
    }

    /**
     * Each non-special, non-16 neighbour keeps its old kind as variant, becomes kind 13, gets fall
     * count 1 and starts running. The centre also becomes kind 13 but is not set running here.
     */
    private void triggerBlast(int col, int row) {
        Bubble bubble = tiles[col][row];
        this.collectNeighbours(col, row);
        int length = neighbourBuffer.length;

        for (int i = 0; i < length; i++) {
            Bubble neighbour = neighbourBuffer[i];

            if (neighbour == null) {
                break;
            }

            if (isActivatable(neighbour)) {
                Bubble.setVariant(neighbour, Bubble.getKind(neighbour));
                GameBoard.convertTile(neighbour, 13);
                Bubble.setFallCount(neighbour, 1);
                neighbour.setRunning(true);
            }
        }

        GameBoard.convertTile(bubble, 13);
    }

    private void clearNeighbours(int col, int row) {
        this.collectNeighbours(col, row);
        int length = neighbourBuffer.length;

        for (int i = 0; i < length; i++) {
            Bubble neighbour = neighbourBuffer[i];

            if (neighbour == null) {
                break;
            }

            neighbour.setRunning(true);
        }
    }

    /**
     * Marks every bubble across the given row, visiting each column of that row.
     */
    private void clearColumn(int col, int row) {

        for (int c = 0; c < columns; c++) {
            Bubble bubble = tiles[c][row];

            if (bubble != null) {
                bubble.setRunning(true);
            }
        }
    }

    private void clearKind(int kind) {

        for (int row = 0; row < rows; row++) {

            for (int col = 0; col < columns; col++) {
                Bubble bubble = tiles[col][row];

                if (bubble != null && Bubble.getKind(bubble) == kind) {
                    bubble.setRunning(true);
                }
            }
        }
    }

    /**
     * When the bubble is not done falling, neighbours of its variant kind are converted to kind 13
     * with their old kind kept, so the chain can spread. Otherwise only neighbours already of kind
     * 13 are set running.
     */
    private void clearByKind(int col, int row) {
        this.collectNeighbours(col, row);
        Bubble bubble = tiles[col][row];
        boolean convert = !Bubble.isDoneFalling(bubble);
        int matchKind = convert ? Bubble.getVariant(bubble) : 13;
        int length = neighbourBuffer.length;

        for (int i = 0; i < length; i++) {
            Bubble neighbour = neighbourBuffer[i];

            if (neighbour == null) {
                break;
            }

            if (Bubble.getKind(neighbour) == matchKind) {
                if (convert) {
                    Bubble.setVariant(neighbour, Bubble.getKind(neighbour));
                    GameBoard.convertTile(neighbour, 13);
                    Bubble.setFallCount(neighbour, 1);
                }

                neighbour.setRunning(true);
            }
        }
    }

    /**
     * A wild bubble adopts the kind of the first eligible neighbour, in buffer order (row above
     * first). A bubble of kind 0 to 7 instead converts the first wild neighbour to its own kind;
     * at most one conversion happens per call.
     */
    public void triggerSpecial(int col, int row) {
        Bubble bubble = tiles[col][row];

        if (bubble != null) {

            switch (Bubble.getKind(bubble)) {
            case 9:
                this.collectNeighbours(col, row);
                int length = neighbourBuffer.length;

                for (int i = 0; i < length; i++) {
                    Bubble neighbour = neighbourBuffer[i];

                    if (neighbour == null) {
                        break;
                    }

                    int kind = Bubble.getKind(neighbour);

                    if (!Bubble.isSpecial(neighbour) && kind != 14 && kind != 9 && kind != 16) {
                        GameBoard.convertTile(bubble, Bubble.getKind(neighbour));
                        break;
                    }
                }

                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                this.collectNeighbours(col, row);
                int length2 = neighbourBuffer.length;

                for (int i = 0; i < length2; i++) {
                    Bubble neighbour = neighbourBuffer[i];

                    if (neighbour == null) {
                        break;
                    }

                    if (Bubble.getKind(neighbour) == 9) {
                        GameBoard.convertTile(neighbour, Bubble.getKind(bubble));
                        break;
                    }
                }

                break;
            }
        }
    }

    /**
     * Ignores the half-cell shift of odd rows, and integer division truncates toward zero.
     * Example: origin 8, width 20: x 47 gives 1, and x 0 gives -8 / 20 = 0, not -1.
     */
    public int getColumn(int pixelX) {
        return (pixelX - originX) / cellWidth;
    }

    public int getRow(int pixelY) {
        return (pixelY - originY) / cellHeight;
    }

    public int getPixelX(int col) {
        return originX + (col * cellWidth);
    }

    /**
     * Adds the half-cell shift used for odd rows, matching where placeTileAt draws a bubble.
     */
    public int getPixelXOffset(int col, int row) {
        return getPixelX(col) + ((row % 2 == 1) ? halfCellWidth : 0);
    }

    public int getPixelY(int row) {
        return originY + (row * cellHeight);
    }

    public int getOriginY() {
        return originY;
    }

    /**
     * Moves at most one cell toward the target pixel and writes that cell's unshifted pixel
     * position back into pos. On a diagonal step from an even row moving right, or an odd row
     * moving left, the column stays the same, because that hex neighbour shares the current
     * column.
     */
    public void clampPosition(Bubble bubble, int[] pos) {
        int col = Bubble.getColumn(bubble);
        int row = Bubble.getRow(bubble);
        int targetCol = this.getColumn(pos[0]);
        int targetRow = this.getRow(pos[1]);
        int dx = GameUtils.sign(targetCol - col);
        int dy = GameUtils.sign(targetRow - row);

        if (dy != 0 && dx != 0 &&
                ((row % 2 == 0 && dx > 0) || (row % 2 == 1 && dx < 0))) {
            dx = 0;
        }

        int newCol = col + dx;
        int newRow = row + dy;

        if (newCol < 0) {
            newCol = 0;
        } else if (newCol >= columns) {
            newCol = columns - 1;
        }

        if (newRow < 0) {
            newRow = 0;
        } else if (newRow >= rows) {
            newRow = rows - 1;
        }

        pos[0] = getPixelX(newCol);
        pos[1] = getPixelY(newRow);
    }

    public static int getTileCount() {
        return tileCount;
    }

    /**
     * Syncs the weighted picker with the board. Each normal kind with bubbles present gets its
     * count as period, and a kind with none left gets remaining 0. Falls back to kind 9 when the
     * picker returns -1.
     */
    public static int pickNextKind() {
        Enumeration keys = counts.keys();

        if (keys == null) {
            return 9;
        }

        while (keys.hasMoreElements()) {
            IntKey key = (IntKey) keys.nextElement();

            if (!Bubble.isNormalKind(key.value)) {
                continue;
            }

            int count = ((IntKey) counts.get(key)).value;
            SaveRecord record = kindTable.findById(key.value);

            if (record != null) {
                if (count > 0) {
                    record.period = count;
                } else {
                    record.remaining = 0;
                }
            }
        }

        int result = kindTable.pickNext();

        if (result == -1) {
            result = 9;
        }

        return result;
    }

    public static void setKindTable(WeightedPicker table) {
        kindTable = table;
    }

    public static void setSpecialTable(WeightedPicker table) {
        specialTable = table;
    }

    public void setTargets(int[][] targets) {
        this.targets = targets;
    }

    // static accessors used by other classes
    static GameBoard setInstance(GameBoard instance) {
        GameBoard.instance = instance;
        return instance;
    }

    static EffectLayers gameHandle() {
        return game;
    }

    static GameBoard getCurrentInstance() {
        return instance;
    }

    static int setTileWidth(int width) {
        return tileWidth = width;
    }

    static int setTileHeight(int height) {
        return tileHeight = height;
    }

    static int getCellWidthField() {
        return cellWidth;
    }

    static int getCellHeightField() {
        return cellHeight;
    }

    static Bubble[][] getTiles(GameBoard board) {
        return board.tiles;
    }

    static int getOriginXOf(GameBoard board) {
        return board.originX;
    }

    static int getOriginYOf(GameBoard board) {
        return board.originY;
    }

    static int getTileWidth() {
        return tileWidth;
    }

    static int getTileHeight() {
        return tileHeight;
    }

    
    
    /**
     * Scratch results for the two face tests in clipSegment, reused across calls.
     */
    private static final int[] scratchHitA = new int[2];
    private static final int[] scratchHitB = new int[2];
}
