/*
 * Supplies the decoration a menu list is framed with. drawFrame expands the given area outward,
 * fills it red, tiles a border from strip 105 and centres the title in font 25. drawArrows places
 * markers from strips 78 and 79 at the top and bottom of the right edge. drawHighlight fills a
 * cyan bar with strip 77 at its left end. getFont and getFrameImage return font 18 and strip 77.
 */
import javax.microedition.lcdui.Graphics;

public final class TextFrame implements Drawable, Frame
{
    private String title;

    public TextFrame( String title )
    {
        this.title = title;
    }

    public TextFrame()
    {
    }

    public final Font2 getFont()
    {
        return Device.getFont( 18 );
    }

    public final ImageStrip getFrameImage()
    {
        return Device.getStrip( 77 );
    }

    /**
     *  Draw a red framed box around the given area, with the title above it.
     */
    public final void drawFrame( Graphics g, int x, int y, int w, int h )
    {
        // Saves the caller's clip, because setClip below replaces it rather than intersecting with
        // it; the clip is restored at the end.
        final Rect clip = new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );

        int frameW = Device.getStrip( 105 ).getFrameWidth();
        int frameH = Device.getStrip( 105 ).getFrameHeight();
        // Grows the area outward. For example, a frame width of 8 moves x left by 8 and adds 16 to
        // w. The top also grows by the font-25 height plus 3 to make room for the title.
        x -= frameW;
        w += frameW * 2;
        y -= (frameH + Device.getFont( 25 ).getHeight() + 3);
        h += (frameH*2 + Device.getFont( 25 ).getHeight() + 3);

        g.setClip( x, y, w, h );
        g.setColor( MainCanvas.rgb( 0xFF, 0, 0 ) );
        g.fillRect( x, y, w, h );

        ImageStrip s = Device.getStrip( 105 );
        int repX, repY;
        // Tiles by integer division. For example, w = 100 with 8 px frames gives 12 tiles covering
        // 96 px. Frames 6 and 7 are the top and bottom edges, and 4 and 5 are the sides.
        repX = w / s.getFrameWidth();
        for( int i = 0 ; i < repX ; i++ )
        {
            s.drawFrame( g, x + i*s.getFrameWidth(), y, 6, Graphics.TOP | Graphics.LEFT );
            s.drawFrame( g, x + i*s.getFrameWidth(), y + h, 7, Graphics.BOTTOM | Graphics.LEFT );
        }

        repY = h / s.getFrameHeight();
        for( int i = 0 ; i < repY ; i++ )
        {
            s.drawFrame( g, x, y + i*s.getFrameHeight(), 4, Graphics.TOP | Graphics.LEFT );
            s.drawFrame( g, x+w, y + i*s.getFrameHeight(), 5, Graphics.TOP | Graphics.RIGHT );
        }

        // Corner frames 0 to 3 are drawn last, over the ends of the edge tiles.
        s.drawFrame( g, x, y, 0, Graphics.TOP | Graphics.LEFT );
        s.drawFrame( g, x+w, y, 2, Graphics.TOP | Graphics.RIGHT );
        s.drawFrame( g, x, y+h, 1, Graphics.BOTTOM | Graphics.LEFT );
        s.drawFrame( g, x+w, y+h, 3, Graphics.BOTTOM | Graphics.RIGHT );

        Font2 f = Device.getFont( 25 );
        // Turns off the font-25 shadow flag before drawing the title.
        f.shadow = false;
        f.drawString( g, title, x + w/2, y + s.getFrameHeight(), Graphics.HCENTER | Graphics.TOP );
        g.setClip( clip.x, clip.y, clip.width, clip.height );
    }

    public final void drawScrollBar( Graphics g, int x, int y, int w, int h, int from, int to )
    {
    }

    public final void drawArrows( Graphics g, int x, int y, int w, int h, boolean showUp, boolean showDown )
    {
        final ImageStrip arrowUp = Device.getStrip( 78 );
        final ImageStrip arrowDown = Device.getStrip( 79 );

        // Both arrows are centred on the right edge, one at the top and one at the bottom of the
        // area.
        if( showUp )
            arrowUp.drawCurrent( g, x + w, y, Graphics.HCENTER | Graphics.VCENTER );

        if( showDown )
            arrowDown.drawCurrent( g, x + w, y + h, Graphics.HCENTER | Graphics.VCENTER );
    }

    public final void drawHighlight( Graphics g, int x, int y, int w, int h )
    {
        MainCanvas.fillRectColor( g, x, y, w, h, MainCanvas.rgb( 0, 0xFF, 0xFF ) );
        // The strip is drawn vertically centred at the bar's left edge.
        getFrameImage().drawCurrent( g, x, y+h/2, Graphics.VCENTER | Graphics.LEFT );
    }
}
