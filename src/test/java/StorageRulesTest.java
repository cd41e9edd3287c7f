/*
 * Maps storage indexes to record stores by calling ResourceCache's static writeRecord, readRecord
 * and recordExists by reflection. The results are then checked against the stores opened directly
 * through RecordStore. Record 0 is read before any writes and read again at the end, which shows
 * that writing other indexes leaves it unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Rules: storage index i is record i%15+1 of store "rms"+i/15 (ResourceCache.writeRecord,
 * readRecord, recordExists); the records below it are created as 1-byte placeholders.
 */
public class StorageRulesTest
{
    @Test
    public void anIndexMapsToItsStoreAndRecordAndTheMissingLowerRecordsAreCreated() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        Phone.set( Phone.canvas(), "currentScreen", null );
        Class cache = Phone.cls( "ResourceCache" );
        byte[] progress = read( cache, 0 );

        // Index 32 is store rms2 (32/15 = 2), record 32%15+1 = 3. Records 1 and 2 do not exist
        // yet, so they are created as 1-byte placeholders, giving 3 records.
        write( cache, 32, new byte[] { 7, 8 } );
        RecordStore rms2 = RecordStore.openRecordStore( "rms2", false );
        assertEquals( 3, rms2.getNumRecords() );
        assertEquals( 1, rms2.getRecord( 1 ).length );
        assertEquals( 1, rms2.getRecord( 2 ).length );
        assertArrayEquals( new byte[] { 7, 8 }, rms2.getRecord( 3 ) );
        rms2.closeRecordStore();
        assertArrayEquals( new byte[] { 7, 8 }, read( cache, 32 ) );
        // Index 31 is rms2 record 2, a placeholder, so it exists. Index 33 would be record 4,
        // which was never made. Index 47 maps to rms3 record 3, and reading it gives null.
        assertTrue( exists( cache, 31 ) );
        assertFalse( exists( cache, 33 ) );
        assertNull( read( cache, 47 ) );

        // an existing record is overwritten, no record is added
        write( cache, 32, new byte[] { 9 } );
        assertArrayEquals( new byte[] { 9 }, read( cache, 32 ) );
        assertEquals( 3, RecordStore.openRecordStore( "rms2", false ).getNumRecords() );

        // 14 is the last record of rms0, 15 the first of rms1
        write( cache, 14, new byte[] { 14 } );
        write( cache, 15, new byte[] { 15 } );
        assertArrayEquals( new byte[] { 14 }, RecordStore.openRecordStore( "rms0", false ).getRecord( 15 ) );
        assertArrayEquals( new byte[] { 15 }, RecordStore.openRecordStore( "rms1", false ).getRecord( 1 ) );
        assertArrayEquals( progress, read( cache, 0 ) );
    }

    private static void write( Class cache, int index, byte[] data ) throws Exception
    {
        // Asserts that writeRecord returns the number of bytes it stored.
        assertEquals( new Integer( data.length ), Phone.call( cache, "writeRecord", new Object[] { new Integer( index ), data } ) );
    }

    private static byte[] read( Class cache, int index ) throws Exception
    {
        return ( byte[] )Phone.call( cache, "readRecord", new Object[] { new Integer( index ) } );
    }

    private static boolean exists( Class cache, int index ) throws Exception
    {
        return ( ( Boolean )Phone.call( cache, "recordExists", new Object[] { new Integer( index ) } ) ).booleanValue();
    }
}
