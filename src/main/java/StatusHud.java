/*
 * Draws a two-bar status gauge centered near the top of the screen: a thick main bar whose value
 * eases toward a requested level and a thin second bar that jumps to its target, both on a 0 to
 * 1000 scale, framed by three icon strips. setValue and setTarget only record requests; update
 * moves the values, recomputes pixel widths and advances color fades, and paint draws the result.
 * Each width computation may start a one-second color fade chosen by the requested value's
 * percentage, and a full main bar gets a green palette swap and a white blink.
 */
import javax.microedition.lcdui.Graphics;

public final class StatusHud implements Drawable {
    /**
     * Value the main bar shows now; update moves it toward pendingValue.
     */
    long currentValue;
    long targetValue;
    long pendingValue;
    long pendingTarget;
    /**
     * 1 while the main bar is moving toward pendingValue, 0 once it arrives.
     */
    int animState;
    int barWidth;
    int targetBarWidth;
    int barX;
    int barY;
    int labelOffset;
    int totalWidth;
    int fillX;
    int barScale;
    int secondBarX;
    int secondScale;
    int fillY;
    int secondBarY;
    /**
     * Time of the last full-bar flash tick, or -1 when the bar is not full; blinkTimer is likewise
     * -1 while blinking is off.
     */
    long flashTimer;
    long blinkTimer;
    int iconId;
    int baseColor;
    int fillColor;
    int strokeColor;
    /**
     * Start time of a running fill color fade, -1 when none; the stroke fields do the same for the
     * second bar.
     */
    long fillFadeStart;
    long strokeFadeStart;
    int fillFadeFrom;
    int fillFadeTo;
    int strokeFadeFrom;
    int strokeFadeTo;
    public ImageStrip iconLeft = Device.getStrip(53);
    public ImageStrip iconMid = Device.getStrip(54);
    public ImageStrip iconRight = Device.getStrip(55);
    
    public StatusHud(final int baseColor, final int iconId) {
        Device.getStrip(50);
        Device.getStrip(51);
        Device.getStrip(52);
        // Swaps rgb(5, 0, 73) for baseColor in strips 50 and 52, tinting the bar graphics.
        ResourceCache.addPaletteSwap(50, MainCanvas.rgb(5, 0, 73), baseColor);
        ResourceCache.addPaletteSwap(52, MainCanvas.rgb(5, 0, 73), baseColor);
        this.baseColor = baseColor;
        this.iconLeft = Device.getStrip(53);
        this.iconMid = Device.getStrip(54);
        this.iconRight = Device.getStrip(55);
        Device.getStrip(50);
        Device.getStrip(51);
        Device.getStrip(52);
        this.totalWidth = this.iconLeft.getFrameWidth() + this.iconMid.getFrameWidth() + this.iconRight.getFrameWidth();
        // Centers the three icons: a 240-pixel screen and 200 pixels of icons give barX 20. The
        // main fill starts 1 pixel past the left icon and 4 below barY, the second bar 12 past the
        // middle icon and 19 below barY.
        this.barX = Device.getWidth() / 2 - this.totalWidth / 2;
        this.barY = 16;
        this.fillX = this.barX + this.iconLeft.getFrameWidth() + 1;
        this.barScale = 177;
        this.fillY = this.barY + 4;
        this.secondBarX = this.barX + this.iconLeft.getFrameWidth() + this.iconMid.getFrameWidth() + 12;
        this.secondBarY = this.barY + 19;
        this.secondScale = 101;
        // Both bars start in the colors at index 3 of the shared tables.
        this.fillColor = Drawable.fillColors[3];
        this.strokeColor = Drawable.strokeColors[3];
        this.fillFadeStart = -1L;
        this.strokeFadeStart = -1L;
        this.strokeFadeTo = 0;
        this.strokeFadeFrom = 0;
        this.fillFadeTo = 0;
        this.fillFadeFrom = 0;
        this.animState = 0;
        final long n = 0L;
        this.pendingValue = n;
        this.pendingTarget = n;
        final long n2 = 0L;
        this.currentValue = n2;
        this.targetValue = n2;
        this.barWidth = this.computeBarWidth(this.currentValue);
        this.targetBarWidth = this.computeTargetWidth(this.targetValue);
        this.flashTimer = -1L;
        this.blinkTimer = -1L;
        if (iconId != -1) {
            this.iconId = iconId;
        }
        else {
            this.iconId = -1;
        }
    }
    
