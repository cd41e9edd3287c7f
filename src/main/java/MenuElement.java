/*
 * Holds one animated menu element: its start, current and target position, a per-axis step point,
 * timing counters, size and tint, and draws itself for two ids. One constructor and reset set it
 * up as a moving item, while the size constructor sets width and height and starts counter at the
 * width. Type 4 marks the element full screen, and type 1 precomputes a step point short of the
 * target on the side it starts from.
 */
import javax.microedition.lcdui.Graphics;

public class MenuElement implements Drawable {

    public int id;
    public int type;
    public int duration;
    public int startX;
    public int startY;
    public int currentX;
    public int currentY;
    public int targetX;
    public int targetY;
    public int phase;
    public int tick;
    public int tintColor;
    public int alignment;
    public int speed;
    public int width;
    public int height;
    public int counter;
    public int stepX;
    public int stepY;
    public int frames;
    public boolean fullScreen;

    public void render(Graphics g, int offsetX, int offsetY, Screen ownerScreen) {
        // As a menu element (see Menu): id 3 fills the screen with the fade colour held in
        // counter, id 0 draws image strip alignment at the given point.
        if (this.id == 3) {
            g.setColor(this.counter);
            g.fillRect(0, 0, Device.getWidth(), Device.getHeight());
        } else if (this.id == 0) {
            Device.getStrip(this.alignment).drawCurrent(g, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Delegates to reset so that building a new element and reusing one through reset set every
     * field the same way.
     */
    public MenuElement(int id, int type, int duration, int tintColor, int startX, int startY, int targetX, int targetY, int alignment, int speed) {
        reset(id, type, duration, tintColor, startX, startY, targetX, targetY, alignment, speed);
    }

    /**
     * Leaves every field at the Java default of zero or false.
     */
    public MenuElement() {
    }

    /**
     * Sets only position, size, timing and flags; tintColor, alignment, stepX, stepY and frames
     * keep their earlier values, which are zero on a new object.
     */
    public MenuElement(int id, int type, int duration, int width, int height, int speed) {
        this.id = id;
        this.type = type;
        this.speed = speed;
        this.startX = 0;
        this.currentX = this.startX;
        this.startY = 0;
        this.currentY = this.startY;
        this.targetX = 0;
        this.targetY = 0;
        this.phase = 0;
        this.tick = 0;
        this.width = width;
        this.counter = this.width;
        this.height = height;
        this.duration = duration;
        // fullScreen is true only for type 4, the same rule reset applies.
        if (this.type != 4) {
            this.fullScreen = false;
        } else {
            this.fullScreen = true;
        }
    }

    final void reset(int id, int type, int duration, int tintColor, int startX, int startY, int targetX, int targetY, int alignment, int speed) {
        this.id = id;
        this.type = type;
        this.speed = speed;
        this.startX = startX;
        this.currentX = this.startX;
        this.startY = startY;
        this.currentY = this.startY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.phase = 0;
        this.tick = 0;
        // Size, counter and frames are zeroed so values from an earlier use of the element do not
        // carry over.
        this.width = 0;
        this.height = 0;
        this.counter = 0;
        this.frames = 0;
        this.tintColor = tintColor;
        this.alignment = alignment;
        this.duration = duration;
        if (this.type != 4) {
            this.fullScreen = false;
        } else {
            this.fullScreen = true;
        }
        // For example, with screen height 320 the increment is 16; startX 100 and targetX 40 give
        // stepX 56, startX 0 and targetX 40 give stepX 24, and equal values give stepX 40.
        if (this.type == 1) {
            int incrementValue;
            // Integer division, so screens under 20 pixels high give 0 and the step point equals
            // the target.
            incrementValue = Device.getHeight() / 20;
            if (this.currentX != this.targetX) {
                if (this.currentX > this.targetX) {
                    this.stepX = this.targetX +  incrementValue;
                } else {
                    this.stepX = this.targetX - incrementValue;
                }
            } else {
                this.stepX = this.targetX;
            }
            if (this.currentY != this.targetY) {
                if (this.currentY > this.targetY) {
                    this.stepY = this.targetY + incrementValue;
                } else {
                    this.stepY = this.targetY - incrementValue;
                }
            } else {
                this.stepY = this.targetY;
            }
        } else {
            // Types other than 1 get no step point.
            this.stepX = 0;
            this.stepY = 0;
        }
    }
}
