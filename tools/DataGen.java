import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Build-time generator of the game's data files (not part of the MIDlet):
 *
 *   java tools/DataGen.java src/main/resources
 *
 * writes the resource pack /metainfo.bin, a placeholder PNG /<id> for every image id the code
 * loads, the song table /0, one chart and one format-0 MIDI per song, and the menu music /117.
 * The formats are the ones ResourceCache.loadData, ImageStrip, StorageScreen.loadRecords,
 * GameScreen.loadChart and MidiFile.parse read; ../shared/REFERENCE.md describes them.
 */
public class DataGen
{
    /**
     * Output folder, set once in main before any write.
     */
    static File out;

    // Placeholder styles: a flat block, a frame (border only), a block with a transparent margin,
    // a block in the palette-swap colour with a border in the frame colour, the hold strip, and a blank.
    static final int SOLID = 0, OUTLINE = 1, INSET = 2, SWAP = 3, HOLD = 4, BLANK = 5;

    // id, frame width, frame height, frame count, style, colour a SWAP image is recoloured from
    static final int[][] IMAGES = {
        { 13, 120, 48, 1, SOLID, 0 }, { 14, 120, 48, 1, SOLID, 0 }, { 15, 120, 48, 1, SOLID, 0 },   // intro
        { 16, 120, 48, 1, SOLID, 0 }, { 17, 120, 48, 1, SOLID, 0 },
        { 28, 36, 36, 16, OUTLINE, 0 },                 // receptors: lane + 4 * (press 0/4/8, beat flash 12)
        { 29, 36, 36, 8, INSET, 0 }, { 30, 36, 36, 8, INSET, 0 },     // notes on / off the beat
        { 31, 36, 36, 8, INSET, 0 }, { 32, 36, 36, 8, INSET, 0 },     // the same, alternate level
        { 33, 36, 36, 24, HOLD, 0 },                    // holds: head, body, tail, held receptor, held body, dropped body
        { 34, 36, 36, 16, OUTLINE, 0 },                 // receptor flash, 4 steps
        { 35, 48, 48, 4, SWAP, 0x000000 },              // background effects (Sprite)
        { 36, 48, 48, 4, SOLID, 0 }, { 37, 32, 24, 1, SOLID, 0 }, { 38, 16, 12, 4, SOLID, 0 },
        { 39, 32, 10, 1, SOLID, 0 }, { 40, 16, 12, 4, SOLID, 0 }, { 41, 32, 10, 1, SOLID, 0 },
        { 42, 32, 24, 1, SOLID, 0 }, { 43, 16, 11, 3, SOLID, 0 }, { 44, 64, 12, 1, SOLID, 0 },
        { 45, 8, 8, 1, SOLID, 0 }, { 46, 93, 102, 1, SOLID, 0 }, { 47, 81, 80, 1, SOLID, 0 },
        { 48, 48, 200, 1, SOLID, 0 }, { 49, 25, 200, 1, SOLID, 0 },
        { 50, 8, 8, 1, SWAP, 0x050049 }, { 51, 8, 8, 1, SOLID, 0 }, { 52, 8, 8, 1, SWAP, 0x050049 },
        { 53, 20, 28, 1, OUTLINE, 0 }, { 54, 43, 28, 1, OUTLINE, 0 }, { 55, 113, 28, 1, OUTLINE, 0 },   // HUD; 55 holds the power bar
        { 56, 12, 16, 2, SOLID, 0 },                    // score counter: cap, cell
        { 58, 16, 16, 1, SOLID, 0 }, { 60, 12, 16, 2, SOLID, 0 },
        { 61, 176, 16, 1, SOLID, 0 },                   // menu bar
        { 65, 80, 20, 1, SWAP, 0x000000 }, { 67, 16, 16, 1, SWAP, 0x000000 },
        { 69, 80, 40, 1, SWAP, 0x000000 }, { 70, 80, 30, 1, BLANK, 0 },      // title, behind the menu rows
        { 71, 10, 10, 3, SOLID, 0 },                    // list arrow: idle, up, down
        { 72, 10, 10, 1, SOLID, 0 }, { 74, 8, 8, 1, SOLID, 0 }, { 75, 8, 8, 1, SOLID, 0 },
        { 77, 4, 14, 1, SOLID, 0 }, { 78, 10, 6, 1, SOLID, 0 }, { 79, 10, 6, 1, SOLID, 0 },   // 77's height: text boxes' scroll-bar column
        { 80, 8, 8, 2, SOLID, 0 }, { 81, 16, 12, 3, SOLID, 0 }, { 82, 80, 15, 1, SOLID, 0 },
        { 83, 16, 12, 3, SOLID, 0 }, { 84, 120, 24, 1, SOLID, 0 }, { 85, 100, 12, 1, SOLID, 0 },
        { 86, 100, 12, 1, SOLID, 0 }, { 87, 12, 12, 2, SOLID, 0 }, { 88, 12, 12, 2, SOLID, 0 },
        { 89, 12, 12, 2, SOLID, 0 },
        { 90, 16, 16, 6, SOLID, 0 },                    // song icons, one per song
        { 91, 64, 14, 1, SOLID, 0 }, { 92, 40, 12, 1, SOLID, 0 }, { 93, 176, 20, 1, SOLID, 0 },   // results
        { 94, 100, 16, 1, SOLID, 0 }, { 97, 84, 20, 1, SOLID, 0 },   // info box (97 wide) left of the rows (91, 92)
        { 99, 32, 32, 1, SOLID, 0 }, { 100, 32, 32, 1, SOLID, 0 }, { 101, 32, 32, 1, SOLID, 0 },   // song end
        { 102, 32, 32, 1, SOLID, 0 },
        { 103, 40, 24, 7, SOLID, 0 },                   // grades 0..6
        { 104, 60, 12, 1, SOLID, 0 },
        { 105, 8, 8, 8, SOLID, 0 },                     // box: 4 corners, left, right, top, bottom
        { 113, 32, 32, 12, SOLID, 0 },                  // dancer: direction + 4 * pose
        { 114, 24, 24, 4, SOLID, 0 },
        { 116, 16, 16, 8, SOLID, 0 },                   // power-up icons
    };