    public final void reset() {
        // Undoes setValue's green swap when the bar was full, since zeroing currentValue alone
        // would leave the swap in place.
        if (this.currentValue == 1000L) {
            ResourceCache.addPaletteSwap(50, MainCanvas.rgb(5, 0, 73), this.baseColor);
        }
        this.animState = 0;
        final long n = 0L;
        this.pendingValue = n;
        this.pendingTarget = n;
        final long n2 = 0L;
        this.currentValue = n2;
        this.targetValue = n2;
        this.barWidth = this.computeBarWidth(this.currentValue);
        this.targetBarWidth = this.computeTargetWidth(this.targetValue);
        this.flashTimer = -1L;
        this.blinkTimer = -1L;
    }
    
    public final void setValue(final int value) {
        // Comparing with pendingValue rather than currentValue keeps a repeated request from
        // restarting the animation or the flash.
        if (value == this.pendingValue) {
            return;
        }
        // a full bar is recolored green, leaving full restores the base color
        if (value == 1000) {
            ResourceCache.addPaletteSwap(50, MainCanvas.rgb(5, 0, 73), MainCanvas.rgb(0, 255, 18));
            // Starts the full-bar flash timer, which update then re-arms each second.
            this.flashTimer = Device.getTime(1);
        }
        else if (this.currentValue == 1000L && value != 1000) {
            ResourceCache.addPaletteSwap(50, MainCanvas.rgb(5, 0, 73), this.baseColor);
            this.flashTimer = -1L;
        }
        this.pendingValue = value;
        this.animState = 1;
    }
    
    /**
     * Unlike setValue there is no animation: update copies pendingTarget straight into
     * targetValue.
     */
    public final void setTarget(final int value) {
        if (value == this.targetValue) {
            return;
        }
        this.pendingTarget = value;
    }
    
    public final void update() {
        switch (this.animState) {
            case 1: {
                // move toward the pending value by at most 20 per update
                if (this.currentValue != this.pendingValue) {
                    if (this.currentValue > this.pendingValue) {
                        if (this.currentValue - this.pendingValue > 20L) {
                            this.currentValue -= 20L;
                        }
                        else {
                            this.currentValue = this.pendingValue;
                            this.animState = 0;
                        }
                    }
                    else if (this.pendingValue - this.currentValue > 20L) {
                        this.currentValue += 20L;
                    }
                    else {
                        this.currentValue = this.pendingValue;
                        this.animState = 0;
                    }
                }
                else {
                    this.currentValue = this.pendingValue;
                    this.animState = 0;
                }
                // Recomputing the width each step also gives startFadeFill a chance to begin a
                // fade.
                this.barWidth = this.computeBarWidth(this.currentValue);
                break;
            }
        }
        if (this.targetValue != this.pendingTarget) {
            this.targetValue = this.pendingTarget;
            this.targetBarWidth = this.computeTargetWidth(this.targetValue);
        }
        // Timers are refreshed only while positive, so -1 means stopped and stays so.
        if (this.flashTimer > 0L && Device.getTime(1) - this.flashTimer > 1000L) {
            this.flashTimer = Device.getTime(1);
        }
        if (this.blinkTimer > 0L && Device.getTime(1) - this.blinkTimer > 800L) {
            this.blinkTimer = Device.getTime(1);
        }
        if (this.fillFadeStart != -1L) {
            // After 1000 ms the fade snaps to its end color and clears its start; before then
            // Device.blendColor gets the from and to colors, the window start, the current time
            // and the window end.
            if (Device.getTime(1) > this.fillFadeStart + 1000L) {
                this.fillFadeStart = -1L;
                this.fillColor = this.fillFadeTo;
            }
            else {
                this.fillColor = Device.blendColor(this.fillFadeFrom, this.fillFadeTo, this.fillFadeStart, Device.getTime(1), this.fillFadeStart + 1000L);
            }
        }
        if (this.strokeFadeStart != -1L) {
            if (Device.getTime(1) > this.strokeFadeStart + 1000L) {
                this.strokeFadeStart = -1L;
                this.strokeColor = this.strokeFadeTo;
            }
            else {
                this.strokeColor = Device.blendColor(this.strokeFadeFrom, this.strokeFadeTo, this.strokeFadeStart, Device.getTime(1), this.strokeFadeStart + 1000L);
            }
        }
    }
    
