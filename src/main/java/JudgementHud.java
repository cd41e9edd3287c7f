/*
 * Draws the in-game overlay: a coloured judgement banner that slides vertically, a short-lived
 * hold count, and a zero-padded score in a box at the bottom-right corner. setMode starts a
 * banner, setHold shows a count, and setValue changes the shown value and opens a jitter window.
 * update advances curY and expires each timer against clock 1, so it must run every frame before
 * paint for the banner to move and the timers to end. Each timer field uses -1 to mean inactive,
 * and paint checks those fields to decide what to draw.
 */
import javax.microedition.lcdui.Graphics;

public final class JudgementHud implements Drawable {
    boolean visible;
    final static int ANIM_TIME = 750; /* banner animation length */
    final static int ANIM_PERFECT = 0;
    final static int ANIM_GREAT = 1;
    final static int ANIM_GOOD = 2;
    final static int ANIM_POOR = 3;
    final static int ANIM_MISS = 4;
    final static int ANIM_HOLD_OK = 5;
    final static int ANIM_HOLD_NG = 6;
    /**
     * All three are milliseconds on clock 1: how long the hold count stays up, how long the score
     * jitters after setValue, and how long lastTick stays set before update clears it.
     */
    final static int HOLD_DELAY = 1000;
    final static int REPEAT_DELAY = 800;
    final static int TICK_DELAY = 3000;
    final static int NUM_DIGITS = 7; /* number of digits in the score */
    /**
     * animStart is -1 when no banner is showing; endTime is when the current leg of the slide
     * ends.
     */
    long animStart, endTime;
    int mode, startY, endY, leftX, centerX, rightX, curY;
    long holdStart;
    int holdCount;
    long repeatStart, lastValue;
    long score, lastTick;
    int rowCount, cellSpan, menuX, menuY;

    public JudgementHud(boolean showTimer) {
        /* cache the number of score cells we end up drawing */
        Font2 gameFont = Device.getFont(23);
        ImageStrip timerStrip = Device.getStrip(56);
        visible = showTimer;
        animStart = -1;
        mode = 0;
        holdStart = -1;
        repeatStart = -1;
        lastValue = 0;
        /* NUM_DIGITS is 7 */
        rowCount = gameFont.stringWidth("0") * NUM_DIGITS / timerStrip.getFrameWidth() + ((gameFont.stringWidth("0") * NUM_DIGITS % timerStrip.getFrameWidth() == 0) ? 0 : 1);
        // There is one cap frame plus rowCount middle frames, so the box spans rowCount + 1
        // frames. With the numbers above it is 4 × 16 = 64 pixels, and paint's loop ends exactly
        // at menuX + cellSpan.
        cellSpan = (rowCount + 1) * timerStrip.getFrameWidth();
        // Right-aligns the box so its last frame ends at the final pixel column. Screen width 240
        // gives menuX = 240 - 1 - 64 = 175.
        menuX = Device.getWidth() - 1 - cellSpan;
        menuY = Device.getHeight() - 1 - timerStrip.getFrameHeight();
        /* positions for pop-out menu items */
        centerX = Device.getHeight() / 2;
        // Banner stops above and below the middle, measured in heights of strip 58's first frame.
        // Screen height 320 and a frame height of 20 give centerX 160, leftX 120 and rightX 220.
        leftX = centerX - Device.getStrip(58).getFrameHeightAt(0) * 2;
        rightX = centerX + Device.getStrip(58).getFrameHeightAt(0) * 3;
        if (Device.isSmall()) {
            rightX -= 8;
        }
        /* set the Y of the whole menu */
        curY = centerX;
        /* initialise score count */
        score = 0;
        lastTick = -1;
    }

