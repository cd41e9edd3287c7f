import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Rules: the progress record (DataStore.save/load) and the unlock chain (DataStore.isUnlocked):
 * song 6 Basic opens song 5 Expert, each Expert the Expert before it, song 1 Expert song 6
 * Difficult, and that song 6 Expert.
 */
public class ProgressRulesTest
{
    @Test
    public void saveAndLoadKeepEveryField() throws Exception
    {
        DataStore saved = new DataStore();
        // Every value is distinct, so a save/load that swaps two fields fails.
        int[] values = { 3, 0x55, 2, 4, 11, 12, 13, 14, 6 };
        saved.historySize = values[0];
        saved.powerups = values[1];
        saved.unlockedLevel = values[2];
        saved.pendingUnlock = values[3];
        saved.progress = values[4];
        saved.progressGoal = values[5];
        saved.loggedInPlays = values[6];
        saved.guestPlays = values[7];
        saved.options = values[8];
        // i / 3 is the song and i % 3 the level (6 × 3 = 18). Clears at 1, 5, 9, 13 and 17 mix
        // true and false, including the last entry.
        for( int i = 0; i < 18; i++ )
            saved.cleared[i / 3][i % 3] = i % 4 == 1 || i == 17;

        DataStore loaded = new DataStore();
        loaded.load( saved.save() );
        assertArrayEquals( values, new int[] { loaded.historySize, loaded.powerups, loaded.unlockedLevel, loaded.pendingUnlock,
            loaded.progress, loaded.progressGoal, loaded.loggedInPlays, loaded.guestPlays, loaded.options } );
        for( int i = 0; i < 6; i++ )
            assertArrayEquals( saved.cleared[i], loaded.cleared[i] );
    }

    @Test
    public void eachClearInTheChainOpensTheNextLockedLevel() throws Exception
    {
        // {song, level} (0-based): each clear opens the next
        int[][] chain = { { 5, 0 }, { 4, 2 }, { 3, 2 }, { 2, 2 }, { 1, 2 }, { 0, 2 }, { 5, 1 }, { 5, 2 } };
        DataStore data = new DataStore();
        // This is song 3, level 1 (0-based), which is not in the chain.
        data.cleared[2][1] = true; // a clear outside the chain opens nothing
        // At each step, every level from this step of the chain on must be locked and all others
        // open. Then that step's level is cleared. Song 6 Basic, the first link, is open from the
        // start.
        for( int step = 1; step <= chain.length; step++ )
        {
            // everything the chain has not reached yet is locked, all else open
            for( int song = 0; song < 6; song++ )
                for( int level = 0; level < 3; level++ )
                    assertEquals( "song " + song + " level " + level + " before step " + step, !waiting( chain, step, song, level ),
                        data.isUnlocked( song, ( byte )level ) );
            data.cleared[chain[step - 1][0]][chain[step - 1][1]] = true;
        }
    }

    // Whether {song, level} is one of the chain's levels from step on.
    private static boolean waiting( int[][] chain, int step, int song, int level )
    {
        for( int i = step; i < chain.length; i++ )
            if( chain[i][0] == song && chain[i][1] == level )
                return true;
        return false;
    }
}
