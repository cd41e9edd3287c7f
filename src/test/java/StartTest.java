import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job: start. A first start writes the default records and reaches the language menu; a second
 * start reads them and goes to the main menu.
 */
public class StartTest
{
    @Test
    public void firstStartAsksTheLanguageAndASecondStartGoesToTheMainMenu() throws Exception
    {
        File home = Phone.freshHome();
        // first start: choose the first language
        String first = Phone.child( home, 7000, new String[] { String.valueOf( Phone.FIRE ), "sleep:1500" } );
        assertTrue( first, first.indexOf( "switch to gs_langMenu" ) >= 0 );
        assertTrue( first, first.indexOf( "switch to gs_mainMenu" ) >= 0 );
        // The first store is non-empty, so the default records were written.
        assertTrue( new File( new File( home, ".microemulator" ).listFiles()[0], "rms0.rs" ).length() > 0 );

        Phone.start( home );
        Phone.waitFor( "StartMenuScreen", 10000 );
        // The second start reads the saved records and never opens the language menu.
        assertTrue( Phone.log(), Phone.log().indexOf( "gs_langMenu" ) < 0 );
    }
}
