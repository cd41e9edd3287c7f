import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The resource provider and platform layer: image strips, fonts and resources by id, the screen
 * size, the game clocks, random numbers and the music. MainCanvas makes the one instance, which
 * loads the resource pack; everything else is static.
 */
public class Device extends ResourceCache
{
    // the canvas the game draws on
    public static MainCanvas canvas = null;

    // game clocks 0 and 1: start time (-1 = not started), time the pause began (-1 = running)
    private static long[] clockStarts = { -1L, -1L };
    private static long[] pauseStarts = { -1L, -1L };

    // time taken off each clock: the time it spent paused, stalls, and a system clock run back
    public static long[] timeOffsets = { 0L, 0L };

    /**
     * Fonts by id, keyed by Integer because Hashtable needs object keys.
     */
    private static Hashtable fonts = new Hashtable();

    private static Random random = new Random();

    private static boolean soundOn = true;
    private static Player player = null;
    // the id the player plays
    private static int playerId = -1;
    // the last id asked for, kept after stopAll
    private static int playingId = -1;

    /**
     * Keeps the canvas and loads the resource pack; throws if the pack cannot be read.
     */
    public Device( MainCanvas canvas, String pack ) throws IOException
    {
        Device.canvas = canvas;
        loadData( pack );
    }

    // screen

    public static int getWidth()
    {
        return MainCanvas.canvasWidth;
    }

    public static int getHeight()
    {
        return MainCanvas.canvasHeight;
    }

    /**
     * Takes the size MainCanvas.sizeChanged reports, unless the handset settings fix the size.
     */
    public static void updateScreenSize()
    {
        // With a fixed size, the size from the settings stays whatever sizeChanged reports.
        if ( !GameConfig.customSize )
        {
            MainCanvas.canvasWidth = MainCanvas.screenWidth;
            MainCanvas.canvasHeight = MainCanvas.screenHeight;
        }
    }

    public static Rect screenRect()
    {
        return new Rect( 0, 0, getWidth(), getHeight() );
    }

    public static boolean isSmall()
    {
        // Either side being short is enough; a 240 x 200 screen counts as small.
        return getWidth() < 176 || getHeight() < 208;
    }

    public static boolean isLargeScreen()
    {
        return getHeight() >= 320;
    }

