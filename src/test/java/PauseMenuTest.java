import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: pause menu. In a song '*' stops the song clock and opens the pause menu; help opens over
 * it and returns to it, continue restarts the song, song select and quit leave the song.
 */
public class PauseMenuTest
{
    @Test
    public void eachEntryOfThePauseMenuDoesItsPart() throws Exception
    {
        Phone.toMainMenu();
        final Object game = Phone.playFirstSong();

        // help, and back to the pause menu
        choose( pause( game ), 1 );
        overlay( game, "TextScreen" );
        Phone.press( Phone.SOFT2 );

        // continue: the song starts again from its beginning
        choose( overlay( game, "PauseMenu" ), 0 );
        Phone.waitUntil( "the restart", new Phone.Check() { public boolean ok()
        {
            // The song counts as running again once the overlay is gone and the state reads 2
            // again.
            return Phone.get( game, "overlay" ) == null && ( ( Integer )Phone.get( game, "state" ) ).intValue() == 2;
        } }, 20000 );
        // A beat index of 0 shows that continue restarts the song rather than resuming it.
        assertEquals( 0, Phone.get( game, "currentBeat" ) );

        // song select
        choose( pause( game ), 2 );
        Phone.ready( "SongSelectScreen", 5000 );

        // quit to the main menu
        choose( pause( Phone.playFirstSong() ), 3 );
        Phone.waitFor( "StartMenuScreen", 5000 );
    }

    // Presses '*' in the song: its clock stops and the pause menu opens.
    private static Object pause( Object game ) throws Exception
    {
        Phone.press( Phone.STAR );
        Object menu = overlay( game, "PauseMenu" );
        // A non-negative pause start for clock 1 shows that the song clock was stopped.
        assertTrue( ( ( long[] )Phone.get( "Device", "pauseStarts" ) )[1] >= 0 );
        return menu;
    }

    // Waits until the song's overlay is of that class and its menu takes keys.
    private static Object overlay( final Object game, final String cls )
    {
        Phone.waitUntil( cls, new Phone.Check() { public boolean ok()
        {
            Object o = Phone.get( game, "overlay" );
            return o != null && o.getClass().getName().equals( cls )
                && Phone.get( o, "menu.state" ).equals( Phone.get( Phone.get( o, "menu" ), "READY" ) );
        } }, 5000 );
        return Phone.get( game, "overlay" );
    }

    // Moves down to the pause menu's row and picks it.
    private static void choose( Object menu, int row )
    {
        // Takes at most four DOWN presses. The assert below fails if the row is never reached.
        for( int i = 0; i < 4 && !Phone.get( menu, "menu.sList.index" ).equals( new Integer( row ) ); i++ )
            Phone.press( Phone.DOWN );
        assertEquals( row, Phone.get( menu, "menu.sList.index" ) );
        Phone.press( Phone.FIRE );
    }
}
