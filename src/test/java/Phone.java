import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator headless, in this JVM, with its record
 * stores in files under a home folder. The emulator loads the game's classes through its own class
 * loader (it rewrites them, e.g. so that resources load as on a phone), so a test reads the game's
 * state by name: get(), set(), call(). Each test class runs in a JVM of its own (see the pom), so a
 * class starts the phone once. A second start, as after a restart of the phone, runs in a child
 * JVM: child().
 */
public final class Phone
{
    // MIDP key codes of the default skin
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, BACK = -8;
    /**
     * The character codes of '*' and '#', which MIDP uses as their key codes.
     */
    public static final int STAR = 42, POUND = 35;

    /**
     * Holds everything printed since start. It is written from the game's threads and read by
     * log(), so both sides lock it.
     */
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    // A fresh home folder for the record stores: a first start.
    public static File freshHome() throws Exception
    {
        // createTempFile reserves a unique name. The file is deleted and a folder of that name is
        // made in its place.
        File home = File.createTempFile( "phone", "" );
        home.delete();
        home.mkdirs();
        return home;
    }

    // Starts the MIDlet with its records under home and waits until the canvas runs.
    public static void start( File home ) throws Exception
    {
        // Must be set before the emulator starts, because the file record stores (--rms file) live
        // under user.home.
        System.setProperty( "user.home", home.getAbsolutePath() );
        final PrintStream console = System.out;
        // Copies every byte printed to both the buffer and the real console. Autoflush is on so
        // the output of a child JVM reaches the parent without delay.
        System.setOut( new PrintStream( new OutputStream()
        {
            public void write( int b )
            {
                synchronized( out )
                {
                    out.write( b );
                }
                console.write( b );
            }
        }, true ) );
        org.microemu.app.Headless.main( new String[] { "--logCallLocation", "false",
            "--rms", "file", "--propertiesjad", "src/main/jad/rhythm.jad", "MainMidlet" } );
        // The canvas and its screen are polled for, so callers can read both as soon as start
        // returns.
        waitUntil( "the canvas", new Check() { public boolean ok() { return canvas() != null && screen() != null; } }, 10000 );
    }

    // The running MainCanvas, or null.
    public static Object canvas()
    {
        Object midlet = MIDletBridge.getCurrentMIDlet();
        return midlet == null ? null : get( midlet, "canvas" );
    }

    // The current screen, or null.
    public static Object screen()
    {
        Object canvas = canvas();
        return canvas == null ? null : get( canvas, "currentScreen" );
    }

    // A game class, as the emulator loaded it.
    public static Class cls( String name ) throws ClassNotFoundException
    {
        // A game class must come from the MIDlet's loader. The same name loaded through the test's
        // loader would be a different class with its own statics.
        return Class.forName( name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() );
    }

    // Lets the running game read the files in dir as resources ("/name"), after its own ones.
    public static void addResources( File dir ) throws Exception
    {
        ( ( org.microemu.app.classloader.MIDletClassLoader )MIDletBridge.getCurrentMIDlet().getClass().getClassLoader() )
            .addURL( dir.toURI().toURL() );
    }

    private static Field field( Object target, String name )
    {
        // A Class target means a static field. The search walks up the superclasses and takes the
        // first match from the subclass up.
        Class c = target instanceof Class ? ( Class )target : target.getClass();
        for( ; c != null; c = c.getSuperclass() )
        {
            try
            {
                Field f = c.getDeclaredField( name );
                f.setAccessible( true );
                return f;
            }
            catch( NoSuchFieldException e )
            {
            }
        }
        // Thrown as an AssertionError so that a missing field fails the test; ready() catches it
        // to try "controls".
        throw new AssertionError( "no field " + name + " in " + target );
    }

    // Reads a field path such as "state.songsPlayed" from target (an object, or a Class for static fields).
    public static Object get( Object target, String path )
    {
        try
        {
            String[] names = path.split( "\\." );
            // A null on the path ends the walk and returns null instead of failing.
            for( int i = 0; i < names.length && target != null; i++ )
                target = field( target, names[i] ).get( target instanceof Class ? null : target );
            return target;
        }
        catch( IllegalAccessException e )
        {
            throw new AssertionError( e );
        }
    }

