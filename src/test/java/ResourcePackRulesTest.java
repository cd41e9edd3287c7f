/*
 * Builds a small resource pack and an indexed PNG in a temporary folder, adds that folder to the
 * running game's resources, and has ResourceCache load the pack once for the whole class. The
 * tests then read the loaded data back through ResourceCache's own lookups, called by reflection
 * on the class the emulator loaded. The palette test rewrites colours in that same shared cache,
 * so it ends by swapping back, leaving no swap on image 900.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: the resource pack (ResourceCache.loadData: holders of each type, lookups by id when the
 * ids are not the indexes) and palette swaps (addPaletteSwap: PLTE colours rewritten, CRC valid).
 */
public class ResourcePackRulesTest
{
    /**
     * The palette's middle colour, (5, 0, 73), packed as 0xRRGGBB.
     */
    private static final int PURPLE = 0x050049;
    /**
     * ResourceCache as the emulator's class loader has it; its static state is what every test
     * reads.
     */
    private static Class cache;

    // Loads a pack of ids 2, 7, 40, 900 (not their indexes) into the game, its screen taken away.
    @BeforeClass
    public static void loadTestPack() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        // With no current screen, nothing in the game reads the cache while the test fills it.
        Phone.set( Phone.canvas(), "currentScreen", null );
        Phone.sleep( 200 );
        cache = Phone.cls( "ResourceCache" );
        // A second temporary folder, used here only as a resource directory, not as a home.
        File dir = Phone.freshHome();
        Phone.addResources( dir );

        // Holder block for id 7: its id, five holders, then each holder as a type number (0 to 4)
        // followed by its data. Id 40 follows with one Integer holder of 9.
        ByteArrayOutputStream holderBytes = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream( holderBytes );
        h.writeInt( 7 );
        h.writeInt( 5 );
        h.writeInt( 0 );
        h.writeInt( 16 ); // Integer
        h.writeInt( 1 );
        h.write( "strip\0".getBytes() ); // String
        h.writeInt( 2 );
        ints( h, new int[] { 1, 2, 3 } ); // int[]
        h.writeInt( 3 );
        ints( h, new int[] { 8, 4, 1, 2, 3, 4, 5, 6 } ); // FrameTable
        h.writeInt( 4 );
        ints( h, new int[] { 0, 100, 50 } ); // FrameCycle
        h.writeInt( 40 ); // a block after the string: the string's bytes must be counted right
        h.writeInt( 1 );
        h.writeInt( 0 );
        h.writeInt( 9 );
        ByteArrayOutputStream pack = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream( pack );
        // Pack header: four entries and the holder block's byte length, then four ints per entry
        // with only the id set.
        p.writeInt( 0 );
        p.writeInt( 4 );
        p.writeInt( 0 );
        p.writeInt( holderBytes.size() );
        int[] ids = { 2, 7, 40, 900 };
        for( int i = 0; i < ids.length * 4; i++ )
            p.writeInt( i % 4 == 0 ? ids[i / 4] : 0 );
        pack.write( holderBytes.toByteArray() );
        write( new File( dir, "pack" ), pack.toByteArray() );

        // image 900: an indexed PNG of red, (5,0,73) and blue
        byte[] r = { ( byte )255, 5, 0 }, g = { 0, 0, 0 }, b = { 0, 73, ( byte )255 };
        // A 2-bit palette of three colours, and one pixel for each palette index, so every PLTE
        // entry shows up in the three pixels.
        BufferedImage png = new BufferedImage( 3, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel( 2, 3, r, g, b ) );
        png.getRaster().setPixels( 0, 0, 3, 1, new int[] { 0, 1, 2 } );
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write( png, "png", pngBytes );
        // The file is named by the image id that loadImage is later asked for.
        write( new File( dir, "900" ), pngBytes.toByteArray() );

