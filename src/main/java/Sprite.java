/*
 * Implements one animated screen element whose behaviour is fixed at construction by two codes:
 * style sets placement and movement, and mode sets the animation and how it is drawn. The
 * constructor builds any per-mode geometry once (cell grids, colour tables, bars, segments,
 * rectangles) and sizes it to the screen reported by Device. update advances timers against
 * Device.currentTime and moves the sprite, and paint draws only from the state update leaves
 * behind. handleEvent and setInterval let outside code step frames, start fades or change timing,
 * and some modes also drive an Animation effect held in effect.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite implements Drawable {
    public int type;
    public int style;
    public int mode;
    public int x, y;
    public int baseX;
    public int baseY;
    public int anchor;
    public int frame;
    public int arg;  // Sprite-specific argument.
    /**
     * Step period in milliseconds for most modes; mode 8 stores one nineteenth of the value it is
     * given, and modes 3, 4, 5, 11 and 12 take it from arg instead of the interval parameter.
     */
    public long interval;
    public long lastTime;
    /**
     * Most modes store the time of their last step here, despite the name, and step again once
     * more than interval has passed; mode 8 stores a future time to wait for, and mode 14 uses -1
     * to mean no fade is running.
     */
    public long nextTime;
    /**
     * Only style 2 clears this: it is false while the sprite waits between passes across the
     * screen.
     */
    public boolean active;
    public boolean forward;
    /**
     * Direction of the frame ping-pong in modes 4 and 5.
     */
    public boolean ascending;
    /**
     * Swing direction for style 3: true means x is decreasing.
     */
    public boolean descending;
    public int amplitude;
    public int speed;
    /**
     * Cell rectangles of the mode 7 grid; entry i pairs with entry i of cellFrames.
     */
    Rect[] cells;
    /**
     * Holds one Integer frame index per cell, rerolled as a whole by update in mode 7.
     */
    Vector cellFrames = new Vector();
    public int cellCount;
    public int spriteId;
    /**
     * Optional overlay animation; update resets it on every call and setInterval copies a new
     * interval into it.
     */
    Animation effect;

    // Crowd
    public int sheet;
    /**
     * Fill colour painted in mode 14; it starts equal to sheet and is blended during a fade.
     */
    public int glow;

    // Lighting
    public boolean blink;
    /**
     * Bars of mode 12, those above the centre gap first and then those below; only y and height
     * are set on each.
     */
    Rect[] bars;
    public int barCount;

    // Candy
    public int rowHeight;
    public int[] rowColors;
    /**
     * How many rows the mode 8 colour table is pushed down, moving between 0 and 12.
     */
    public int pulse;
    public boolean pulseUp;

    // Grid
    public int height;
    /**
     * Overlay frame for each mode 9 grid cell in row-major order; -1 means draw no overlay.
     */
    public int[] states;
    public int stateCount;

    // VHS
    public int color;
    public boolean toggled;
    /**
     * Start time of the current colour fade in mode 10.
     */
    public long toggleTime;
    Marker[] markers;
    public int markerCount;
    /**
     * Horizontal offset shared by the mode 10 band tiles, which subtract it, and the markers,
     * which add it, so the two layers move in opposite directions.
     */
    public int shift;
    public boolean shiftUp;
    public long shiftTime;
    public long shiftInterval;
    /**
     * Number of strip 44 tiles needed to cover the screen width.
     */
    public int copies;

    // Logo
    Segment[] segments;
    public int segmentCount;
    Rect[] rects;
    public int rectCount;

    // Fill Screen
    public int stripeHeight;
    public int[] stripeColors;

    /**
     * Position at which paint draws one strip 45 frame in mode 10.
     */
    static class Marker {
        public int x, y;
    }

    /**
     * One tile of the mode 11 row: the strip to draw and its top-left corner.
     */
    static class Segment {
        public int imageId;
        public int x, y;
    }

    public Sprite() {}

    /**
     * With -1 a running mode 14 fade stops at its next update, and modes that compare currentTime
     * minus nextTime with interval will step on their next update.
     */
    public final void resetTimer() {
        nextTime = -1;
    }

    /**
     * arg, amp and interval mean different things per mode: for example mode 10 takes its band row
     * from arg and its shift step time from amp, and mode 13 takes two colours from arg and
     * interval and its total height from amp.
     */
    public Sprite(MidiFile scene, int type, int mode, int style, int arg, int amp, int interval, int speed, int startX, int startY) {
        // scene is set before the mode switch because the mode 2 branch calls recordNoteTimes on
        // it.
        this.scene = scene;
        this.effect = null;

        this.type = type;
        this.mode = mode;
        if (this.mode == 2) {
            this.mode = 0;
        }
        this.style = style;
        this.frame = 0;
        this.lastTime = 0;
        this.active = true;
        this.forward = true;
        this.ascending = true;
        // Only modes 2 and 14 store arg again below; handleEvent compares it with the event
        // argument for those modes.
        this.arg = 0;

        this.cells = null;
        this.rowColors = null;
        this.states = null;
        this.markers = null;
        this.segments = null;
        this.stripeColors = null;

        // Position sprite according to style.
        switch (this.style) {
        case 0:
            // Centered on the screen.
            this.x = Device.getWidth() / 2;
            this.y = Device.getHeight() / 2;
            this.anchor = Graphics.VCENTER | Graphics.HCENTER;
            break;

        case 2:
            // Runs in and out of the screen.
            this.anchor = 0;
            this.y = 0;
            this.x = 0;
            // Starting the wait timer now makes the first pass begin about three seconds after
            // construction.
            this.lastTime = Device.currentTime();
            this.active = false;
            break;

        case 3:
            // Swings around its start position.
            this.x = startX;
            // Centre of the swing; update moves x to both sides of it.
            this.baseX = startX;
            this.y = startY;
            this.anchor = Graphics.VCENTER | Graphics.HCENTER;
            this.descending = true;
            this.amplitude = amp;
            this.speed = speed;
            break;

        default:
            this.x = 0;
            this.y = 0;
            this.anchor = Graphics.TOP | Graphics.LEFT;
            break;
        }

        // Initalize sprite according to function.
        switch (this.mode) {
        case 2:
            this.scene.recordNoteTimes(arg);
            this.arg = arg;
            break;

        case 3:
        case 4:
            this.interval = arg;
            this.nextTime = Device.currentTime();
            break;

        case 5:
            this.interval = arg;
            this.nextTime = Device.currentTime();

            // The rectangle is one frame of the type strip, centred on x and y.
            Rect bounds = new Rect(this.x - (Device.getStrip(this.type).getFrameWidth() / 2), this.y - (Device.getStrip(this.type).getFrameHeight() / 2), Device.getStrip(this.type).getFrameWidth(), Device.getStrip(this.type).getFrameHeight());
            this.effect = new Animation((byte) 1, bounds, 1, 1, this.interval, 0, 0, null, 0, (byte) 0);
            break;

        case 7:
            // TV
            {
            // amp is taken as the vertical centre of a block six frames of the type strip tall, so
            // y is moved up by half the block.
            this.y = amp;
            this.interval = interval;
            int blockHeight = Device.getStrip(this.type).getFrameHeight() * 6;
            this.y -= blockHeight / 2;
            this.spriteId = arg;

            // Create cells across and down.
            int w = Device.getStrip(spriteId).getFrameWidth();
            int h = Device.getStrip(spriteId).getFrameHeight();
            // Cells are spaced a quarter frame apart; with w = 16, cellWidth is 20 and columns
            // start at x = -8, so a 176-pixel screen holds 10 columns, the last at x = 172.
            int cellWidth = w + (w / 4);
            int xStart = -(w / 2);
            int yStart = this.y;
            int yEnd = this.y + blockHeight;

            // Count the cells.
            int columns = 0;
            int rows = 0;
            // The counting loops must step exactly like the filling loops below, or index would
            // run past the end of cells.
            for (int x = xStart; x < Device.getWidth(); x += cellWidth) {
                ++columns;
            }
            for (int y = yStart; y < yEnd; y += h + (w / 4)) {
                ++rows;
            }

            this.cells = new Rect[columns * rows];
            this.cellCount = columns * rows;

            int index = 0;
            for (int y = yStart; y < yEnd; y += h + (w / 4)) {
                for (int x = xStart; x < Device.getWidth(); x += cellWidth) {
                    Rect rect = new Rect();
                    rect.x = x;
                    rect.y = y;
                    rect.width = w;
                    rect.height = h;
                    this.cells[index] = rect;
                    ++index;

                    // Store a random frame ID in the cell.
                    this.cellFrames.addElement(new Integer(Device.randomInRange(0, Device.getStrip(spriteId).getFrameCount() - 1)));
                }
            }

            Rect rect = new Rect(0, 0, w, h);
            // The animation receives the cell rectangles and count, so it works over the same grid
            // that paint draws.
            this.effect = new Animation((byte) 0, rect, 0, 0, this.interval, 0, 0, this.cells, this.cellCount, (byte) 1);
            this.nextTime = Device.currentTime();
            }
            break;

        case 8:
            // Candy
            {
            // Rounds up so that 19 rows fill at least arg pixels; arg = 240 gives 12 plus 1 for
            // the remainder 12, so rows are 13 pixels tall.
            this.rowHeight = (arg / 19) + ((arg % 19 > 0) ? 1 : 0);

            this.rowColors = new int[19];
            // Rows 0 to 5 get the first colour, rows 6 to 10 are blended towards the second colour
            // with step i - 6 in a range of 5, rows 11 to 16 are blended towards the third with
            // step i - 11 in a range of 6, and rows 17 and 18 get the third colour.
            for (int i = 0; i < 19; ++i) {
                if (i < 6) {
                    this.rowColors[i] = 0x000685;
                }
                else if (i < 11) {
                    this.rowColors[i] = Device.blendColor(0x000685, 0xfa0504, 0, i - 6, 5);
                }
                else if (i < 11) {
                    this.rowColors[i] = 0xfa0504;
                }
                else if (i < 17) {
                    this.rowColors[i] = Device.blendColor(0xfa0504, 0xfffb00, 0, i - 11, 6);
                }
                else {
                    this.rowColors[i] = 0xfffb00;
                }
            }

            this.pulse = 0;
            this.pulseUp = true;
            this.interval = (interval / 19);
            // Holds off the first pulse step for 10 seconds after construction.
            this.nextTime = Device.currentTime() + 10000;
            }
            break;

        case 9:
            // Grid
            {
            this.height = arg;
            this.interval = interval;
            this.nextTime = Device.currentTime();

            int sw = Device.getWidth();
            int n = 0;
            // The grid is sized from strip 43 rather than from type; paint walks the same strip
            // with the same loops.
            ImageStrip is = Device.getStrip(43);

            // Counts the cells covering the full width and height rows, so a partly visible last
            // column or row still gets a state slot.
            for (int y = 0; y < this.height; y += is.getFrameHeight()) {
                for (int x = 0; x < sw; x += is.getFrameWidth()) {
                    ++n;
                }
            }
            this.states = new int[n];
            for (int i = 0; i < n; ++i) {
                // Every cell starts with no overlay until update first fills in random states.
                this.states[i] = -1;
            }
            this.stateCount = n;
            }
            break;

        case 10:
            // VHS
            {
            this.baseY = arg;
            this.interval = interval;

            // Count the copies needed to span the screen.
            this.copies = 1;
            if (Device.getWidth() > Device.getStrip(44).getFrameWidth()) {
                this.copies = 0;
                int x = 0;
                while (x < Device.getWidth()) {
                    x += Device.getStrip(44).getFrameWidth();
                    ++(this.copies);
                }
            }

            this.color = 0x2fefff;
            // Holds the first colour toggle off for 10 seconds after construction.
            this.toggleTime = Device.currentTime() + 10000;
            this.toggled = true;

            // Markers start half a frame left of the edge and are 2.5 frames apart; with 20-pixel
            // frames they sit at -10, 40, 90 and 140 on a 176-pixel screen.
            int xStart = -(Device.getStrip(45).getFrameWidth() / 2);
            int xSpace = (Device.getStrip(45).getFrameWidth() * 5) / 2;
            int xEnd = Device.getWidth();

            int markers = 0;
            for (int x = xStart; x < xEnd; x += xSpace) {
                ++markers;
            }
            this.markers = new Marker[markers];
            this.markerCount = markers;

            int index = 0;
            int xCoord = xStart;
            while (xCoord < xEnd) {
                this.markers[index] = new Marker();
                this.markers[index].x = xCoord;
                // Even markers sit just below the top of the tile band, and odd markers sit a
                // third of a marker frame above baseY.
                this.markers[index].y = (index % 2 == 0) ? (this.baseY + 10 + (Device.getStrip(44).getFrameHeight() / 2)) : (this.baseY - (Device.getStrip(45).getFrameHeight() / 3));
                xCoord += xSpace;
                ++index;
            }

            // amp is used as the period of each one-pixel shift step.
            this.shiftInterval = amp;
            this.shift = 0;
            this.shiftUp = true;
            this.shiftTime = Device.currentTime();
            }
            break;

        case 11:
            // Logo
            {
            // Build a vertical offset table for the stripes.
            int stripId[] = {46, 47, 48, 49};
            int offset[]  = {0, 0, 0, 0};

            this.interval = arg;

            offset[2] = 0;
            offset[1] = Device.getStrip(stripId[2]).getFrameHeight() / 2;
            // Lines up the bottoms of strips 46 and 47: with frame heights 30, 40 and 50 for
            // strips 46, 47 and 48, offset[1] is 25 and offset[0] is 25 + 40 - 30 = 35, so both
            // bottoms end at 65.
            offset[0] = offset[1] + Device.getStrip(stripId[1]).getFrameHeight() - Device.getStrip(stripId[0]).getFrameHeight();
            offset[3] = offset[2];

            // Determine the number of segments that are drawable.
            int total = 0;
            int current = 0;
            int x = 0;
            int sw = Device.getWidth();

            // Counts tiles until the running x reaches the screen width, cycling 46, 47, 48, 49 so
            // that the array can be sized before the fill loop repeats the same walk.
            while (x < sw) {
                ++total;
                x += Device.getStrip(stripId[current]).getFrameWidth();
                ++current;
                if (current > 3) {
                    current = 0;
                }
            }

            // Allocate the space and update the segment count.
            this.segments = new Segment[total];
            this.segmentCount = total;

            // Create the segments.
            total = 0;
            current = 0;
            x = 0;

            while (x < sw) {
                this.segments[total] = new Segment();
                this.segments[total].imageId = stripId[current];
                this.segments[total].x = x;
                this.segments[total].y = offset[current];
                x += Device.getStrip(stripId[current]).getFrameWidth();
                ++current;
                ++total;
                if (current > 3) {
                    current = 0;
                }
            }

            // These tables hold rectangles relative to a segment's top-left corner; strip 46 uses
            // 3, strip 47 uses 4, and strips 48 and 49 use 1 each.
            Rect rect1[] = new Rect[3];
            Rect rect2[] = new Rect[4];
            Rect rect3[] = new Rect[1];
            Rect rect4[] = new Rect[1];

            rect1[0] = new Rect(0, 8, 42, 40);
            rect1[1] = new Rect(0, 49, 42, 53);
            rect1[2] = new Rect(43, 14, 50, 78);

            rect2[0] = new Rect(24, 4, 2, 19);
            rect2[1] = new Rect(10, 32, 41, 33);
            rect2[2] = new Rect(53, 26, 26, 16);
            rect2[3] = new Rect(54, 49, 27, 31);

            rect3[0] = new Rect(0, 22, 48, 201);
            rect4[0] = new Rect(0, 22, 25, 201);

            // Count the total number of rectangles.
            total = 0;

            // A row of segments 46, 47, 48, 49, 46 gives 3 + 4 + 1 + 1 + 3 = 12 rectangles; this
            // count must match what the loop below writes.
            for (int i = 0; i < this.segmentCount; ++i) {
                if (this.segments[i].imageId == stripId[0]) {
                    total += 3;
                }
                else if (this.segments[i].imageId == stripId[1]) {
                    total += 4;
                }
                else if (this.segments[i].imageId == stripId[2]) {
                    ++total;
                }
                else if (this.segments[i].imageId == stripId[3]) {
                    ++total;
                }
            }

            this.rectCount = total;
            this.rects = new Rect[rectCount];

            // Add the rectangles to the animation.
            int rectIndex = 0;

            for (int i = 0; i < this.segmentCount; ++i) {
                if (this.segments[i].imageId == stripId[0]) {
                    rects[rectIndex] = new Rect(rect1[0]);
                    rects[rectIndex].x += this.segments[i].x;
                    rects[rectIndex].y += this.segments[i].y;
                    rects[rectIndex + 1] = new Rect(rect1[1]);
                    rects[rectIndex + 1].x += this.segments[i].x;
                    rects[rectIndex + 1].y += this.segments[i].y;
                    rects[rectIndex + 2] = new Rect(rect1[2]);
                    rects[rectIndex + 2].x += this.segments[i].x;
                    rects[rectIndex + 2].y += this.segments[i].y;
                    rectIndex += 3;
                }
                else if (this.segments[i].imageId == stripId[1]) {
                    rects[rectIndex] = new Rect(rect2[0]);
                    rects[rectIndex].x += this.segments[i].x;
                    rects[rectIndex].y += this.segments[i].y;
                    rects[rectIndex + 1] = new Rect(rect2[1]);
                    rects[rectIndex + 1].x += this.segments[i].x;
                    rects[rectIndex + 1].y += this.segments[i].y;
                    rects[rectIndex + 2] = new Rect(rect2[2]);
                    rects[rectIndex + 2].x += this.segments[i].x;
                    rects[rectIndex + 2].y += this.segments[i].y;
                    rects[rectIndex + 3] = new Rect(rect2[3]);
                    rects[rectIndex + 3].x += this.segments[i].x;
                    rects[rectIndex + 3].y += this.segments[i].y;
                    rectIndex += 4;
                }
                else if (this.segments[i].imageId == stripId[2]) {
                    rects[rectIndex] = new Rect(rect3[0]);
                    rects[rectIndex].x += this.segments[i].x;
                    rects[rectIndex].y += this.segments[i].y;
                    ++rectIndex;
                }
                else if (this.segments[i].imageId == stripId[3]) {
                    rects[rectIndex] = new Rect(rect4[0]);
                    rects[rectIndex].x += this.segments[i].x;
                    rects[rectIndex].y += this.segments[i].y;
                    ++rectIndex;
                }
            }

            // The animation's own rectangle is empty because it works over the rects list passed
            // with it.
            Rect rect = new Rect(0, 0, 0, 0);
            this.effect = new Animation((byte) 0, rect, 0, 0, this.interval, 0, 0, this.rects, rectCount, (byte) 0);
            }
            break;

        case 12:
            // Lights
            {
            this.interval = arg;

            // The interval parameter sets the height of the clear gap around the screen centre,
            // plus 10 pixels.
            int offset = interval + 10;
            int top = ((Device.getHeight() / 2) - (offset / 2));
            int bottom = ((Device.getHeight() / 2) + (offset / 2));

            int bars = 0;

            int y = top;
            int height = 1;
            // Bar heights double as they move outward; with top = 135 the bars above have heights
            // 1, 2, 4 up to 128, giving 8 bars, the last spanning y = -120 to 8.
            while (y > 0) {
                ++bars;
                y -= height;
                height *= 2;
            }

            y = bottom;
            height = 1;
            while (y < Device.getHeight()) {
                ++bars;
                y += height;
                height *= 2;
            }

            this.barCount = bars;
            this.bars = new Rect[barCount];

            int index = 0;

            y = top;
            height = 1;
            while (y > 0) {
                this.bars[index] = new Rect();
                // Bars above the gap grow upward, so each is placed ending at the current y.
                this.bars[index].y = y - height;
                this.bars[index].height = height;
                y -= height;
                height *= 2;
                ++index;
            }

            y = bottom;
            height = 1;
            while (y < Device.getHeight()) {
                this.bars[index] = new Rect();
                this.bars[index].y = y;
                this.bars[index].height = height;
                y += height;
                height *= 2;
                ++index;
            }

            // blink sets which bars get which of the two fill colours in paint, and update flips
            // it every interval.
            this.blink = true;
            }
            break;

        case 13:
            // Sleep
            {
            // Rounds up so 20 stripes fill at least amp pixels; amp = 240 gives stripes 12 pixels
            // tall.
            this.stripeHeight = (amp / 20) + ((amp % 20 > 0) ? 1 : 0);

            this.stripeColors = new int[20];
            for (int i = 0; i < 20; ++i) {
                // Passes step i * 5 in a range of 100, so stripe 0 gets the start of the blend
                // between arg and interval and stripe 19 gets step 95.
                this.stripeColors[i] = Device.blendColor(arg, interval, 0, (i * 100) / 20, 100);
            }
            }
            break;

        case 14:
            // Crowd: initialize glow source.
            this.sheet = amp;
            this.glow = amp;

            this.interval = interval;
            this.arg = arg;

            Rect rect = new Rect(Device.screenRect());
            this.effect = new Animation((byte) 1, rect, 8, 8, this.interval, 0, 0, null, 0, (byte) 2);
            // No fade runs until handleEvent receives event 2 with a matching arg.
            this.nextTime = -1;
            break;

        case 15:
            // Talk
            this.dir = arg;
            break;
        }
    }

    /**
     * Resets the effect, advances the mode's timers and frames, then applies the style's movement;
     * an inactive style 2 sprite returns early while it waits.
     */
    public final void update() {
        if (this.effect != null) {
            this.effect.reset();
        }

        switch (this.mode) {
        case 3:
            // Loop through the frames.
            if ((Device.currentTime() - this.nextTime) > this.interval) {
                ++(this.frame);
                if (this.frame >= Device.getStrip(this.type).getFrameCount()) {
                    this.frame = 0;
                }
                this.nextTime = Device.currentTime();
            }
            break;

        case 4:
        case 5:
            // Run the frames forward and back.
            if ((Device.currentTime() - this.nextTime) > this.interval) {
                if (this.ascending) {
                    ++(this.frame);
                    if (this.frame >= Device.getStrip(this.type).getFrameCount()) {
                        this.frame = Device.getStrip(this.type).getFrameCount() - 2;
                        this.ascending = false;
                    }
                }
                else {
                    --(this.frame);
                    if (this.frame < 0) {
                        this.frame = 1;
                        this.ascending = true;
                    }
                }
                this.nextTime = Device.currentTime();
            }
            break;

        case 7:
            if ((Device.currentTime() - this.nextTime) > this.interval) {
                // Rebuild the cell frames.
                for (int i = 0; i < this.cellFrames.size(); ++i) {
                    this.cellFrames.setElementAt(new Integer(Device.randomInRange(0, Device.getStrip(spriteId).getFrameCount() - 1)), i);
                }
                this.nextTime = Device.currentTime();
            }
            break;

        case 8:
            {
            // Waits until nextTime has passed, then steps pulse once per interval from 0 to 12 and
            // back; reaching either end sets nextTime 5 seconds ahead as a pause.
            if (Device.currentTime() > this.nextTime) {
                if ((Device.currentTime() - this.nextTime) > this.interval) {
                    boolean reset = false;

                    if (this.pulseUp) {
                        ++(this.pulse);
                        if (this.pulse >= 12) {
                            this.pulseUp = false;
                            reset = true;
                        }
                    }
                    else {
                        --(this.pulse);
                        if (this.pulse <= 0) {
                            this.pulseUp = true;
                            reset = true;
                        }
                    }

                    if (reset) {
                        this.nextTime = Device.currentTime() + 5000;
                    }
                    else {
                        this.nextTime = Device.currentTime();
                    }
                }
            }
            }
            break;

        case 9:
            if ((Device.currentTime() - this.nextTime) > this.interval) {
                for (int i = 0; i < this.stateCount; ++i) {
                    // The range starts at -1, so any cell may lose its overlay on a reroll.
                    this.states[i] = Device.randomInRange(-1, Device.getStrip(43).getFrameCount() - 1);
                }
                this.nextTime = Device.currentTime();
            }
            break;

        case 10:
            {
            // Flips the fade direction once more than interval has passed since the last toggle.
            if (Device.currentTime() > this.toggleTime) {
                if ((Device.currentTime() - this.toggleTime) > this.interval) {
                    this.toggled = !this.toggled;
                    this.toggleTime = Device.currentTime();
                }
            }

            int from, to;
            if (this.toggled) {
                to = 0x3b6569;
                from = 0x2fefff;
            }
            else {
                from = 0x3b6569;
                to = 0x2fefff;
            }

            // Fades the band colour over interval milliseconds from toggleTime, in the direction
            // set by toggled.
            this.color = Device.blendColor(from, to, this.toggleTime, Device.currentTime(), this.toggleTime + this.interval);

            // Moves shift one pixel per shiftInterval, turning around once it passes a third of a
            // strip 45 frame width either way.
            if (Device.currentTime() > this.shiftTime) {
                if ((Device.currentTime() - this.shiftTime) > this.shiftInterval) {
                    if (this.shiftUp) {
                        --(this.shift);
                        if (this.shift < -(Device.getStrip(45).getFrameWidth() / 3)) {
                            this.shiftUp = false;
                        }
                    }
                    else {
                        ++(this.shift);
                        if (this.shift > (Device.getStrip(45).getFrameWidth() / 3)) {
                            this.shiftUp = true;
                        }
                    }
                    this.shiftTime = Device.currentTime();
                }
            }
            }
            break;

        case 12:
            // Flash the bars.
            if ((Device.currentTime() - this.nextTime) > this.interval) {
                this.blink = !this.blink;
                this.nextTime = Device.currentTime();
            }
            break;

        case 14:
            // A fade lasts 250 milliseconds from the event time, blending glow towards sheet, and
            // then stops.
            if (this.nextTime != -1) {
                if ((Device.currentTime() - this.nextTime) > 250) {
                    this.nextTime = -1;
                }
                else {
                    this.glow = Device.blendColor(0xffffff, this.sheet, this.nextTime, Device.currentTime(), this.nextTime + 250);
                }
            }
            break;

        case 15:
            // After a talk event sets frame to 2, it counts down to 1 and then 0, one step every
            // 600 milliseconds.
            if (this.frame > 0) {
                if ((Device.currentTime() - this.lastTime) > 600) {
                    --(this.frame);
                    this.lastTime = Device.currentTime();
                }
            }
            break;
        }

        switch (this.style) {
        case 3:
            // Swing left and right.
            if (this.descending) {
                this.x -= this.speed;
                if (x < this.baseX - (this.amplitude / 2)) {
                    this.descending = false;
                }
            }
            else {
                this.x += this.speed;
                if (this.x > this.baseX + (this.amplitude / 2)) {
                    this.descending = true;
                }
            }
            break;

        case 2:
            // While inactive, after a 3 second pause the sprite picks a random row and direction
            // and starts a new pass.
            if (!this.active) {
                // Wait three seconds, then pick a new row and direction.
                if (Device.currentTime() - this.lastTime > 3000) {
                    // The range keeps a full frame height clear of the top and bottom edges.
                    this.y = Device.randomInRange(Device.getStrip(this.type).getFrameHeight(), Device.getHeight() - Device.getStrip(this.type).getFrameHeight());
                    this.forward = (Device.randomInRange(0, 1)) != 0;
                    // A rightward pass anchors the lead frame's right edge at x = 0, so it starts
                    // just off the left side; a leftward pass anchors its left edge at the screen
                    // width.
                    if (this.forward) {
                        this.anchor = Graphics.RIGHT | Graphics.TOP;
                        this.x = 0;
                    }
                    else {
                        this.anchor = Graphics.LEFT | Graphics.TOP;
                        this.x = Device.getWidth();
                    }

                    this.active = true;
                }
                return;
            }

            // Update the sprite when active.
            if (this.forward) {
                this.x += 2;
            }
            else {
                this.x -= 2;
            }

            // Disable once it leaves the screen.
            if ((this.forward && this.x - (Device.getStrip(this.type).getFrameWidth() * 5) > Device.getWidth())
                    || (!this.forward && this.x + (Device.getStrip(this.type).getFrameWidth() * 5) < 0)) {
                this.lastTime = Device.currentTime();
                this.active = false;
            }
            break;
        }
    }

    /**
     * Style 2 is checked first and always returns, so its mode is never drawn; the other styles
     * draw by mode, falling back to one frame at x and y.
     */
    public final void paint(Graphics g) {
        switch (this.style) {
        case 2:
            if (this.active) {
                // Draw the sprite 5 times in a row.
                int x = this.x;
                // Copies trail behind the lead frame, against the direction of travel.
                for (int i = 0; i < 5; ++i) {
                    Device.getStrip(this.type).drawFrame(g, x, this.y, this.frame, this.anchor);
                    if (this.forward) {
                        x -= Device.getStrip(this.type).getFrameWidth();
                    }
                    else {
                        x += Device.getStrip(this.type).getFrameWidth();
                    }
                }
            }
            return;
        }

        if (this.mode == 15) {
            // Center the sprite on the screen.
            int cx = Device.getWidth() / 2;
            int cy = Device.getHeight() / 2;

            // Map the direction to the frame order in the image.
            int map[] = {1, 3, 0, 2};

            // Frames come in groups of four per animation step; dir 3 at frame 2 uses 2 + 8 = 10.
            int f = map[this.dir] + (4 * this.frame);
            ImageStrip s = Device.getStrip(this.type);

            // The sprite is drawn half a frame away from the centre, on the side given by dir: 0
            // above, 1 below, 2 left and 3 right.
            switch (this.dir) {
            case 0:
                s.drawFrame(g, cx, cy - s.getFrameHeight() / 2, f, Graphics.BOTTOM | Graphics.HCENTER);
                break;

            case 1:
                s.drawFrame(g, cx, cy + s.getFrameHeight() / 2, f, Graphics.TOP | Graphics.HCENTER);
                break;

            case 2:
                s.drawFrame(g, cx - s.getFrameWidth() / 2, cy, f, Graphics.VCENTER | Graphics.RIGHT);
                break;

            case 3:
                s.drawFrame(g, cx + s.getFrameWidth() / 2, cy, f, Graphics.VCENTER | Graphics.LEFT);
                break;
            }

            return;
        }

        if (this.mode == 6) {
            int frameWidth = Device.getStrip(this.type).getFrameWidth();

            // Align the sprite to the left edge.
            int drawX = this.x;
            // Steps back by whole frames until at or left of the edge, so the tiles cover the
            // screen from x = 0 at any x.
            while (drawX > 0) {
                drawX -= frameWidth;
            }

            // Draw the sprite across the screen.
            while (drawX < Device.getWidth() + frameWidth) {
                Device.getStrip(this.type).drawCurrent(g, drawX, this.y, this.anchor);
                drawX += frameWidth;
            }
        }
        else if (this.mode == 7) {
            ImageStrip s = Device.getStrip(this.type);
            // Covers the screen width with columns of six type-strip frames behind the cells.
            for (int dx = 0; dx < Device.getWidth(); dx += s.getFrameWidth()) {
                int dy = this.y;
                for (int i = 0; i < 6; ++i) {
                    Device.getStrip(this.type).drawCurrent(g, dx, dy, Graphics.TOP | Graphics.LEFT);
                    dy += Device.getStrip(this.type).getFrameHeight();
                }
            }

            for (int i = 0; i < this.cellCount; ++i) {
                Device.getStrip(this.spriteId).drawFrame(g, this.cells[i].x, this.cells[i].y, ((Integer)this.cellFrames.elementAt(i)).intValue(), Graphics.TOP | Graphics.LEFT);
            }

            if (this.effect != null) {
                this.effect.paint(g);
            }
        }
        else if (this.mode == 8) {
            int y = 0;
            for (int i = 0; i < 19; ++i) {
                // Rows above pulse keep the first colour, and the rest read the table shifted
                // down; with pulse = 3, row 3 uses rowColors[0] and row 18 uses rowColors[15].
                if (i < this.pulse) {
                    MainCanvas.fillRectColor(g, 0, y, Device.getWidth(), this.rowHeight, 0x000685);
                }
                else {
                    MainCanvas.fillRectColor(g, 0, y, Device.getWidth(), this.rowHeight, this.rowColors[i - this.pulse]);
                }
                y += this.rowHeight;
            }
        }
        else if (this.mode == 13) {
            int y = 0;
            for (int i = 0; i < 20; ++i) {
                MainCanvas.fillRectColor(g, 0, y, Device.getWidth(), this.stripeHeight, this.stripeColors[i]);
                y += this.stripeHeight;
            }
        }
        else if (this.mode == 9) {
            int n = 0;
            ImageStrip is = Device.getStrip(43);

            // These loops must match the constructor's counting loops so that n lines up with
            // states.
            for (int y = 0; y < this.height; y += is.getFrameHeight()) {
                for (int x = 0; x < Device.getWidth(); x += is.getFrameWidth()) {
                    is.drawFrame(g, x, y, 0, Graphics.TOP | Graphics.LEFT);
                    if (this.states[n] != -1) {
                        is.drawFrame(g, x + (is.getFrameWidth() / 2), y, this.states[n], Graphics.TOP | Graphics.LEFT);
                    }
                    ++n;
                }
            }
        }
        else if (this.mode == 10) {
            // A 10-pixel strip above the coloured band that the tiles are drawn over.
            MainCanvas.fillRectColor(g, 0, this.baseY, Device.getWidth(), 10, 0x000000);
            MainCanvas.fillRectColor(g, 0, this.baseY + 10, Device.getWidth(), Device.getStrip(44).getFrameHeight(), this.color);

            int x = 0;
            for (int i = 0; i < this.copies; ++i) {
                Device.getStrip(44).drawCurrent(g, x - this.shift, this.baseY + 10, Graphics.TOP | Graphics.LEFT);
                x += Device.getStrip(44).getFrameWidth();
            }
            // With a positive shift the tiles move left, and one more tile is drawn after the last
            // copy.
            if (this.shift > 0) {
                Device.getStrip(44).drawCurrent(g, x - this.shift, this.baseY + 10, Graphics.TOP | Graphics.LEFT);
            }
            else if (this.shift < 0) {
                x -= (Device.getStrip(44).getFrameWidth() * 2);
                Device.getStrip(44).drawCurrent(g, x - this.shift, this.baseY + 10, Graphics.TOP | Graphics.LEFT);
            }

            for (int i = 0; i < this.markerCount; ++i) {
                // Markers move by plus shift while the tiles move by minus shift.
                Device.getStrip(45).drawCurrent(g, this.markers[i].x + this.shift, this.markers[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.mode == 11) {
            // The effect is painted first, so the segments are drawn over it.
            if (this.effect != null) {
                this.effect.paint(g);
            }
            for (int i = 0; i < this.segmentCount; ++i) {
                Device.getStrip(this.segments[i].imageId).drawCurrent(g, this.segments[i].x, this.segments[i].y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else if (this.mode == 12) {
            for (int i = 0; i < this.barCount; ++i) {
                // Neighbouring bars alternate between the two colours, and blink swaps which
                // colour goes to the even bars.
                if (this.blink) {
                    MainCanvas.fillRectColor(g, 0, this.bars[i].y, Device.getWidth(), this.bars[i].height, (i % 2 == 0) ? 0xffffff : 0x000000);
                }
                else {
                    MainCanvas.fillRectColor(g, 0, this.bars[i].y, Device.getWidth(), this.bars[i].height, (i % 2 == 0) ? 0x000000 : 0xffffff);
                }
            }
        }
        else if (this.mode == 5) {
            if (this.effect != null) {
                // The effect is offset by x - baseX and sized to the current frame's width and the
                // strip's frame height.
                this.effect.paint(g, -(this.baseX - this.x), 0, Device.getStrip(this.type).getFrameWidthAt(this.frame), Device.getStrip(this.type).getFrameHeight());
            }
            Device.getStrip(this.type).drawFrame(g, this.x, this.y, this.frame, this.anchor);
        }
        else if (this.mode == 14) {
            // Fill screen.
            MainCanvas.fillRectColor(g, 0, 0, Device.getWidth(), Device.getHeight(), this.glow);

            if (this.effect != null) {
                this.effect.paint(g);
            }
        }
        else {
            Device.getStrip(this.type).drawFrame(g, this.x, this.y, this.frame, this.anchor);
        }
    }

    /**
     * Event 1 steps the frame in mode 1, event 2 steps the frame in mode 2 or starts a fade in
     * mode 14 when arg matches, and event 15 starts the talk countdown when arg matches dir.
     */
    public final void handleEvent(int event, int arg) {
        switch (event) {
        case 1:
            if (this.mode != 1) {
                return;
            }
            ++(this.frame);
            if (this.frame >= Device.getStrip(this.type).getFrameCount()) {
                this.frame = 0;
            }
            break;

        case 2:
            if (this.mode != 2 && this.mode != 14) {
                return;
            }
            if (arg != this.arg) {
                return;
            }
            if (this.mode == 2) {
                ++(this.frame);
                if (this.frame >= Device.getStrip(this.type).getFrameCount()) {
                    this.frame = 0;
                }
            }
            else if (this.mode == 14) {
                this.nextTime = Device.currentTime();
            }
            break;

        case 15:
            if (this.mode != 15) {
                return;
            }
            int dir = arg;
            if (arg == this.dir) {
                this.frame = 2;
                this.lastTime = Device.currentTime();
            }
            break;
        }
    }

    /**
     * Only the listed modes take the new interval as given, mode 8 divides it by 19 as the
     * constructor does, and any other mode ignores it.
     */
    public final void setInterval(long i) {
        if (this.mode == 7 || this.mode == 10 || this.mode == 9 ||
            this.mode == 4 || this.mode == 5 || this.mode == 11 ||
            this.mode == 12 || this.mode == 14) {
            this.interval = i;
            if (this.effect != null) {
                this.effect.interval = this.interval;
            }
        }
        else if (this.mode == 8) {
            this.interval = (i / 19);
        }
    }

    /**
     * Used only by the constructor, for recording note times in mode 2.
     */
    MidiFile scene;
    /**
     * Set from arg in mode 15 and used as an index into a four-entry table in paint, so it must be
     * 0 to 3.
     */
    public int dir;
}
