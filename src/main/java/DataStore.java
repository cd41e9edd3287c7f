import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The player's progress (MainCanvas.gameData), kept in storage index 0. save and load write and
 * read every field in the same order.
 */
final class DataStore
{
    // How many of MainCanvas's nine screenHistory colours the screen switches cycle through (1..9).
    int historySize = 9;
    // Unlocked power-up bits 1..64: PowerupScreen lists them, ResultScreen sets them.
    int powerups;
    // Cleared songs, by song (0..5) and difficulty (0 Basic, 1 Difficult, 2 Expert).
    boolean[][] cleared = new boolean[6][3];
    int unlockedLevel;
    int pendingUnlock;
    // ResultScreen records a clear only while progress has reached progressGoal.
    int progress;
    int progressGoal;
    int loggedInPlays;
    int guestPlays;
    // OptionsScreen rows: bit 1 SLOW, 2 FAST, 4 REMIX.
    int options;

    /**
     * Whether difficulty level of song (0-based) may be chosen. The chain is the one ResultScreen
     * announces: clearing song 6 Basic opens song 5 Expert, each Expert clear opens the Expert of
     * the song before it, song 1 Expert opens song 6 Difficult and that opens song 6 Expert.
     * Everything the chain does not lock is open.
     */
    boolean isUnlocked( int song, byte level )
    {
        // Song 5 is the last song; only its Difficult and Expert are locked.
        if( song == 5 )
        {
            if( level == 1 )
                return cleared[0][2];
            if( level == 2 )
                return cleared[5][1];
            return true;
        }
        // The Expert of song 0..4 needs the next song's Expert clear. Song 4 needs song 5's Basic
        // clear instead.
        if( level == 2 )
            return cleared[song + 1][song == 4 ? 0 : 2];
        return true;
    }

    /**
     * Layout: two ints, then 18 booleans by song and then difficulty, then seven ints, 54 bytes in
     * all. A field added here must go to load at the same place.
     */
    public final byte[] save() throws IOException
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream( stream );

        output.writeInt( historySize );
        output.writeInt( powerups );
        for( int i = 0; i < 6; i++ )
        {
            for( int j = 0; j < 3; j++ )
                output.writeBoolean( cleared[i][j] );
        }
        output.writeInt( unlockedLevel );
        output.writeInt( pendingUnlock );
        output.writeInt( progress );
        output.writeInt( progressGoal );
        output.writeInt( loggedInPlays );
        output.writeInt( guestPlays );
        output.writeInt( options );

        // Flushed so toByteArray gets every byte written.
        output.flush();
        byte[] bytes = stream.toByteArray();
        output.close();
        return bytes;
    }

    public final void load( byte[] data ) throws IOException
    {
        // A record shorter than 54 bytes ends in EOFException. The fields read before that point
        // are already overwritten.
        DataInputStream input = new DataInputStream( new ByteArrayInputStream( data ) );

        historySize = input.readInt();
        powerups = input.readInt();
        for( int i = 0; i < 6; i++ )
        {
            for( int j = 0; j < 3; j++ )
                cleared[i][j] = input.readBoolean();
        }
        unlockedLevel = input.readInt();
        pendingUnlock = input.readInt();
        progress = input.readInt();
        progressGoal = input.readInt();
        loggedInPlays = input.readInt();
        guestPlays = input.readInt();
        options = input.readInt();

        input.close();
    }
}
