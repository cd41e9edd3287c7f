/**
 * Holds a beat number and a tick count as one position, and formats both for text output.
 */
public final class MusicPosition {
    int beatValue;
    long tick;

    public MusicPosition(int beat, long tick) {
        this.beatValue = beat;
        this.tick = tick;
    }

    public MusicPosition() {
    }

    public final String toString() {
        return new StringBuffer().append("beat ").append(beatValue).append(", tick ").append(tick).toString();
    }
}
