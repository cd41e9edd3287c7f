public final class GameState implements Drawable {
    public byte kind;
    public long time;
    public int[] values;
    public int count, index, level, width, height; 
    public int slots, pos;
    public boolean active;
    public int speed, delay;
    public short code;
    public boolean locked, done;

    /**
     * Seven value slots. slots mirrors the array length.
     */
    public GameState() {
        values = new int[7];
        slots = 7;
    }
}