    // Reads a static field path of a game class, e.g. get("ResultScreen", "isDemo").
    public static Object get( String cls, String path ) throws Exception
    {
        return get( cls( cls ), path );
    }

    // Sets a field of target (an object, or a Class for a static field).
    public static void set( Object target, String name, Object value ) throws Exception
    {
        field( target, name ).set( target instanceof Class ? null : target, value );
    }

    // Calls the method of that name and argument count on target (an object, or a Class).
    public static Object call( Object target, String name, Object[] args ) throws Exception
    {
        // Matches on name and argument count only, taking the first found. Overloads with the same
        // count are not told apart.
        Class c = target instanceof Class ? ( Class )target : target.getClass();
        for( ; c != null; c = c.getSuperclass() )
        {
            Method[] ms = c.getDeclaredMethods();
            for( int i = 0; i < ms.length; i++ )
            {
                if( ms[i].getName().equals( name ) && ms[i].getParameterTypes().length == args.length )
                {
                    ms[i].setAccessible( true );
                    // An exception thrown by the game's method arrives wrapped in
                    // InvocationTargetException.
                    return ms[i].invoke( target instanceof Class ? null : target, args );
                }
            }
        }
        throw new AssertionError( "no method " + name );
    }

    // The simple name of the current screen's class.
    public static String screenName()
    {
        Object s = screen();
        // The game's classes sit in the default package, so getName() is the simple name.
        return s == null ? null : s.getClass().getName();
    }

    // What the game printed since start.
    public static String log()
    {
        synchronized( out )
        {
            return out.toString();
        }
    }

    public interface Check
    {
        boolean ok();
    }

    // Waits for check, failing the test after ms.
    public static void waitUntil( String what, Check check, long ms )
    {
        // The check runs before the deadline is looked at, so a check that is already true passes
        // even with ms 0. It polls every 20 ms.
        long end = System.currentTimeMillis() + ms;
        while( !check.ok() )
        {
            if( System.currentTimeMillis() > end )
                throw new AssertionError( "timed out waiting for " + what + "; screen " + screen() );
            sleep( 20 );
        }
    }

    // Waits until the current screen is of the given class.
    public static Object waitFor( final String screen, long ms )
    {
        waitUntil( screen, new Check() { public boolean ok() { return screen.equals( screenName() ); } }, ms );
        return screen();
    }

    // Waits until the given screen is current and its Menu (field menu, or controls) has opened.
    public static Object ready( final String screen, long ms )
    {
        waitUntil( screen + " open", new Check() { public boolean ok()
        {
            Object s = screen(), menu = null;
            if( s == null || !screen.equals( s.getClass().getName() ) )
                return false;
            try
            {
                // A screen without a menu field uses controls; the AssertionError from field()
                // signals that.
                menu = get( s, "menu" );
            }
            catch( AssertionError e )
            {
                menu = get( s, "controls" );
            }
            return get( menu, "state" ).equals( get( menu, "READY" ) );
        } }, ms );
        return screen();
    }

    // From the main menu: Play, song 1 on Basic, and on (the power-up select passes by itself
    // while no power-up is unlocked) until the song's clock runs; returns the GameScreen.
    public static Object playFirstSong()
    {
        // FIRE on Play, FIRE on song 1, FIRE on Basic.
        press( FIRE );
        ready( "SongSelectScreen", 10000 );
        press( FIRE );
        press( FIRE );
        final Object game = waitFor( "GameScreen", 10000 );
        waitUntil( "the song", new Check() { public boolean ok()
        {
            // A positive startTime means that the song's clock has begun.
            return ( ( Long )get( game, "startTime" ) ).longValue() > 0;
        } }, 20000 );
        return game;
    }