    // Lane colours: left, down, up, right.
    static final int[] LANES = { 0xE03CC8, 0x3C8CFF, 0x3CDC5A, 0xFF9628 };

    public static void main( String[] args ) throws IOException
    {
        // With no argument, the files go to the project's resource folder.
        out = new File( args.length > 0 ? args[0] : "src/main/resources" );
        out.mkdirs();
        for ( int[] image : IMAGES )
        {
            // The file name is the bare image id, with no extension.
            write( "" + image[0], png( image ) );
        }
        write( "metainfo.bin", pack() );
        songs();
        write( "117", menuMusic() );
    }

    static void write( String name, byte[] data ) throws IOException
    {
        FileOutputStream f = new FileOutputStream( new File( out, name ) );
        f.write( data );
        f.close();
    }

    // ---------------------------------------------------------------- images

    static int frameColour( int id, int frame, int frames )
    {
        // Ids 28..34 are playfield images, coloured by lane.
        if ( id >= 28 && id <= 34 )
        {
            // lane by frame % 4; each further row of four is lighter or darker
            int base = LANES[frame % 4];
            // The row of four frames picks the shade. Example: id 29, frame 5 is lane 1 (down),
            // row 1: 35 + 3 = 38 % toward white.
            int[] mixes = { 0, 35, 60, -30, -50, -70 };
            return mix( base, mixes[frame / 4 % 6] + ( id - 28 ) * 3 );
        }
        // Other ids spread their frames around the hue circle. Example: id 13 with one frame gives
        // hue 13 * 47 % 360 = 251.
        return hsv( ( id * 47 + frame * 360 / frames + frame * 7 ) % 360 );
    }

    // positive amounts mix toward white, negative toward black, in percent
    static int mix( int c, int amount )
    {
        int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
        // Amount 0 gives p = 0 and returns the colour unchanged.
        int t = amount > 0 ? 255 : 0, p = Math.abs( amount );
        // Example: mix(0x3C8CFF, 50) gives red 60 + 195 * 50 / 100 = 157.
        r += ( t - r ) * p / 100;
        g += ( t - g ) * p / 100;
        b += ( t - b ) * p / 100;
        return r << 16 | g << 8 | b;
    }

