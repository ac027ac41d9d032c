/*
 * Static, single-instance vertical menu. open builds one button Sprite per text id, centered in
 * the given area. update animates the buttons and turns up/down keys, fire or a pointer release
 * into selection changes or a state-specific action in GameCanvas2. draw paints the buttons with
 * their labels. All state is static, so only one menu exists at a time, and close resets the
 * geometry and unloads sprite sheet 1 so that the next open measures the buttons again.
 */
import javax.microedition.lcdui.Graphics;

/////////////////////////////////////////////////////////////////////////////
// Меню с клавиатурной/pointer навигацией.
// Поддерживает строки текста и спрайты-кнопки.
/////////////////////////////////////////////////////////////////////////////
public class OptionMenu {

	private static Sprite[] items = null;
	public static Sprite[] extraSprites = null;
	private static int[] optionIds = null;
	public static int selectedIndex = 0;
	private static int itemCount = 0;
	private static boolean active = false;
	public static boolean dirty = false;
	private static int itemWidth = 0;
	private static int itemHeight = 0;
	/**
	 * Vertical distance between button tops: button height plus one eighth of it, e.g. 40-pixel
	 * buttons step 45.
	 */
	private static int rowStep = 0;
	private static int itemPadding = 0;
	private static int originX = 0;
	private static int originY = 0;
	private static int areaWidth = 0;
	private static int areaHeight = 0;

	public static String hint = null;

	/**
	 * Set by updatePointer when a press is released over a button; update treats it like the fire
	 * key.
	 */
	public static boolean actionPending = false;
	private static int startX = 0;
	private static int startY = 0;

	/**
	 * ids must not be null; with hasHighlight each button shows still frame 3, otherwise each
	 * starts animation 0 with a loop count of 1.
	 */
	public static final void open(int ox, int oy, int w, int h, int[] ids, boolean hasHighlight) {
		if (extraSprites == null)
			extraSprites = new Sprite[1];

		Game.loadSheet(1);

		// Button size is taken from frame 3 of sheet 1 only while itemWidth is 0, which is the
		// case after close.
		if (itemWidth == 0 && Game.sheets[1] != null) {
			itemWidth = Game.sheets[1].getFrameWidth(3);
			itemHeight = Game.sheets[1].getFrameHeight(3);
			itemPadding = itemHeight / 8;
			rowStep = itemHeight + itemPadding;
		}

		originX = ox;
		originY = oy;
		areaWidth = w;
		areaHeight = h;
		optionIds = ids;
        itemCount = ids.length;
		items = new Sprite[itemCount];

		// E.g. ox 0, w 240 and 100-pixel buttons give startX 70; three 40-pixel buttons with
		// padding 5 span 3*45 - 5 = 130 pixels, so startY sits 65 above the area's midpoint.
		startX = (ox + w - itemWidth) / 2;
		startY = (oy + h) / 2 - (itemCount * (itemHeight + itemPadding) - itemPadding) / 2;
		selectedIndex = 0;

		for (int i = 0; i < itemCount; i++) {
			short[] params = { 1, (short) startX, (short) (startY + i * rowStep) };
			items[i] = new Sprite(params);
			if (hasHighlight)
				items[i].setImageIndex(3);
			else
				items[i].setAnimState(0, 1);
			items[i].setFlag(256);
		}
		
		extraSprites[0] = null;
		// The id array is compared by reference, so every menu except the pause menu gets a type-5
		// image sprite drawn at the menu origin behind the buttons.
		if(ids!=GameCanvas2.pauseMenuTextIds){
    		short[] params = { 5, 0, 0, 2 };
    		extraSprites[0] = new Sprite(params);
    		extraSprites[0].setFlag(256);
		}

		
		hint = "";
		actionPending = false;
		dirty = true;
		active = true;
	}

	public static final void close() {
		active = false;
		dirty = false;

		if (items != null) {
			for (int i = 0; i < items.length; i++)
				items[i] = null;
			items = null;
		}

		Game.unloadSheet(1);

		itemCount = 0;
		itemWidth = 0;
		itemHeight = 0;
		rowStep = 0;
		itemPadding = 0;
		originX = 0;
		originY = 0;
		areaWidth = 0;
		areaHeight = 0;
		extraSprites = null;
		optionIds = null;
		hint = null;
	}

