import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: main menu. Each row reaches its screen and back returns to the main menu.
 */
public class MainMenuTest
{
    // the rows in list order: the destination asked for and the screen it builds
    private static final String[][] ROWS = { { "Switcher", "PowerupSelectScreen" },
        { "netDisclaimer", "MainMenuScreen" }, { "dlDisclaimer", "MainMenuScreen" },
        { "gs_OptionsMenu", "OptionsScreen" }, { "gs_Help", "MainMenuScreen" }, { "gs_About", "MainMenuScreen" },
        { "gs_MoreGames", "MainMenuScreen" }, { "quitConfirm", "MainMenuScreen" } };

    @Test
    public void eachRowReachesItsScreenAndBackReturns() throws Exception
    {
        Phone.toMainMenu();
        for( int row = 0; row < ROWS.length; row++ )
        {
            Phone.openRow( row );
            Phone.waitFor( ROWS[row][1], 5000 );
            String log = Phone.log();
            log = log.substring( log.lastIndexOf( "switch to " ) + 10 );
            assertEquals( ROWS[row][0], log.substring( 0, log.indexOf( '\n' ) ).trim() );
            // back (SOFT2); a first press may only skip the screen's intro
            Phone.waitUntil( "the main menu", new Phone.Check() { public boolean ok()
            {
                boolean back = "MainMenuScreen2".equals( Phone.screenName() );
                if( !back )
                    Phone.press( Phone.SOFT2 );
                return back;
            } }, 8000 );
        }
    }
}
