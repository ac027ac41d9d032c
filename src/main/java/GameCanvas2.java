/*
 * Runs the screen flow of a fixed 320x240 landscape game as a state machine over the inherited
 * currentState. renderFrame calls updateState, which runs a state's one-time setup when stateStep
 * is 0 (or 512 on re-entry), marks it 513 and then runs its per-frame update. paintState draws
 * only after that setup is done. setState clears input, lets leaveState tear down the old state
 * and prepare the new one, and records previousState. Static fields hold each screen's data, the
 * shared two-button overlay and the per-level progress that accessRecordStore moves between
 * saveBuffer and a RecordStore.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas2 extends BaseCanvas
{
  /**
   * Bitmask of screens whose resources are set up; each flag below is a distinct power of two.
   * Each start/stop pair sets and clears its bit, and paint and update methods return early when
   * their bit is clear.
   */
  public static int stateFlags = 0;
  public static int flagSplash = 1;
  public static int flagAbout = 2;
  public static int flagGame = 4;
  public static int flagLoading = 8;
  public static int flagIntro = 16;
  public static int flagHowTo = 32;
  public static int flagOverlay = 64;
  public static int flagSelect = 128;
  public static int flagGallery = 256;
  public static int flagGrid = 512;
  public static int flagBriefing = 1024;
  /**
   * One-off repaint requests using the same bit values as stateFlags; paintLoading and paintIntro
   * clear their bit after drawing, and updateLoading sets flagLoading again while it waits for
   * input.
   */
  public static int redrawFlags = 0;
  /**
   * State that was current before the last setState; goBack returns to it, and the language menu
   * checks it for 6 to know it was opened from options.
   */
  private static int previousState = 0;
  private static int stateTimer = 0;
  /**
   * Entry progress of the current state: 0 right after setState, 512 when goBack or updateLogic
   * asks for a re-entry, 513 once setup has run. renderFrame paints only when it is above 512.
   */
  private static int stateStep = 0;
  private static long splashStartTime = 0L;
  private static Sprite splashLogo = null;
  private static Sprite splashBackground = null;
  /**
   * Slot 0 holds the bar sprite made by ensureLoadingBar and slot 1 the animated sprite placed by
   * initLoadingSprites; stopLoading nulls the whole array and initLoadingSprites recreates it.
   */
  private static Sprite[] loadingSprites = new Sprite[2];
  /**
   * Selects the step sequence in updateLoading: 0 only counts, 1 is the first-start load, 4 loads
   * a level through Game.loadStep, 6 ends by starting the intro.
   */
  private static int loadingMode = 0;
  private static int loadingProgress = 0;
  /**
   * State entered when loading reaches 100; only target 10 waits for a key or tap first.
   */
  private static int loadingTarget = 0;
  private static int loadingTextY = 0;
  private static Image introImage = null;
  public static int tickCounter = 0;
  /**
   * Text-id lists handed to OptionMenu.open. A menu's selectedIndex is the position in its list,
   * and the matching on...Action handler switches on it, so reordering an array changes what each
   * entry does.
   */
  private static final int[] languageTextIds = new int[] { 4, 5, 7 };
  private static final int[] soundTextIds = new int[] { 19, 18 };
  public static final int[] mainMenuTextIds = new int[] { 13, 16, 0 };
  public static int[] optionTextIds = new int[] { 10, 2, 1, 21 };
  public static final int[] onOffTextIds = new int[] { 18, 19 };
  public static final int[] pauseMenuTextIds = new int[] { 20, 40, 8 };
  private static final int[] exitTextIds = new int[] { 19, 18 };
  /**
   * -1 until a language is chosen or read back from the save record; it also picks the results
   * title sheet.
   */
  private static int language = -1;
  public static Sprite[] overlayButtons = null;
  /**
   * Action codes of the overlay buttons, index 0 left and index 1 right. 0 or -1 means inactive
   * and is ignored by the input code; mapOverlayFrame turns a code into a frame index.
   */
  private static int[] overlayPressState = new int[] { -1, -1 };
  /**
   * True while a pointer press that began on that button has not yet been released or dragged off.
   */
  private static boolean[] overlayHeld = new boolean[] { false, false };
  private static String pendingTitle = null;
  private static String howToTitle = null;
  /**
   * How-to topic text ids in page order; the keypad and touch tables differ only in the first
   * entry. The entries at the same index in topicBubbleAnims and topicBubbleKinds give the icons
   * drawn above that topic, none for the first three.
   */
  private static final int[] topicTextIdsKeys = new int[] { 41, 43, 52, 46, 47, 49, 44, 45, 51, 48, 50 };
  private static final int[] topicTextIdsTouch = new int[] { 42, 43, 52, 46, 47, 49, 44, 45, 51, 48, 50 };
  private static final int[][] topicBubbleAnims = { new int[0], new int[0], new int[0], { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
  private static final int[][] topicBubbleKinds = { new int[0], new int[0], new int[0], { 8 }, { 12 }, { 10 }, { 11 }, { 13 }, { 14 }, { 9 }, { 15 } };
  private static int[] topicTextIds = null;
  private static int howToTopic = 0;
  /**
   * Pager state written by setupListText: rows per page, page count, box width and height, inner
   * padding, and the page shown.
   */
  private static int linesPerPage = 0;
  private static int pageCount = 0;
  private static int textX = 213;
  private static int textY = 160;
  private static int textPad = 1;
  private static int pageIndex = 0;
  private static String pageText = null;
  /**
   * Top of the overlay buttons; taps above this line page the how-to text.
   */
  private static int overlayY = 160;
  private static int listOffsetX = 0;
  private static int listOffsetY = 0;
  private static int[] listSize = null;
  private static int[] listItemSize = null;
  private static int[] listItems = null;
  private static int[] listItemIcons = null;
  private static SpriteSheet listFont = null;
  /**
   * Height left for text once the 48-pixel icon band is taken out.
   */
  private static int textMaxY = 0;
  /**
   * Positions of the two bobbing page arrows under the text box; arrowOffset swings around 0
   * within about arrowRange, and arrowDirection tells which way it is moving.
   */
  private static int arrowCenterX = 0;
  private static int arrowLeftX = 0;
  private static int arrowRightX = 0;
  private static int arrowRange = 0;
  private static int arrowOffset = 0;
  private static boolean arrowDirection = false;
  private static String aboutText = null;
  private static boolean pointerEvents = false;
  /**
   * Set while the orientation prompt is shown, so showNotify runs once after it is dismissed.
   */
  private static boolean resumePending = false;
  private static int pressedCount = 0;
  private static int pressedLimit = 35;
  private static boolean soundEnabled = false;
  private static String recordName = "";
  /**
   * Save data sized from Game.levelCount when the class initializes: recordCount levels and
   * recordSize bytes in the stored record.
   */
  public static final int recordCount;
  public static final int recordSize;
  private static final byte[] recordStars;
  private static final int[] recordScores;
  private static final byte[] recordUnlocked;
  /**
   * Serialized save record: language int at offset 0, an int written as 0 at offset 8, then six
   * bytes per level from offset 12.
   */
  static byte[] saveBuffer;
  /**
   * Index of the gallery page shown; cellSelected counts from the first cell of this page.
   */
  private static int pageGroup;
  private static int cellSelected;
  private static int cellSize;
  private static int cellGap;
  private static int cellCols;
  private static int cellRows;
  /**
   * Cells selectable on the current gallery page; scrollGallery lowers it on a last, partly filled
   * page.
   */
  private static int cellsPerPage;
  private static int gridX;
  private static int gridY;
  /**
   * Highlighted results button: 0 replays the level's briefing, 1 returns to the gallery, 2 goes
   * to the next level.
   */
  private static int menuSelection;
  private static int unusedLayout;
  private static int titleHeight;
  private static int panelBottom;
  private static int panelOffsetY;
  private static int panelTop;
  private static int infoY;
  private static int infoLineY1;
  private static int infoBaseY;
  private static int infoLineY2;
  private static int infoLineY3;
  private static int buttonX1;
  private static int buttonX2;
  private static int buttonX3;
  private static int buttonY;
  private static int buttonSize;
  /**
   * Briefing popup geometry set in startBriefing; popupRight and popupHeight are used as the right
   * and bottom edges of the frame box.
   */
  private static int popupX;
  private static int popupY;
  private static int popupRight;
  private static int popupHeight;
  private static int popupInnerWidth;
  private static int popupRowHeight;
  private static boolean showMenuHint = true;
  private static boolean showExtraButton = true;
  private static BaseSprite briefingHeader;
  
  static {
    // Layout throughout uses these literal 320x240 figures rather than getWidth/getHeight; only
    // the orientation prompt in renderFrame reads the real size.
    BaseCanvas.setScreenWidth(320);
    BaseCanvas.setScreenHeight(240);
    
    recordCount = Game.levelCount;
    // Twelve header bytes plus six per level; for example 20 levels give 12 + 120 = 132 bytes.
    recordSize = 12 + 6 * recordCount;
    recordStars = new byte[recordCount];
    recordScores = new int[recordCount];
    recordUnlocked = new byte[recordCount];
    saveBuffer = new byte[recordSize];
    
    unusedLayout = 0;
    titleHeight = 0;
    panelOffsetY = 0;
    infoY = 0;
    popupRowHeight = 0;
  }
  
  public void initResources(){
	  super.initResources();
      // Keypad 1-9 become ids 7-15, star 16, pound 17, the four directions and fire 1-5, and raw
      // codes -6 and -7 become 18 and 19, the ids the overlay's left and right buttons use.
      resetKeyMap();
      bindKey(false, Canvas.KEY_NUM1, 7);
      bindKey(false, Canvas.KEY_NUM2, 8);
      bindKey(false, Canvas.KEY_NUM3, 9);
      bindKey(false, Canvas.KEY_NUM4, 10);
      bindKey(false, Canvas.KEY_NUM5, 11);
      bindKey(false, Canvas.KEY_NUM6, 12);
      bindKey(false, Canvas.KEY_NUM7, 13);
      bindKey(false, Canvas.KEY_NUM8, 14);
      bindKey(false, Canvas.KEY_NUM9, 15);
      bindKey(false, Canvas.KEY_POUND, 17);
      bindKey(false, Canvas.KEY_STAR, 16);
      bindKey(false, Canvas.UP, 1);
      bindKey(false, Canvas.DOWN, 2);
      bindKey(false, Canvas.LEFT, 3);
      bindKey(false, Canvas.RIGHT, 4);
      bindKey(false, Canvas.FIRE, 5);
      bindKey(false, -6, 18);
      bindKey(false, -7, 19);
      BaseCanvas.setFrameRate(30);
      BaseCanvas.setPauseDelay(1000);
  }
  
  /**
   * Normalizes a key code before BaseCanvas sees it. The codes a and b and the keypad digit, star
   * and pound codes pass through unchanged. Any other code the device maps to a game action
   * becomes that action's Canvas constant, so the UP..FIRE bindings match. getGameAction throws
   * for codes the device does not know, and the catch leaves such codes as they are.
   */
  private final int mapKey(int keyCode, int a, int b){
    if ((keyCode == a) || (keyCode == b)) {
      return keyCode;
    }
    try {
      switch (keyCode)
      {
	/* J2ME keypad 0-9, *, # */
        case 35: /* # */
        case 42: /* * */
        case 48: /* 0 */
        case 49: /* 1 */
        case 50: /* 2 */
        case 51: /* 3 */
        case 52: /* 4 */
        case 53: /* 5 */
        case 54: /* 6 */
        case 55: /* 7 */
        case 56: /* 8 */
        case 57: /* 9 */
          return keyCode;
      }
      int action = getGameAction(keyCode);
      // Map common game actions back to canonical keys expected by menus
      if (action == Canvas.UP) return Canvas.UP;
      if (action == Canvas.DOWN) return Canvas.DOWN;
      if (action == Canvas.LEFT) return Canvas.LEFT;
      if (action == Canvas.RIGHT) return Canvas.RIGHT;
      if (action == Canvas.FIRE) return Canvas.FIRE;
    }
    catch (Exception ex) {}
    return keyCode;
  }
  
  public GameCanvas2(Object midlet, Object display){
    super(midlet, display);
    // Cached once; it chooses between touch and keypad wording in prompts and help topics.
    pointerEvents = hasPointerEvents();
  }
  
  /**
   * Clears keys so none stay held while hidden, and stops sound.
   */
  public void onHide() {
    super.onHide();
    BaseCanvas.resetKeys();
    BaseSprite.stopSound();
  }
  
  /**
   * After a state's setup (step 512 or 513), clears the screen to black and drops the step to 512,
   * so the next updateState re-runs that state's entry code. The game state is switched to the
   * paused menu.
   */
  public void updateLogic(){
    super.updateLogic();
    if (stateStep >= 512){
      GameUtils.setClipRect(screenGraphics, 0, 0, 320, 240);
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 320, 240);
      stateStep = 512;
    }
    if (currentState == 10){
      setState(8);
      Game.setPaused(true);
    }
    // State 3 also requests an intro redraw, then falls through to the states that restart track
    // 1; 5, 8 and 9 do nothing.
    switch (currentState) {
    case 3: 
      redrawFlags |= flagIntro;
    case 4: 
    case 6: 
    case 7: 
    case 11: 
      playMusic(1, 0);
    case 5: 
    case 8: 
    case 9: 
      break;
    case 10: 
      setState(8);
      Game.setPaused(true);
      break;
    }
  }
  
  public void keyPressed(int keyCode){
    int flatKey = translateKeyCode(keyCode);
    // Letter codes are folded onto digit codes first, then mapKey keeps -6 and -7 unchanged.
    // Press, repeat and release use the same pipeline, so a release matches its press.
    super.keyPressed(mapKey(flatKey, -6, -7));
  }
  
  public void keyRepeated(int keyCode)
  {
	  int flatKey = translateKeyCode(keyCode);
	  super.keyRepeated(mapKey(flatKey, -6, -7));
  }
  
  public void keyReleased(int keyCode){
	  int flatKey = translateKeyCode(keyCode);
	  super.keyReleased(mapKey(flatKey, -6, -7));
  }
  
  /**
   * Maps the character codes of the letters b, f, g, h and t, either case, onto the keypad codes
   * for 8, 4, 5, 6 and 2. For example 98 ('b') and 66 ('B') both return 56 ('8'); other codes pass
   * through.
   */
  public static int translateKeyCode(int keyCode){
    switch (keyCode)
    {
    case 98: 
    case 66: 
      return 56;
    case 102: 
    case 70: 
      return 52;
    case 103: 
    case 71: 
      return 53;
    case 104: 
    case 72: 
      return 54;
    case 116: 
    case 84: 
      return 50;
    }
    return keyCode;
  }
  
  public void renderFrame()
  {
    // While a state is active and the display is not landscape, draws a touch or keypad prompt
    // centred on a black screen. The frame stops here until a pointer release anywhere on screen
    // or a fire press.
    if ((currentState != -1) && (!GameUtils.isLandscape(instance))){
      resumePending = true;
      screenGraphics.setClip(0, 0, getWidth(), getHeight());
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, getWidth(), getHeight());
      GameUtils.loadFont(0);
      if (!GameUtils.hasTexts()) {
        GameUtils.loadTexts(0);
      }
      GameUtils.setFontIndex(0);
      int msgId = 25;
      if (pointerEvents) {
        msgId = 26;
      }
      GameUtils.drawText(GameUtils.getText(msgId), screenGraphics, getWidth(), getWidth() / 2, getHeight() / 2, 3);
      if ((!pointerReleasedIn(0, 0, getWidth(), getHeight())) && (!isFirePressed())) {
        return;
      }
	  currentState = -1;
    }
    // Runs showNotify once on the first frame after the prompt is gone.
    if (resumePending){
      resumePending = false;
      showNotify();
    }
    updateState();
    // Logic runs every frame; painting waits until the state's setup has moved stateStep past 512.
    if (stateStep > 512){
      paintState(screenGraphics);
    }
  }
  
  static final void paintState(Graphics g){
    // Menu states draw OptionMenu first, then a heading (the language and sound menus clip it to
    // two font heights), then the overlay buttons last so they stay on top. State 5 draws nothing.
    switch (currentState) {
	case 0: 
		paintSplash(g); break;
	case 1: 
		OptionMenu.draw(g);
		GameUtils.setFontIndex(0);
		GameUtils.setClipRect(g, 0, 0, 320, GameUtils.getCurrentFontHeight() * 2);
		GameUtils.drawText(GameUtils.getText(23), g, 320, 
			160, GameUtils.getCurrentFontHeight(), 3);
		paintOverlay(g);
		break;
	case 2: 
		OptionMenu.draw(g);
		GameUtils.setFontIndex(0);
		GameUtils.setClipRect(g, 0, 0, 320, GameUtils.getCurrentFontHeight() * 2);
		GameUtils.drawText(GameUtils.getText(24), g, 320, 
			160, GameUtils.getCurrentFontHeight(), 3);
		paintOverlay(g); break;
	case 3: 
		paintIntro(g); break;
	case 4: 
		OptionMenu.draw(g);
		paintOverlay(g); break;
	case 13:
		OptionMenu.draw(g);
		GameUtils.setFontIndex(0);
		GameUtils.setClipRect(g, 0, 0, 320, 240);
		GameUtils.drawText(GameUtils.getText(27), g, 320, 
			160, GameUtils.getCurrentFontHeight(), 1 | 0x10); 
		paintOverlay(g);
		break;
    case 6: 
    	OptionMenu.draw(g);
    	paintOverlay(g); 
    	break;
    case 7: paintHowTo(g); break;
    case 8: OptionMenu.draw(g); break;
    case 9: 
    	paintLoading(g);
    	paintOverlay(g); break;
    case 10: paintGame(g); paintOverlay(g); break;
    case 11: paintAbout(g); break;
    case 12: paintGallery(g); break;
    case 14: paintResults(g); break;
    case 15: paintBriefing(g); break;
    case 5: 
    }
  }
  
  static final void updateState()
  {
    // Splash, results and briefing check only for step 0, so a 512 re-entry does not rebuild them;
    // the other states set up again on 512. Sounds advance after every state.
    switch (currentState){
  	  case 0: 
  		  if (stateStep == 0){
  			  stateStep = 513;
  			  startSplash();
  		  }
  		  updateSplash(); break;
  	  case 9: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  		  }
  		  updateLoading(); break;
  	  case 3:
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  paintIntro(screenGraphics);
  			  playMusic(1, 0);
  		  }
  		  updateIntro(); break;
  	  case 4: 
	      if ((stateStep == 0) || (stateStep == 512)) {
	      	stateStep = 513;
	      	// The main menu restarts track 1 only when channel 0 is idle, so music carries over
	      	// from the intro; errors from the check are ignored.
	      	OptionMenu.open(0, 0, 320, 240, GameCanvas2.mainMenuTextIds, false);
              GameUtils.loadFont(0);
              showOverlay(-1, 2);
	      	try {
	      		if (!BaseSprite.isPlaying(0)) {
	      			playMusic(1, 0);
	      		}
	      	} catch (Exception e){}
	      }
	      OptionMenu.update(); 
	      handleOverlayInput();
	      break;
  	  case 1: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  stopSplash();
  			  OptionMenu.open(0,0, 320, 240, languageTextIds, false);
  			  // The right button (code 3) is offered only when the language menu came from
  			  // options, where handleOverlayInput's case 1 goes back. On first start this menu has
  			  // no way back.
  			  if (previousState == 6) {
  				  showOverlay(3, 2);
  			  } else {
  				  showOverlay(-1,2);
  			  }
  		  }
  		  OptionMenu.update(); 
  		  handleOverlayInput();
  		  break;
  	  case 2: 
	      if ((stateStep == 0) || (stateStep == 512)) {
	    	  stateStep = 513;
	          OptionMenu.open(0,0, 320, 240, soundTextIds, false);
	          showOverlay(-1, 2);
	      }
	      OptionMenu.update(); 
	      handleOverlayInput();
	      break;
  	  case 6: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  OptionMenu.open(0,0, 320, 240, optionTextIds, false);
  			  showOverlay(3, 2);
  		  }
  		  OptionMenu.update(); 
  		  handleOverlayInput();
  		  break;
  	  case 8: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  GameUtils.loadFont(0);
  			  // The pause menu gets no overlay and no handleOverlayInput; it stops sound on entry.
  			  OptionMenu.open(0, 0, 320, 240, pauseMenuTextIds, true);
  			  BaseSprite.stopSound();
  		  }
  		  OptionMenu.update(); 
  		  break;
  	  case 5: 
  		  // -1 matches no case here or in paintState.
  		  currentState = -1;
  		  break;
  	  case 13: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  OptionMenu.open(0,0, 320, 240, exitTextIds, false);
	      	  showOverlay(3, 2);
  		  }
  		  OptionMenu.update(); 
  		  handleOverlayInput();
  		  break;
  	  case 14: 
  		  // Results and briefing build their screen only on a fresh entry (step 0).
  		  if (stateStep == 0) {
  			  startResults();
  			  stateStep = 513;
  		  }
  		  updateResults();
  		  break;
  	  case 15: 
  		  if (stateStep == 0) {
  			  startBriefing();
  			  stateStep = 513;
  		  }
  		  updateBriefing();
  		  break;
  	  case 12: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  startGallery();
  		  }
  		  updateGallery();
  		  break;
  	  case 10: 
  		  // A fresh entry only sets flagGame and starts track 2. A re-entry at 512, used by goBack
  		  // when the pause menu resumes, also calls Game.setRunning(true).
  		  if (stateStep == 0) {
  			  stateStep = 513;
  			  setGameFlag();
  			  playMusic(2, 0);
  		  }
  	      else if (stateStep == 512) {
  	          stateStep = 513;
  	          stateFlags |= flagGame;
  	          Game.setRunning(true);
  	          playMusic(2, 0);
  	      }
  	      updateGame();
  	      break;
  	  case 7: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  startHowTo();
  		  }
  		  updateHowTo();
  		  break;
  	  case 11: 
  		  if ((stateStep == 0) || (stateStep == 512)) {
  			  stateStep = 513;
  			  startAbout();
  		  }
  		  updateAbout();
  		  break;
    }
    BaseSprite.updateSounds();
  }
  
  /**
   * Input is cleared first so the press that caused the change is not seen by the new state.
   * leaveState runs while currentState still names the old state, and previousState is taken
   * before currentState is overwritten. Step 0 makes the new state run its setup on the next
   * updateState.
   */
  public static final void setState(int nextState){
    BaseCanvas.resetKeys();
    BaseCanvas.resetPointer();
    leaveState(nextState);
    stateStep = 0;
    previousState = currentState;
    currentState = nextState;
    stateTimer = 0;
  }
  
  /**
   * Forces previousState to the main menu when leaving options, and to the game when leaving the
   * pause menu with flagGame set. Setting stateStep to 512 after setState marks a re-entry.
   * Example: resume clears flagGame first, so previousState stays 10 (recorded when the pause menu
   * was entered), and state 10's 512 branch sets flagGame again.
   */
  private static final void goBack(){
    if (currentState == 6) {	
      previousState = 4;
    }
    if ((currentState == 8) && ((stateFlags & flagGame) != 0)) {	
      previousState = 10;
    }
    setState(previousState);
    stateStep = 512;
  }
  
  /**
   * First tears down what the old state owns, then prepares for the new one. A level stays loaded
   * between game and pause. It is unloaded when the game is left for any state but pause, or when
   * the pause menu goes to the main menu.
   */
  private static final void leaveState(int nextState){
    switch (currentState)
    {
    case 0: 
      // Leaving the splash reads the save record. A saved language loads its texts and leads
      // through loading to the sound menu (2); otherwise loading leads to the language menu (1).
      // Both use mode 1, the first-start sequence.
      stopSplash();
      int target = 2;
      accessRecordStore(false);
      if (language != -1) {	
        GameUtils.loadTexts(language);
      } else {
          target = 1;
      }
      startLoading(target, 1);
      break;
    case 2: 
      OptionMenu.close();
      Sprite.sharedImage = null;
      break;
    case 9: 
      stopLoading();
      break;
    case 3: 
      stopIntro();
      break;
    case 10: 
      if (nextState != 8){
    	Game.unloadLevel();
      }
      break;
    case 8: 
      if (nextState == 4){
        Game.unloadLevel();
      }
      break;
    case 14: 
    	stopResults();
    	break;
    case 15: 
    	stopBriefing();
    	break;
    case 12: 
    	stopGallery();
    	break;
    case 7: 
    	stopHowTo();
    	break;
    }
    switch (nextState) {
	  // Entering the main menu always drops the level and resets game data. Entering the game
	  // frees the shared backdrop and the overlay, whose sheet is unloaded.
	  case 4: 
		  Game.unloadLevel();
		  Game.reset();
		  break;
	  case 10: 
		  Sprite.sharedImage = null;
		  hideOverlay();
		  break;
    }
  }
  
  private static final void startSplash() {
    splashStartTime = System.currentTimeMillis();
    short[] spriteData = { 103, 0, 0, 0 };
    splashLogo = new Sprite(spriteData);
    // Centred across and a third of the way down; a 200x60 logo lands at (60, 60).
    splashLogo.setTarget((320 - splashLogo.image.getWidth()) / 2, (240 - splashLogo.image.getHeight()) / 3);
    short[] bgData = { 100, 0, 0, 320, 240 };
    splashBackground = new Sprite(bgData);
    // 16777215 is 0xFFFFFF, white.
    splashBackground.setColor(16777215);
    splashBackground.setFlag(256);
    GameUtils.loadTexts(0);
    stateFlags |= flagSplash;
  }
  
  private static final void stopSplash(){
    stateFlags &= ~flagSplash;
    splashLogo = null;
    splashBackground = null;
    GameUtils.collectGarbage();
  }
  
  private static final void paintSplash(Graphics g){
    if ((stateFlags & flagSplash) == 0) {
      return;
    }
    splashBackground.render(BaseCanvas.screenGraphics, 0, 0);
    splashLogo.render(BaseCanvas.screenGraphics, 0, 0);
  }
  
  private static final void updateSplash(){
    if ((stateFlags & flagSplash) == 0) {
      return;
    }
    splashBackground.advance();
    splashLogo.advance();
    // The splash lasts 3000 ms from startSplash; setState(9) then starts loading through
    // leaveState(0).
    if (System.currentTimeMillis() >= splashStartTime + 3000L) {
      setState(9);
    }
  }
  
  /**
   * Callers set the target and mode here and then call setState(9); on the splash path it runs
   * inside leaveState(0). Both overlay codes are -1, so no button is active while loading.
   */
  private static final void startLoading(int target, int mode){
    loadingTarget = target;
    initLoadingSprites();
    loadingMode = mode;
    loadingProgress = 0;
    showOverlay(-1, -1);
    stateFlags |= flagLoading;
    redrawFlags |= flagLoading;
  }
  
  private static final void stopLoading() {
    stateFlags &= ~flagLoading;
    loadingMode = 0;
    loadingSprites = null;
    Game.unloadSheet(0);
    GameUtils.collectGarbage();
  }
  
  /**
   * Recreates the array if stopLoading dropped it and centres the animated sprite with its base at
   * y 228. The text row sits two pixels above it; a 32x32 frame gives x 144, y 196 and text at 196
   * minus the font height minus 2.
   */
  private static final void initLoadingSprites(){
    if (loadingSprites == null) {
      loadingSprites = new Sprite[2];
    }
    if (loadingSprites[1] == null){
      short[] spriteData = { 2, 0, 0 };
      loadingSprites[1] = new Sprite(spriteData);
    }
    GameUtils.loadFont(0);
    SpriteSheet sLoadingAnim = loadingSprites[1].tileset;
    loadingSprites[1].setAnimState(0, 1);
    loadingSprites[1].posX = 160 - (sLoadingAnim.getFrameWidth(0) / 2);
    loadingSprites[1].posY = 228 - sLoadingAnim.getFrameHeight(0);
    loadingSprites[1].drawX = loadingSprites[1].posX;
    loadingSprites[1].drawY = loadingSprites[1].posY;
    loadingSprites[1].setFlag(256);
    ensureLoadingBar();
    loadingTextY = (loadingSprites[1].posY - GameUtils.getCurrentFontHeight() - 1 - 1);
    GameUtils.startBlink(10, 0, 0);
  }
  
  private static final void paintLoading(Graphics g) {
    if ((stateFlags & flagLoading) == 0) {
      return;
    }
    // Only when entering the game is the screen cleared black behind the sprites.
    if ((loadingTarget == 10) && (loadingSprites[0] != null)) {
      g.setColor(0);
      g.fillRect(0, 0, 320, 240);
    }
    int i = 0;
    for (i = 0; i < loadingSprites.length; i++) {
      if (loadingSprites[i] != null) {
        loadingSprites[i].render(g, 0, 0);
      }
    }
    // Text is drawn only when requested, and the request is then cleared; before a language is
    // known the literal "Loading" is shown.
    if ((redrawFlags & flagLoading) != 0){
      String loadingMsg = "Loading";
      GameUtils.setFontIndex(0);
      if (language != -1){
          GameUtils.setFontIndex(0);
          loadingMsg = GameUtils.getText(17);
      }
      // Once level loading is done and the animation is idle, a blinking touch or keypad prompt
      // replaces the text; while the blink is hidden its row is filled black to erase it.
      if ((loadingProgress >= 100) && (loadingSprites[1].isIdle()) && (loadingTarget == 10)){
        String s = GameUtils.texts[14];
        if (pointerEvents){
          s = GameUtils.texts[15];
        }
        if (!GameUtils.blinkVisible){
          g.setColor(0);
          g.fillRect(0, loadingTextY - 1, 320, GameUtils.getCurrentFontHeight() + 2);
        }
        GameUtils.drawBlinkText(g, s, 160, loadingTextY, 1);
      } else {
        GameUtils.drawText(loadingMsg, g, 320, 160, loadingTextY, 1);
      }
      redrawFlags &= ~flagLoading;
    }
  }
  
  public static final void ensureLoadingBar(){
    if (loadingSprites[0] == null){
      Sprite.sharedImage = null;
      short[] spriteData = { 5, 0, 0, 2 };
      loadingSprites[0] = new Sprite(spriteData);
    }
    loadingSprites[0].setFlag(256);
  }
  
  public static final void releaseLoadingBar() {
    if (loadingSprites[0] != null) {
      loadingSprites[0] = null;
      Sprite.sharedImage = null;
      OptionMenu.close();
    }
  }
  
  private static final void updateLoading() {
    if ((stateFlags & flagLoading) == 0) {
      return;
    }
    // Each call advances one step. Mode 0 adds 10 per frame, so it ends after ten frames. Mode 1
    // goes 0, 20, 30, 50, 70, 100: the font twice, then package '/0' and three sound channels each
    // loaded from '/7', then two idle steps. Failures in that step are printed and loading still
    // goes on.
    switch (loadingMode){
   	case 0: 
    	loadingProgress += 10; break;
    case 1: 
    	{
    		if ((0 <= loadingProgress) && (loadingProgress < 20)){
    			GameUtils.loadFont(0);
    			loadingProgress += 20;
    		}
    		else if ((20 <= loadingProgress) && (loadingProgress < 30)){
    			GameUtils.loadFont(0);
    			loadingProgress += 10;
    		}
    		else if ((30 <= loadingProgress) && (loadingProgress < 40)){
    			try {
					loadPackage("/0");
					BaseSprite.initChannels(3);
					BaseSprite.loadSound("/7", 0);
    				BaseSprite.loadSound("/7", 1);
    				BaseSprite.loadSound("/7", 2);
				} catch (Exception e) {
					e.printStackTrace();
				}
    			loadingProgress += 20;
    		}
    		else if ((40 <= loadingProgress) && (loadingProgress < 60)){
    			loadingProgress += 20;
    		}
    		else if ((60 <= loadingProgress) && (loadingProgress < 100)){
    			loadingProgress = 100;
    		} 
    		
    		break;
    	}
    case 4: 
    {
        // Mode 4 calls Game.loadStep 0 to 9 at progress 0, 10, ..., 90, one per frame, and reaches
        // 100 after the tenth.
        if (loadingProgress == 0){
            Game.loadStep(0);
        }
        else if ((loadingProgress >= 10) && (loadingProgress < 20)) {
            Game.loadStep(1);
        }
        else if ((loadingProgress >= 20) && (loadingProgress < 30)) {
            Game.loadStep(2);
        }
        else if ((loadingProgress >= 30) && (loadingProgress < 40)) {
            Game.loadStep(3);
        }
        else if ((loadingProgress >= 40) && (loadingProgress < 50)) {
            Game.loadStep(4);
        }
        else if ((loadingProgress >= 50) && (loadingProgress < 60)) {
            Game.loadStep(5);
        }
        else if ((loadingProgress >= 60) && (loadingProgress < 70)) {
            Game.loadStep(6);
        }
        else if ((loadingProgress >= 70) && (loadingProgress < 80)) {
            Game.loadStep(7);
        }
        else if ((loadingProgress >= 80) && (loadingProgress < 90)) {
            Game.loadStep(8);
        }
        else if ((loadingProgress >= 90) && (loadingProgress < 100)) {
            Game.loadStep(9);
        }
        loadingProgress += 10;
        break;
    }
    case 6: 
    {
    	// From 0 this loads the font and reaches 20; on the next frame 20 falls into the else
    	// branch, which starts the intro and sets 100.
    	if ((0 <= loadingProgress) && (loadingProgress < 20)){
    		GameUtils.loadFont(0);
    		loadingProgress += 20;
    	}
    	else if ((40 <= loadingProgress) && (loadingProgress < 60)){
    		loadingProgress += 20;
    		GameUtils.collectGarbage();
    	} else {
    		startIntro();
    		loadingProgress = 100;
    	} 
    	break;
    }
    }
    // Finishes only at 100 with the animation idle. A game target waits, repainting its prompt,
    // until fire, any key or id 11 (keypad 5) is pressed; other targets switch at once. The bar
    // and shared image are dropped before setState.
    if ((loadingProgress >= 100) && (loadingSprites[1] != null) && (loadingSprites[1].isIdle())) {
    	if ((loadingTarget == 10) && (!isFirePressed()) && (!isAnyKeyPressed()) && (!isKeyTriggered(11))) {
	        if (!loadingSprites[1].hasFlag(64)) {
	            loadingSprites[1].setFlag(64);
	        }
	        redrawFlags |= flagLoading;
      } else {
          loadingSprites[0] = null;
          Sprite.sharedImage = null;
          setState(loadingTarget);
          resetPointer();
        return;
      }
    }
    for (int i = 0; i < loadingSprites.length; i++) {
      if (loadingSprites[i] != null) {
        loadingSprites[i].advance();
      }
    }
  }
  
  private static final void startIntro() {
    introImage = GameUtils.loadImage("/3", 1);
    GameUtils.startBlink(10, 0, 0);
    stateFlags |= flagIntro;
    redrawFlags |= flagIntro;
  }
  
  private static final void stopIntro() {
    stateFlags &= ~flagIntro;
    introImage = null;
    GameUtils.collectGarbage();
  }
  
  private static final void paintIntro(Graphics g) {
    if ((stateFlags & flagIntro) == 0) {
      return;
    }
    GameUtils.setClipRect(g, 0, 0, 320, 240);
    // The whole image is drawn only on a redraw request; later frames touch only the strip behind
    // the prompt.
    if (((redrawFlags & flagIntro) != 0) && (introImage != null)) {
      g.drawImage(introImage, 160, 120, 3);
    }
    redrawFlags &= ~flagIntro;
    String s = GameUtils.texts[14];
    if (pointerEvents){
      s = GameUtils.texts[15];
    }
    // The prompt sits two font heights above the bottom. While the blink is hidden, the matching
    // strip of the intro image is copied back over it, erasing the text without redrawing the
    // whole picture.
    int smy = (240 - 2 * GameUtils.getCurrentFontHeight());
    if (!GameUtils.blinkVisible) {
      g.drawRegion(introImage, 0, smy, 320, 240 - smy, 0, 0, smy, 0);
    }
    GameUtils.drawBlinkText(g, s, 160, smy, 1 | 0x10);
  }
  
  private static final void updateIntro() {
    if ((stateFlags & flagIntro) == 0) {
      return;
    }
    // Input is cleared again after setState, so the same press does not also act on the main menu.
    if ((isFirePressed()) || (isAnyKeyPressed())) {
      setState(4);
      resetKeys();
      resetPointer();
    }
  }
  
  public static final void onMainMenuAction(){
    // Entry 0 sets Game.mode to 0 and opens the level gallery, entry 1 the options, entry 2 the
    // exit confirmation.
    switch (OptionMenu.selectedIndex) {
    case 0: 
      Game.mode = 0;
      setState(12);
      BaseSprite.stopSound();
      break;
    case 1: 
      setState(6);
      break;
    case 2: 
      setState(13);
      break;
    }
  }
  
  /**
   * All music goes to sound channel 0, the channel the main-menu setup checks with isPlaying(0).
   */
  public static final void playMusic(int musicId, int loop) {
    BaseSprite.playSound(0, musicId, loop, 100, 1);
  }
  
  /**
   * Entry 0 turns sound off, entry 1 turns it on and starts track 0. Either way, mode 6 loading
   * then leads to the intro (3). startLoading runs before setState, so leaveState(2) closes the
   * menu after loading is set up.
   */
  public static final void onSoundAction(){
    switch (OptionMenu.selectedIndex){
    case 0: 
  	  BaseCanvas.setSoundEnabled(false);
      stateStep = 513;
      break;
    case 1: 
      BaseCanvas.setSoundEnabled(true);
      playMusic(0, 1);
      stateStep = 513;
      break;
    }
    startLoading(3,6);
    setState(9);
  }
  
  public static final void onOptionsAction(){
    switch (OptionMenu.selectedIndex){
    case 0: 
    {
      // Toggles sound in place. Switching on enables first so track 1 can start; switching off
      // stops and releases sounds before disabling. Setting OptionMenu.dirty makes the menu
      // redraw.
      boolean soundOn = !BaseCanvas.isSoundEnabled();
      if (soundOn) {
        BaseCanvas.setSoundEnabled(soundOn);
        playMusic(1, 0);
      }
      else {
        BaseSprite.stopSound();
        BaseSprite.releaseSounds();
        BaseCanvas.setSoundEnabled(soundOn);
      }
      OptionMenu.dirty = true;
      break;
    }
    case 1: 
        setState(1);
        break;
    case 2: 
        setState(7);
        break;
    case 3: 
        setState(11);
        break;
    }
  }
  
  public static final void onLanguageAction() {
    // The choice is saved at once and its texts loaded; the menu then returns to options or, on
    // first start, continues to the sound menu.
    language = OptionMenu.selectedIndex;
    accessRecordStore(true);
    GameUtils.loadTexts(language);
    if (previousState == 6){
      setState(6);
    } else {
        setState(2);
    }
  }
  
  public static final void onPauseMenuAction(){
	  // Entry 0 resumes through goBack (see its example), entry 1 reloads the current level's
	  // briefing through mode 0 loading, entry 2 goes to the main menu, where leaveState unloads
	  // the level.
	  switch (OptionMenu.selectedIndex) {
	  case 0: 
		  stateFlags &= ~flagGame;
		  goBack();
		  Game.setRunning(true);
		  Game.setPaused(false);
		  break;
	  case 1: 
		  openBriefing(Game.currentLevel());
		  break;
	  case 2: 
		  setState(4);
		  break;
	  }
  }
  
  public static final void onExitAction(){
    // Entry 0 returns to the screen that opened the exit prompt; entry 1 enters state 5.
    switch (OptionMenu.selectedIndex){
    case 0: goBack(); break;
    case 1: setState(5); break;
    }
  }
  
  /**
   * Turns an action code and pressed state into a frame on the overlay sheet. Codes 3 and 4 share
   * frames; 1 or any unknown code gives -1.
   */
  private static int mapOverlayFrame(int action, boolean pressed){
    switch (action) {
    case 1: 
      return -1;
    case 2: 
      return pressed ? 1 : 0;
    case 3: 
      return pressed ? 7 : 6;
    case 4: 
      return pressed ? 7 : 6;
    case 5: 
      return pressed ? 5 : 4;
    }
    return -1;
  }
  
  /**
   * Parameters come right first, then left, but are stored as [left, right]. A button whose code
   * is 0 or less gets flag 64 set. A positive code shows its unpressed frame, clears 64 and sets
   * 256.
   */
  private static void setOverlayPress(int right, int left, int skipButton){
    if (overlayPressState == null) {
      overlayPressState = new int[] { left, right };
    } else {
      overlayPressState[0] = left;
      overlayPressState[1] = right;
    }
    for (int i = 0; i < overlayButtons.length; i++) {
      Sprite next = overlayButtons[i];
      if (next == null) {
        continue;
      }
      if (overlayPressState[i] <= 0){
        overlayButtons[i].setFlag(64);
        next.setFlag(64);
      }
      else {
    	int pressedFrame = mapOverlayFrame(overlayPressState[i], false);
        overlayButtons[i].setImageIndex(pressedFrame);
        overlayButtons[i].clearFlag(64);
        next.clearFlag(64);
        overlayButtons[i].setFlag(256);
        next.setFlag(256);
      }
    }
  }
  
  /**
   * Callers pass (right, left). For example (3, 2) gives the left button code 2, whose press in
   * the menu states sets OptionMenu.actionPending, and the right button code 3.
   */
  private static void showOverlay(int right, int left){
    buildOverlay(right, left, -1);
  }
  
  /**
   * Loads sheet 2 and sizes both buttons from its frame 4. The buttons are built once, at
   * bottom-left and bottom-right, and reused until hideOverlay drops them, so later calls only
   * change their codes and frames.
   */
  private static void buildOverlay(int right, int left, int skipButton)
  {
    Game.loadSheet(2);
    SpriteSheet highlightFont = Game.sheets[2];
    int rightW = 0;
    int rightH = 0;
    int leftW = 0;
    int leftH = 0;
    if (highlightFont != null) {
      rightH = highlightFont.getFrameHeight(4);
      rightW = highlightFont.getFrameWidth(4);
      leftH = highlightFont.getFrameHeight(4);
      leftW = highlightFont.getFrameWidth(4);
    }
    if (overlayButtons == null) {
      overlayButtons = new Sprite[2];
      // With a 40x30 frame the left button sits at (0, 210) and the right one at (280, 210).
      short[] spriteData = { 3, (short)((rightW - leftW) / 2), (short)(240 - rightH + (rightH - leftH) / 2), 0 };
      overlayButtons[0] = new Sprite(spriteData);
      short[] spriteData2 = { 3, (short)(320 - rightW + (rightW - leftW) / 2), (short)(240 - rightH + (rightH - leftH) / 2), 6 };
      overlayButtons[1] = new Sprite(spriteData2);
    }
    setOverlayPress(right, left, skipButton);
    stateFlags |= flagOverlay;
  }
  
  /**
   * Unloading sheet 2 also removes the page arrows drawn by setupListText and paintTextFrame; the
   * how-to screen shows the overlay before using them.
   */
  private static void hideOverlay(){
    overlayButtons = null;
    stateFlags &= ~flagOverlay;
    Game.unloadSheet(2);
    GameUtils.collectGarbage();
  }
  
  public static void refreshOverlay() {
    // Sets flag 256 on each button. The how-to, about and briefing screens call it on every paint
    // before paintOverlay, and it needs overlayButtons to exist.
    for (int i = 0; i < overlayButtons.length; i++) {
      Sprite next = overlayButtons[i];
      if (next != null) {
        next.setFlag(256);
      }
    }
  }
  
  private static void paintOverlay(Graphics g){
    if ((stateFlags & flagOverlay) == 0) {
      return;
    }
    GameUtils.setFontIndex(0);
    for (int i = 0; i < overlayButtons.length; i++) {
      Sprite next = overlayButtons[i];
      if (next != null) {
        next.render(g, 0, 0);
      }
    }
  }
  
  /**
   * Reads the overlay once per frame. A completed press of id 19 (right button or its key) runs
   * the current state's right action, and id 18 (left) its left action, each only when that
   * button's code is active. Otherwise a held key shows the pressed frame, and a drag off a held
   * button restores both unpressed frames and clears input.
   */
  private static final void handleOverlayInput(){
    if ((stateFlags & flagOverlay) == 0) {
      return;
    }
    boolean releasedRange = updateOverlayHeld();
    boolean leftActive = true;
    boolean rightActive = true;
    rightActive = (overlayPressState[1] != 0) && (overlayPressState[1] != -1);
    leftActive = (overlayPressState[0] != 0) && (overlayPressState[0] != -1);
    if ((isKeyTriggered(19)) && (rightActive)) {
      // The language menu goes back only when opened from options; how-to, about, options and exit
      // go to the main menu; the briefing starts the level; the gallery pages forward.
      switch (currentState) {
      case 1: 
    	if (previousState == 6){
    		goBack();
    	}
        break;
      case 7: 
      case 11: 
      case 6: 
    	  setState(4);
        break;
      case 15: 
    	  startLevel(Game.currentLevel());
    	  break;
      case 12: 
    	  scrollGalleryNext();
    	  break;
      case 13: 
          setState(4);
    	  break;
      }
      resetKeys();
    }
    else if ((isKeyTriggered(18)) && (leftActive)) {
      // Menu states set actionPending so OptionMenu acts on its current entry; the gallery pages
      // back; the game pauses unless its phase is 2 or 3.
      switch (currentState) {
      case 1: 
      case 2: 
      case 4: 
      case 13: 
      case 6: 
    	  OptionMenu.actionPending = true; 
        break;
      case 12: 
    	  scrollGalleryPrev();
    	  break;
      case 10: 
        if ((Game.getPhase() != 2) && (Game.getPhase() != 3)){
          setState(8);
          Game.setPaused(true);
        }
      }
      resetKeys();
    }
    else if ((isKeyDown(19)) && (rightActive) && (!releasedRange)) {
      overlayButtons[1].setImageIndex(mapOverlayFrame(overlayPressState[1], true));
      overlayButtons[1].setFlag(256);
    }
    else if ((isKeyDown(18)) && (leftActive) && (!releasedRange)) {
      overlayButtons[0].setImageIndex(mapOverlayFrame(overlayPressState[0], true));
      overlayButtons[0].setFlag(256);
    }
    else if (releasedRange) {
      overlayButtons[0].setImageIndex(mapOverlayFrame(overlayPressState[0], false));
      overlayButtons[0].setFlag(256);
      overlayButtons[1].setImageIndex(mapOverlayFrame(overlayPressState[1], false));
      overlayButtons[1].setFlag(256);
      resetKeys();
    }
  }
  
  /**
   * Turns pointer activity on active buttons into the same key events as the keys. anyReleased
   * carries over from the first button to the second, so a drag off one also clears the other's
   * held flag.
   */
  private static final boolean updateOverlayHeld()
  {
    boolean anyReleased = false;
    for (int i = 0; i < overlayButtons.length; i++) {
      Sprite current = overlayButtons[i];
      if (current != null) {
        int[] coords = current.getBounds();
        if ((overlayPressState[i] == 0) || (overlayPressState[i] == -1)) {
          overlayHeld[i] = false;
        } else {
          // A press inside is forwarded as raw key -6 (left) or -7 (right), which initResources
          // binds to ids 18 and 19.
          if (pointerPressedIn(coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1])) {
            overlayHeld[i] = true;
            if (i == 0) {
              instance.keyPressed(-6);
            } else {
                instance.keyPressed(-7);
            }
          }
          boolean inside = pointerReleasedIn(coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1]);
          // A release inside sends the matching key release. Leaving a held button counts as a
          // cancel, returned to the caller, and sends no release.
          anyReleased = (anyReleased) || (!BaseCanvas.pointerInside(coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1]) && (overlayHeld[i]));
          if ((inside) || (anyReleased)) {
            overlayHeld[i] = false;
            if (inside) {
              if (i == 0) {
                instance.keyReleased(-6);
              } else {
            	  instance.keyReleased(-7);
              }
            }
            resetPointer();
          }
        }
      }
    }
    return anyReleased;
  }
  
  /**
   * Right button code 3 and left code 0 (inactive). Game.loadTiles runs between openPack and
   * closePack on '/2', and the first topic opens on its first page.
   */
  private static void startHowTo()
  {
    stateFlags |= flagHowTo;
    showOverlay(3, 0);
    howToTitle = GameUtils.getText(1);
    if (pointerEvents) {
      topicTextIds = topicTextIdsTouch;
    } else {
    	topicTextIds = topicTextIdsKeys;
    }
    linesPerPage = 0;
    howToTopic = 0;
    Game.loadSheet(3);
    BaseCanvas.openPack("/2");
    Game.loadTiles();
    BaseCanvas.closePack();
    setupListText(GameUtils.getText(topicTextIds[howToTopic]), 213, 160, true, topicBubbleAnims[0], topicBubbleKinds[0], Game.sheets[3]);
  }
  
  private static final void stopHowTo() {
    stateFlags &= ~flagHowTo;
    Game.unloadSheet(3);
    clearHowToState();
  }
  
  private static final void paintHowTo(Graphics g) {
    if ((stateFlags & flagHowTo) == 0) {
      return;
    }
    if (Sprite.sharedImage != null) {
      g.drawImage(Sprite.sharedImage, 0, 0, 0);
    }
    int statusY = 5;
    GameUtils.setFontIndex(0);
    GameUtils.drawText(howToTitle, g, 320, 160, statusY, 1 | 0x10);
    // x 53 centres the 213-pixel box ((320 - 213) / 2, rounded down); the box starts one pixel
    // below the title.
    paintTextBox(g, 53, statusY + GameUtils.getCurrentFontHeight() + 1, 1);
    refreshOverlay();
    paintOverlay(g);
  }
  
  private static final void updateHowTo(){
    if ((stateFlags & flagHowTo) == 0) {
      return;
    }
    // pollListScroll pages inside a topic and returns ±1 only at its ends. Going forward opens the
    // next topic on its first page; going back opens the previous one on its last page (order
    // false).
    int dir = pollListScroll();
    if ((dir > 0) && (howToTopic + 1 < topicTextIds.length)){
      howToTopic += 1;
      setupListText(GameUtils.getText(topicTextIds[howToTopic]), 213, 160, true, topicBubbleAnims[howToTopic], topicBubbleKinds[howToTopic], Game.sheets[3]);
    }
    else if ((dir < 0) && (howToTopic > 0)) {
      howToTopic -= 1;
      setupListText(GameUtils.getText(topicTextIds[howToTopic]), 213, 160, false, topicBubbleAnims[howToTopic], topicBubbleKinds[howToTopic], Game.sheets[3]);
    }
    handleOverlayInput();
  }
  
  /**
   * Padding is the width of frame 0 of sheet 13 plus one. With icons of measured width above 0, a
   * 48-pixel band is reserved and the icons are centred in the 213-pixel box. Rows per page come
   * from the height left and the font leading, and pages round up. Example: height 160 with icons
   * leaves 112; padding 9 and leading 16 give (112 - 18) / 16 = 5 rows, so 23 wrapped lines make 5
   * pages.
   */
  private static final void setupListText(String content, int width, int height, boolean order, int[] items, int[] imgIds, SpriteSheet font)
  {
    Game.loadSheet(13);
    SpriteSheet listLeftArrow = Game.sheets[13];
    int bw = listLeftArrow.getFrameWidth(0);
    int pad = bw + 1;
    pageText = GameUtils.wrapText(content, width - 2 * pad);
    textMaxY = height;
    listItems = items;
    listItemIcons = imgIds;
    listFont = font;
    if (listItems != null) {
      if (listSize == null) {
        listSize = new int[2];
        listItemSize = new int[4];
      }
      measureList(listSize);
      if (listSize[0] > 0) {
        listOffsetX = ((213 - listSize[0]) / 2);
        int listH = 48;
        listOffsetY = ((listH - listSize[1]) / 2);
        textMaxY -= listH;
      }
    }
    int fh = GameUtils.getFontLeading(0);
    int lineCount = (textMaxY - 2 * pad) / fh;
    textX = width;
    textY = height;
    textPad = pad;
    linesPerPage = lineCount;
    int totalLines = GameUtils.getCurrentFontLines();
    pageCount = (totalLines / lineCount + (totalLines % lineCount > 0 ? 1 : 0));
    if (order) {
    	pageIndex = 0;
    } else {
    	pageIndex = (pageCount - 1);
    }
    // Example: an arrow frame 24 high gives gap 8 and range 6, centre (320 - 8) / 2 = 156, left
    // arrow x 124 and right arrow x 172.
    SpriteSheet arrows = Game.sheets[2];
    int arrowH = arrows.getFrameHeight(4);
    arrows.getFrameWidth(4);
    int arrowGap = arrowH / 3;
    arrowRange = (arrowH / 4);
    arrowOffset = 0;
    arrowDirection = true;
    arrowCenterX = ((320 - arrowGap) / 2);
    arrowLeftX = (arrowCenterX - arrowH - arrowGap);
    arrowRightX = (arrowCenterX + arrowGap * 2);
    // overlayY marks where tap paging stops, so taps on the buttons do not turn pages.
    if (overlayButtons[0] != null){
      overlayY = overlayButtons[0].posY;
    }
  }
  
  private static final void clearHowToState() {
    pageText = null;
    listSize = null;
    listItemSize = null;
    listFont = null;
    listItems = null;
    listItemIcons = null;
    Game.unloadSheet(13);
  }
  
  private static final void paintTextBox(Graphics g, int x, int y, int anchor) {
    if ((pageText == null) || (pageIndex >= pageCount)) {
      return;
    }
    paintTextFrame(g, pageText, x, y);
    int listY = y + textPad;
    if ((listItems != null) && (listItems.length > 0)){
      paintList(g, x + listOffsetX, listY + listOffsetY);
      listY += 48 + textPad;
    }
    int startIndex = pageIndex * linesPerPage;
    int rowCount = linesPerPage;
    int textMidX = x + (textX >> 1);
    GameUtils.drawTextEx(pageText, g, textX - 2 * textPad, textMidX, listY, startIndex, rowCount, anchor);
  }
  
  /**
   * Also animates the arrows. Each call moves arrowOffset by one; the left arrow adds it and the
   * right subtracts it, so they swing in mirror. With range 6 the offset runs down to -7, turns,
   * runs up to 7 and turns again, so the swing speed follows the paint rate.
   */
  public static final void paintTextFrame(Graphics g, String text, int x, int y){
    BaseSprite.drawFrameBox(g, Game.sheets[13], x, y, x + textX, y + textY, 8, 0, 1, 2, 3, 4, 6, 5, 7);
    int arrowY = y + textY + textPad * 3;
    SpriteSheet arrows = Game.sheets[2];
    arrows.drawFrame(g, 6, arrowLeftX + arrowOffset, arrowY, 0);
    arrows.drawFrame(g, 4, arrowRightX - arrowOffset, arrowY, 0);
    if (arrowDirection)
    {
      arrowOffset -= 1;
      if (arrowOffset < -arrowRange) {
        arrowDirection = false;
      }
    }
    else
    {
      arrowOffset += 1;
      if (arrowOffset > arrowRange) {
        arrowDirection = true;
      }
    }
  }
  
  /**
   * Taps above the overlay page by screen half, the left half back and the right half forward, and
   * left/right keys do the same. Inside a topic only pageIndex moves; at the first or last page
   * the method returns -1 or 1 so updateHowTo switches topic.
   */
  private static final int pollListScroll(){
    int scrollDir = 0;
    boolean prevPage = false;
    boolean nextPage = false;
    if (pointerReleasedIn(0, 0, 160, overlayY)) {
      prevPage = true;
      resetPointer();
    }
    else if (pointerReleasedIn(160, 0, 320, overlayY)) {
      nextPage = true;
      resetPointer();
    }
    if (isLeftPressed()) {
      prevPage = true;
    }
    else if (isRightPressed()) {
      nextPage = true;
    }
    if (prevPage) {
      if (pageIndex > 0) {
        pageIndex -= 1;
      } else {
    	  scrollDir = -1;
      }
    }
    if (nextPage) {
      if (pageIndex + 1 < pageCount) {
        pageIndex += 1;
      } else {
    	  scrollDir = 1;
      }
    }
    return scrollDir;
  }
  
  private static void measureList(int[] size){
    if (listItems != null){
      // Starting at -6 leaves 6 pixels only between items; widths 20 and 30 give -6 + 26 + 36 = 56
      // = 20 + 6 + 30.
      int totalW = -6;
      int maxH = 0;
      for (int i = 0; i < listItems.length; i++) {
        listFont.getAnimationBounds(listItemSize, listItems[i], 0, 0, 0, 0);
        int moveCount = 6;
        totalW += listItemSize[2] + moveCount;
        if (listItemSize[3] > maxH)	{
          maxH = listItemSize[3];
        }
      }
      size[0] = totalW;
      size[1] = maxH;
    }
  }
  
  /**
   * Lays out icons with the same 6-pixel gaps as measureList. Each one takes its palette from
   * listItemIcons, or -1 when that array is shorter.
   */
  private static void paintList(Graphics g, int x, int y) {
    if (listItems != null)
    {
      int currentX = x;
      for (int i = 0; i < listItems.length; i++){
        int listItemIndex = listItems[i];
        int imageIndex = -1;
        if ((listItemIcons != null) && (i < listItemIcons.length)) {
          imageIndex = listItemIcons[i];
        }
        listFont.setPalette(imageIndex);
        listFont.getAnimationBounds(listItemSize, listItemIndex, 0, 0, 0, 0);
        listFont.drawFrame(g, listItemIndex, 0, currentX, y, 0);
        int trailingGap = 6;
        currentX += listItemSize[2] + trailingGap;
      }
    }
  }
  
  private static void startAbout(){
    stateFlags |= flagAbout;
    showOverlay(3, -1);
    // Text 22 with the version put in is drawn as a popup; right button code 3 returns to the main
    // menu through handleOverlayInput.
    aboutText = GameUtils.substituteVersion(GameUtils.getText(22));
    GameUtils.drawCenteredText(aboutText, 160);
  }
  
  private static void paintAbout(Graphics g){
    if ((stateFlags & flagAbout) == 0) {
      return;
    }
    // The popup is redrawn only on frames where updatePopup returns true.
    if (GameUtils.updatePopup()) {
      GameUtils.drawPopup(aboutText, g, OptionMenu.extraSprites[0], null);
    }
    refreshOverlay();
    paintOverlay(g);
  }
  
  private static void updateAbout(){
    if ((stateFlags & flagAbout) == 0) {
      return;
    }
    handleOverlayInput();
  }
  
  /**
   * Mode 0 loading does no work and lasts ten frames before the briefing (15) opens.
   */
  private static final void openBriefing(int level){
    BaseSprite.stopSound();
    Game.setLevel(level);
    startLoading(15, 0);
    setState(9);
  }
  
  /**
   * Mode 4 loads the level over ten frames, then waits for a key or tap before entering the game
   * (10).
   */
  private static final void startLevel(int level){
    BaseSprite.stopSound();
    Game.setLevel(level);
    startLoading(10, 4);
    setState(9);
  }
  
  private static final void setGameFlag(){
    stateFlags |= flagGame;
  }
  
  private static final void paintGame(Graphics g){
    if ((stateFlags & flagGame) == 0) {
      return;
    }
    Game.paint(g);
  }
  
  private static final void updateGame() {
	  if ((stateFlags & flagGame) == 0) {
		  return;
	  }
	  int[] bounds = Bubble.getPauseButtonBounds();
	  // Pause comes from id 18 or a pointer release in the strip below Bubble.fieldBottom, between
	  // the pause button's left and right bounds. Game.update still runs in that frame after
	  // setState(8).
	  if (isKeyTriggered(18) || pointerReleasedIn(bounds[0], Bubble.fieldBottom, bounds[2] - bounds[0], 240 - Bubble.fieldBottom)) {
		  setState(8);
		  Game.setPaused(true);
	  }
	  Game.update();
  }
  
  /**
   * Level indexes at or beyond recordCount are ignored. The values stay in memory until
   * accessRecordStore(true) writes them out.
   */
  public static final void saveResult(int level, byte stars, int score){
    if (level < recordCount){
      recordStars[level] = stars;
      recordScores[level] = score;
    }
  }
  
  /**
   * Locked means the unlock byte is not 1; indexes at or beyond recordCount count as unlocked.
   */
  public static final boolean isLevelLocked(int index){
    if (index < recordCount) {
      return recordUnlocked[index] != 1;
    }
    return false;
  }
  
  /**
   * Unlocks the level after index; for the last level nothing changes.
   */
  public static final void unlockLevel(int index){
    int nextIndex = index + 1;
    if (nextIndex < recordCount) {
      recordUnlocked[nextIndex] = 1;
    }
  }
  
  // each record takes 6 bytes after a 12-byte header: level byte, unlock byte, score int
  public static final void saveRecords() {
    // Level 0 is marked unlocked before writing. Level i takes bytes 12 + 6i to 17 + 6i; for i = 2
    // that is byte 24 for stars, 25 for the unlock flag and 26 to 29 for the score.
    int offset = 12;
    recordUnlocked[0] = 1;
    for (int i = 0; i < recordCount; i++) {
      writeByte(saveBuffer, offset + i * 6, recordStars[i]);
      writeByte(saveBuffer, offset + i * 6 + 1, recordUnlocked[i]);
      writeInt(saveBuffer, offset + i * 6 + 2, recordScores[i]);
    }
  }
  
  public static final void loadRecords(){
    int offset = 12;
    for (int i = 0; i < recordCount; i++) {
      recordStars[i] = readByte(saveBuffer, offset + i * 6);
      recordUnlocked[i] = readByte(saveBuffer, offset + i * 6 + 1);
      recordScores[i] = readInt(saveBuffer, offset + i * 6 + 2);
    }
    // Level 0 is forced unlocked whatever the stored byte says.
    recordUnlocked[0] = 1;
  }
  
  /**
   * Writing first fills the header and level bytes, then stores saveBuffer as record 1, adding it
   * when the store is empty. Reading an empty store closes it and returns without touching
   * language or the level arrays, so on first start language stays -1. Exceptions are swallowed,
   * and a read still decodes whatever saveBuffer holds.
   */
  public static void accessRecordStore(boolean write) {
    if (write) {
      writeInt(saveBuffer, 0, language);
      writeInt(saveBuffer, 8, 0);
      saveRecords();
    }
    try
    {
      RecordStore rs = RecordStore.openRecordStore("/bb_rec.sav", true);
      if (rs.getNumRecords() <= 0){
        if (!write) {
          rs.closeRecordStore();
          return;
        }
        rs.addRecord(saveBuffer, 0, recordSize);
      }
      else{
        if (write) {
          rs.setRecord(1, saveBuffer, 0, recordSize);
        } else {
          rs.getRecord(1, saveBuffer, 0);
        }
      }
      rs.closeRecordStore();
      rs = null;
    }
    catch (Exception ex) {}
    if (!write)
    {
      language = readInt(saveBuffer, 0);
      loadRecords();
    }
  }
  
  private static void startGallery()
  {
    stateFlags |= flagGrid;
    showOverlay(5, 4);
    if (Sprite.sharedImage == null) {
    	Sprite.sharedImage = GameUtils.loadImage("/3", 2);
    }
    Game.loadSheet(17);
    SpriteSheet cellSheet = Game.sheets[17];
    cellSize = cellSheet.getFrameWidth(0);
    cellGap = (cellSize / 6);
    // Tries 4 columns down to 1 and keeps the first count whose leftover width exceeds one gap per
    // column; rows work the same way. Example: 48-pixel cells give gap 8. With 4 columns the
    // leftover is 88 > 32, so 4; with 4 rows it is 8, not above 32, and with 3 rows it is 64 > 24,
    // so 3. That centres the grid at x 44, y 32 with 12 cells per page. When no count fits, both
    // loops stop at 1.
    for (int cols = 4; cols > 0; cols--)
    {
      int leftover = 320 - (cellSize + cellGap) * cols - cellGap;
      cellCols = cols;
      if (leftover > cols * cellGap) {
        break;
      }
    }
    for (int rows = 4; rows > 0; rows--)
    {
      int leftover = 240 - (cellSize + cellGap) * rows - cellGap;
      cellRows = rows;
      if (leftover > rows * cellGap) {
        break;
      }
    }
    cellSelected = 0;
    gridX = ((320 - (cellSize + cellGap) * cellCols - cellGap) / 2);
    gridY = ((240 - (cellSize + cellGap) * cellRows - cellGap) / 2);
    pageGroup = 0;
    cellsPerPage = cellCols * cellRows;
    updateGalleryPage();
  }
  
  /**
   * Left code 3 on the first page, 4 on later ones. The right code is 5 only while levels lie
   * beyond this page, else 0 (inactive). With 30 levels and 12 per page, pages 0 and 1 get it and
   * page 2 (6 levels) does not.
   */
  private static void updateGalleryPage(){
    int leftAction = 3;
    if (pageGroup > 0) {
      leftAction = 4;
    }
    int rightAction = 0;
    if ((Game.levelCount > cellCols * cellRows) && (Game.levelCount - pageGroup * cellCols * cellRows > cellCols * cellRows)) {
      rightAction = 5;
    }
    showOverlay(rightAction, leftAction);
  }
  
  private static void stopGallery() {
    stateFlags &= ~flagGrid;
    Game.unloadSheet(17);
  }
  
  private static void paintGallery(Graphics g){
    if ((stateFlags & flagGrid) == 0) {
      return;
    }
    g.drawImage(Sprite.sharedImage, 0, 0, 0);
    SpriteSheet cellSheet = Game.sheets[17];
    // The inner loop advances i, so cells fill row by row and stop at the page size or
    // Game.levelCount.
    int startIndex = pageGroup * cellCols * cellRows;
    int i = startIndex;
    for (int row = 0; row < cellRows; row++)
    {
      int cellY = gridY + row * (cellSize + cellGap);
      for (int col = 0; (col < cellCols) && (i < startIndex + cellsPerPage) && (i < Game.levelCount); i++, col++) {
        int cellX = gridX + col * (cellSize + cellGap);
        boolean highlighted = cellSelected == i - startIndex;
        int frameIndex = getCellFrame(i, highlighted);
        cellSheet.drawFrame(g, frameIndex, cellX, cellY, 0);
      }
    }
    // Shows the selected level's number counted from 1, over the total.
    String levelLabel = "" + (startIndex + cellSelected + 1) + "/" + Game.levelCount;
    GameUtils.drawText(levelLabel, g, 320, 160, 240 - 5 * GameUtils.getCurrentFontHeight() / 3, 1);
    overlayButtons[0].setFlag(256);
    overlayButtons[1].setFlag(256);
    paintOverlay(g);
  }
  
  /**
   * Locked cells use frames 0 and 1. Unlocked ones use 2-5 by saved stars (0, 1, 2, 3 or more), or
   * 6-9 when selected; a selected level with 2 stars gives 8.
   */
  private static int getCellFrame(int cellIndex, boolean selected){
    if (isLevelLocked(cellIndex)){
      return selected ? 1 : 0;
    }
    byte progress = recordStars[cellIndex];
    int frameIndex = 2;
    if (selected) {
      frameIndex = 6;
      if (progress >= 1) {
          frameIndex = 7;
      }
      if (progress >= 2) {
          frameIndex = 8;
      }
      if (progress >= 3) {
          frameIndex = 9;
      }
    } else {
    	frameIndex = 2;
    	if (progress >= 1) {
    		frameIndex = 3;
    	}
    	if (progress >= 2) {
    		frameIndex = 4;
    	}
    	if (progress >= 3) {
    		frameIndex = 5;
    	}
    }
    return frameIndex;
  }
  
  private static void updateGallery(){
    if ((stateFlags & flagGrid) == 0) {
      return;
    }
    int startIndex = pageGroup * cellCols * cellRows;
    int i = startIndex;
    for (int row = 0; row < cellRows; row++)
    {
      int cellY = gridY + row * (cellSize + cellGap);
      // A pointer press on a cell selects it, and a release on a cell opens the selected level.
      for (int col = 0; (col < cellCols) && (i < startIndex + cellsPerPage); i++, col++) {
        int cellX = gridX + col * (cellSize + cellGap);
        if (pointerPressedIn(cellX, cellY, cellSize, cellSize)) {
          cellSelected = (i - startIndex);
        } else if (pointerReleasedIn(cellX, cellY, cellSize, cellSize)) {
          selectLevelCell();
        }
      }
    }
    // Left and right wrap to the previous or next page at the ends of the page. Up stops at cell
    // 0, and down is ignored when it would pass the page's cells.
    if (isLeftPressed()) {
      if (cellSelected > 0) {
        cellSelected -= 1;
      } else {
    	  scrollGalleryPrev();
      }
    }
    else if (isRightPressed()) {
      if (cellSelected + 1 < cellsPerPage) {
        cellSelected += 1;
      } else {
    	  scrollGalleryNext();
      }
    }
    else if (isUpPressed()) {
      cellSelected -= cellCols;
      if (cellSelected < 0) {
        cellSelected = 0;
      }
    }
    else if (isDownPressed()) {
      if (cellSelected + cellCols < cellsPerPage) {
        cellSelected += cellCols;
      }
    }
    else if (isFirePressed()) {
      selectLevelCell();
    }
    handleOverlayInput();
  }
  
  /**
   * Turns the page-relative selection into a level index (page times cells per full page, plus
   * cell). Locked levels are ignored; an unlocked one resets game data and opens its briefing.
   */
  private static void selectLevelCell()	{
    int levelIndex = 0;
    if (pageGroup == 0) {
      levelIndex = cellSelected;
    } else {
      levelIndex = cellSelected + pageGroup * cellCols * cellRows;
    }
    if (!isLevelLocked(levelIndex)) {
      Game.reset();
      Game.setLevel(levelIndex);
      setState(15);
      cellSelected = 0;
    }
  }
  
  /**
   * Forward moves only when levels remain past the next page start; backward on page 0 leaves the
   * gallery for the main menu. cellsPerPage is then recomputed: 30 levels on page 2 of 12-cell
   * pages give min(12, 6) = 6.
   */
  private static void scrollGallery(int dir) {
    if (dir > 0)	{
      int remaining = Game.levelCount - (pageGroup + 1) * cellCols * cellRows;
      if (Math.min(cellCols * cellRows, remaining) > 0) {
        pageGroup += 1;
        cellSelected = 0;
      }
    }
    else if (pageGroup > 0) {
      pageGroup -= 1;
      cellSelected = 0;
    } else {
        setState(4);
    }
    int visible = Game.levelCount - pageGroup * cellCols * cellRows;
    cellsPerPage = Math.min(cellCols * cellRows, visible);
  }
  
  private static void scrollGalleryNext(){
    scrollGallery(1);
    updateGalleryPage();
  }
  
  private static void scrollGalleryPrev(){
    scrollGallery(-1);
    updateGalleryPage();
  }
  
  /**
   * Language 0 uses sheet 14, 1 uses 16 and 2 uses 15, with 14 for anything else;
   * loadResultsTitles, releaseResultsTitles and getResultsTitles must agree on this mapping.
   */
  private static void loadResultsTitles(){
    switch (language){
    case 0: 
      Game.loadSheet(14);
      break;
    case 1: 
      Game.loadSheet(16);
      break;
    case 2: 
      Game.loadSheet(15);
      break;
    default: 
      Game.loadSheet(14);
    }
  }
  
  private static void releaseResultsTitles() {
    switch (language){
    case 0:
      Game.unloadSheet(14);
      break;
    case 1:
      Game.unloadSheet(16);
      break;
    case 2:
      Game.unloadSheet(15);
      break;
    default:
      Game.unloadSheet(14);
      break;
    }
  }
  
  private static SpriteSheet getResultsTitles(){
    switch (language) {
    case 0: 
      return Game.sheets[14];
    case 1: 
      return Game.sheets[16];
    case 2: 
      return Game.sheets[15];
    }
    return Game.sheets[14];
  }
  
  private static void startResults(){
    // Results share flagGrid with the gallery; stopResults clears it.
    stateFlags |= flagGrid;
    showOverlay(5, 4);
    GameUtils.loadFont(0);
    Sprite.sharedImage = GameUtils.loadImage("/3", 2);
    Game.loadSheet(13);
    loadResultsTitles();
    menuSelection = 0;
    showMenuHint = true;
    showExtraButton = true;
    layoutResults();
  }
  
  private static void stopResults(){
    stateFlags &= ~flagGrid;
    Sprite.sharedImage = null;
    Game.unloadSheet(13);
    releaseResultsTitles();
  }
  
  private static void paintResults(Graphics g){
    if ((stateFlags & flagGrid) == 0) {
      return;
    }
    g.drawImage(Sprite.sharedImage, 0, 0, 0);
    SpriteSheet cellSheet = Game.sheets[13];
    BaseSprite.drawFrameBox(g, cellSheet, 1, panelOffsetY, 318, panelBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
    SpriteSheet buttonSheet = getResultsTitles();
    int frame = 0;
    boolean started = Game.isStarted();
    if (!started) {
      frame = 2;
    }
    buttonSheet.drawFrame(g, frame, (320 - buttonSheet.getFrameWidth(frame)) / 2, panelTop, 0);
    int starWidth = cellSheet.getFrameWidth(9);
    cellSheet.getFrameHeight(9);
    int starsX = (320 - starWidth) / 2;
    int starCount = started ? Game.getStars() : 0;
    int starFrameIndex = -1;
    // Three or more stars use frame 9, two use 10, one uses 11, and none draws no stars.
    if (starCount > 2) {
        starFrameIndex = 9;
    } else if (starCount > 1) {
        starFrameIndex = 10;
    } else if (starCount > 0) {
        starFrameIndex = 11;
    }
    if (starFrameIndex >= 0) {
      cellSheet.drawFrame(g, starFrameIndex, starsX, infoY, 0);
    }
    int savedLevel = Game.getRecord();
    // A record above 0 shows the score line (text 37); otherwise the target line (text 36).
    if (savedLevel > 0){
      String levelText = " " + GameUtils.getText(37) + ": " + Game.getScore();
      GameUtils.drawText(levelText, g, 320, 160, infoLineY1, 1);
    } else {
      String tipText = " " + GameUtils.getText(36) + ": " + Game.getTarget();
      GameUtils.drawText(tipText, g, 320, 160, infoLineY1, 1);
    }
    if (showMenuHint) {
      buttonSheet.drawFrame(g, 1, (320 - buttonSheet.getFrameWidth(1)) / 2, infoLineY2, 0);
    }
    String timeText = GameUtils.getText(35) + ": " + Game.getTime();
    GameUtils.drawText(timeText, g, 320, 160, infoLineY3, 1);
    int restartFrame = 12;
    if (menuSelection == 0) {
        restartFrame = 13;
    }
    cellSheet.drawFrame(g, restartFrame, buttonX1, buttonY, 0);
    int selectFrame = 14;
    if (menuSelection == 1) {
        selectFrame = 15;
    }
    cellSheet.drawFrame(g, selectFrame, buttonX2, buttonY, 0);
    if (showExtraButton)
    {
      int nextFrame = 16;
      if (menuSelection == 2) {
          nextFrame = 17;
      }
      cellSheet.drawFrame(g, nextFrame, buttonX3, buttonY, 0);
    }
  }
  
  private static void updateResults(){
    if ((stateFlags & flagGrid) == 0) {
      return;
    }
    // A pointer press on a button selects it and a release activates it. Left and right move
    // within 0-2, or 0-1 when the third button is hidden, and fire activates the selection.
    if (pointerPressedIn(buttonX1, buttonY, buttonSize, buttonSize)) {
      menuSelection = 0;
    } else if (pointerReleasedIn(buttonX1, buttonY, buttonSize, buttonSize)) {
      activateResultsButton();
    }
    if (pointerPressedIn(buttonX2, buttonY, buttonSize, buttonSize)) {
        menuSelection = 1;
    } else if ((pointerReleasedIn(buttonX2, buttonY, buttonSize, buttonSize)) || (isFirePressed())) {
      activateResultsButton();
    }
    if (showExtraButton)
    {
      if (pointerPressedIn(buttonX3, buttonY, buttonSize, buttonSize)) {
        menuSelection = 2;
      } else if (pointerReleasedIn(buttonX3, buttonY, buttonSize, buttonSize)) {
        activateResultsButton();
      }
    }
    if (isLeftPressed()) {
      if (menuSelection > 0) {
        menuSelection -= 1;
      }
    }
    else if (isRightPressed()) {
      int maxSelection = 3;
      if (!showExtraButton) {
        maxSelection = 2;
      }
      if (menuSelection + 1 < maxSelection) {
        menuSelection += 1;
      }
    }
    else if (isFirePressed()) {
      activateResultsButton();
    }
  }
  
  /**
   * Button 2 on the last level falls back to the gallery, as button 1 does.
   */
  private static void activateResultsButton(){
    if (menuSelection == 0) {
        openBriefing(Game.currentLevel());
    } else if (menuSelection == 1) {
        setState(12);
    } else if (menuSelection == 2) {
      int nextLevel = Game.currentLevel() + 1;
      if (nextLevel < Game.levelCount) {
        openBriefing(nextLevel);
      } else {
          setState(12);
      }
    }
  }
  
  /**
   * Stacks the rows top-down: heading, score or target line, time line, star row, then the hint.
   * It then places three buttons on the bottom edge with half-button gaps and centres the panel in
   * the space left above them. Example: 40-pixel buttons give gap 20 and a 160-pixel row, so x 80,
   * 140, 200 at y 200.
   */
  private static void layoutResults()
  {
    SpriteSheet cellSheet = Game.sheets[13];
    SpriteSheet buttonSheet = getResultsTitles();
    titleHeight = cellSheet.getFrameHeight(4);
    unusedLayout = 4;
    int y = titleHeight + 8;
    panelTop = y;
    int frame = 0;
    boolean started = Game.isStarted();
    if (!started) {
      frame = 2;
    }
    y += buttonSheet.getFrameHeight(frame) + 4;
    int infoTextHeight = GameUtils.getCurrentFontHeight();
    infoLineY1 = y;
    y += infoTextHeight + 4;
    infoLineY3 = y;
    y += infoTextHeight;
    infoY = y;
    y += cellSheet.getFrameHeight(9) + 8;
    infoBaseY = y;
    y += 4;
    infoLineY2 = y;
    int hintHeight = buttonSheet.getFrameHeight(1);
    panelBottom = (y + hintHeight + 4);
    buttonSize = cellSheet.getFrameWidth(16);
    buttonY = 240 - buttonSize;
    int buttonGap = buttonSize / 2;
    buttonX1 = ((320 - ((buttonSize + buttonGap) * 2 + buttonSize)) / 2);
    buttonX2 = (buttonX1 + buttonSize + buttonGap);
    buttonX3 = (buttonX2 + buttonSize + buttonGap);
    // Every row shifts down by the same amount; a negative result keeps the panel at the top.
    panelOffsetY = ((240 - buttonSize - panelBottom) / 2);
    if (panelOffsetY > 0)
    {
      panelBottom += panelOffsetY;
      panelTop += panelOffsetY;
      infoLineY1 += panelOffsetY;
      infoLineY3 += panelOffsetY;
      infoY += panelOffsetY;
      infoBaseY += panelOffsetY;
      infoLineY2 += panelOffsetY;
    }
    else
    {
      panelOffsetY = 0;
    }
    panelBottom -= 4;
    // The hint row shows only when the game has started and the panel bottom plus the title height
    // stays above the buttons; otherwise the panel shrinks by the hint height plus 4.
    showMenuHint = ((started) && (panelBottom + titleHeight < buttonY));
    if (!showMenuHint) {
      panelBottom -= (hintHeight + 4);
    }
    // The third button shows when the game has started or the next level is already unlocked.
    showExtraButton = ((started) || (!isLevelLocked(Game.currentLevel() + 1)));
  }
  
  private static int pickBriefingText(){
    // A fresh LevelLoader loads level data before Game.getLevelType is read; types 34-37 map to
    // their own text ids, and any other type uses 30.
    LevelLoader loader = new LevelLoader();
    loader.load();
    int frame = 30;
    switch (Game.getLevelType()){
    case 34: 
      frame = 34;
      break;
    case 35: 
      frame = 32;
      break;
    case 36: 
      frame = 31;
      break;
    case 37: 
      frame = 33;
    }
    return frame;
  }
  
  public static void startBriefing(){
    stateFlags |= flagBriefing;
    Game.loadSheet(18);
    Game.loadSheet(13);
    briefingHeader = new BaseSprite();
    briefingHeader.setSheet(Game.sheets[18]);
    briefingHeader.setAnimation(0);
    GameUtils.loadFont(0);
    briefingHeader.setPosition(32, 8);
    if (Sprite.sharedImage == null) {
    	Sprite.sharedImage = GameUtils.loadImage("/3", 2);
    }
    int[] rect = new int[4];
    // The header's bounds at its position fix the popup. The left edge is rect[0] and the right
    // edge mirrors it; the top is 96 (192 - 96) unless the header reaches lower. Otherwise the
    // header is moved, using its bounds, toward the popup's top edge.
    briefingHeader.getSheet().getAnimationBounds(rect, briefingHeader.getAnimationId(), 0, briefingHeader.posX, briefingHeader.posY, 0);
    popupX = rect[0];
    popupRight = (320 - rect[0]);
    popupHeight = 192;
    popupY = (popupHeight - 96);
    if (popupY < rect[3]) {
      popupY = rect[3];
    } else {
        briefingHeader.posY = (popupY - rect[3] + rect[1]);
    }
    popupInnerWidth = (320 - 2 * rect[0]);
    // Width / 30 serves as the inner padding. Example rect[0] = 16: inner width 288, padding 9,
    // text at (25, 105), 270 wide, with 192 - 105 - 9 = 78 pixels of height.
    popupRowHeight = (popupInnerWidth / 30);
    showOverlay(5, 0);
    int textX = popupX + popupRowHeight;
    int textY = popupY + popupRowHeight;
    int popupBottom = popupHeight - textY;
    String template = GameUtils.getText(pickBriefingText());
    // %N in the briefing text becomes Game.getLimit().
    String scoreValue = GameUtils.replaceText(template, "%N", "" + Game.getLimit());
    int popupWidth = popupInnerWidth - 2 * popupRowHeight;
    int popupLimit = popupBottom - popupRowHeight;
    GameUtils.showPopup(scoreValue, popupWidth, popupLimit, textX, textY);
  }
  
  public static void paintBriefing(Graphics g){
    if ((stateFlags & flagBriefing) == 0) {
      return;
    }
    g.drawImage(Sprite.sharedImage, 0, 0, 0);
    SpriteSheet cellSheet = Game.sheets[13];
    // drawFrameBox takes left, top, right and bottom edges, so popupRight and popupHeight act as
    // coordinates here.
    BaseSprite.drawFrameBox(g, cellSheet, popupX, popupY, popupRight, popupHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);
    briefingHeader.renderSprite();
    if (GameUtils.updatePopup()) {
      GameUtils.drawPopup(GameUtils.getText(30), g, null, null);
    }
    refreshOverlay();
    paintOverlay(g);
  }
  
  /**
   * Fire, or the right button (code 5, handled by handleOverlayInput case 15), starts the level
   * through mode 4 loading.
   */
  public static void updateBriefing(){
    briefingHeader.updateSprite();
    handleOverlayInput();
    if (isFirePressed()) {
      startLevel(Game.currentLevel());
    }
  }
  
  public static void stopBriefing(){
    Sprite.sharedImage = null;
    Game.unloadSheet(18);
    Game.unloadSheet(13);
    briefingHeader = null;
    stateFlags &= ~flagBriefing;
  }
}
