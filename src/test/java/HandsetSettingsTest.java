import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Job: handset settings. A /Boxal.inf with custom key codes (key 41) remaps the keys: here code
 * 102 becomes FIRE. The game reads the file as a resource at start-up, and the emulator finds
 * resources beside the MIDlet's classes; so a child JVM runs a copy of the game's classes with
 * the file beside them, ahead of the usual ones on its classpath.
 */
public class HandsetSettingsTest
{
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
        for( int n; ( n = in.read( b ) ) > 0; )
            out.write( b, 0, n );
        in.close();
        out.close();
    }

    @Test
    public void aBoxalInfRemapsAKey() throws Exception
    {
        File game = Phone.freshHome();
        copy( new File( ClassLoader.getSystemResource( "MainMidlet.class" ).toURI() ).getParentFile(), game );
        OutputStream out = new FileOutputStream( new File( game, "Boxal.inf" ) );
        out.write( "41,,,102\n".getBytes() );
        out.close();

        String classpath = System.getProperty( "java.class.path" );
        System.setProperty( "java.class.path", game + File.pathSeparator + classpath );
        String log;
        try
        {
            // first start: SOFT1 skips the language menu's intro; 102 takes the language, as FIRE would
            log = Phone.child( Phone.freshHome(), 7000, new String[] { String.valueOf( Phone.SOFT1 ), "sleep:300", "102", "sleep:1500" } );
        }
        finally
        {
            System.setProperty( "java.class.path", classpath );
        }
        assertTrue( log, log.indexOf( "switch to gs_mainMenu" ) >= 0 );
    }
}
