import javax.microedition.lcdui.Graphics;

public class Mover extends BaseSprite {

    // --- Движение ---
    protected boolean first;
    protected int velX, velY;      // скорость
    protected int accelX, accelY;  // ускорение

    protected int cursor;

    protected boolean animate;

    protected int    anim;
    // --- Жизненный цикл ---
    protected long   lifetime;    // оставшееся время жизни, мс
    protected boolean alive;      // флаг жизни
    protected int distX, distY;
    protected int targetX, targetY;
    protected Timer timer = new Timer();
    protected int flags;
    protected int[] bounds = new int[4];
    protected int[] prevCodes = new int[4];
    protected int frame;



    public Mover() {
        super();
        reset();
    }


    public void reset() {
        super.resetSprite();
        timer.reset();
        first=false;
        animate=false;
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

        anim=-1;
        lifetime=0;
        alive = true;
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;

        prevCodes[0] = 0;
        prevCodes[1] = 0;
        prevCodes[2] = 0;
        prevCodes[3] = 0;

        frame=-1;
    }

    public boolean getRunning() {
        return first;
    }

    public void setRunning(boolean first) {
        this.first = first;
    }
    public boolean getDone() {
        return animate;
    }

    public void setDone(boolean animate) {
        this.animate = animate;
    }
    public void setCursor(int trigger) {
        this.cursor = trigger;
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

    public int[] getOutBounds(){
        if (bounds[2]==0)
        {
            computeBounds();
        }
        return bounds;
    }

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
        prevCodes[0] = bounds[0];
        prevCodes[1] = bounds[1];
        prevCodes[2] = bounds[2];
        prevCodes[3] = bounds[3];
        bounds[2]-= bounds[0];
        bounds[3]-= bounds[1];
    }


    public int[] getPrevBounds(){
        if (prevCodes[2]==0)
        {
            getOutBounds();
        }
        return prevCodes;
    }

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
    @Override
    public void renderSprite() {
        SpriteSheet sheet = getSheet();
        sheet.setPalette(anim);
        if (frame<0) {
            super.renderSprite();

        }else{
            sheet.drawFrame(BaseCanvas.screenGraphics,frame,posX,posY,0);
        }
        sheet.setPalette(-1);
    }
    public void setAnim(int anim){
        this.anim=anim;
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
    public void resetTo(int destX, int destY){
        prevCodes[2] = 0;
        bounds[2] = 0;
        frame = -1;

        super.resetTo(destX, destY);
    }
    public void setFrame(int frame){
        this.setAnimation(-1);
        this.frame=frame;
    }
}
