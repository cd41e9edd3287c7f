import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Game text drawn with a platform font. It places the text by the anchor itself, so VCENTER
 * works too. The text is white, or the colour a palette swap asks for on the font's id.
 */
public final class Font2
{
    public boolean bold = false;
    // callers set it as for the original fonts; the stand-in draws its shadow always
    public boolean shadow = false;

    // the id Device hands this font out under; -1 for a font made from a Graphics font
    int id = -1;

    private final Font font;

    public Font2( Font font )
    {
        this.font = font;
    }

    /**
     * Starts a run of text in the plain style.
     */
    public void begin()
    {
        bold = false;
        shadow = false;
    }

    public void drawString( Graphics g, String s, int x, int y, int anchor )
    {
        // Widths come from the platform font. HCENTER wins if RIGHT is also set.
        if ( ( anchor & Graphics.HCENTER ) != 0 )
            x -= font.stringWidth( s ) / 2;
        else if ( ( anchor & Graphics.RIGHT ) != 0 )
            x -= font.stringWidth( s );
        // VCENTER lifts the text by half the font height, so a 14 px font moves 7 px up.
        if ( ( anchor & Graphics.VCENTER ) != 0 )
            y -= font.getHeight() / 2;
        else if ( ( anchor & Graphics.BOTTOM ) != 0 )
            y -= font.getHeight();
        else if ( ( anchor & Graphics.BASELINE ) != 0 )
            y -= font.getBaselinePosition();

        int color = 0xFFFFFF;
        // The loop does not stop at a match, so the last swap for this id in the list decides the
        // colour.
        for ( int i = 0; i < ResourceCache.paletteSwaps.size(); i++ )
        {
            PaletteSwap swap = ( PaletteSwap ) ResourceCache.paletteSwaps.elementAt( i );
            if ( swap.imageId == id )
                color = swap.colorTo;
        }

        // The caller's colour is put back after drawing.
        int oldColor = g.getColor();
        g.setFont( font );
        // The stand-in glyphs always carry the dark shadow, so light text reads on light fills too.
        g.setColor( 0 );
        g.drawString( s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT );
        g.setColor( color );
        g.drawString( s, x, y, Graphics.TOP | Graphics.LEFT );
        // Bold is the same text again, one pixel to the right.
        if ( bold )
            g.drawString( s, x + 1, y, Graphics.TOP | Graphics.LEFT );
        g.setColor( oldColor );
    }

    public int stringWidth( String s )
    {
        return font.stringWidth( s );
    }

    public int getHeight()
    {
        return font.getHeight();
    }

    /**
     * Width of the digit 0..9.
     */
    public int getWidth( int digit )
    {
        // Meant for 0..9; other values measure other characters.
        return font.charWidth( ( char ) ( '0' + digit ) );
    }

    public String[] wrap( String s, int width )
    {
        return TextWrapper.wrap( width, s, this );
    }
}