    static int hsv( int h )
    {
        // Saturation and value are fixed; h must lie in 0..359, which the callers keep by taking %
        // 360.
        double s = 0.75, v = 0.95, c = v * s, x = c * ( 1 - Math.abs( h / 60.0 % 2 - 1 ) ), m = v - c;
        double[] rgb = h < 60 ? new double[] { c, x, 0 } : h < 120 ? new double[] { x, c, 0 } : h < 180 ? new double[] { 0, c, x }
                : h < 240 ? new double[] { 0, x, c } : h < 300 ? new double[] { x, 0, c } : new double[] { c, 0, x };
        // The casts truncate, so a channel reaches at most 0.95 * 255 = 242.
        return (int) ( ( rgb[0] + m ) * 255 ) << 16 | (int) ( ( rgb[1] + m ) * 255 ) << 8 | (int) ( ( rgb[2] + m ) * 255 );
    }

    /**
     * One indexed PNG: the frames side by side, each a flat block in its own colour. Palette index
     * 0 is transparent.
     */
    static byte[] png( int[] spec ) throws IOException
    {
        // spec is one IMAGES row: id, frame width, frame height, frame count, style, swap colour.
        int id = spec[0], fw = spec[1], fh = spec[2], frames = spec[3], style = spec[4];
        int w = fw * frames;
        List<Integer> palette = new ArrayList<Integer>();
        // Index 0 is given alpha 0 by the tRNS chunk, so its colour never shows.
        palette.add( 0xFF00FF );
        if ( style == SWAP )
        {
            // For SWAP, index 1 holds the colour the image is recoloured from; the frame colours
            // start at index 2.
            palette.add( spec[5] );
        }
        byte[][] pixels = new byte[fh][w];
        for ( int f = 0; f < frames; f++ )
        {
            // One palette entry per frame. The most frames (24) gives 26 entries, well inside
            // 8-bit indices.
            palette.add( frameColour( id, f, frames ) );
            int colour = palette.size() - 1;
            int kind = style;
            if ( style == HOLD )
            {
                int row = f / 4;
                // HOLD rows of four frames: row 3 (held receptor) is an outline, rows 1, 4 and 5
                // (bodies) are a band, rows 0 and 2 (head, tail) are inset.
                kind = row == 3 ? OUTLINE : ( row == 1 || row >= 4 ) ? -1 : INSET;
            }
            for ( int y = 0; y < fh; y++ )
            {
                for ( int x = 0; x < fw; x++ )
                {
                    // edge is the distance to the nearest frame border, 0 on the border itself.
                    int edge = Math.min( Math.min( x, fw - 1 - x ), Math.min( y, fh - 1 - y ) );
                    int index = colour;
                    if ( kind == OUTLINE && edge >= 3 )
                        index = 0;
                    if ( kind == INSET && edge < 3 || kind == BLANK )
                        index = 0;
                    if ( kind == SWAP && edge >= 2 )
                        index = 1;
                    // For a 36-wide frame this keeps x = 11..24, where |2x - 35| <= 13.
                    if ( kind == -1 && Math.abs( 2 * x - fw + 1 ) > 13 )   // hold body: a band 14 wide
                        index = 0;
                    pixels[y][f * fw + x] = (byte) index;
                }
            }
        }

        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for ( int y = 0; y < fh; y++ )
        {
            // Each scanline starts with PNG filter type 0 (None).
            raw.write( 0 );
            raw.write( pixels[y] );
        }
        Deflater deflater = new Deflater( 9 );
        deflater.setInput( raw.toByteArray() );
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while ( !deflater.finished() )
        {
            z.write( buf, 0, deflater.deflate( buf ) );
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write( new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 } );
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( ihdr );
        d.writeInt( w );
        d.writeInt( fh );
        // Bit depth 8, colour type 3 (indexed), default compression and filter, no interlace.
        d.write( new byte[] { 8, 3, 0, 0, 0 } );   // 8 bit, indexed
        chunk( png, "IHDR", ihdr.toByteArray() );
        byte[] plte = new byte[palette.size() * 3];
        for ( int i = 0; i < palette.size(); i++ )
        {
            plte[i * 3] = (byte) ( palette.get( i ) >> 16 );
            plte[i * 3 + 1] = (byte) ( palette.get( i ) >> 8 );
            plte[i * 3 + 2] = (byte) (int) palette.get( i );
        }
        chunk( png, "PLTE", plte );
        // One tRNS entry: index 0 is transparent, every other index stays opaque.
        chunk( png, "tRNS", new byte[] { 0 } );
        // ResourceCache reads only the low 16 bits of a chunk length: keep each IDAT small
        byte[] data = z.toByteArray();
        // 16384-byte parts keep every IDAT length well under 65536.
        for ( int i = 0; i < data.length; i += 16384 )
        {
            byte[] part = new byte[Math.min( 16384, data.length - i )];
            System.arraycopy( data, i, part, 0, part.length );
            chunk( png, "IDAT", part );
        }
        chunk( png, "IEND", new byte[0] );
        return png.toByteArray();
    }