	/**
	 * dirty is forced true on entry, so each call re-renders every button before drawing its
	 * label.
	 */
	public static final void draw(Graphics g) {
		dirty = true;
		if (!active)
			return;

		if (extraSprites != null) {
			for (int i = 0; i < extraSprites.length; i++)
				if (extraSprites[i] != null)
					extraSprites[i].render(g, originX, originY);
		}

		GameUtils.setFontIndex(0);
		GameUtils.setClipRect(g, startX, startY, itemWidth, rowStep * itemCount - itemPadding);

		for (int i = 0; i < itemCount; i++) {
			if (dirty) {
				items[i].setFlag(256);
				items[i].render(g, 0, 0);
			}

			// Only in the options list, the entry with text id 10 gets ': ' plus the on or off
			// text for the current sound setting appended.
			if (optionIds==GameCanvas2.optionTextIds && optionIds[i]==10) {
				hint = ": "+GameUtils.texts[GameCanvas2.onOffTextIds[BaseCanvas.isSoundEnabled()?0:1]];
			} else
				hint = "";			
			
			GameUtils.drawText(GameUtils.texts[optionIds[i]] + hint, g, itemWidth, startX + itemWidth / 2,
			        startY + i * rowStep + itemHeight / 2, 3);
		}
	}

	public static final void update() {
		dirty = false;

		if (!active)
			return;

		for (int i = 0; i < itemCount; i++) {
			// While a button is still in animation 0, the backdrop is flagged for redraw and dirty
			// is set; once the animation is done, the selected button loops animation 1 and the
			// others show still frame 3.
			if (!(items[i].isAnimDone()) && items[i].getAnimationId() == 0) {
				if (extraSprites != null)
					for (int j = 0; j < extraSprites.length; j++)
						if (extraSprites[j] != null)
							extraSprites[j].setFlag(256);
				dirty = true;
			} else {
				if (i == selectedIndex)
					items[i].setAnimState(1, -1);
				else
					items[i].setImageIndex(3);
			}
			items[i].advance();
		}

		updatePointer();

		// Selection wraps at both ends, e.g. up from 0 with four items goes to 3; fire or a
		// pending pointer action dispatches on GameCanvas2.currentState, and a state not listed
		// dispatches nothing but still resets keys.
		for (int i = 0; i < itemCount; i++) {
			if (GameCanvas2.isUpHeld()) {
                selectedIndex = (selectedIndex == 0) ? itemCount - 1 : selectedIndex - 1;
				GameCanvas2.resetKeys();
			} else if (GameCanvas2.isDownHeld()) {
                selectedIndex = (selectedIndex == itemCount - 1) ? 0 : selectedIndex + 1;
				GameCanvas2.resetKeys();			
			} else if (GameCanvas2.isFireHeld() || actionPending) {
                actionPending = false;

				switch (GameCanvas2.currentState) {
				case 1:
					GameCanvas2.onLanguageAction();
					break;
				case 2:
					GameCanvas2.onSoundAction();
					break;
				case 4:
					GameCanvas2.onMainMenuAction();
					break;
				case 6:
					GameCanvas2.onOptionsAction();
					break;
				case 8:
					GameCanvas2.onPauseMenuAction();
					break;
				case 13:
					GameCanvas2.onExitAction();
					break;
				}
				GameCanvas2.resetKeys();
			}
		}

		// Asks for an overlay refresh while the backdrop sprite still has its redraw flag set.
		if (extraSprites != null && extraSprites[0] != null && extraSprites[0].hasFlag(256))
			GameCanvas2.refreshOverlay();
	}

	/**
	 * Hovering over a button selects it, and releasing inside it also queues its action for the
	 * key check in update; where regions overlap, the later button wins.
	 */
	public static final void updatePointer() {
		for (int i = 0; i < itemCount; i++) {
			if (GameCanvas2
					.pointerInside(startX, startY + i * rowStep, itemWidth, itemHeight))
                selectedIndex = i;
			if (GameCanvas2.pointerReleasedIn(startX, startY
					+ i * rowStep, itemWidth, itemHeight)) {
				actionPending = true;
				GameCanvas2.resetPointer();
			}
		}
	}
}