    // Ends a song as GameScreen does (grade, song, difficulty and note count in MainCanvas.state,
    // then its switch to the results) and waits until the results take keys.
    public static Object results( int song, int difficulty, int grade ) throws Exception
    {
        // A byte field takes only a Byte through reflection, because Field.set does not narrow an
        // Integer. That is why grade is boxed as Byte.
        Object state = get( canvas(), "state" );
        set( state, "song", new Integer( song ) );
        set( state, "difficulty", new Integer( difficulty ) );
        set( state, "noteCount", new Integer( 10 ) );
        set( state, "grade", new Byte( ( byte )grade ) );
        call( canvas(), "switchScreen", new Object[] { "gs_resultsScreen" } );
        return ready( "ResultScreen", 5000 );
    }

    // A first start (fresh home) that takes the first language, up to the main menu.
    public static File toMainMenu() throws Exception
    {
        File home = freshHome();
        start( home );
        ready( "LanguageMenu", 15000 );
        press( FIRE );
        ready( "StartMenuScreen", 10000 );
        return home;
    }

    // On the main menu: SOFT1 skips its intro (once open it does nothing there), each UP rolls
    // the next row in, FIRE opens the row.
    public static void openRow( int row )
    {
        press( SOFT1 );
        ready( "StartMenuScreen", 5000 );
        for( int i = 0; i < row; i++ )
        {
            press( UP );
            // Each UP waits until the list settles at state 0, so that the next press starts from
            // a still list.
            waitUntil( "the list", new Check() { public boolean ok() { return get( screen(), "menu.sList.state" ).equals( new Integer( 0 ) ); } }, 2000 );
        }
        press( FIRE );
    }

    /**
     * Raw press with no pause, for callers that time the release themselves.
     */
    public static void down( int keyCode )
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed( keyCode );
    }

    public static void up( int keyCode )
    {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased( keyCode );
    }

    // Presses and releases a key, leaving the game a few frames to take it.
    public static void press( int keyCode )
    {
        // The key is held for 60 ms and then followed by 150 ms, so the game's loop sees both the
        // press and the release.
        down( keyCode );
        sleep( 60 );
        up( keyCode );
        sleep( 150 );
    }

    public static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
        }
    }

    // Runs the game in a child JVM with its records under home: waits ms, presses the keys given
    // (a key code, or "sleep:ms"), and returns what the child printed.
    public static String child( File home, long ms, String[] keys ) throws Exception
    {
        // Uses the same java and class path with Phone as the main class. user.home carries the
        // home folder. The maximum inflationThreshold keeps reflection on native accessors, never
        // generated ones.
        String[] cmd = { System.getProperty( "java.home" ) + "/bin/java", "-Djava.awt.headless=true",
            "-Dsun.reflect.inflationThreshold=2147483647", "-Duser.home=" + home.getAbsolutePath(), "-cp", System.getProperty( "java.class.path" ), "Phone",
            String.valueOf( ms ) };
        ProcessBuilder pb = new ProcessBuilder( cmd );
        // stderr is merged into stdout, so one reader drains everything and the child cannot block
        // on a full pipe.
        pb.redirectErrorStream( true );
        Process p = pb.start();
        OutputStream in = p.getOutputStream();
        // All keys are written at once and stdin is closed. The child reads them only after its
        // wait, and end of input ends its key loop.
        for( int i = 0; keys != null && i < keys.length; i++ )
            in.write( ( keys[i] + "\n" ).getBytes() );
        in.close();
        StringBuffer text = new StringBuffer();
        BufferedReader r = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
        String line;
        // Reads until the child's output closes, which happens when it exits.
        while( ( line = r.readLine() ) != null )
            text.append( line ).append( '\n' );
        p.waitFor();
        return text.toString();
    }

    // The child JVM: starts the game, waits args[0] ms, then takes key codes or sleep:ms from stdin.
    public static void main( String[] args ) throws Exception
    {
        start( new File( System.getProperty( "user.home" ) ) );
        sleep( Long.parseLong( args[0] ) );
        BufferedReader r = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while( ( line = r.readLine() ) != null )
        {
            if( line.startsWith( "sleep:" ) )
                sleep( Long.parseLong( line.substring( 6 ) ) );
            else
                press( Integer.parseInt( line.trim() ) );
        }
        // Gives the last key 500 ms to take effect. System.exit then ends the JVM whatever threads
        // the emulator still runs.
        sleep( 500 );
        System.exit( 0 );
    }
}
