/*
 * A sprite that moves each tick by velocity and acceleration and can stop exactly at a target,
 * with a lifetime countdown, a palette override, and either animation or a fixed frame.
 * advance(dt) is the per-tick step: it counts down lifetime, integrates motion, clamps at the
 * target, sets direction flags, updates the sprite and recomputes bounds. setTarget records the
 * distance from the current position, so the position must be set first, and clamping only happens
 * when velocity points the same way as that distance.
 */
import javax.microedition.lcdui.Graphics;

public class Mover extends BaseSprite {

    // --- Движение ---
    protected boolean running;
    /**
     * Both are in pixels per advance call, independent of dt.
     */
    protected int velX, velY;      // скорость
    protected int accelX, accelY;  // ускорение

    protected int cursor;

    protected boolean done;

    protected int    palette;
    // --- Жизненный цикл ---
    protected long   lifetime;    // оставшееся время жизни, мс
    protected boolean alive;      // флаг жизни
    /**
     * Signed distance to the target recorded by setTarget; a nonzero value turns on clamping for
     * that axis and is cleared on arrival.
     */
    protected int distX, distY;
    protected int targetX, targetY;
    protected Timer timer = new Timer();
    /**
     * Rebuilt on every advance call.
     */
    protected int flags;
    /**
     * After computeBounds, bounds holds [x, y, width, height] and prevBounds holds the same box as
     * [left, top, right, bottom]; a width or right of 0 marks either one stale.
     */
    protected int[] bounds = new int[4];
    protected int[] prevBounds = new int[4];
    /**
     * -1 draws the current animation; 0 or more draws that fixed sheet frame.
     */
    protected int frame;



    public Mover() {
        super();
        reset();
    }


    public void reset() {
        super.resetSprite();
        timer.reset();
        running=false;
        done=false;
        velX=0;
        velY=0;
        accelX=0;
        accelY=0;
        distX=0;
        distY=0;
        targetX=0;
        targetY=0;
        flags = 0;

        cursor=0;

        palette=-1;
        lifetime=0;
        alive = true;
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;

        prevBounds[0] = 0;
        prevBounds[1] = 0;
        prevBounds[2] = 0;
        prevBounds[3] = 0;

        frame=-1;
    }

    public boolean getRunning() {
        return running;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }
    public boolean getDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }
    public int getCursor() {
        return cursor;
    }
    public void clearVelocity() {
        velX = 0;
        velY = 0;
        accelX = 0;
        accelY = 0;
        flags = 0;
        distX = 0;
        distY = 0;
    }

    /**
     * Computed lazily when the width is 0, so an empty box is recomputed on each call.
     */
    public int[] getOutBounds(){
        if (bounds[2]==0)
        {
            computeBounds();
        }
        return bounds;
    }

    /**
     * A hidden animated sprite gets an all-zero box, while a fixed frame is measured even when
     * hidden. A frame spanning left 10, top 20, right 40, bottom 50 gives prevBounds [10, 20, 40,
     * 50] and bounds [10, 20, 30, 30].
     */
    private void computeBounds()
    {
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
        SpriteSheet sheet = getSheet();
        if (sheet != null){
            if (frame<0 && !isHidden()){
                sheet.getAnimationBounds(bounds, getAnimationId(), getAnimationFrame(), posX, posY, 0);
            } else if (frame>=0){
                sheet.getFrameBounds(bounds, frame, posX, posY, 0);
            }
        }
        prevBounds[0] = bounds[0];
        prevBounds[1] = bounds[1];
        prevBounds[2] = bounds[2];
        prevBounds[3] = bounds[3];
        bounds[2]-= bounds[0];
        bounds[3]-= bounds[1];
    }


    public int[] getPrevBounds(){
        if (prevBounds[2]==0)
        {
            getOutBounds();
        }
        return prevBounds;
    }

    /**
     * dt only shortens lifetime; a lifetime of 0 never expires. If posX is 0, the target is 10 and
     * velX is 4, calls give 4, 8 and then 12, which is clamped to 10 with the motion on that axis
     * zeroed.
     */
    public void advance(long dt) {

        if (lifetime>0) {
            lifetime-=dt;
            if (lifetime<=0) {
                alive=false;
            }
        }

        // --- Ускорение ---
        velX+=accelX;
        velY+=accelY;

        // --- Обновление позиции ---
        posX+=velX;
        posY+=velY;
        // флаги направления: 16 вправо, 8 влево, 4 вниз, 2 вверх
        flags =0;
        if (velX>0) {
            // Clamping only applies when distX has the same sign as the velocity, so a sprite
            // moving away from its target keeps going.
            if (distX>0 && posX>=targetX) {
                posX =targetX;
                velX=0;
                accelX=0;
                distX =0;
            } else{
                flags |= 16;
            }
        } else if (velX<0) {
            if (distX<0 && posX<=targetX) {
                posX =targetX;
                velX=0;
                accelX=0;
                distX =0;
            } else{
                flags |= 8;
            }
        }
        if (velY>0) {
            if (distY>0 && posY>=targetY) {
                posY =targetY;
                velY=0;
                accelY=0;
                distY =0;
            }else{
                flags |= 4;
            }
        } else if (velY<0) {
            if (distY<0 && posY<=targetY) {
                posY =targetY;
                velY=0;
                accelY=0;
                distY =0;
            }else{
                flags |= 2;
            }
        }
        // Bounds are taken after the sprite update so they match the new animation frame.
        updateSprite();
        computeBounds();
    }

    public void render(Graphics g){
        renderSprite();
    }
    public void setTarget( int destX, int destY){
        this.targetX=destX;
        this.targetY=destY;
        distX =destX - posX;
        distY =destY - posY;
    }
    public boolean isMovingX(){
        return distX!=0;
    }
    public boolean isMovingY(){
        return distY!=0;
    }
    /**
     * The palette is applied only for this draw and reset to -1 afterwards, so other users of the
     * same sheet are not affected; the sheet must be non-null.
     */
    @Override
    public void renderSprite() {
        SpriteSheet sheet = getSheet();
        sheet.setPalette(palette);
        if (frame<0) {
            super.renderSprite();

        }else{
            sheet.drawFrame(BaseCanvas.screenGraphics,frame,posX,posY,0);
        }
        sheet.setPalette(-1);
    }
    public void setPalette(int palette){
        this.palette=palette;
    }
    public void setLifetime(long lifetime){
        this.lifetime=lifetime;
    }
    public void setActive(boolean active){
        this.alive=active;
    }
    public boolean getActive(){
        return alive;
    }
    @Override
    public void resetTo(int anim, int loops){
        prevBounds[2] = 0;
        bounds[2] = 0;
        frame = -1;

        super.resetTo(anim, loops);
    }
    /**
     * Stops the animation, then pins the given sheet frame.
     */
    public void setFrame(int frame){
        this.setAnimation(-1);
        this.frame=frame;
    }
}
