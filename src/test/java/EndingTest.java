import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: game over and ending. In the full game (the test turns the demo check off) a failed song
 * ends in game over and the third stage in the ending; a key on either returns to the main menu.
 */
public class EndingTest
{
    @Test
    public void gameOverAndTheEndingReturnToTheMainMenu() throws Exception
    {
        Phone.toMainMenu();
        Phone.set( Phone.cls( "ResultScreen" ), "isDemo", Boolean.FALSE );

        // a failed song (grade 6): game over
        Phone.results( 0, 0, 6 );
        Phone.press( Phone.FIRE );
        // mode 0 is game over.
        assertEquals( Byte.valueOf( ( byte )0 ), Phone.get( Phone.waitFor( "EndingScreen", 5000 ), "mode" ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "StartMenuScreen", 5000 );

        // stages 2 and 3 cleared: the ending
        Phone.results( 1, 0, 2 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "SongSelectScreen", 5000 );
        Phone.results( 2, 0, 2 );
        Phone.press( Phone.FIRE );
        // mode 1 is the ending.
        assertEquals( Byte.valueOf( ( byte )1 ), Phone.get( Phone.waitFor( "EndingScreen", 5000 ), "mode" ) );
        // Any key leaves the ending; '5' is pressed here instead of FIRE.
        Phone.press( '5' );
        Phone.waitFor( "StartMenuScreen", 5000 );
    }
}
