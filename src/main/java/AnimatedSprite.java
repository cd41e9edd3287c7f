/*
 * Moves a strip image in a straight line from a start point to an end point over a set duration,
 * and draws it at the current position either once or as a horizontal row of copies. update reads
 * the Device clock to set the position, and reverse swaps the end points so the next run goes back
 * the way it came.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite implements Drawable {
    int  imageIndex;
    int  x;
    int  y;
    int  startX;
    int  startY;
    int  endX;
    int  endY;
    long duration;
    int  width;
    int  count;
    
    public final void setCount(int newCount) {
        count = newCount;
    }
    
    /**
     * The width field is passed to drawFrame as the frame number.
     */
    public final void draw(Graphics g) {
        Device.getStrip(imageIndex).drawFrame(g,x ,y , width,Graphics.LEFT|Graphics.TOP);
    }
    /**
     * Draws count copies side by side, each one strip frame width further right; while count is
     * still 0, as after construction, nothing is drawn.
     */
    public final void drawRepeated(Graphics g) {
        for (int i = 0;i<count;i++)
            Device.getStrip(imageIndex).drawFrame(g,x+i*Device.getStrip(imageIndex).getFrameWidth(),y , width,Graphics.LEFT|Graphics.TOP);
    }
    
    /**
     * currentTime is subtracted from the Device clock to give the elapsed time, which scales the
     * distance linearly, multiplying before dividing: start 0, end 100, duration 1000 and elapsed
     * 250 give 25. Once elapsed passes duration the sprite is pinned to the end point.
     */
    public final void update(long currentTime) {
        int newX = startX + (endX-startX)*(int)(Device.getTime(1)-currentTime)/(int)duration;
        int newY = startY + (endY-startY)*(int)(Device.getTime(1)-currentTime)/(int)duration;
        this.x = newX;
        this.y = newY;
        if ((Device.getTime(1)-currentTime > duration)) {
            this.x = endX;
            this.y = endY;
        }
    }
    
    /**
     * Only the end points swap; x and y keep their values until the next update.
     */
    public final void reverse() {
        int tempStartX = startX;
        int tempStartY = startY;
        this.startX = endX;
        this.startY = endY;
        this.endX   = tempStartX;
        this.endY   = tempStartY;
    }
    
    public AnimatedSprite() {} 
    public AnimatedSprite(int newStartX,int newStartY,int newEndX,int newEndY, long newDuration, int spriteIndex, int newWidth) {
        this.x = newStartX;
        this.y = newStartY;
        startX = newStartX;
        startY = newStartY;
        this.endX = newEndX;
        this.endY = newEndY;
        this.duration = newDuration;
        this.imageIndex = spriteIndex;
        this.width = newWidth;
    }
}