    static void chunk( ByteArrayOutputStream png, String type, byte[] data ) throws IOException
    {
        DataOutputStream d = new DataOutputStream( png );
        d.writeInt( data.length );
        byte[] t = type.getBytes( "US-ASCII" );
        d.write( t );
        d.write( data );
        CRC32 crc = new CRC32();
        crc.update( t );
        crc.update( data );
        // The PNG CRC covers the type and the data, not the length.
        d.writeInt( (int) crc.getValue() );
    }

    // ---------------------------------------------------------------- resource pack

    /**
     * Entries for ids 0..117, so every id is its own index; the multi-frame strips get holders
     * {0, frame width, frame count} (ImageStrip reads slots 1 and 2).
     */
    static byte[] pack() throws IOException
    {
        ByteArrayOutputStream holders = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream( holders );
        for ( int[] image : IMAGES )
        {
            // Single-frame images need no holder.
            if ( image[3] > 1 )
            {
                // Holder: image id, value count 3, then three (type, value) pairs.
                h.writeInt( image[0] );
                h.writeInt( 3 );
                int[] values = { 0, image[1], image[3] };
                for ( int v : values )
                {
                    h.writeInt( 0 );   // type 0: Integer
                    h.writeInt( v );
                }
            }
        }
        // 118 entries cover ids 0..117, so id 117 (the menu music) has an entry and each id equals
        // its index.
        int count = 118;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( bytes );
        d.writeInt( 0 );
        d.writeInt( count );
        d.writeInt( 0 );
        // The last header field is the byte length of the holder block appended after the entries.
        d.writeInt( holders.size() );
        for ( int id = 0; id < count; id++ )
        {
            d.writeInt( id );
            d.writeInt( 0 );
            d.writeInt( 0 );
            d.writeInt( 0 );
        }
        d.write( holders.toByteArray() );
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- songs

    static final String[] NAMES = { "Morning Walk", "Paper Kites", "Slow Orbit", "City Lights", "Quicksilver", "Last Stop" };
    static final String[] CAPTIONS = { "A gentle start", "Light and bouncy", "Take it easy", "Steady drive", "Fast and bright", "Speeds up halfway" };
    // BPM before and after the change beat (0: no change)
    static final int[][] TEMPO = { { 120, 120 }, { 125, 125 }, { 75, 75 }, { 150, 150 }, { 200, 200 }, { 150, 200 } };
    static final int[] CHANGE = { 0, 0, 0, 0, 0, 32 };
    // beat of the last note; the song ends 4 beats later (all under 45 seconds)
    static final int[] LAST = { 76, 80, 48, 96, 128, 128 };
    // difficulty ratings 0..10 of Basic, Difficult, Expert
    static final int[][] RATINGS = { { 1, 3, 5 }, { 2, 4, 6 }, { 1, 3, 5 }, { 3, 5, 7 }, { 4, 6, 8 }, { 4, 7, 9 } };
    // StatusHud colours (kept below 0x8000: the table stores a signed short)
    static final int[] HUD = { 0x0000B4, 0x00207F, 0x000070, 0x0050FF, 0x006E40, 0x005A96 };
    // chord roots (MIDI notes) of each song's four-bar progression
    static final int[][] CHORDS = { { 60, 57, 53, 55 }, { 62, 59, 55, 57 }, { 57, 53, 60, 55 }, { 64, 60, 62, 59 },
            { 65, 62, 58, 60 }, { 59, 55, 57, 62 } };
    static final int FIRST = 8;

    static void songs() throws IOException
    {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream( table );
        // The table uses little-endian fields, unlike DataOutputStream's own writeShort.
        le16( t, NAMES.length );
        le16( t, 0 );
        for ( int s = 0; s < NAMES.length; s++ )
        {
            // Chart ids 1..6 and MIDI ids 7..12 sit below the first image id (13), clear of file 0
            // and 117.
            int chartId = 1 + s, trackId = 7 + s;
            List<TreeMap<Integer, Integer>> charts = new ArrayList<TreeMap<Integer, Integer>>();
            for ( int d = 0; d < 3; d++ )
            {
                charts.add( chart( s, d ) );
            }
            write( "" + chartId, chartBytes( s, charts ) );
            // The melody is taken from the Difficult chart, index 1.
            write( "" + trackId, songMidi( s, charts.get( 1 ) ) );

            // A length byte comes before each name, and writeBytes keeps only the low byte of each
            // char, so names must be ASCII of at most 255 characters.
            t.writeByte( NAMES[s].length() );
            t.writeBytes( NAMES[s] );
            t.writeByte( CAPTIONS[s].length() );
            t.writeBytes( CAPTIONS[s] );
            le16( t, TEMPO[s][0] );     // x: low BPM
            le16( t, TEMPO[s][1] );     // y: high BPM
            t.writeByte( 36 );          // type: the note the crowd glow answers to (bass drum)
            t.writeByte( chartId );     // value: chart id
            le16( t, trackId );         // width: MIDI id
            le16( t, HUD[s] );          // height: HUD colour
            for ( int d = 0; d < 3; d++ )
            {
                t.writeByte( RATINGS[s][d] );
            }
            // Five stat bytes for each of the three difficulties: 15 per song.
            for ( int d = 0; d < 3; d++ )
            {
                for ( int v : stats( s, charts.get( d ) ) )
                {
                    t.writeByte( v );
                }
            }
        }
        write( "0", table.toByteArray() );
    }

    static void le16( DataOutputStream d, int v ) throws IOException
    {
        d.writeByte( v & 255 );
        // High byte second: le16(d, 300) writes 0x2C 0x01.
        d.writeByte( v >> 8 & 255 );
    }

    static void le32( DataOutputStream d, int v ) throws IOException
    {
        le16( d, v & 0xFFFF );
        // >>> keeps the high half unsigned for negative values.
        le16( d, v >>> 16 );
    }

    /**
     * Lane bits are left 1, down 2, up 4, right 8: 5 is left+up, 12 up+right, 3 left+down, 10
     * down+right.
     */
    static final int[] PAIRS = { 5, 12, 3, 10 };     // doubles that a jump key (1, 3, 7, 9) covers
    /**
     * Each lane appears four times in the 16 steps.
     */
    static final int[] CYCLE = { 0, 1, 2, 3, 2, 1, 3, 0, 1, 3, 0, 2, 3, 2, 1, 0 };

    /**
     * One difficulty's notes: beat units (1024 a beat) -> packed byte (low nibble lanes, high
     * nibble the lanes a hold tail ends). Bars of four beats take turns: taps, a hold on one lane
     * (with taps on the other lanes from Difficult up), taps, a double on the downbeat. Basic taps
     * every other beat, Difficult every beat with off-beats, Expert every half beat.
     */
    static TreeMap<Integer, Integer> chart( int s, int d )
    {
        TreeMap<Integer, Integer> notes = new TreeMap<Integer, Integer>();
        // Each song starts at its own place in CYCLE.
        int cycle = s * 3;
        int last = LAST[s];
        // Bars run from beat FIRST to before LAST. Example: song 0 (LAST 76) uses bars 2..18, then
        // the closing note at beat 76.
        for ( int bar = FIRST / 4; bar < last / 4; bar++ )
        {
            int b0 = bar * 4 * 1024;
            // The first bar is always plain taps; after it, the bar type rotates with the song
            // number.
            int type = bar == FIRST / 4 ? 0 : ( bar + s ) % 4;
            int holdLane = -1, holdEnd = 0;
            if ( type == 1 )
            {
                holdLane = bar % 4;
                // The hold lasts 2 beats on Basic, 3 otherwise.
                holdEnd = b0 + ( d == 0 ? 2 : 3 ) * 1024;
                notes.put( b0, 1 << holdLane );
                // The tail sets the lane bit in both nibbles. Example: lane 2 gives 0x44.
                notes.put( holdEnd, 0x11 << holdLane );
            }
            if ( type == 3 )
            {
                notes.put( b0, PAIRS[bar % 4] );
            }
            int step = d == 0 ? 2048 : d == 1 ? 1024 : 512;
            for ( int u = b0; u < b0 + 4096; u += step )
            {
                // On hold bars Basic adds no taps, and the harder levels leave the tail's unit
                // free.
                if ( notes.containsKey( u ) || ( type == 1 && ( d == 0 || u == holdEnd ) ) )
                    continue;
                int lane = CYCLE[cycle++ % CYCLE.length];
                if ( lane == holdLane && u < holdEnd )
                    lane = ( lane + 1 ) % 4;
                notes.put( u, 1 << lane );
            }
            // Difficult adds an off-beat pair in every other tap bar
            if ( d == 1 && type == 2 )
            {
                // b0 + 2560 is beat 2.5 of the bar, between Difficult's one-beat taps.
                notes.put( b0 + 2560, 1 << CYCLE[cycle++ % CYCLE.length] );
            }
            // Expert turns the third beat of a double bar into a second double
            if ( d == 2 && type == 3 )
            {
                // put replaces the tap already on beat 3.
                notes.put( b0 + 2048, PAIRS[( bar + 1 ) % 4] );
            }
        }
        // Every LAST is a multiple of 4, so no bar reaches this unit and nothing is overwritten.
        notes.put( last * 1024, PAIRS[s % 4] );   // closing jump
        return notes;
    }

    static int endBeat( int s )
    {
        return LAST[s] + 4;
    }

    /** Seconds from the song start to beat b. */
    static double seconds( int s, double b )
    {
        int change = CHANGE[s] == 0 ? Integer.MAX_VALUE : CHANGE[s];
        // With no change, change is Integer.MAX_VALUE and the second term is 0. Example: song 5 at
        // beat 64 gives 32 * 0.4 + 32 * 0.3 = 22.4 s.
        return Math.min( b, change ) * 60.0 / TEMPO[s][0] + Math.max( 0, b - change ) * 60.0 / TEMPO[s][1];
    }

    /**
     * sync points (beat units, ticks at 150 a second): the start, the tempo change, and one past
     * the end; then the four section marks (start warning, first note, half way, end).
     */
    static byte[] chartBytes( int s, List<TreeMap<Integer, Integer>> charts ) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( bytes );
        int end = endBeat( s );
        List<Integer> sync = new ArrayList<Integer>();
        sync.add( 0 );
        if ( CHANGE[s] != 0 )
            sync.add( CHANGE[s] );
        // end + 8 lies past every section mark, so every position has a later sync point.
        sync.add( end + 8 );
        le32( d, sync.size() );
        for ( int b : sync )
        {
            le32( d, b * 1024 );
            // Example: song 0 (end 80), sync beat 88: 88 * 0.5 s = 44 s, 6600 ticks.
            le32( d, (int) Math.round( seconds( s, b ) * 150 ) );
        }
        // The start warning comes 4 beats before the first note.
        le32( d, ( FIRST - 4 ) * 1024 );
        le32( d, FIRST * 1024 );
        // Integer halving: end 80 gives beat 40, end 52 gives beat 26.
        le32( d, end / 2 * 1024 );
        le32( d, end * 1024 );
        for ( TreeMap<Integer, Integer> notes : charts )
        {
            // The count comes first, then every beat, then every packed byte. The TreeMap keeps
            // keys and values in the same order.
            le32( d, notes.size() );
            for ( int beat : notes.keySet() )
                le32( d, beat );
            for ( int packed : notes.values() )
                d.writeByte( packed );
        }
        return bytes.toByteArray();
    }

