import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Job: sound. The menu music (117) is asked for on the menus, the song's track in the game, and
 * nothing plays while the sound is off.
 */
public class SoundTest
{
    // waits until the player plays the given music
    private static void waitPlaying( final int id )
    {
        // The music can start some time after the screen appears, so the check is retried for up
        // to 5000 ms.
        Phone.waitUntil( "music " + id, new Phone.Check() { public boolean ok()
        {
            return isPlaying( id );
        } }, 5000 );
    }

    private static boolean isPlaying( int id )
    {
        try
        {
            // A player must exist and carry the asked id; a player still holding another track
            // does not count.
            return Phone.get( "Device", "player" ) != null && new Integer( id ).equals( Phone.get( "Device", "playerId" ) );
        }
        catch( Exception e )
        {
            // ok() cannot throw checked exceptions, so a reflection failure becomes an assertion
            // failure.
            throw new AssertionError( e );
        }
    }

    // opens the options and turns the sound off (LEFT) or on (RIGHT), then goes back
    private static void sound( int key )
    {
        // Row 3 of the main menu opens the options.
        Phone.openRow( 3 );
        Phone.ready( "OptionsScreen", 5000 );
        Phone.press( key );
        Phone.press( Phone.SOFT2 );
        Phone.waitFor( "StartMenuScreen", 5000 );
    }

    @Test
    public void menuMusicOnTheMenusTheSongsTrackInTheGameNothingWhileOff() throws Exception
    {
        Phone.toMainMenu();
        waitPlaying( 117 );

        sound( Phone.LEFT );
        Phone.press( Phone.SOFT1 );
        Phone.ready( "StartMenuScreen", 5000 );
        // Gives any music time to start before the test asserts that none plays.
        Phone.sleep( 500 );
        assertNull( Phone.get( "Device", "player" ) );

        sound( Phone.RIGHT );
        waitPlaying( 117 );

        // play: the first song, first difficulty
        Phone.openRow( 0 );
        Phone.ready( "SongSelectScreen", 5000 );
        Phone.press( Phone.FIRE );
        Phone.press( Phone.FIRE );
        Object game = Phone.waitFor( "GameScreen", 5000 );
        // The game plays the track id stored with the song, not the menu music.
        waitPlaying( ( ( Integer )Phone.get( game, "song.trackId" ) ).intValue() );
    }
}
