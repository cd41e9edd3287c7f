import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job: song select. The six songs are listed; in the demo only the first one can be started; a
 * difficulty still locked (Expert of song 1 on a first start) cannot be chosen.
 */
public class SongSelectTest
{
    @Test
    public void onlyTheFirstSongStartsInTheDemoAndALockedDifficultyIsSkipped() throws Exception
    {
        Phone.toMainMenu();
        // On a first start the cursor sits on the first row, Play.
        Phone.press( Phone.FIRE );              // Play
        Object select = Phone.ready( "SongSelectScreen", 10000 );
        assertEquals( 6, ( ( Object[] )Phone.get( select, "slots" ) ).length );
        // slots[1] is the second song in the list.
        assertEquals( "Paper Kites", Phone.get( ( ( Object[] )Phone.get( select, "slots" ) )[1], "name" ) );

        // the second song is not started in the demo
        Phone.press( Phone.DOWN );
        assertEquals( 1, Phone.get( select, "selectedIndex" ) );
        Phone.press( Phone.FIRE );
        // In the demo, FIRE on any song but the first leaves phase at 1, the song list. Phase 0 is
        // the difficulty choice.
        assertEquals( ( byte )1, Phone.get( select, "phase" ) );

        // the first song is: its difficulty is chosen next
        Phone.press( Phone.UP );
        Phone.press( Phone.FIRE );
        assertEquals( ( byte )0, Phone.get( select, "phase" ) );

        // Basic, Difficult, and back to Basic: Expert is locked
        Phone.press( Phone.DOWN );
        assertEquals( 1, Phone.get( select, "selectedValue" ) );
        Phone.press( Phone.DOWN );
        // From Difficult, DOWN lands on Basic again, because locked Expert is skipped.
        assertEquals( 0, Phone.get( select, "selectedValue" ) );

        Phone.press( Phone.FIRE );
        Object game = Phone.waitFor( "GameScreen", 10000 );
        assertEquals( "Morning Walk", Phone.get( game, "song.name" ) );
        // Difficulty 0 is Basic.
        assertEquals( 0, Phone.get( game, "difficulty" ) );
    }
}