    /** taps per second, busiest bar, doubles, holds, off-beat taps: 0..100 */
    static int[] stats( int s, TreeMap<Integer, Integer> notes )
    {
        int taps = 0, doubles = 0, holds = 0, offBeat = 0, peak = 0;
        int[] perBar = new int[64];
        for ( java.util.Map.Entry<Integer, Integer> e : notes.entrySet() )
        {
            int packed = e.getValue();
            if ( packed >> 4 != 0 )
            {
                holds++;
                continue;
            }
            taps++;
            if ( Integer.bitCount( packed ) == 2 )
                doubles++;
            if ( e.getKey() % 1024 != 0 )
                offBeat++;
            // A bar is 4096 units; the longest chart (128 beats) reaches bar 32, inside the 64
            // slots.
            peak = Math.max( peak, ++perBar[e.getKey() / 4096] );
        }
        // Seconds from the first to the last note.
        double length = seconds( s, LAST[s] ) - seconds( s, FIRST );
        // Scales: 7 taps a second, 8 taps in one bar, 15 doubles, 12 holds, or half the taps off
        // the beat each reach 100.
        return new int[] { Math.min( 100, (int) ( taps / length * 100 / 7 ) ), Math.min( 100, peak * 100 / 8 ),
                Math.min( 100, doubles * 7 ), Math.min( 100, holds * 9 ), Math.min( 100, offBeat * 200 / taps ) };
    }

