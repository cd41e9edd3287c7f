import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Test helper for the play rules: builds a chart as bytes and loads it into a GameScreen of the
 * running phone through GameScreen.loadChart. The chart is stored where loadChart reads it while
 * MainCanvas.flagB is set (storage index 2 + chart id), so the chart id is song 0's.
 */
final class Charts
{
    // Starts the phone on a fresh home and waits until the song table is read.
    static void startPhone() throws Exception
    {
        File home = Phone.freshHome();
        Phone.start( home );
        Phone.waitUntil( "the song table", new Phone.Check()
        {
            public boolean ok()
            {
                return Phone.get( Phone.canvas(), "songs" ) != null;
            }
        }, 10000 );
    }

    /**
     * Writes the lowest byte first; write keeps only the low 8 bits of each shifted value.
     * Example: 0x0302 with 2 bytes writes 02, then 03.
     */
    static void le( ByteArrayOutputStream out, int v, int bytes )
    {
        for( int i = 0; i < bytes; i++ )
            out.write( v >> 8 * i );
    }

    // sync = {beat, tick} pairs; marks = the four section marks; tables[level] = {beat, packed} notes
    static byte[] chart( int[][] sync, int[] marks, int[][][] tables )
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Layout: sync count and pairs, the four marks, then per table a count, every beat int,
        // and one packed byte per note.
        le( out, sync.length, 4 );
        for( int i = 0; i < sync.length; i++ )
        {
            le( out, sync[i][0], 4 );
            le( out, sync[i][1], 4 );
        }
        for( int i = 0; i < 4; i++ )
            le( out, marks[i], 4 );
        for( int t = 0; t < tables.length; t++ )
        {
            le( out, tables[t].length, 4 );
            for( int i = 0; i < tables[t].length; i++ )
                le( out, tables[t][i][0], 4 );
            for( int i = 0; i < tables[t].length; i++ )
                out.write( tables[t][i][1] );
        }
        return out.toByteArray();
    }

    // Runs body with the chart (or song table) data read from storage, as MainCanvas.flagB selects.
    static void fromStorage( int index, byte[] data, Runnable body ) throws Exception
    {
        invoke( Phone.cls( "ResourceCache" ), "writeRecord", new Object[] { Integer.valueOf( index ), data } );
        // While flagB is set, the body reads from storage. It is cleared in finally so a failure
        // never leaves it set.
        Phone.set( Phone.cls( "MainCanvas" ), "flagB", Integer.valueOf( 1 ) );
        try
        {
            body.run();
        }
        finally
        {
            Phone.set( Phone.cls( "MainCanvas" ), "flagB", Integer.valueOf( 0 ) );
        }
    }

    // A new GameScreen for song 0 at that level, with the chart loaded by loadChart.
    static Object game( byte[] chart, final int level ) throws Exception
    {
        final Object gs;
        try
        {
            // Takes the first public constructor, so the argument list must match that one.
            gs = MethodHandles.lookup().unreflectConstructor( Phone.cls( "GameScreen" ).getConstructors()[0] ).invokeWithArguments(
                new Object[] { Phone.canvas(), Integer.valueOf( 0 ), Integer.valueOf( level ), Boolean.FALSE, Integer.valueOf( 0 ), Boolean.FALSE } );
        }
        catch( Throwable e )
        {
            throw new RuntimeException( e );
        }
        int chartId = ( ( Integer )Phone.get( gs, "song.chartId" ) ).intValue();
        fromStorage( 2 + chartId, chart, new Runnable()
        {
            public void run()
            {
                invoke( gs, "loadChart", new Object[] { Phone.get( gs, "song.chartId" ), Integer.valueOf( level ) } );
            }
        } );
        Phone.set( gs, "loadStep", Integer.valueOf( 4 ) ); // as after update's loading steps
        return gs;
    }

    // Calls the method of that name and argument count on target (an object, or a Class), as
    // Phone.call does, but through a method handle: on Java 17 core reflection, after some calls,
    // defines an accessor class in the emulator's class loader, which refuses it.
    static Object invoke( Object target, String method, Object[] args )
    {
        Class c = target instanceof Class ? ( Class )target : target.getClass();
        try
        {
            // Superclasses are searched as well. The first method matching both name and argument
            // count wins, so overloads with equal counts are not told apart.
            for( ; c != null; c = c.getSuperclass() )
            {
                Method[] ms = c.getDeclaredMethods();
                for( int i = 0; i < ms.length; i++ )
                {
                    if( ms[i].getName().equals( method ) && ms[i].getParameterTypes().length == args.length )
                    {
                        ms[i].setAccessible( true );
                        MethodHandle h = MethodHandles.lookup().unreflect( ms[i] );
                        // Static methods are called without a receiver.
                        if( !Modifier.isStatic( ms[i].getModifiers() ) )
                            h = h.bindTo( target );
                        return h.invokeWithArguments( args );
                    }
                }
            }
        }
        catch( RuntimeException e )
        {
            // Runtime exceptions pass through unwrapped, so tests can check their message.
            throw e;
        }
        catch( Throwable e )
        {
            throw new RuntimeException( e );
        }
        throw new AssertionError( "no method " + method );
    }

    static Object beat( Object gs, int i )
    {
        return ( ( Object[] )Phone.get( gs, "beats" ) )[i];
    }

    static int intOf( Object target, String path )
    {
        return ( ( Number )Phone.get( target, path ) ).intValue();
    }
}
