/**
 * One decoded MIDI byte value with the absolute tick of its event.
 */
final class MidiEvent {
    long tick;
    int data;
    public MidiEvent(MidiFile midiFile, int newData) {
        data = newData;
    }
}