    public final void paint(final Graphics graphics) {
        this.iconLeft = Device.getStrip(53);
        this.iconMid = Device.getStrip(54);
        this.iconRight = Device.getStrip(55);
        Device.getStrip(50);
        Device.getStrip(51);
        Device.getStrip(52);
        int fillColor = this.fillColor;
        // a full bar blinks white
        if (1000L == this.currentValue && Device.currentTime() % 2000L < 500L) {
            fillColor = 16777215;
        }
        // Fills are drawn first so the icon frames drawn after them overlap their edges; anchor 20
        // is Graphics.TOP | LEFT.
        MainCanvas.fillRectColor(graphics, this.fillX, this.fillY, this.barWidth, 12, fillColor);
        MainCanvas.fillRectColor(graphics, this.secondBarX, this.secondBarY, this.targetBarWidth, 6, this.strokeColor);
        this.iconLeft.drawCurrent(graphics, this.barX, this.barY, 20);
        this.iconMid.drawCurrent(graphics, this.barX + this.iconLeft.getFrameWidth(), this.barY, 20);
        this.iconRight.drawCurrent(graphics, this.barX + this.iconLeft.getFrameWidth() + this.iconMid.getFrameWidth(), this.barY, 20);
        // Icon 7 always shows; any other icon id except -1 shows only while blinking, drawn from
        // strip 116 centered (anchor 3, HCENTER | VCENTER) on the left icon's middle.
        if (this.iconId == 7 || (this.iconId != -1 && this.blinkTimer > 0L)) {
            final int frameWidth = Device.getStrip(53).getFrameWidth();
            final int frameHeight = Device.getStrip(53).getFrameHeight();
            Device.getStrip(116).drawFrame(graphics, this.barX + frameWidth / 2, this.barY + frameHeight / 2, this.iconId, 3);
        }
    }
    
    /**
     * Starting only when off keeps the first start time across repeated true calls.
     */
    public final void setBlinking(final boolean b) {
        if (b) {
            if (this.blinkTimer == -1L) {
                this.blinkTimer = Device.getTime(1);
            }
        }
        else if (this.blinkTimer > 0L) {
            this.blinkTimer = -1L;
        }
    }
    
    final int getWidth() {
        return this.labelOffset + Device.getStrip(53).getFrameHeight();
    }
    
    private int computeBarWidth(final long value) {
        // The multiply and divides by 1000 cancel out, so value 1000 with scale 177 gives 177
        // pixels; the width is not limited to the bar.
        final int width = (int)(this.barScale * value * 1000L / 1000L / 1000L);
        this.startFadeFill();
        return width;
    }
    
    private int computeTargetWidth(final long value) {
        // Works out to secondScale * value / 1000 in long arithmetic: value 500 gives 101 * 500 /
        // 1000 = 50 pixels.
        final int width = (int)(this.secondScale * value * 1000L / 1000L / 1000L);
        this.startFadeStroke();
        return width;
    }
    
    /**
     * Keyed on pendingValue, not the value being drawn: the percentage pendingValue * 100 / 1000
     * (450 gives 45) picks the first of four thresholds it is below, and that index's color
     * becomes the fade target; at or above all four, no fade starts. A running fade blocks a new
     * one until update ends it.
     */
    private void startFadeFill() {
        if (this.fillFadeStart != -1L) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.pendingValue * 100L / 1000L < Drawable.fadeThresholds[i]) {
                this.fillFadeStart = Device.getTime(1);
                this.fillFadeFrom = this.fillColor;
                this.fillFadeTo = Drawable.fillColors[i];
                break;
            }
        }
    }
    
    /**
     * Same rule as startFadeFill for the second bar, using pendingTarget and the stroke colors.
     */
    private void startFadeStroke() {
        if (this.strokeFadeStart != -1L) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            if (this.pendingTarget * 100L / 1000L < Drawable.fadeThresholds[i]) {
                this.strokeFadeStart = Device.getTime(1);
                this.strokeFadeFrom = this.strokeColor;
                this.strokeFadeTo = Drawable.strokeColors[i];
                break;
            }
        }
    }
}
