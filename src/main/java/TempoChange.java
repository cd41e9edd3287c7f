/**
 * Tempo value with the tick it starts at, recorded while a track is decoded.
 */
final class TempoChange {
    long       startTick;
    long       tempo;
    long deltaTime;

    public TempoChange(MidiFile midiFile) {}
}