    /**
     * Starts a banner animation: records the start time and sets where curY slides from and to.
     * ANIM_GOOD keeps no endTime and does not move.
     */
    final void setMode(int newMode) {
        mode = newMode;
        animStart = Device.getTime(1);
        switch (mode) {
        case ANIM_PERFECT:
            // PERFECT slides from rightX up to leftX over the full 750 ms. With the figures above
            // it goes from 220 to 120.
            curY = startY = rightX;
            endY = leftX;
            endTime = Device.getTime(1) + ANIM_TIME;
            break;
        // GREAT and HOLD_OK spend only half the time on their first leg, from the middle up to
        // leftX. update then starts a second leg back toward the middle.
        case ANIM_GREAT:
        case ANIM_HOLD_OK:
            curY = startY = centerX;
            endY = leftX;
            endTime = Device.getTime(1) + ANIM_TIME / 2;
            break;
        // GOOD sets no startY, endY or endTime, because update does not interpolate it: the banner
        // stays at the middle until the 750 ms run out.
        case ANIM_GOOD:
            curY = centerX;
            break;
        case ANIM_POOR:
            curY = startY = leftX;
            endY = centerX;
            endTime = Device.getTime(1) + ANIM_TIME;
            break;
        case ANIM_MISS:
        case ANIM_HOLD_NG:
            curY = startY = leftX;
            endY = rightX;
            endTime = Device.getTime(1) + ANIM_TIME;
            break;
        }
    }

    /**
     * Hides the banner, hold count and jitter, and zeroes the last value. curY, holdCount, score
     * and lastTick are left as they are.
     */
    final void reset() {
        animStart = -1;
        mode = 0;
        holdStart = -1;
        repeatStart = -1;
        lastValue = 0;
        return;
    }

    final void setHold(int c) {
        // Counts below 2 hide the hold display rather than show it.
        if (c < 2) {
            holdCount = 0;
            holdStart = -1;
        } else {
            holdCount = c;
            holdStart = Device.getTime(1);
        }
    }

    final void setValue(long x) {
        // Repeating the same value does not restart the jitter window.
        if (x == lastValue) {
            return;
        }
        // The jitter window only opens while lastTick is inactive.
        if (lastTick == -1) {
            repeatStart = Device.getTime(1);
        }
        lastValue = x;
    }

    final void update() {
        if (animStart != -1) {
            /* first leg of the animation is over */
            if (Device.getTime(1) > endTime) {
                switch (mode) {
                case ANIM_GREAT:
                case ANIM_HOLD_OK:
                    /* move back down to the center */
                    curY = startY = leftX - (centerX - leftX);
                    endY = centerX;
                    // At this point endTime still holds animStart + 375, so the added span is 750
                    // - 375 = 375 ms from now.
                    endTime = Device.getTime(1) + (animStart + ANIM_TIME - endTime);
                    break;
                }
            }
            if (mode != ANIM_GOOD) {
                curY = startY;
                // This is linear interpolation from animStart. For PERFECT, 375 ms in gives 220 +
                // (-100) × 375 / 750 = 170. The casts assume each leg stays far below the int
                // range in milliseconds.
                curY += (endY - startY) * (int) (Device.getTime(1) - animStart) / (int) (endTime - animStart);
            }
            // After 750 ms the banner ends whatever leg it is on, and curY snaps back to the
            // middle. Returning here skips the other timers for this frame.
            if (Device.getTime(1) - animStart > ANIM_TIME) {
                animStart = -1;
                curY = centerX;
                return;
            }
        }
        // The hold count expires after one second. Returning here leaves the jitter and tick
        // checks for the next frame.
        if ((holdStart != -1) && Device.getTime(1) - holdStart > HOLD_DELAY) {
            holdStart = -1;
            return;
        }
        if (Device.getTime(1) - repeatStart > REPEAT_DELAY) {
            repeatStart = -1;
        }
        if (Device.getTime(1) - lastTick > TICK_DELAY) {
            lastTick = -1;
        }
    }

