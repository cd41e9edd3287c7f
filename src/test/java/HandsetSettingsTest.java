import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: handset settings. A /Boxal.inf with custom key codes (key 41) remaps the keys: here code
 * 102 becomes FIRE. The game reads the file as a resource at start-up, and the emulator finds
 * resources beside the MIDlet's classes; so a child JVM runs a copy of the game's classes with
 * the file beside them, ahead of the usual ones on its classpath. Key 1 runs the frames through
 * callSerially on the UI thread, and key 131 asks for an orientation: turned the wrong way the game
 * waits for the turn back.
 */
public class HandsetSettingsTest
{
    /**
     * Copies a whole directory tree, file by file. A plain file is copied byte for byte, and the
     * target's parent directories must already exist, which the directory branch makes first.
     */
    private static void copy( File from, File to ) throws Exception
    {
        if( from.isDirectory() )
        {
            to.mkdirs();
            String[] names = from.list();
            for( int i = 0; i < names.length; i++ )
                copy( new File( from, names[i] ), new File( to, names[i] ) );
            return;
        }
        InputStream in = new FileInputStream( from );
        OutputStream out = new FileOutputStream( to );
        byte[] b = new byte[8192];
        // read gives -1 at the end of the file, and with an 8192-byte buffer it never returns 0,
        // so this stops only at the end.
        for( int n; ( n = in.read( b ) ) > 0; )
            out.write( b, 0, n );
        in.close();
        out.close();
    }

    @Test
    public void aBoxalInfRemapsAKey() throws Exception
    {
        File game = Phone.freshHome();
        // The directory holding MainMidlet.class is the root of the game's classes. The whole tree
        // is copied so that Boxal.inf lands beside a complete copy of them.
        copy( new File( ClassLoader.getSystemResource( "MainMidlet.class" ).toURI() ).getParentFile(), game );
        OutputStream out = new FileOutputStream( new File( game, "Boxal.inf" ) );
        out.write( "41,,,102\n".getBytes() );
        out.close();

        String classpath = System.getProperty( "java.class.path" );
        // The copy goes first on the classpath so the child finds these classes, with the file
        // beside them, before the usual ones.
        System.setProperty( "java.class.path", game + File.pathSeparator + classpath );
        String log;
        try
        {
            // first start: SOFT1 skips the language menu's intro; 102 takes the language, as FIRE would
            log = Phone.child( Phone.freshHome(), 7000, new String[] { String.valueOf( Phone.SOFT1 ), "sleep:300", "102", "sleep:1500" } );
        }
        finally
        {
            // Restored in finally so the rest of this JVM sees the usual classpath even if the
            // child run throws.
            System.setProperty( "java.class.path", classpath );
        }
        assertTrue( log, log.indexOf( "switch to gs_mainMenu" ) >= 0 );
    }

    @Test
    public void withFramesOnTheUIThreadAWrongTurnWaitsForTheTurnBack() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        File dir = Phone.freshHome();
        Phone.addResources( dir );
        OutputStream out = new FileOutputStream( new File( dir, "Boxal.inf" ) );
        out.write( "1\n131,1\n".getBytes() );     // frames on the UI thread; upright only
        out.close();
        // The game read its settings at start-up, so loadConfig reads them again now that dir and
        // its Boxal.inf are among the resources.
        Phone.call( Phone.cls( "GameConfig" ), "loadConfig", new Object[0] );
        final Object canvas = Phone.canvas();
        Phone.sleep( 500 );   // the game thread hands its frames to the UI thread

        // At 220 by 176 the screen is wider than tall, which goes against the upright-only
        // setting.
        turn( canvas, 220, 176 );
        Phone.sleep( 500 );
        assertEquals( Boolean.TRUE, Phone.get( canvas, "needsReorient" ) );
        turn( canvas, 176, 220 );
        Phone.waitUntil( "the turn back", new Phone.Check() { public boolean ok()
        {
            return Boolean.FALSE.equals( Phone.get( canvas, "needsReorient" ) );
        } }, 3000 );
        Phone.set( Phone.cls( "GameConfig" ), "serialFrames", Boolean.FALSE );   // ends the frame chain
    }

    // The screen turns: the platform reports the new size on the UI thread.
    private static void turn( final Object canvas, final int width, final int height )
    {
        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        // callSerially queues the call for the UI thread and returns at once, so callers must
        // sleep or wait before checking its effect.
        display.callSerially( new Runnable() { public void run()
        {
            try
            {
                Phone.call( canvas, "sizeChanged", new Object[] { new Integer( width ), new Integer( height ) } );
            }
            catch( Exception e )
            {
                // run cannot throw checked exceptions, so a reflection failure is wrapped.
                throw new RuntimeException( e );
            }
        } } );
    }
}