    // ---------------------------------------------------------------- music

    static final int TPQ = 96;

    /** Format-0 MIDI: tempo events at the chart's sync points, drums, bass, and the Difficult chart as a melody. */
    static byte[] songMidi( int s, TreeMap<Integer, Integer> melody ) throws IOException
    {
        List<int[]> events = new ArrayList<int[]>();
        // Tempo meta event FF 51 03 with three bytes of microseconds per quarter note.
        events.add( new int[] { 0, 0xFF, 0x51, 3, tempo( TEMPO[s][0] ) >> 16, tempo( TEMPO[s][0] ) >> 8 & 255, tempo( TEMPO[s][0] ) & 255 } );
        if ( CHANGE[s] != 0 )
        {
            int t = tempo( TEMPO[s][1] );
            // The second tempo starts at the change beat in ticks (beat 32 gives 3072).
            events.add( new int[] { CHANGE[s] * TPQ, 0xFF, 0x51, 3, t >> 16, t >> 8 & 255, t & 255 } );
        }
        events.add( new int[] { 0, 0xC0, 4 } );   // electric piano
        int end = endBeat( s );
        band( events, CHORDS[s], FIRST, end, 0 );
        for ( java.util.Map.Entry<Integer, Integer> e : melody.entrySet() )
        {
            int packed = e.getValue();
            if ( packed >> 4 != 0 )
                continue;
            // 1024 beat units become 96 ticks.
            int tick = e.getKey() * TPQ / 1024;
            // tick / TPQ / 4 is the bar; the chord repeats every four bars.
            int root = CHORDS[s][tick / TPQ / 4 % 4];
            int length = TPQ / 2;
            Integer tail = melody.higherKey( e.getKey() );
            // A tap followed directly by a hold tail on one of its lanes sounds until that tail.
            if ( tail != null && melody.get( tail ) >> 4 != 0 && ( melody.get( tail ) & packed ) != 0 )
                length = ( tail - e.getKey() ) * TPQ / 1024;
            // Lanes play root, third, fifth and octave, an octave above the chord root.
            int[] tones = { 0, 4, 7, 12 };
            for ( int lane = 0; lane < 4; lane++ )
            {
                if ( ( packed & 1 << lane ) != 0 )
                    note( events, 0, root + 12 + tones[lane], 100, tick, length );
            }
        }
        return midi( events, end * TPQ );
    }

