import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: MainCanvas.keyPressed maps a key code to an action through its lookup table, falls back
 * to the platform's game action, and drops keys that map to neither. A released key is cleared
 * after the next frame, and frames come no faster than one each frameDelay.
 */
public class KeyRulesTest
{
    @BeforeClass
    public static void startThePhone() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        // no screen: the actions are only counted
        Phone.set( Phone.canvas(), "currentScreen", null );
    }

    @Test
    public void keysMapThroughTheTableThenTheGameActionAndUnmappedKeysAreDropped() throws Exception
    {
        Object canvas = Phone.canvas();
        // A live array indexed by action. Each key handled adds one to its action's count.
        final int[] counts = ( int[] )Phone.get( "MainCanvas", "keyPressCounts" );

        // the table ('2' is the game action UP too: the table comes first), then the fallback
        int[][] mapped = { { '1', 8 }, { '2', 9 }, { '9', 16 }, { '0', 17 }, { '*', 18 }, { '#', 19 }, { -6, 5 },
            { -7, 6 }, { -8, 7 }, { -1, 0 }, { -2, 1 }, { -3, 2 }, { -4, 3 }, { -5, 4 } };
        for( int i = 0; i < mapped.length; i++ )
        {
            final int action = mapped[i][1];
            Phone.down( mapped[i][0] );
            Phone.waitUntil( "action " + action, new Phone.Check() { public boolean ok() { return counts[action] > 0; } }, 2000 );
            // The total grows by exactly one per key, so no key fires two actions.
            assertEquals( "key " + mapped[i][0], i + 1, sum( counts ) );
        }
        // outside the table on both sides, inside it but unclaimed, and the dropped 0 and -10
        // (called directly, so that a fault in the bounds shows as an exception)
        int[] unmapped = { -100, -9, 40, 58, 120, 1000, 0, -10 };
        for( int i = 0; i < unmapped.length; i++ )
        {
            Phone.call( canvas, "keyPressed", new Object[] { new Integer( unmapped[i] ) } );
            assertEquals( "key " + unmapped[i], mapped.length, sum( counts ) );
        }
    }

    @Test
    public void framesComeNoFasterThanTheFrameDelay() throws Exception
    {
        // slot 20 (no key's) marked pressed and released is cleared by the next frame: it counts them
        final int[] counts = ( int[] )Phone.get( "MainCanvas", "keyPressCounts" );
        boolean[] released = ( boolean[] )Phone.get( "MainCanvas", "keyReleasedFlags" );
        int delay = ( ( Integer )Phone.get( "MainCanvas", "frameDelay" ) ).intValue(), frames = 0;
        // Polls every millisecond for 20 frame delays. Each frame clears slot 20 and this loop
        // marks it again, so frames counts the frames that ran.
        for( long end = System.currentTimeMillis() + 20 * delay; System.currentTimeMillis() < end; Phone.sleep( 1 ) )
        {
            if( counts[20] == 0 )
            {
                frames++;
                counts[20] = 1;
                released[20] = true;
            }
        }
        // One frame at the start plus one per delay gives at most 21.
        assertTrue( frames + " frames in 20 frame delays", frames <= 21 );
        // Waits for the last mark to be cleared, so slot 20 is left at zero.
        Phone.waitUntil( "the last frame", new Phone.Check() { public boolean ok() { return counts[20] == 0; } }, 1000 );
    }

    private static int sum( int[] counts )
    {
        int sum = 0;
        for( int i = 0; i < counts.length; i++ )
            sum += counts[i];
        return sum;
    }
}
