/*
 * Word-wraps text with a Font2 into lines and draws them inside a rectangle, scrolled by a pixel
 * offset, with either a background and border or a Frame-drawn panel and scroll bar. setText and
 * appendText build lines and textHeight, which paintAligned, drawLines and the scroll methods all
 * read. scrollOffset moves by whole lines through scroll, by half lines through handleKeys, or by
 * the pointer drag applied at paint time. The drawing methods save and restore the Graphics clip,
 * so callers keep their own clip.
 */
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    /**
     * Frame height of strip 77, used as the scroll bar width and re-read each time a panel is
     * initialised; lineSpacing is extra pixels between lines, shared by all panels.
     */
    public static int scrollBarWidth = Device.getStrip(77).getFrameHeight();
    public static int lineSpacing = 0;
    public int lineHeight;
    String[] lines;
    Font2 font;
    int width;
    int textHeight;
    public Rect bounds;
    public Frame scrollBar = null;
    public int backColor;
    public int borderColor;
    /**
     * Pixels of text scrolled off the top, clamped at 0 and kept near textHeight minus the box
     * height.
     */
    public int scrollOffset;
    /**
     * Extra upward shift on top of the scroll, reset by setText.
     */
    public int drawOffset = 0;
    int anchor = 17;
    /**
     * A non-zero value makes the next paint apply the pointer drag.
     */
    public int dragDelta = 0;
    
    private void init(final String text, final int width, final Font2 font) {
        TextPanel.scrollBarWidth = Device.getStrip(77).getFrameHeight();
        this.font = font;
        this.lineHeight = this.font.getHeight() + TextPanel.lineSpacing;
        this.width = width;
        if (text != null) {
            this.setText(text);
        }
        else {
            this.lines = null;
            this.textHeight = 0;
        }
    }
    
    public TextPanel(final String s, final int width, final Font2 font2) {
        this.init(s, width, font2);
    }
    
    public TextPanel(final Rect bounds, final int borderColor, final int backColor, final Font2 font2) {
        this.bounds = bounds;
        // Leaves room for the scroll bar plus a 4-pixel margin.
        this.init(null, bounds.width - TextPanel.scrollBarWidth - 4, font2);
        this.backColor = backColor;
        this.borderColor = borderColor;
    }
    
    public TextPanel(final Rect bounds, final Frame scrollBar) {
        this.bounds = bounds;
        this.scrollBar = scrollBar;
        this.init(null, bounds.width - TextPanel.scrollBarWidth, scrollBar.getFont());
    }
    
    public final void setText(final String s) {
        this.drawOffset = 0;
        this.scrollOffset = 0;
        // Wraps 4 pixels short of width and resets both offsets, so new text starts at the top.
        this.lines = this.font.wrap(s, this.width - 4);
        this.textHeight = this.lines.length * (this.font.getHeight() + TextPanel.lineSpacing);
    }
    
    public final void appendText(final String s) {
        // Wraps at the full width and keeps the scroll position; old lines are copied first, then
        // the new ones.
        final String[] wrap = this.font.wrap(s, this.width);
        if (this.lines == null) {
            this.lines = wrap;
        }
        else {
            final String[] merged = new String[this.lines.length + wrap.length];
            int i;
            for (i = 0; i < this.lines.length; i++) {
                merged[i] = this.lines[i];
            }
            for (int j = 0; j < wrap.length; j++) {
                merged[i++] = wrap[j];
            }
            this.lines = merged;
        }
        this.textHeight = this.lines.length * (this.font.getHeight() + TextPanel.lineSpacing);
    }
    
    public final void drawLines(final Graphics graphics, int x, final int y, final int align) {
        if (this.lines == null) {
            return;
        }
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Narrows the clip to the text block, within the caller's clip; it is restored at the end.
        graphics.clipRect(x, y, this.width, this.textHeight);
        final int step = this.font.getHeight() + TextPanel.lineSpacing;
        int first;
        // The first and last visible lines come from the caller's clip, not the clipRect just
        // applied; one extra line is counted so a line partly cut at the bottom is still drawn:
        // with step 12 and a clip 30 pixels tall starting 24 below y, lines 2 to 4 are drawn.
        int last = (first = (clipY - y) / step) + clipHeight / step + 1;
        final int top = y - this.drawOffset;
        if (first < 0) {
            first = 0;
        }
        if (last > this.lines.length) {
            last = this.lines.length;
        }
        // Bit 1 (HCENTER) moves the anchor point to the middle of the block, bit 8 (RIGHT) to its
        // right edge.
        if ((align & 0x1) != 0x0) {
            x += this.width / 2;
        }
        else if ((align & 0x8) != 0x0) {
            x += this.width;
        }
        // Clears bits 0x02 and 0x20, the Graphics VCENTER and BOTTOM values, so each line is
        // placed from its own y.
        final int textAnchor = align & 0xFFFFFFDD;
        for (; first < last; first++) {
            this.font.drawString(graphics, this.lines[first], x, top + step * first, textAnchor);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    private void drawVisibleLines(final Graphics graphics, final int x, final int y) {
        final int top = y - this.drawOffset;
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int step = this.font.getHeight() + TextPanel.lineSpacing;
        int first;
        int last = (first = (clipY - top) / step) + clipHeight / step + 1;
        if (first < 0) {
            first = 0;
        }
        if (last > this.lines.length) {
            last = this.lines.length;
        }
        for (int i = first; i < last; ++i) {
            if (i != first && i != last - 1) {
                this.font.drawString(graphics, this.lines[i], x, top + step * i, this.anchor);
            }
            else {
                // the first and last visible lines are drawn with the caller's clip
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                this.font.drawString(graphics, this.lines[i], x, top + step * i, this.anchor);
            }
            if (last > this.lines.length) {
                last = this.lines.length;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
    
    public final void paint(final Graphics graphics) {
        this.paintAligned(graphics, 17);
    }
    
    public final void paintAligned(final Graphics graphics, final int anchor) {
        this.anchor = anchor;
        if (this.bounds == null) {
            return;
        }
        if (this.lines == null) {
            return;
        }
        // The drag is the pointer movement between the two recorded positions; copying pointerY[1]
        // into pointerY[0] keeps the same movement from being counted twice.
        if (this.dragDelta != 0) {
            this.dragDelta = MainCanvas.pointerY[0] - MainCanvas.pointerY[1];
            MainCanvas.pointerY[0] = MainCanvas.pointerY[1];
            this.scrollOffset += this.dragDelta;
            this.dragDelta = 0;
            // The upper clamp comes before the lower: 300 pixels of text in a 100-pixel box allow
            // at most 200, and text shorter than the box ends at 0.
            if (this.scrollOffset >= this.textHeight - this.bounds.height) {
                this.scrollOffset = this.textHeight - this.bounds.height;
            }
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
        final int color = graphics.getColor();
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        if (this.scrollBar != null) {
            this.scrollBar.drawFrame(graphics, this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
        }
        else {
            // 16711935 (magenta) means "no color"
            if (this.backColor != 16711935) {
                graphics.setColor(this.backColor);
                graphics.fillRect(this.bounds.x, this.bounds.y, this.bounds.width, this.bounds.height);
            }
            if (this.borderColor != 16711935 && TextPanel.scrollBarWidth == 10) {
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.bounds.x, this.bounds.y, this.bounds.width - 1, this.bounds.height - 1);
            }
        }
        // Text is clipped 4 pixels inside the top and bottom edges.
        graphics.clipRect(this.bounds.x, this.bounds.y + 4, this.bounds.width, this.bounds.height - 8);
        // LEFT-anchored text gets a 2-pixel margin, other anchors 4.
        int textX = this.bounds.x + (((this.anchor & 0x4) != 0x0) ? 2 : 4);
        if ((this.anchor & 0x1) != 0x0) {
            textX += this.width / 2;
        }
        if ((this.anchor & 0x8) != 0x0) {
            textX += this.width;
        }
        // Lines start 1 pixel below the box top, moved up by scrollOffset.
        this.drawVisibleLines(graphics, textX, this.bounds.y + 1 - this.scrollOffset);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        // Scroll bar and arrows appear only when the text is taller than the box.
        if (this.bounds.height < this.textHeight) {
            if (this.scrollBar != null) {
                final boolean canScrollUp = this.scrollOffset > 0;
                final boolean canScrollDown = this.scrollOffset < this.textHeight - this.bounds.height;
                this.scrollBar.drawScrollBar(graphics, this.bounds.x + 1, this.bounds.y + 0, this.bounds.width, this.bounds.height, this.scrollOffset, this.textHeight);
                this.scrollBar.drawArrows(graphics, this.bounds.x - TextPanel.scrollBarWidth / 2 - -2, this.bounds.y + 0, this.bounds.width, this.bounds.height, canScrollUp, canScrollDown);
            }
            else if (this.borderColor != 16711935) {
                graphics.setColor(this.borderColor);
                graphics.drawRect(this.bounds.x + this.bounds.width - TextPanel.scrollBarWidth - 1, this.bounds.y, TextPanel.scrollBarWidth, this.bounds.height);
                // Thumb size and place scale by box height over text height: a 100-pixel box over
                // 400 pixels of text gives a 25-pixel thumb, and offset 300 puts it at 75, ending
                // at the bottom.
                final int thumbHeight = this.bounds.height * this.bounds.height / this.textHeight;
                final int thumbY = this.scrollOffset * this.bounds.height / this.textHeight;
                graphics.fillRect(this.bounds.x + this.bounds.width - TextPanel.scrollBarWidth - 1, this.bounds.y + thumbY, TextPanel.scrollBarWidth, thumbHeight);
            }
        }
        graphics.setColor(color);
    }
    
    public final int getContentHeight() {
        return this.textHeight;
    }
    
    /**
     * Direction 0 scrolls up and 1 down by one line, clamped to 0 and the last full box of text;
     * other values do nothing.
     */
    public final void scroll(final int direction) {
        if (this.bounds == null) {
            return;
        }
        if (direction == 0) {
            if (this.scrollOffset <= 0) {
                return;
            }
            this.scrollOffset -= this.lineHeight;
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
                return;
            }
        }
        else if (direction == 1) {
            if (this.scrollOffset >= this.textHeight - this.bounds.height) {
                return;
            }
            this.scrollOffset += this.lineHeight;
            if (this.scrollOffset >= this.textHeight - this.bounds.height) {
                this.scrollOffset = this.textHeight - this.bounds.height;
            }
            // For text shorter than the box the maximum is negative, so this brings the offset
            // back to 0.
            if (this.scrollOffset < 0) {
                this.scrollOffset = 0;
            }
        }
    }
    
    /**
     * Allows one line of travel past the maximum that scroll and the drag clamp use.
     */
    private void scrollBy(final int delta) {
        this.scrollOffset += delta;
        if (this.scrollOffset >= this.textHeight - this.bounds.height + this.lineHeight) {
            this.scrollOffset = this.textHeight - this.bounds.height + this.lineHeight;
        }
        if (this.scrollOffset < 0) {
            this.scrollOffset = 0;
        }
    }
    
    /**
     * While key 0 or 1 is held, each call moves half a line: a 14-pixel line moves 7 pixels up or
     * down.
     */
    public final void handleKeys() {
        if (this.bounds == null) {
            return;
        }
        if (MainCanvas.isKeyDown(0)) {
            this.scrollBy(-this.lineHeight / 2);
        }
        if (MainCanvas.isKeyDown(1)) {
            this.scrollBy(this.lineHeight / 2);
        }
    }
}