    /** The menu loop: eight bars at 120 BPM, drums, bass and chords. */
    static byte[] menuMusic() throws IOException
    {
        List<int[]> events = new ArrayList<int[]>();
        int t = tempo( 120 );
        events.add( new int[] { 0, 0xFF, 0x51, 3, t >> 16, t >> 8 & 255, t & 255 } );
        events.add( new int[] { 0, 0xC0, 4 } );
        int[] chords = { 60, 57, 53, 55 };
        band( events, chords, 0, 32, 0 );
        // A note every two beats: the fifth on the first beat of a bar, the third on the third
        // beat.
        for ( int beat = 0; beat < 32; beat += 2 )
        {
            int root = chords[beat / 4 % 4];
            note( events, 0, root + 12 + ( beat % 4 == 0 ? 7 : 4 ), 80, beat * TPQ, TPQ * 2 );
        }
        return midi( events, 32 * TPQ );
    }

    static int tempo( int bpm )
    {
        // Microseconds per quarter note: 120 BPM gives 500000.
        return 60000000 / bpm;
    }

    /** Drums on every beat (count-in sticks before from), bass on the beat, a chord per bar. */
    static void band( List<int[]> events, int[] chords, int from, int end, int channel )
    {
        for ( int beat = 0; beat < end; beat++ )
        {
            int tick = beat * TPQ;
            if ( beat < from )
            {
                // Channel 9 is the General MIDI drum channel; 37 is the side stick.
                note( events, 9, 37, 70, tick, TPQ / 4 );
                continue;
            }
            // Kick (36) on even beats, snare (38) on odd ones, closed hi-hat (42) on and between
            // beats.
            note( events, 9, beat % 2 == 0 ? 36 : 38, 100, tick, TPQ / 4 );
            note( events, 9, 42, 60, tick, TPQ / 4 );
            note( events, 9, 42, 50, tick + TPQ / 2, TPQ / 4 );
            int root = chords[beat / 4 % 4];
            // Bass two octaves below the chord root.
            note( events, channel, root - 24, 90, tick, TPQ / 2 );
            if ( beat % 4 == 0 )
            {
                // Major triad held for the bar, ending 8 ticks before the next bar's chord.
                note( events, channel, root, 50, tick, TPQ * 4 - 8 );
                note( events, channel, root + 4, 50, tick, TPQ * 4 - 8 );
                note( events, channel, root + 7, 50, tick, TPQ * 4 - 8 );
            }
        }
    }

