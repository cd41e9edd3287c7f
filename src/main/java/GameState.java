/**
 * Plain holder of one play's results and session flags, read and written straight through public
 * fields; only judgements and powerup get non-default starting values.
 */
public final class GameState implements Drawable {
    public byte grade;
    public long score;
    public int[] judgements;
    public int clearedCount, clearedMax, maxStreak, noteCount, song; 
    public int powerup, difficulty;
    public boolean active;
    public int songsPlayed, bestScore;
    public short rankPlace;
    public boolean downloadCancelled, uploadFailed;

    /**
     * Seven judgement counts; power-up 7 is none.
     */
    public GameState() {
        judgements = new int[7];
        powerup = 7;
    }
}
