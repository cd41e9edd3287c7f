import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * Job: language. A choice in the language menu loads that language's strings and is remembered
 * for the next start.
 */
public class LanguageTest
{
    @Test
    public void theChosenLanguageIsLoadedAndComesBackOnTheNextStart() throws Exception
    {
        // Both starts share this home, where the choice is kept.
        File home = Phone.freshHome();
        // first start: SOFT1 skips the menu's intro, UP rolls the second language (French) in,
        // FIRE takes it
        String first = Phone.child( home, 7000, new String[] { String.valueOf( Phone.SOFT1 ), "sleep:300",
            String.valueOf( Phone.UP ), "sleep:500", String.valueOf( Phone.FIRE ), "sleep:1500" } );
        // On failure the child's log is shown as the message.
        assertTrue( first, first.indexOf( "switch to gs_mainMenu" ) >= 0 );

        // the next start goes to the main menu in French
        Phone.start( home );
        Phone.waitFor( "StartMenuScreen", 10000 );
        // 1 is the second language, the one UP rolled in.
        assertEquals( new Integer( 1 ), Phone.get( "LanguageMenu", "language" ) );
        Vector rows = ( Vector )Phone.get( Phone.screen(), "menu.sList.items" );
        assertEquals( "Jouer", Phone.get( rows.elementAt( 0 ), "title" ) );
        // Row 7 is the last of the eight rows, quit.
        assertEquals( "Quitter", Phone.get( rows.elementAt( 7 ), "title" ) );
        // with the language's more-games address
        Object strings = Phone.get( "Strings", "instance" );
        assertEquals( Phone.call( strings, "getLanguageName", new Object[] { new Integer( 1 ) } ),
            Phone.get( "ResultScreen", "label" ) );
    }
}