    static void note( List<int[]> events, int channel, int key, int velocity, int tick, int length )
    {
        // The note-off uses status 0x80 with velocity 0.
        events.add( new int[] { tick, 0x90 | channel, key, velocity } );
        events.add( new int[] { tick + length, 0x80 | channel, key, 0 } );
    }

    /**
     * Sorts the events by tick (note-offs first) and writes one MTrk with explicit status bytes.
     * MidiFile.remapPrograms takes any byte 0xC0..0xCF for a program change, so no delta is long
     * enough to produce one.
     */
    static byte[] midi( List<int[]> events, int endTick ) throws IOException
    {
        events.sort( new java.util.Comparator<int[]>()
        {
            public int compare( int[] a, int[] b )
            {
                // Within one tick: meta, program change, note-offs, then note-ons, so a key struck
                // again at the same tick is not cut off by its own earlier note-off.
                return a[0] != b[0] ? a[0] - b[0] : order( a ) - order( b );
            }
        } );
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int now = 0;
        for ( int[] e : events )
        {
            vlq( track, e[0] - now );
            now = e[0];
            for ( int i = 1; i < e.length; i++ )
                track.write( e[i] );
        }
        // End of track at endTick, or right after the last event if that is later.
        vlq( track, Math.max( 0, endTick - now ) );
        track.write( new byte[] { (byte) 0xFF, 0x2F, 0 } );
        byte[] body = track.toByteArray();
        int programBytes = 0;
        // The one program change (0xC0) must be the only byte in 0xC0..0xCF. A delta of 8192 ticks
        // would write C0 00 and trip this check.
        for ( int i = 0; i < body.length; i++ )
        {
            if ( ( body[i] & 0xF0 ) == 0xC0 )
                programBytes++;
        }
        if ( programBytes != 1 )
            throw new IllegalStateException( "a byte would read as a program change" );

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream( bytes );
        d.writeBytes( "MThd" );
        d.writeInt( 6 );
        // Format 0, one track, 96 ticks per quarter note.
        d.writeShort( 0 );
        d.writeShort( 1 );
        d.writeShort( TPQ );
        d.writeBytes( "MTrk" );
        d.writeInt( body.length );
        d.write( body );
        return bytes.toByteArray();
    }

    static int order( int[] e )
    {
        // Meta first (0), then program change (1), note-off (2), anything else (3).
        return e[1] == 0xFF ? 0 : ( e[1] & 0xF0 ) == 0xC0 ? 1 : ( e[1] & 0xF0 ) == 0x80 ? 2 : 3;
    }

    static void vlq( ByteArrayOutputStream s, int v )
    {
        // Seven bits per byte, high groups first. Example: 200 is written 0x81 0x48.
        if ( v >= 128 )
            vlq7( s, v >> 7 );
        s.write( v & 127 );
    }

    static void vlq7( ByteArrayOutputStream s, int v )
    {
        if ( v >= 128 )
            vlq7( s, v >> 7 );
        // Every byte but the last carries the continuation bit.
        s.write( 0x80 | v & 127 );
    }
}
