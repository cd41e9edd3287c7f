/*
 * Checks GameConfig.loadConfig by writing a settings file and calling the loader by reflection.
 * The emulator is started once on one fresh home and left at the language menu with the canvas's
 * current screen set to null. A second fresh home with the resources added then becomes the
 * directory where load writes Boxal.inf. Each test replaces the file, reads the loader's boolean
 * result, and then reads GameConfig's fields by name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules: the handset settings /Boxal.inf (GameConfig.loadConfig): fields by key and position,
 * missing or empty fields, and a bad line that fails the load.
 */
public class SettingsRulesTest
{
    private static File dir;

    @BeforeClass
    public static void startThePhone() throws Exception
    {
        Phone.start( Phone.freshHome() );
        Phone.waitFor( "LanguageMenu", 20000 );
        Phone.set( Phone.canvas(), "currentScreen", null );
        dir = Phone.freshHome();
        Phone.addResources( dir );
    }

    @Test
    public void fieldsAreReadByKeyAndPlaceAndMissingOrEmptyFieldsAreMinus999() throws Exception
    {
        // Lines may end in CRLF or LF. The asserts tie each line's leading number to what it sets:
        // 21 to the custom size, 41 to the key codes by position, 200 to flags given as words, 12
        // with no fields to neverPause, and 2 to the sleep time.
        assertTrue( load( "21,120,160\r\n41,-3,-4,53,-1,-2,-5,49,51,55,57,42,35,48,50,52,54,56\n"
            + "200,star_key no_double_touch\n12\r\n2,30\n" ) );
        assertEquals( Boolean.TRUE, get( "customSize" ) );
        assertEquals( new Integer( 120 ), get( "customWidth" ) );
        assertEquals( new Integer( 160 ), get( "customHeight" ) );
        assertEquals( Boolean.TRUE, get( "customKeys" ) );
        assertEquals( new Integer( -3 ), get( "leftSoftKeyCode" ) );
        assertEquals( new Integer( -5 ), get( "leftKeyCode" ) );
        assertEquals( new Integer( 56 ), get( "starKeyCode" ) );
        assertEquals( Boolean.TRUE, get( "starKey" ) );
        assertEquals( Boolean.TRUE, get( "noDoubleTouch" ) );
        assertEquals( Boolean.TRUE, get( "neverPause" ) );
        assertEquals( new Integer( 30 ), get( "sleepTime" ) );
        assertEquals( Boolean.FALSE, get( "serialFrames" ) );

        // A field that is missing (the height after 120) or empty (between 7 and 9) reads as -999.
        // Neighbouring key fields keep their positions, so 9 still lands on fireKeyCode. Flags
        // whose lines are absent read false.
        assertTrue( load( "21,120\n41,7,,9\n" ) );
        assertEquals( new Integer( -999 ), get( "customHeight" ) );
        assertEquals( new Integer( 7 ), get( "leftSoftKeyCode" ) );
        assertEquals( new Integer( -999 ), get( "rightSoftKeyCode" ) );
        assertEquals( new Integer( 9 ), get( "fireKeyCode" ) );
        assertEquals( new Integer( -999 ), get( "upKeyCode" ) );
        assertEquals( Boolean.FALSE, get( "neverPause" ) );
        assertEquals( Boolean.FALSE, get( "fixedSleep" ) );
    }

    @Test
    public void aBadLineFailsTheLoad() throws Exception
    {
        // This load succeeds and sets leftSoftKeyCode to 1, which gives the failing load below a
        // known value to compare with.
        assertTrue( load( "41,1,2\n" ) );
        // a key that is not a number
        assertFalse( load( "21,50,60\nabc,1\n" ) );
        assertEquals( Boolean.FALSE, get( "customSize" ) );
        assertEquals( new Integer( 1 ), get( "leftSoftKeyCode" ) );
        // a field that is not a number
        assertFalse( load( "21,abc,100\n" ) );
    }

    private static boolean load( String text ) throws Exception
    {
        // Overwrites the whole file on each call, encoding the text in the platform default
        // charset.
        FileOutputStream out = new FileOutputStream( new File( dir, "Boxal.inf" ) );
        out.write( text.getBytes() );
        out.close();
        return ( ( Boolean )Phone.call( Phone.cls( "GameConfig" ), "loadConfig", new Object[0] ) ).booleanValue();
    }

    private static Object get( String field ) throws Exception
    {
        return Phone.get( "GameConfig", field );
    }
}
