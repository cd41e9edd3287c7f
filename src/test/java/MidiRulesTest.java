import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * Rules: MidiFile.parse takes a format-0 single-track file only, and reads its tempo events;
 * scaleTempo and remapPrograms rewrite only the tempos and the program numbers.
 */
public class MidiRulesTest
{
    // 120 BPM at tick 0, a note, then 100 BPM 384 ticks after the note's end (tick 480)
    private static final byte[] TRACK = { 0, -1, 0x51, 3, 0x07, ( byte )0xA1, 0x20, 0, ( byte )0x90, 60, 100, 96,
        ( byte )0x80, 60, 0, ( byte )0x83, 0, -1, 0x51, 3, 0x09, 0x27, ( byte )0xC0, 0, -1, 0x2F, 0 };

    @Test
    public void aFormat0SingleTrackFileIsReadWithItsTempos() throws Exception
    {
        MidiFile midi = new MidiFile();
        // parse returns the bytes of the one track it read, though the file holds two track
        // chunks.
        assertEquals( TRACK.length, midi.parse( 7, file( "MThd", 6, 0, 1, "MTrk" ) ) );
        assertEquals( 96, midi.ticksPerQuarter );
        TempoChange first = ( TempoChange )midi.track.tempoChanges.elementAt( 0 );
        TempoChange second = ( TempoChange )midi.track.tempoChanges.elementAt( 1 );
        // 500000 µs a quarter is 120 BPM, and 600000 is 100 BPM.
        assertEquals( 500000, first.tempo );
        assertEquals( 0, first.startTick );
        assertEquals( 600000, second.tempo );
        // The note off comes at tick 96. The variable-length delta 0x83 0x00 adds 3 * 128 = 384
        // more, reaching 480.
        assertEquals( 480, second.startTick );
    }

    // A rest of 96 ticks before the first event, a tempo: it and all after it start 96 ticks on
    @Test
    public void theFirstDeltaTimeCounts() throws Exception
    {
        MidiFile midi = new MidiFile();
        // The first delta, 0x60, is 96 ticks.
        midi.parse( 7, midi( new byte[] { 0x60, -1, 0x51, 3, 0x07, ( byte )0xA1, 0x20, 0, ( byte )0x90, 60, 100, 0x60,
            ( byte )0x80, 60, 0, 0, -1, 0x2F, 0 } ) );
        assertEquals( 96, ( ( TempoChange )midi.track.tempoChanges.elementAt( 0 ) ).startTick );
        assertEquals( 96, ( ( MidiEvent )midi.track.events.elementAt( 0 ) ).tick );
        // the note off, after the tempo's 5 bytes and the note on's 3
        assertEquals( 192, ( ( MidiEvent )midi.track.events.elementAt( 8 ) ).tick );
    }

    // scaleTempo reads the file by id (here a resource of the running game): 20% down, 500000
    // gives 400000 (0x061A80) and 600000 gives 480000 (0x075300); no other byte changes.
    @Test
    public void scaleTempoScalesEachTempoOnly() throws Exception
    {
        // scaleTempo reads through the running game, so the phone must be started.
        Phone.start( Phone.freshHome() );
        File dir = Phone.freshHome();
        Phone.addResources( dir );
        // The file is named by the id 900 that scaleTempo is given.
        FileOutputStream out = new FileOutputStream( new File( dir, "900" ) );
        out.write( midi( TRACK ) );
        out.close();
        Object[] args = { new Integer( 900 ), Boolean.TRUE, new Integer( 20 ) };
        byte[] scaled = ( byte[] )Phone.call( Phone.cls( "MidiFile" ).newInstance(), "scaleTempo", args );
        byte[] track = ( byte[] )TRACK.clone();
        // The tempo data sits at offsets 4-6 and 20-22 of TRACK.
        System.arraycopy( new byte[] { 0x06, 0x1A, ( byte )0x80 }, 0, track, 4, 3 );
        System.arraycopy( new byte[] { 0x07, 0x53, 0x00 }, 0, track, 20, 3 );
        assertArrayEquals( midi( track ), scaled );
    }

    // remapPrograms swaps the program of a program change (on channel 3, kept) for another of its
    // block of 8, and nothing else: not the track name "ÉTÉ" in Latin-1 (0xC9 0x54 0xC9), a delta
    // time of 8192 ticks (0xC0 0x00), nor a tempo of 600000 (0x09 0x27 0xC0).
    @Test
    public void remapProgramsChangesOnlyTheProgramNumbers() throws Exception
    {
        byte[] track = { 0, -1, 0x03, 3, ( byte )0xC9, 0x54, ( byte )0xC9, 0, ( byte )0xC3, 5, ( byte )0xC0, 0, ( byte )0x90, 60,
            100, 0, -1, 0x51, 3, 0x09, 0x27, ( byte )0xC0, 0, -1, 0x2F, 0 };
        byte[] remapped = new MidiFile().remapPrograms( 7, midi( track ) );
        // 22 header bytes, then offset 9 of the track, the byte after the program change status
        // 0xC3.
        int program = remapped[22 + 9];
        assertTrue( "program " + program, program >= 0 && program < 8 && program != 5 );
        // The new program goes into the expected bytes, so every other byte must match exactly.
        track[9] = ( byte )program;
        assertArrayEquals( midi( track ), remapped );
    }

    @Test
    public void anythingElseIsRefused() throws Exception
    {
        // Each file differs from a good one in one field: the tag, a header length of 7, format 1,
        // format 3, two tracks, and the track tag.
        refused( file( "RIFF", 6, 0, 1, "MTrk" ) );
        refused( file( "MThd", 7, 0, 1, "MTrk" ) );
        refused( file( "MThd", 6, 1, 1, "MTrk" ) );
        refused( file( "MThd", 6, 3, 1, "MTrk" ) );
        refused( file( "MThd", 6, 0, 2, "MTrk" ) );
        refused( file( "MThd", 6, 0, 1, "MTrX" ) );
    }

    private static void refused( byte[] data ) throws Exception
    {
        try
        {
            new MidiFile().parse( 7, data );
            // fail throws an AssertionError, which the catch below does not take, so a parse that
            // succeeds fails the test.
            fail( "parsed " + new String( data, 0, 4 ) );
        }
        catch( RuntimeException e )
        {
        }
    }

    // A header (tag, length, format, tracks, 96 ticks a quarter; the length's extra bytes zero)
    // and two track chunks of TRACK.
    private static byte[] file( String tag, int length, int format, int tracks, String trackTag ) throws Exception
    {
        // Both chunks are written even when tracks says 1, so a parse must stop after the first.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeBytes( tag );
        out.writeInt( length );
        out.writeShort( format );
        out.writeShort( tracks );
        out.writeShort( 96 );
        // Header lengths above 6 get that many extra zero bytes; 7 adds one.
        out.write( new byte[length - 6] );
        for( int i = 0; i < 2; i++ )
        {
            out.writeBytes( trackTag );
            out.writeInt( TRACK.length );
            out.write( TRACK );
        }
        return bytes.toByteArray();
    }

    // A format-0 file of one track chunk (22 bytes before the track), 96 ticks a quarter.
    private static byte[] midi( byte[] track ) throws Exception
    {
        // Header 4 + 4 + 6 bytes and the track tag and length 4 + 4 make 22 bytes before the
        // track.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeBytes( "MThd" );
        out.writeInt( 6 );
        out.writeShort( 0 );
        out.writeShort( 1 );
        out.writeShort( 96 );
        out.writeBytes( "MTrk" );
        out.writeInt( track.length );
        out.write( track );
        return bytes.toByteArray();
    }
}
