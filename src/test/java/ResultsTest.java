import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Test;

/**
 * Job: results. A clear is saved in storage index 0 with its unlock; in the demo the results lead
 * to the more-games screen; in the full game (the test turns the demo check off) they count the
 * stage and go back to song select.
 */
public class ResultsTest
{
    // The progress as storage index 0 holds it.
    static Object saved() throws Exception
    {
        // getDeclaredConstructor with setAccessible builds a DataStore whatever the constructor's
        // access.
        Constructor c = Phone.cls( "DataStore" ).getDeclaredConstructor( new Class[0] );
        c.setAccessible( true );
        Object data = c.newInstance( new Object[0] );
        // Loads the bytes read back from storage index 0, so the checks see what was stored, not
        // the game's in-memory progress.
        Phone.call( data, "load", new Object[] { Phone.call( Phone.cls( "ResourceCache" ), "readRecord", new Object[] { new Integer( 0 ) } ) } );
        return data;
    }

    @Test
    public void aClearIsSavedWithItsUnlockThenMoreGamesInTheDemoAndTheNextStageInTheFullGame() throws Exception
    {
        Phone.toMainMenu();

        // song 1 Basic cleared with grade 1: saved with the power-up it unlocks (bit 64)
        Phone.results( 0, 0, 1 );
        Object data = saved();
        assertTrue( ( ( boolean[][] )Phone.get( data, "cleared" ) )[0][0] );
        assertEquals( Integer.valueOf( 64 ), Phone.get( data, "powerups" ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "TextScreen", 5000 );
        assertTrue( Phone.log().indexOf( "switch to gs_MoreGames" ) >= 0 );

        // the full game: song 6 Basic cleared, saved; the stage is counted and song select follows
        Phone.set( Phone.cls( "ResultScreen" ), "isDemo", Boolean.FALSE );
        Phone.results( 5, 0, 3 );
        assertTrue( ( ( boolean[][] )Phone.get( saved(), "cleared" ) )[5][0] );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "SongSelectScreen", 5000 );
        // One stage counted, from this full-game result.
        assertEquals( Integer.valueOf( 1 ), Phone.get( Phone.canvas(), "state.songsPlayed" ) );
    }
}