    /**
     * Paints in order: banner, hold count, then the score box, so the score draws on top.
     */
    final void paint(Graphics g) {
        int i;
        long displayScore, digit;
        String digits;
        int x;
        ImageStrip timerStrip = Device.getStrip(56);
        ImageStrip timerMenuStrip = Device.getStrip(58);
        /* animated mode banner */
        if (animStart != -1) {
            // Each mode has its own fill colour and string, in font 22. The box is exactly as wide
            // as the text, centred horizontally, with its top at curY.
            if (mode == ANIM_PERFECT) {
                g.setColor(0xE15F7C);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(67)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(67)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(67), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(67)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_GREAT) {
                g.setColor(0xCE8A3B);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(68)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(68)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(68), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(68)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_GOOD) {
                g.setColor(0x099FE5);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(69)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(69)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(69), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(69)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_POOR) {
                g.setColor(0x900DFC);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(70)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(70)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(70), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(70)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_MISS) {
                g.setColor(0xFF330A);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(71)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(71)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(71), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(71)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_HOLD_OK) {
                g.setColor(0x49C419);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(72)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(72)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(72), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(72)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            } else if (mode == ANIM_HOLD_NG) {
                g.setColor(0x0D1DFC);
                g.fillRect((Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(73)) / 2, curY, Device.getFont(22).stringWidth(Strings.getInstance().get(73)), Device.getFont(22).getHeight());
                Device.getFont(22).drawString(g, Strings.getInstance().get(73), (Device.getWidth() / 2) - Device.getFont(22).stringWidth(Strings.getInstance().get(73)) / 2, curY, Graphics.TOP | Graphics.LEFT);
            }
        }
        /* hold */
        if (holdStart != -1) {
            // The count sits below rightX, offset by the height of strip 58's frame at the current
            // mode index.
            Device.getFont(24).drawString(g, holdCount + "c", Device.getWidth() / 2, rightX + timerMenuStrip.getFrameHeightAt(mode), Graphics.HCENTER | Graphics.TOP);
        }
        /* the menu itself */
        x = menuX;
        if (visible) {
            // Strip 60 hangs to the left of the box, because its right edge is anchored at menuX.
            // It shows frame 1 while lastTick is set and frame 0 otherwise.
            Device.getStrip(60).drawFrame(g, x, menuY, (lastTick != -1) ? 1 : 0, Graphics.TOP | Graphics.RIGHT);
        }
        // Cap frame first, then rowCount middle frames. x finishes at the box's right edge.
        timerStrip.drawFrame(g, x, menuY, 0, Graphics.TOP | Graphics.LEFT);
        x += timerStrip.getFrameWidth();
        for (i = 0; i < rowCount; i++) {
            timerStrip.drawFrame(g, x, menuY, 1, Graphics.TOP | Graphics.LEFT);
            x += timerStrip.getFrameWidth();
        }
        /* what display score? */
        if (lastTick != -1) {
            displayScore = score;
        } else {
            displayScore = lastValue;
        }
        // During the jitter window, a random 0–99 is taken off the value. The cap keeps the result
        // from going below zero for a non-negative value: 50 with a roll of 80 becomes 50 - 49 =
        // 1.
        if (repeatStart > 0 && !Device.isClockPaused(1)) {
            digit = Device.randomInRange(0, 99);
            if (digit > displayScore) {
                digit = displayScore - 1;
            }
            displayScore -= digit;
        }
        /* draw the actual score */
        digits = new String("" + displayScore);
        // Left-pads with zeros to seven characters, so 1234 becomes "0001234". Longer values are
        // drawn as they are.
        while (digits.length() < NUM_DIGITS) {
            digits = "0" + digits;
        }
        // Right-aligned one pixel inside the box's right edge, with its baseline at the bottom of
        // the timer strip.
        Device.getFont(23).drawString(g, digits, x - 1, menuY + timerStrip.getFrameHeight(), Graphics.RIGHT | Graphics.BOTTOM);
    }
}
