import javax.microedition.lcdui.Graphics;

/**
 * A box style for lists and text panels: its font and image, the box around the content, the
 * scroll bar, the scroll arrows and the highlight of the selected row.
 */
public interface Frame
{
    public Font2 getFont();

    /**
     * The image the frame's parts are drawn from.
     */
    public ImageStrip getFrameImage();

    // draws the box around the area x, y, w, h
    public void drawFrame( Graphics g, int x, int y, int w, int h );

    // draws the scroll bar of content of total height scrolled to pos
    public void drawScrollBar( Graphics g, int x, int y, int w, int h, int pos, int total );

    /**
     * Draws the scroll arrows; up and down choose which of the two are drawn.
     */
    public void drawArrows( Graphics g, int x, int y, int w, int h, boolean up, boolean down );

    // marks the selected row
    public void drawHighlight( Graphics g, int x, int y, int w, int h );
}