    /**
     * The loading screen's background.
     */
    public static void drawSplash( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, getWidth(), getHeight() );
    }

    public static void clearInput()
    {
        MainCanvas.resetKeyState();
    }

    // resources

    /**
     * One strip per id, kept in the id's cache entry.
     */
    public static ImageStrip getStrip( int id )
    {
        // An id with no cache entry throws rather than giving a blank strip.
        CacheEntry entry = getEntry( id );
        if ( entry == null )
        {
            throw new RuntimeException( "Unable to load sp image " + id );
        }
        if ( entry.cached == null )
        {
            entry.cached = new ImageStrip( id );
        }
        return ( ImageStrip ) entry.cached;
    }

    /**
     * One font per id; the callers set bold and shadow on the shared instance.
     */
    public static Font2 getFont( int id )
    {
        Integer key = new Integer( id );
        Font2 font = ( Font2 ) fonts.get( key );
        if ( font == null )
        {
            // Every id gets the same platform font. The id only selects the palette colour in
            // Font2.drawString.
            font = new Font2( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
            font.id = id;
            fonts.put( key, font );
        }
        return font;
    }

    public static byte[] loadResource( int id )
    {
        return readResourceBytes( "/" + id );
    }

    public static String getString( int id )
    {
        return Strings.get( id );
    }

    public static short swap( short s )
    {
        // Swaps the two bytes, so 0x1234 becomes 0x3412. The mask after >> drops the sign bits a
        // negative short would carry.
        return ( short ) ( ( ( s & 0xFF ) << 8 ) | ( ( s >> 8 ) & 0xFF ) );
    }

    // time

    public static long currentTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Starts every game clock that is not running yet.
     */
    public static void startClocks()
    {
        for ( int i = 0; i < clockStarts.length; i++ )
        {
            if ( clockStarts[i] < 0 )
            {
                // Only a clock that has not started is set up. A running clock keeps its start,
                // pause and offset.
                clockStarts[i] = currentTime();
                pauseStarts[i] = -1L;
                timeOffsets[i] = 0L;
            }
        }
    }

    /**
     * -1 before the clock starts, then the milliseconds since its start less the time paused.
     */
    public static long getTime( int clock )
    {
        if ( clockStarts[clock] < 0 )
        {
            return -1L;
        }
        // While paused, the time stays at the moment the pause began.
        long now = pauseStarts[clock] >= 0 ? pauseStarts[clock] : currentTime();
        // Started at 1000, now 5000, with 500 ms paused in all, gives 3500.
        return now - clockStarts[clock] - timeOffsets[clock];
    }

    public static void pauseClock( int clock )
    {
        // Pausing twice keeps the first pause time.
        if ( clockStarts[clock] >= 0 && pauseStarts[clock] < 0 )
        {
            pauseStarts[clock] = currentTime();
        }
    }

    public static void resumeClock( int clock )
    {
        if ( pauseStarts[clock] >= 0 )
        {
            // The whole paused span is taken off the clock when it runs again.
            timeOffsets[clock] += currentTime() - pauseStarts[clock];
            pauseStarts[clock] = -1L;
        }
    }

    public static boolean isClockPaused( int clock )
    {
        return pauseStarts[clock] >= 0;
    }

    public static void resetClock( int clock )
    {
        clockStarts[clock] = -1L;
        pauseStarts[clock] = -1L;
        timeOffsets[clock] = 0L;
    }

    /**
     * Takes a stall of gap milliseconds off the running clocks.
     */
    public static void handleTimeGap( long gap )
    {
        for ( int i = 0; i < clockStarts.length; i++ )
        {
            // Paused clocks are skipped. resumeClock already takes off the whole pause, so adding
            // gap as well would count it twice.
            if ( clockStarts[i] >= 0 && pauseStarts[i] < 0 )
            {
                timeOffsets[i] += gap;
            }
        }
    }

    // numbers

    /**
     * A random number from lo to hi, both included.
     */
    public static int randomInRange( int lo, int hi )
    {
        // An empty or one-value range returns lo and never reaches nextInt, which throws on a
        // bound of 0 or less.
        if ( hi <= lo )
        {
            return lo;
        }
        return lo + random.nextInt( hi - lo + 1 );
    }

    /**
     * Mixes each RGB channel from "from" at start to "to" at end.
     */
    public static int blendColor( int from, int to, long start, long now, long end )
    {
        // These two tests catch every now when start equals end, so the divide below never sees
        // zero.
        if ( now <= start )
        {
            return from;
        }
        if ( now >= end )
        {
            return to;
        }
        int color = 0;
        // Only the three low bytes are mixed; the top byte of the result is always 0.
        for ( int shift = 0; shift <= 16; shift += 8 )
        {
            int a = ( from >> shift ) & 0xFF;
            int b = ( to >> shift ) & 0xFF;
            // Halfway from 0x00 to 0xFF gives 0 + 255 * 50 / 100 = 127 in that channel.
            color |= ( a + ( int ) ( ( b - a ) * ( now - start ) / ( end - start ) ) ) << shift;
        }
        return color;
    }

    // sound

    /**
     * Plays MIDI resource id, looped or once. A player already playing this id goes on unless
     * restart is set. Nothing plays while sound is off or where the phone cannot play it.
     */
    public static void play( int id, boolean loop, boolean restart )
    {
        // Kept even when nothing is played, so getPlayingId still reports the wanted tune while
        // sound is off.
        playingId = id;
        if ( !soundOn || ( !restart && isPlaying( id ) ) )
        {
            return;
        }
        // Only one player exists at a time, so any earlier one is closed first.
        stopAll();
        try
        {
            player = Manager.createPlayer( new ByteArrayInputStream( loadResource( id ) ), "audio/midi" );
            playerId = id;
            player.realize();
            // A loop count of -1 repeats the tune without end.
            if ( loop )
            {
                player.setLoopCount( -1 );
            }
            player.start();
        }
        catch ( Throwable t )
        {
            // a silent phone: no music
            stopAll();
        }
    }

    public static boolean isPlaying( int id )
    {
        return player != null && playerId == id && player.getState() == Player.STARTED;
    }

    public static int getPlayingId()
    {
        return playingId;
    }

    public static void stopAll()
    {
        if ( player != null )
        {
            try
            {
                // The player is dropped even if close throws.
                player.close();
            }
            catch ( Throwable t )
            {
            }
            player = null;
        }
    }

    public static void setSoundOn( boolean on )
    {
        soundOn = on;
        if ( !on )
        {
            stopAll();
        }
    }

    /**
     * Per-frame pump: lets go of a player that has come to its end.
     */
    public static void update()
    {
        // A player that has played to its end is no longer STARTED and is closed. A looping one
        // stays STARTED.
        if ( player != null && player.getState() != Player.STARTED )
        {
            stopAll();
        }
    }
}
