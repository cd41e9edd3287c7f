/*
 * Checks that chart and song-table bytes land in the right fields by writing both formats by hand
 * and running the game's own loaders on them inside the running emulator. Charts.chart lays out
 * the sync pairs, the four section marks and the per-level note tables. Charts.game then feeds the
 * chart to a new GameScreen through storage. song writes the song records. Charts.fromStorage
 * makes StorageScreen.loadRecords read that table instead of the resource. Both tests share the
 * one phone started before them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: reading a chart (GameScreen.loadChart: little-endian ints, the difficulty tables, lanes
 * and doubles, hold linking) and the song table (StorageScreen.loadRecords: byte-swapped shorts,
 * each field in its SongInfo member).
 */
public class ChartRulesTest
{
    /**
     * Beat step between neighbouring notes, so every note in a table has its own beat value.
     */
    static final int B = 1024;

    /**
     * Runs once for the class: each test needs the canvas and its song table, and GameScreen takes
     * song 0's chart id from that table.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Charts.startPhone();
    }

    @Test
    public void chartIsReadLittleEndianByDifficultyWithDoublesAndHoldsLinked() throws Exception
    {
        // The third pair and the marks use a distinct value in every byte, so reading any int in
        // the wrong byte order fails the equality checks.
        int[][] sync = { { 0, 0 }, { 65 * B, 4875 }, { 0x012345, 0x0abcde } };
        int[] marks = { B, 0x0203, 0x040506, 0x01020304 };
        // Three tables, so levels 0..2 exist: one note, three notes and seven notes.
        int[][][] tables = {
            { { 0x0302, 1 } },
            { { B, 2 }, { 2 * B, 4 }, { 3 * B, 8 } },
            // a hold on the first note (lane 0) past a tap on lane 1; a double (lanes 0 and 2)
            // holding both lanes past a tap on lane 2 alone; a tap
            { { B, 0x01 }, { 2 * B, 0x02 }, { 3 * B, 0x11 }, { 4 * B, 0x05 }, { 5 * B, 0x04 }, { 6 * B, 0x55 },
                { 7 * B, 0x08 } } };
        byte[] chart = Charts.chart( sync, marks, tables );

        Object gs = Charts.game( chart, 0 );
        Object[] points = ( Object[] )Phone.get( gs, "syncPoints" );
        assertEquals( 3, points.length );
        assertEquals( 0x012345, Charts.intOf( points[2], "beatValue" ) );
        assertEquals( 0x0abcde, Charts.intOf( points[2], "tick" ) );
        int[] read = ( int[] )Phone.get( gs, "sectionMarks" );
        for( int i = 0; i < 4; i++ )
            assertEquals( marks[i], read[i] );
        assertEquals( 120, Charts.intOf( gs, "bpm" ) );
        assertEquals( 0x0302, Charts.intOf( Charts.beat( gs, 0 ), "beatValue" ) );

        // The note count and the last note's id show that level 1's own table was read, not level
        // 0's.
        gs = Charts.game( chart, 1 );
        assertEquals( 3, ( ( Object[] )Phone.get( gs, "beats" ) ).length );
        assertEquals( 3, Charts.intOf( gs, "stats.noteCount" ) );
        assertEquals( 3 * B, Charts.intOf( Charts.beat( gs, 2 ), "beatValue" ) );
        assertEquals( 8, Charts.intOf( Charts.beat( gs, 2 ), "id" ) );
        // With tables 0..2 only, asking for level 3 must throw and name 2 as the highest level.
        try
        {
            Charts.game( chart, 3 );
            fail( "level 3 of a chart with three tables" );
        }
        catch( RuntimeException e )
        {
            assertTrue( e.toString(), e.toString().indexOf( "could not find difficulty level 3, max 2" ) >= 0 );
        }

        gs = Charts.game( chart, 2 );
        // Note 0 is the single hold's head, note 2 its tail (0x11), and note 3 the two-lane hold
        // (0x05).
        Object first = Charts.beat( gs, 0 ), tail = Charts.beat( gs, 2 ), jump = Charts.beat( gs, 3 );
        assertEquals( "first note is a hold head", Boolean.TRUE, Phone.get( first, "holdStart" ) );
        // A head points forward to its tail's index and the tail points back, here 0 -> 2 -> 0.
        assertEquals( 2, Charts.intOf( first, "pendingIndex" ) );
        assertEquals( Boolean.TRUE, Phone.get( tail, "holdEnd" ) );
        assertEquals( 0, Charts.intOf( tail, "pendingIndex" ) );
        assertEquals( Boolean.FALSE, Phone.get( Charts.beat( gs, 1 ), "holdStart" ) );
        assertEquals( "a two-lane note is a double", Boolean.TRUE, Phone.get( jump, "isDouble" ) );
        int[] lanes = ( int[] )Phone.get( jump, "slotsAlt" );
        assertEquals( 0, lanes[0] );
        assertEquals( 2, lanes[1] );
        assertEquals( Boolean.FALSE, Phone.get( Charts.beat( gs, 4 ), "isDouble" ) );
        // The 0x55 tail at index 5 closes the double. Note 4 (0x04, lane 2 alone) lies between,
        // yet the link skips it.
        assertEquals( "two-lane hold skips the note on one of its lanes", 5, Charts.intOf( jump, "pendingIndex" ) );
        // Lane mask of the double hold: bits 0 and 2, 0b101 = 5.
        assertEquals( 5, Charts.intOf( jump, "holdLanes" ) );
        assertEquals( Boolean.FALSE, Phone.get( Charts.beat( gs, 4 ), "holdStart" ) );
        assertEquals( 2, Charts.intOf( gs, "holdCount" ) );

        // single-lane handsets (Boxal no_double_touch) keep only the lowest lane of a note
        Phone.set( Phone.cls( "GameConfig" ), "noDoubleTouch", Boolean.TRUE );
        // The flag is static and shared with later tests, so finally puts it back even when
        // loading fails.
        try
        {
            jump = Charts.beat( Charts.game( chart, 2 ), 3 );
        }
        finally
        {
            Phone.set( Phone.cls( "GameConfig" ), "noDoubleTouch", Boolean.FALSE );
        }
        // Of lanes 0x05 only bit 0 remains, so the note is a plain lane-0 tap.
        assertEquals( 1, Charts.intOf( jump, "id" ) );
        assertFalse( ( ( Boolean )Phone.get( jump, "isDouble" ) ).booleanValue() );
    }

    // one song record of the table: shorts little-endian, as loadRecords swaps them
    static void song( ByteArrayOutputStream out, String name, String caption, int[] shorts, int type, int value, int seed )
    {
        // A length byte, then the bytes, so each text must fit in 255 single-byte characters.
        out.write( name.length() );
        out.write( name.getBytes(), 0, name.length() );
        out.write( caption.length() );
        out.write( caption.getBytes(), 0, caption.length() );
        Charts.le( out, shorts[0], 2 );
        Charts.le( out, shorts[1], 2 );
        out.write( type );
        out.write( value );
        Charts.le( out, shorts[2], 2 );
        Charts.le( out, shorts[3], 2 );
        // Eighteen bytes: three ratings, then 3 x 5 stats, counting up from seed. For seed 1 that
        // gives counts 1..3, stats[0][0] = 4, stats[1][0] = 9 and stats[2][4] = 18.
        for( int i = 0; i < 18; i++ )
            out.write( seed + i );
    }

    @Test
    public void songTableShortsAreSwappedAndEachFieldLandsInItsOption() throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Table header of two shorts; the first is the record count, 2.
        Charts.le( out, 2, 2 );
        Charts.le( out, 0, 2 );
        song( out, "Alpha", "First song", new int[] { 120, 300, 0x0107, 0x7abc }, 36, 5, 1 );
        song( out, "B", "", new int[] { 75, 0x1234, 12, 0x0102 }, 40, 6, 50 );
        final Class storage = Phone.cls( "StorageScreen" );
        Charts.fromStorage( 2, out.toByteArray(), new Runnable()
        {
            public void run()
            {
                Charts.invoke( storage, "loadRecords", new Object[0] );
            }
        } );
        Object[] songs = ( Object[] )Phone.get( Phone.canvas(), "songs" );
        // Loads again with flagB cleared, so the canvas no longer holds the test table; the checks
        // use the array taken just before.
        Charts.invoke( storage, "loadRecords", new Object[0] );

        assertEquals( 2, songs.length );
        Object a = songs[0], b = songs[1];
        assertEquals( "Alpha", Phone.get( a, "name" ) );
        assertEquals( "First song", Phone.get( a, "description" ) );
        assertEquals( 120, Charts.intOf( a, "low" ) );
        assertEquals( 300, Charts.intOf( a, "high" ) );
        assertEquals( 36, Charts.intOf( a, "themeValue" ) );
        assertEquals( 5, Charts.intOf( a, "chartId" ) );
        // Values with two non-zero bytes, such as 0x0107 and 0x1234, only come back equal if the
        // shorts are swapped.
        assertEquals( 0x0107, Charts.intOf( a, "trackId" ) );
        assertEquals( 0x7abc, Charts.intOf( a, "hudStyle" ) );
        byte[] counts = ( byte[] )Phone.get( a, "counts" );
        assertEquals( 1, counts[0] );
        assertEquals( 3, counts[2] );
        byte[][] stats = ( byte[][] )Phone.get( a, "stats" );
        assertEquals( 4, stats[0][0] );
        assertEquals( 9, stats[1][0] );
        assertEquals( 18, stats[2][4] );
        assertEquals( 0, Charts.intOf( a, "frame" ) );

        assertEquals( "B", Phone.get( b, "name" ) );
        assertEquals( "", Phone.get( b, "description" ) );
        assertEquals( 0x1234, Charts.intOf( b, "high" ) );
        assertEquals( 6, Charts.intOf( b, "chartId" ) );
        assertEquals( 12, Charts.intOf( b, "trackId" ) );
        assertEquals( 0x0102, Charts.intOf( b, "hudStyle" ) );
        // The last stat of record B is 50 + 17 = 67.
        assertEquals( 67, ( ( byte[][] )Phone.get( b, "stats" ) )[2][4] );
        assertEquals( 1, Charts.intOf( b, "frame" ) );
    }
}
