/**
 * One song of MainCanvas.songs, filled by StorageScreen.loadRecords from the song table
 * (resource 0). Record fields in file order and what they fill: name -> name, caption ->
 * description, x -> low, y -> high, type -> themeValue, value -> chartId, width -> trackId,
 * height -> hudStyle, params[3] -> counts, table[3][5] -> stats. frame is the song's place in the
 * table.
 */
final class SongInfo
{
    String name;
    String description;
    // BPM range, shown alternately on the song select; equal values show one BPM.
    short low;
    short high;
    // Note number the crowd glow of background style 6 (Sprite mode 14) answers to.
    int themeValue;
    // Resource ids of the song's chart and of its format-0 MIDI.
    int chartId;
    int trackId;
    // StatusHud's base colour during the song.
    int hudStyle;
    // Icon frame of strip 90.
    int frame;
    // Difficulty ratings 0..10 of Basic, Difficult and Expert.
    byte[] counts;
    // Five stat bars 0..100 per difficulty.
    byte[][] stats;

    /**
     * Sized for three difficulties and five stat bars, every entry 0, so counts[difficulty] and
     * stats[difficulty][bar] can be read for difficulty 0..2 before a record fills them.
     */
    public SongInfo()
    {
        counts = new byte[3];
        stats = new byte[3][5];
    }
}
