import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job: playing a song. Keys pressed on time on the generated chart of song 1 (Basic), holds held
 * to their tails, are judged and scored, and the song ends in the results screen.
 */
public class PlaySongTest
{
    @Test
    public void notesPressedOnTimeAreJudgedAndScoredAndTheSongEndsInTheResults() throws Exception
    {
        Phone.toMainMenu();
        Object game = Phone.playFirstSong();

        // Each note's press and release in ms of song clock 1 after the song's start: a hold
        // is released at its tail, a tap 60 ms after the press.
        Object[] beats = ( Object[] )Phone.get( game, "beats" );
        Object[] sync = ( Object[] )Phone.get( game, "syncPoints" );
        long[] at = new long[beats.length * 2];
        int[] keys = new int[beats.length * 2];
        int events = 0;
        for( int i = 0; i < beats.length; i++ )
        {
            // Tails are not pressed on their own. A head reaches its tail through pendingIndex.
            if( ( ( Boolean )Phone.get( beats[i], "holdEnd" ) ).booleanValue() )
                continue;
            // A value of 0 or more is the index of this head's tail in beats; a negative value
            // marks a tap.
            int tail = ( ( Integer )Phone.get( beats[i], "pendingIndex" ) ).intValue();
            at[events] = ms( sync, beats[i] );
            keys[events++] = key( ( ( Integer )Phone.get( beats[i], "id" ) ).intValue() );
            at[events] = tail >= 0 ? ms( sync, beats[tail] ) : at[events - 1] + 60;
            // A release is stored as the key plus 1000. Pressed codes are at most '9' (57), so
            // anything over 500 is a release.
            keys[events] = keys[events - 1] + 1000;   // over 1000: its release
            events++;
        }
        // Insertion sort by time. It is stable, so events at the same ms keep their order: a
        // note's press still comes before its release.
        for( int i = 1; i < events; i++ )
        {
            for( int j = i; j > 0 && at[j] < at[j - 1]; j-- )
            {
                long t = at[j]; at[j] = at[j - 1]; at[j - 1] = t;
                int k = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = k;
            }
        }
        Class device = Phone.cls( "Device" );
        Object[] clock1 = { new Integer( 1 ) };
        long start = ( ( Long )Phone.get( game, "startTime" ) ).longValue();
        for( int i = 0; i < events; i++ )
        {
            // Polls clock 1 and sends each event 10 ms before its time.
            while( ( ( Long )Phone.call( device, "getTime", clock1 ) ).longValue() - start < at[i] - 10 )
                Phone.sleep( 2 );
            if( keys[i] > 500 )
                Phone.up( keys[i] - 1000 );
            else
                Phone.down( keys[i] );
        }

        Phone.waitFor( "ResultScreen", 30000 );
        Object state = Phone.get( Phone.canvas(), "state" );
        int[] judged = ( int[] )Phone.get( state, "judgements" );
        int notes = events / 2;
        // every note judged (perfect, great, good, poor or miss), nearly all of them hit
        assertEquals( notes, judged[0] + judged[1] + judged[2] + judged[3] + judged[4] );
        // Fails if misses reach a tenth of the notes.
        assertTrue( "misses " + judged[4] + " of " + notes, judged[4] * 10 < notes );
        assertTrue( "holds " + judged[5], judged[5] > 0 );
        assertTrue( ( ( Long )Phone.get( state, "score" ) ).longValue() > 0 );
    }

    // The key that presses a note's lanes (a jump key for a double).
    private static int key( int lanes )
    {
        // Lane bits: 1 LEFT, 2 DOWN, 4 UP, 8 RIGHT. Doubles are their sums, e.g. 5 = LEFT|UP on
        // '1'. A value not in the table runs past the array and fails the test.
        int[] masks = { 1, 2, 4, 8, 5, 12, 3, 10 };
        int[] keys = { Phone.LEFT, Phone.DOWN, Phone.UP, Phone.RIGHT, '1', '3', '7', '9' };
        for( int i = 0; ; i++ )
            if( masks[i] == lanes )
                return keys[i];
    }

    // A note's time in ms of clock 1 from the song's start: its tick between the sync points
    // around it, at 150 ticks a second, as the judge takes it.
    private static long ms( Object[] sync, Object note )
    {
        long beat = ( ( Integer )Phone.get( note, "beatValue" ) ).intValue();
        int s = 1;
        // Finds the first sync point at or after the note, never past the last one. A note beyond
        // it is extrapolated from the last two points.
        while( s < sync.length - 1 && ( ( Integer )Phone.get( sync[s], "beatValue" ) ).intValue() < beat )
            s++;
        long b0 = ( ( Integer )Phone.get( sync[s - 1], "beatValue" ) ).intValue();
        long b1 = ( ( Integer )Phone.get( sync[s], "beatValue" ) ).intValue();
        long t0 = ( ( Long )Phone.get( sync[s - 1], "tick" ) ).longValue();
        long t1 = ( ( Long )Phone.get( sync[s], "tick" ) ).longValue();
        // A worked example: between (beat 0, tick 0) and (beat 1024, tick 150), a note at beat 512
        // is tick 75, which is 500 ms. Both divisions truncate.
        return ( t0 + ( beat - b0 ) * ( t1 - t0 ) / ( b1 - b0 ) ) * 1000 / 150;
    }
}
