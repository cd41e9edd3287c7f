import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Job: power-up select. The unlocked power-ups (and "none") are offered, and the one chosen is
 * GameScreen's power type.
 */
public class PowerupTest
{
    @Test
    public void theUnlockedPowerupsAreOfferedAndTheChoiceReachesTheGame() throws Exception
    {
        Phone.toMainMenu();
        // the progress of a player who has cleared songs 1 and 2 on Basic (ResultScreen's unlocks)
        Phone.set( Phone.get( Phone.canvas(), "gameData" ), "powerups", new Integer( 0x40 | 0x04 ) );
        Phone.press( Phone.FIRE );              // Play
        Phone.ready( "SongSelectScreen", 10000 );
        Phone.press( Phone.FIRE );              // song 1
        Phone.press( Phone.FIRE );              // Basic
        Object screen = Phone.ready( "PowerupScreen", 10000 );

        // rows: power-ups 2 and 6, then none (7)
        Vector rows = ( Vector )Phone.get( screen, "menu.sList.items" );
        int[] values = { 2, 6, 7 };
        assertEquals( values.length, rows.size() );
        for( int i = 0; i < values.length; i++ )
            assertEquals( values[i], value( rows.elementAt( i ) ) );

        // the second row, power-up 6 (the first row would be taken without a move, and "none"
        // is also what the game has when nothing is chosen)
        final Object list = Phone.get( screen, "menu.sList" );
        // Takes at most three DOWN presses. Each waits for the list to settle at state 0 before
        // the next.
        for( int i = 0; i < 3 && !Phone.get( list, "index" ).equals( new Integer( 1 ) ); i++ )
        {
            Phone.press( Phone.DOWN );
            Phone.waitUntil( "the list", new Phone.Check() { public boolean ok()
            {
                return ( ( Integer )Phone.get( list, "state" ) ).intValue() == 0;
            } }, 5000 );
        }
        Phone.press( Phone.FIRE );
        Object game = Phone.waitFor( "GameScreen", 10000 );
        assertEquals( 6, Phone.get( game, "powerType" ) );
    }

    // The value of a row of the list (its first entry's).
    private static Object value( Object row )
    {
        // A row's value is the value of its first entry.
        return Phone.get( ( ( Vector )Phone.get( row, "items" ) ).elementAt( 0 ), "value" );
    }
}
