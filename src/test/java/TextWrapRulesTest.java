/*
 * Tests TextWrapper.wrap, which takes a pixel width, the text and the game's font object from
 * Device.getFont(0). Expected widths are measured with the lcdui Font held in that object's font
 * field, so the test's break points use the same metrics as wrap.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: TextWrapper.wrap breaks after spaces, at each newline, and inside a word wider than the
 * line; every line fits and no letter is lost.
 */
public class TextWrapRulesTest
{
    private static Object font2;
    private static Font font;

    @BeforeClass
    public static void startThePhone() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        Phone.set( Phone.canvas(), "currentScreen", null );
        font2 = Phone.call( Phone.cls( "Device" ), "getFont", new Object[] { new Integer( 0 ) } );
        font = ( Font )Phone.get( font2, "font" );
    }

    @Test
    public void linesBreakAfterSpacesAtNewlinesAndInsideTooLongWords() throws Exception
    {
        // Two words with their spaces fit the width and a third does not, so five words wrap
        // 2+2+1. The space at each break is dropped.
        int w = font.stringWidth( "ab ab " );
        assertArrayEquals( new String[] { "ab ab", "ab ab", "ab" }, wrap( w, "ab ab ab ab ab" ) );
        // At width 1000 only the newlines break lines, and two newlines in a row give an empty
        // line.
        assertArrayEquals( new String[] { "ab", "ab ab", "", "ab" }, wrap( 1000, "ab\nab ab\n\nab" ) );

        // a word wider than the line starts a line of its own and is cut where it overflows
        String letters = "abcdefghijklmnopqrstuvwxyz";
        w = font.stringWidth( "abcdefghij" );
        // The 26 letters cannot fit after "ab" at the width of ten letters. They start their own
        // line and are cut into pieces that each fit. Joined back together, the pieces must give
        // exactly the letters, with none lost or added.
        String[] lines = wrap( w, "ab " + letters );
        assertEquals( "ab", lines[0] );
        assertTrue( lines.length >= 4 );
        StringBuffer all = new StringBuffer();
        for( int i = 1; i < lines.length; i++ )
        {
            assertTrue( lines[i], font.stringWidth( lines[i] ) <= w );
            all.append( lines[i] );
        }
        assertEquals( letters, all.toString() );
    }

    @Test
    public void aNewlineAfterABrokenWordStillEndsTheLine() throws Exception
    {
        // The newline after the broken word must end the last piece, so the final line is "ab" and
        // no line keeps a newline character.
        String[] lines = wrap( font.stringWidth( "abcdefghij" ), "abcdefghijklmnopqrstuvwxyz\nab" );
        assertEquals( "ab", lines[lines.length - 1] );
        for( int i = 0; i < lines.length; i++ )
            assertTrue( lines[i], lines[i].indexOf( '\n' ) < 0 );
    }

    private static String[] wrap( int width, String text ) throws Exception
    {
        return ( String[] )Phone.call( Phone.cls( "TextWrapper" ), "wrap", new Object[] { new Integer( width ), text, font2 } );
    }
}
