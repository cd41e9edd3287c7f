import static org.junit.Assert.assertEquals;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

/**
 * Job: help and about. The help pages turn with LEFT and RIGHT; about shows the version.
 */
public class HelpTest
{
    // the first line the help or about screen shows
    private static String firstLine()
    {
        return ( ( String[] )Phone.get( Phone.screen(), "textView.lines" ) )[0];
    }

    // the title line of help page n
    private static String page( int n ) throws Exception
    {
        // Help page n is entry n of the string table. Its title is the text before the first
        // newline.
        String text = ( ( String[] )Phone.get( "Strings", "instance.table" ) )[n];
        return text.substring( 0, text.indexOf( '\n' ) );
    }

    @Test
    public void helpPagesTurnAndAboutShowsTheVersion() throws Exception
    {
        Phone.toMainMenu();
        Phone.openRow( 4 );
        Phone.ready( "TextScreen", 5000 );
        assertEquals( page( 0 ), firstLine() );
        Phone.press( Phone.RIGHT );
        assertEquals( page( 1 ), firstLine() );
        // turning back past the first page goes round to the last
        Phone.press( Phone.LEFT );
        // From page 1, the first LEFT goes to page 0 and the second wraps round to page 3, the
        // last of four.
        Phone.press( Phone.LEFT );
        assertEquals( page( 3 ), firstLine() );

        Phone.press( Phone.SOFT2 );
        Phone.waitFor( "StartMenuScreen", 5000 );
        Phone.openRow( 5 );
        Phone.waitFor( "TextScreen", 5000 );
        Properties jad = new Properties();
        jad.load( new FileInputStream( "src/main/jad/rhythm.jad" ) );
        // The jad is read relative to the working directory, so the test must run from the project
        // root.
        assertEquals( "VERSION " + jad.getProperty( "MIDlet-Version" ), firstLine() );
    }
}
