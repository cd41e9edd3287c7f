/*
 * Runs at startup to load or create the saved records and to build the song table. The constructor
 * stores the navigator in a static field. loadStorage then reads the sound options from record 1
 * and the game data from record 0, writing the current values when a record is absent. If the
 * cache is not ready or a required step fails, a scrollable error message stays on screen until
 * key 4 or 12 is pressed; otherwise the first update moves to the intro. In both cases loadRecords
 * fills the navigator's songs array from record 2 or from bundled resource 0.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

final class StorageScreen implements Screen, Drawable
{
    // Message box.
    protected TextPanel msgBox;
    // Navigation interface.
    protected static Navigator switcher;

    // Load saved data, or store defaults when no record exists yet.
    private static boolean loadStorage()
    {
        // Load user's options
        if( ResourceCache.recordExists( 1 ) )
        {
            // The parsed options replace MainCanvas.options only after fromBytes succeeds, so a
            // bad record leaves the current options in place and reports failure.
            SoundSetting optState = new SoundSetting();
            try
            {
                optState.fromBytes( ResourceCache.readRecord( 1 ) );
            }
            catch( Exception t )
            {
                return false;
            }
            MainCanvas.options = optState;
            Device.setSoundOn( MainCanvas.options.enabled );
        }
        else
        {
            try
            {
                // A negative result from writeRecord is treated as a failed write.
                if( ResourceCache.writeRecord( 1, MainCanvas.options.toBytes() ) < 0 )
                    return false;
            }
            catch( Throwable t )
            {
                return false;
            }
        }

        if( ResourceCache.recordExists( 0 ) )
        {
            DataStore n = (( MainCanvas )switcher).gameData ;
            try
            {
                // Errors while loading the game data are swallowed and the method still returns
                // true, unlike the options record.
                n.load( ResourceCache.readRecord( 0 ) );
            }
            catch( Throwable e )
            {
            }
        }
        else
        {
            try
            {
                 if( ResourceCache.writeRecord( 0, (( MainCanvas )switcher).gameData.save() ) < 0 )
                     return false;
            }
            catch( Throwable t )
            {
                return false;
            }
        }

        return true;
    }

    public StorageScreen( Navigator v )
    {
        // Must come first, because the static methods loadStorage and loadRecords read switcher
        // and cast it to MainCanvas.
        switcher = v;

        msgBox = null;

        Rect r = new Rect( Device.screenRect() );

        // Load user preferences and data. Display corresponding message.
        if( !ResourceCache.isReady() ||  !loadStorage() )
        {
            String errorMsg = "ERROR: COULD NOT ALLOCATE " +
                5 +
                "K BYTES TO SAVE SETTINGS. PLEASE FREE UP MORE MEMORY.\n\nPRESS OK TO CONTINUE WITHOUT SAVING.";

            msgBox = new TextPanel( r, 0xFFFF, 0xFF0000, Device.getFont( 20 ) );
            msgBox.setText( errorMsg );

            // scrollBarWidth is static, so this width applies to every TextPanel from here on.
            TextPanel.scrollBarWidth = 8;

            System.out.println( "ERROR: could not create VFS, will not be able to save" );
        }
        else
        {
            // Creation successful. Display nothing.
            System.out.println( " storage file initialized correctly " );
        }

        // Runs whether or not storage loaded, so the song table is always attempted.
        loadRecords();
    }

    public final void draw( Graphics g )
    {
        g.setColor( 0 );
        g.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );

        if( msgBox != null )
            msgBox.paintAligned( g, Graphics.TOP | Graphics.LEFT );
    }

    public final void update()
    {
        // msgBox is null only when loading succeeded, so a successful start leaves on the first
        // update.
        if( msgBox == null )
            switcher.switchScreen( "gs_Intro" );
    }

    public final void pause()
    {
    }

    public final boolean keyDown( int key )
    {
        // Switch screens.
        if( key == 4 || key == 12 )
        {
            switcher.switchScreen( "gs_Intro" );
            return true;
        }

        if( msgBox != null )
        {
            // Scroll text.
            if( key == 0 || key == 1 || key == 9  || key == 15 )
                msgBox.scroll( key == 9 ? 0 : key == 15 ? 1 : key );
        }

        return false;
    }

    public final void destroy()
    {
    }

    public final boolean keyUp( int key )
    {
        return false;
    }

    private static void loadRecords()
    {
        // Read pointer slot definitions from storage or from the bundled resource.
        DataInputStream gDin = null;

        try
        {
            // A nonzero flagB reads the table from record 2; otherwise it comes from bundled
            // resource 0.
            if( MainCanvas.flagB != 0 )
            {
                byte[] comp = ResourceCache.readRecord( 2 );
                gDin = new DataInputStream( ( new ByteArrayInputStream( comp ) ) );
            }
            else
                gDin = new DataInputStream( ( new ByteArrayInputStream( Device.loadResource( 0 ) ) ) );

            // Each short is read through Device.swap. The first short gives the number of entries
            // and sizes the songs array.
            final short ammount = Device.swap( gDin.readShort() );
            (( MainCanvas )switcher).songs = new SongInfo[ ammount ];

            // Skip unused header value.
            gDin.readShort();

            ByteArrayOutputStream rOut = new ByteArrayOutputStream();

            byte portUse;
            for( int i = 0 ; i < ammount ; i += 1 )
            {
                final SongInfo si = new SongInfo();

                // Each string is stored as a one-byte length followed by that many bytes, which
                // are collected and turned into a String with the platform's default encoding.
                portUse = gDin.readByte();
                rOut.reset();
                for( int j = 0 ; j < portUse ; j += 1 )
                    rOut.write( gDin.readByte() );

                si.name = rOut.toString();

                portUse = gDin.readByte();
                rOut.reset();
                for( int j = 0 ; j < portUse ; j += 1 )
                    rOut.write( gDin.readByte() );

                si.description = rOut.toString();

                // After the two strings, each entry has two shorts, two bytes, two shorts, three
                // count bytes and a 3×5 block of stat bytes, read in that order.
                si.low = Device.swap( gDin.readShort() );
                si.high = Device.swap( gDin.readShort() );
                si.themeValue = gDin.readByte();
                si.chartId = gDin.readByte();
                si.trackId = Device.swap( gDin.readShort() );
                si.hudStyle = Device.swap( gDin.readShort() );

                si.counts [0] = gDin.readByte();
                si.counts [1] = gDin.readByte();
                si.counts [2] = gDin.readByte();

                for( int j = 0 ; j < 3 ; j++ )
                {
                    for( int k = 0 ; k < 5 ; k++ )
                    {
                        si.stats[j][k] = gDin.readByte();
                    }
                }
                // frame records the entry's position in the table.
                si.frame = i;
                (( MainCanvas )switcher).songs[i] = si;
            }
            // The streams are closed only when reading completes. On any error the trace is
            // printed, and entries not yet read stay null in the already-allocated array.
            gDin.close();
            rOut.close();
        }
        catch( Throwable e2 ){ e2.printStackTrace(); }
    }
}
