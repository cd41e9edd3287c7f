import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: credits. In the full game (the test turns the demo check off) a third stage that clears
 * everything (song 6 Expert) rolls the credits: rows scroll up on both sides of the text; a key
 * returns to the main menu.
 */
public class CreditsTest
{
    @Test
    public void theCreditsRollAndAKeyReturnsToTheMainMenu() throws Exception
    {
        Phone.toMainMenu();
        // Set before any results screen, so every stage runs as the full game.
        Phone.set( Phone.cls( "ResultScreen" ), "isDemo", Boolean.FALSE );
        // The first two results lead back to song select; only the third can roll the credits.
        for( int stage = 0; stage < 2; stage++ )
        {
            Phone.results( stage, 0, 2 );
            Phone.press( Phone.FIRE );
            Phone.waitFor( "SongSelectScreen", 5000 );
        }
        Phone.results( 5, 2, 1 );
        Phone.press( Phone.FIRE );

        final Object credits = Phone.ready( "ScrollingCredits", 5000 );
        // The credits roll only after all 18 are cleared.
        assertEquals( Integer.valueOf( 18 ), Phone.get( Phone.canvas(), "state.clearedCount" ) );
        Phone.waitUntil( "rows on both sides", new Phone.Check() { public boolean ok()
        {
            return ( ( Vector )Phone.get( credits, "leftRows" ) ).size() >= 2 && ( ( Vector )Phone.get( credits, "rightRows" ) ).size() >= 2;
        } }, 10000 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "StartMenuScreen", 5000 );
    }
}