        call( "loadData", new Object[] { "/pack" } );
    }

    @Test
    public void holdersOfEachTypeAreReadAndIdsAreSearchedWhenTheyAreNotIndexes() throws Exception
    {
        // Holder slots are read by id and position: id 7's five holders are slots 0 to 4, so slot
        // 5 is null.
        assertEquals( new Integer( 16 ), slot( 7, 0 ) );
        assertEquals( "strip", slot( 7, 1 ) );
        assertArrayEquals( new int[] { 1, 2, 3 }, ( int[] )slot( 7, 2 ) );
        Object table = call( "getRunsObject", new Object[] { new Integer( 7 ) } );
        assertEquals( new Integer( 4 ), Phone.get( table, "height" ) );
        assertArrayEquals( new int[] { 1, 2, 3, 4, 5, 6 }, ( ( int[][] )Phone.get( table, "frames" ) )[0] );
        Object cycle = call( "getImageTable", new Object[] { new Integer( 7 ) } );
        // The cycle's values 100 and 50 give ends of 100 and 100 + 50 = 150.
        assertArrayEquals( new int[] { 100, 150 }, ( int[] )Phone.get( cycle, "ends" ) );
        assertNull( slot( 7, 5 ) );
        assertEquals( new Integer( 9 ), slot( 40, 0 ) );
        // Only ids 7 and 40 have holders, so id 2 gets none even though its entry comes first.
        assertNull( "id 2 has no holders", slot( 2, 0 ) );

        int[] present = { 2, 7, 40, 900 };
        for( int i = 0; i < present.length; i++ )
            assertEquals( new Integer( present[i] ), Phone.get( entry( present[i] ), "id" ) );
        // Ids between, around and below the present ones, none of which may match an entry.
        int[] absent = { 0, 1, 3, 8, 41, 899, 901, -1 };
        for( int i = 0; i < absent.length; i++ )
            assertNull( "id " + absent[i], entry( absent[i] ) );
        try
        {
            call( "loadImage", new Object[] { new Integer( 3 ) } );
            fail( "an image with no entry must not load" );
        }
        catch( InvocationTargetException e )
        {
            // Phone.call goes through Method.invoke, so the game's exception arrives as the cause
            // of an InvocationTargetException.
            assertEquals( "Unable to load sp image 3", e.getCause().getMessage() );
        }
    }

    @Test
    public void aPaletteSwapRewritesThePlteColourAndAReverseSwapUndoesIt() throws Exception
    {
        swap( PURPLE, 0x123456 );
        assertArrayEquals( new int[] { 0xFF0000, 0x123456, 0x0000FF }, pixels() );
        // a second swap from the same colour replaces the first
        swap( PURPLE, 0xABCDEF );
        assertArrayEquals( new int[] { 0xFF0000, 0xABCDEF, 0x0000FF }, pixels() );
        // swapping back removes the swap
        swap( 0xABCDEF, PURPLE );
        // Once swapped back to its own colour, image 900 has no entry left in the swap list.
        java.util.Vector swaps = ( java.util.Vector )Phone.get( cache, "paletteSwaps" );
        for( int i = 0; i < swaps.size(); i++ )
            assertTrue( ( ( Integer )Phone.get( swaps.elementAt( i ), "imageId" ) ).intValue() != 900 );
        assertArrayEquals( new int[] { 0xFF0000, PURPLE, 0x0000FF }, pixels() );
    }

    private static void swap( int from, int to ) throws Exception
    {
        call( "addPaletteSwap", new Object[] { new Integer( 900 ), new Integer( from ), new Integer( to ) } );
    }

    // The RGB of image 900 as the game loads it (the PNG decoder refuses a bad PLTE CRC).
    private static int[] pixels() throws Exception
    {
        int[] rgb = new int[3];
        ( ( Image )call( "loadImage", new Object[] { new Integer( 900 ) } ) ).getRGB( rgb, 0, 3, 0, 0, 3, 1 );
        // getRGB returns ARGB, so the alpha byte is masked off before the comparison.
        for( int i = 0; i < 3; i++ )
            rgb[i] &= 0xFFFFFF;
        return rgb;
    }

    private static Object entry( int id ) throws Exception
    {
        return call( "getEntry", new Object[] { new Integer( id ) } );
    }

    private static Object slot( int id, int slot ) throws Exception
    {
        return call( "getHolderSlot", new Object[] { new Integer( id ), new Integer( slot ) } );
    }

    private static Object call( String method, Object[] args ) throws Exception
    {
        return Phone.call( cache, method, args );
    }

    private static void ints( DataOutputStream out, int[] values ) throws Exception
    {
        // Arrays are written length first, the form the holder block above expects for int[],
        // FrameTable and FrameCycle data.
        out.writeInt( values.length );
        for( int i = 0; i < values.length; i++ )
            out.writeInt( values[i] );
    }

    private static void write( File file, byte[] data ) throws Exception
    {
        FileOutputStream out = new FileOutputStream( file );
        out.write( data );
        out.close();
    }
}
