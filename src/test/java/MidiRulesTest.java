import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/**
 * Rules: MidiFile.parse takes a format-0 single-track file only, and reads its tempo events.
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
        assertEquals( TRACK.length, midi.parse( 7, file( "MThd", 6, 0, 1, "MTrk" ) ) );
        assertEquals( 96, midi.ticksPerQuarter );
        TempoChange first = ( TempoChange )midi.track.tempoChanges.elementAt( 0 );
        TempoChange second = ( TempoChange )midi.track.tempoChanges.elementAt( 1 );
        assertEquals( 500000, first.tempo );
        assertEquals( 0, first.startTick );
        assertEquals( 600000, second.tempo );
        assertEquals( 480, second.startTick );
    }

    @Test
    public void anythingElseIsRefused() throws Exception
    {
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
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream( bytes );
        out.writeBytes( tag );
        out.writeInt( length );
        out.writeShort( format );
        out.writeShort( tracks );
        out.writeShort( 96 );
        out.write( new byte[length - 6] );
        for( int i = 0; i < 2; i++ )
        {
            out.writeBytes( trackTag );
            out.writeInt( TRACK.length );
            out.write( TRACK );
        }
        return bytes.toByteArray();
    }
}
