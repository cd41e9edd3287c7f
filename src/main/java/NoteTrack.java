/*
 * Holds times recorded for one channel by MidiFile.recordNoteTimes.
 */
import java.util.Vector;

final class NoteTrack {
    Vector times = new Vector();
    int channel;
}
