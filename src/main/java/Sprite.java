/*
 * A drawable object whose type, taken in the constructor from the first parameter, decides what it
 * shows. It can draw animated or still frames from one of three sprite sheets, a text popup, a
 * shared or per-sprite image, a line of text or a filled rectangle. Flag 256 marks a pending draw:
 * render skips sprites without it or with flag 64, and clears it after drawing images, rectangles
 * and sheet frames. moveStep, updateBounds and the constructor set the flag again. posX/posY hold
 * the target position, and moveStep slides drawX/drawY toward it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/////////////////////////////////////////////////////////////////////////////
// Sprite: имеет тип и ссылку на sheet, по которой рисуются кадры.
/////////////////////////////////////////////////////////////////////////////
public class Sprite extends BaseSprite {

	public static final int palette[] = { 0xf6ff00, 0xff0000, 0xff00ff, 0x00ff00, 0x0000ff };
	public int						type			= 0;
	public int						serial			= 0;
	/**
	 * When non-negative, these are passed to the sheet's setFirstFrame/setLastFrame before each
	 * sheet draw.
	 */
	public int						firstFrame		= -1;
	public int						lastFrame		= -1;
	public int						direction		= 0;
	public int						groupId			= -1;
	public int						slotId			= -1;
	public int						speed			= 1;

	public SpriteSheet				tileset;
	public Image					image;
	public static Image				sharedImage;

	public Vector					children		= null;
	public int						elapsed			= 0;
	public int						maxHits			= 10;
	public boolean					hidden			= false;

	public int						currentFrame	= -1;
	private int						imageIndex		= -1;
	private int						animState		= 0;
	private int						flags			= 0;
	private int						color			= 0;
	private int						rectWidth		= 0;
	private int						rectHeight		= 0;
	public int						drawX			= 0;
	public int						drawY			= 0;
	/**
	 * Incremented on every construction, so each sprite gets a distinct serial.
	 */
	private static int				instanceCount	= 0;
	public int						textHeight		= 0;
	public int						textWidth		= 0;
	public int						textIndex		= 0;
	public int						textAlign		= 0;
	public int						fontStyle		= 0;
	public String					text			= "";
	public int						counter			= 0;

	/**
	 * render resets the clip to this rectangle before every draw, 320 by 240 by default.
	 */
	private int						clipLeft		= 0;
	private int						clipTop			= 0;
	private int						clipWidth		= 320;
	private int						clipHeight		= 240;
	/**
	 * Scratch array reused by updateBounds on each call.
	 */
	int[]							bounds			= new int[4];

	/**
	 * @param args
	 *            params of sprite ( type, param1, param2, ...)
	 */
	public Sprite(short[] args) {
		// args[1] and args[2] are the position; further entries depend on type: 3 reads a frame
		// index, 4 popup width, height and text index, 5 and 103 an image argument, 6 alignment,
		// font and text index, 100 rectangle width and height.
		type = args[0];
		serial = instanceCount++;

		posX = args[1];
		posY = args[2];

		drawX = posX;
		drawY = posY;
		tileset = null;
		currentFrame = -1;
		imageIndex = -1;

		// -1 counts as stopped for isIdle; sheet-backed types keep it, because setAnimState below
		// passes -1 back in.
		animState = -1;

		switch (type) {
			case 1:
				Game.loadSheet(1);
				tileset = Game.sheets[1];
				break;

			case 2:
				Game.loadSheet(0);
				tileset = Game.sheets[0];
				break;

			case 3:
				Game.loadSheet(2);
				tileset = Game.sheets[2];
				setImageIndex(args[3]);
				break;

			case 4:
				textWidth = args[3];
				textHeight = args[4];
				textIndex = args[5];
				String text = "";
				if (textIndex != -1) {
					text = GameUtils.getText(textIndex);
				}
				GameUtils.showPopup(text, textWidth, textHeight, posX, posY);
				break;

			case 5:
				// All type-5 sprites share the first image loaded, so later args[3] values are
				// ignored once it exists.
				if (sharedImage == null) {
					image = GameUtils.loadImage("/3", args[3]);
					sharedImage = image;
				} else
					image = sharedImage;
                setFlag(256);
				break;

			case 6:
				textAlign = args[3];
				fontStyle = args[4];
				textIndex = args[5];
				break;
			case 100:
				rectWidth = args[3];
				rectHeight = args[4];
				color = 0x000000;
				speed = 4;
				break;
			case 103:
				image = GameUtils.loadImage("/3", args[3]);
				setFlag(256);
				break;
		}
		if (tileset != null) {// init tileset by id
            setSheet(tileset);
            setAnimState(currentFrame, animState);
		}

        setFlag(256);
	}

	public void setTarget(int targetX, int targetY) {
		posX = targetX;
		drawX = posX;
		posY = targetY;
		drawY = posY;
	}


	public void drawAt(Graphics g, int x, int y) {
		if (getSheet() != null && getAnimationId() >= 0) // if there is a tileset
		// paint frame
		{
			int oldPosX = posX;
			int oldPosY = posY;
			posX = x;
			posY = y;
			renderSprite();
			posX = oldPosX;
			posY = oldPosY;
		} else if (imageIndex >= 0)
			tileset.drawFrame(g, imageIndex, x, y, flags);
	}


	public void render(Graphics g, int offsetX, int offsetY) {
		if (hasFlag(64) || !hasFlag(256)) // there is nothin to draw
			return;

		int realX = posX;
		int realY = posY;

		// A sprite still sliding toward its target draws at its current step rather than at the
		// target.
		if (drawX != posX)
			realX = drawX;
		if (drawY != posY)
			realY = drawY;

		switch (type) {
			default:
				// set clip to "full screen"
				g.setClip(clipLeft, clipTop, clipWidth, clipHeight);

				switch (type) {
					case 4:
						GameUtils.setFontIndex(0);
						if (GameUtils.updatePopup()) {
							String text = "";
							if (textIndex != -1) {
								text = GameUtils.getText(textIndex);
							} else
								text = this.text;
							GameUtils.drawPopupIcon(text, g, null, 0);
						}
						break;
					// Images draw at posX/posY and ignore the render offsets.
					case 5:
					case 103:
						if (image != null)
							g.drawImage(image, posX, posY, 0);
						clearFlag(256);
						return;
					// Text draws at drawX/drawY without offsets and keeps flag 256, so it is
					// redrawn on every render call.
					case 6:
						if (textIndex >= 0)
							text = GameUtils.getText(textIndex);
						GameUtils.setFontIndex(fontStyle);
						GameUtils.drawText(text, g, 320, drawX, drawY, textAlign);
						return;
					case 100:
						GameUtils.setClipRect(g, realX + offsetX, realY + offsetY, rectWidth, rectHeight);
						g.setColor(color);
						g.fillRect(realX + offsetX, realY + offsetY, rectWidth, rectHeight);
						clearFlag(256);
						return;
					default:
						SpriteSheet sbs = getSheet();
						if (sbs == null)
							return;
						if (firstFrame >= 0)
							sbs.setFirstFrame(firstFrame);
						if (lastFrame >= 0)
							sbs.setLastFrame(lastFrame);
						drawAt(g, realX + offsetX, realY + offsetY);
						clearFlag(256);
				}
		}
	}


	/**
	 * Type 100 slides by speed pixels (4 by default) per call; sheet sprites refresh their bounds
	 * on each call unless flag 0x10 is set.
	 */
	public void advance() {
		switch (type) {

			case 100:
				moveStep(speed);
				break;
		}

		if ((flags & 0x10) == 0 && tileset != null)  {
            updateBounds();
        }
	}


	/**
	 * Steps the animation, writes the frame's screen bounds into the scratch array, hands them to
	 * Game.applyBounds and marks the sprite for redraw; without a sheet or with an animation id
	 * below 0 it does nothing.
	 */
	public void updateBounds() {
		if (getSheet() != null && getAnimationId() >= 0) {
			updateSprite();
			bounds[0] = bounds[1] = bounds[2] = bounds[3] = 0;
			tileset.getAnimationBounds(bounds, getAnimationId(), getAnimationFrame(), posX, posY, flags);
			Game.applyBounds(bounds);
            setFlag(256);
		}

	}


	public boolean isIdle() {
		return (getAnimationId() < 0 || isAnimDone() || animState == -1); // -1 - stop
	}


	public void setAnimState(int anim, int loops) {
		this.animState = loops;
		super.resetTo(anim, loops);
	}


	/**
	 * Choosing a still frame cancels any running animation, because drawAt takes the animation
	 * path whenever the animation id is non-negative.
	 */
	public void setImageIndex(int newImageIndex) {
		imageIndex = newImageIndex;

		// if anim in progress - drop current frame
		if (getSheet() != null)
            setAnimation(-1);
	}


	public void setFlag(int flag) {
		flags |= flag;
	}


	public void clearFlag(int flag) {
		flags &= ~flag;
	}


	public boolean hasFlag(int flag) {
		return ((flags & flag) != 0);
	}


	public void setColor(int newColor) {
		color = newColor;
	}


	/**
	 * Direction 0 decreases drawY, 1 increases it, 2 decreases drawX and 3 increases it, each
	 * clamped at the target while the other axis snaps to it, e.g. drawY 20, posY 10 and speed 4
	 * in direction 0 give 16, 12, then 10; a sprite already at its target is left unflagged.
	 */
	public void moveStep(int speed) {
		if (posX == drawX && posY == drawY)
			return;

		switch (direction) {
			case 0:
				drawY -= speed;
				if (drawY < posY)
					drawY = posY;
				drawX = posX;
				break;

			case 1:
				drawY += speed;
				if (drawY > posY)
					drawY = posY;
				drawX = posX;
				break;

			case 2:
				drawX -= speed;
				if (drawX < posX)
					drawX = posX;
				drawY = posY;
				break;

			case 3:
				drawX += speed;
				if (drawX > posX)
					drawX = posX;
				drawY = posY;
				break;

		}

        setFlag(256);
	}


	/**
	 * Returns a new array, which stays all zeros when neither an animation nor a frame index is
	 * set.
	 */
	public int[] getBounds() {
		int[] bnds = new int[4];

		if (getAnimationId() >= 0) {
			tileset.getAnimationBounds(bnds, getAnimationId(), getAnimationFrame(), posX, posY, flags);
		} else if (imageIndex >= 0)
			tileset.getFrameBounds(bnds, imageIndex, posX, posY, flags);

		return bnds;
	}

}
