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
        Phone.waitFor( "MainMenu", 20000 );
        Phone.set( Phone.canvas(), "currentScreen", null );
        dir = Phone.freshHome();
        Phone.addResources( dir );
    }

    @Test
    public void fieldsAreReadByKeyAndPlaceAndMissingOrEmptyFieldsAreMinus999() throws Exception
    {
        assertTrue( load( "21,120,160\r\n41,-3,-4,53,-1,-2,-5,49,51,55,57,42,35,48,50,52,54,56\n"
            + "200,star_key no_double_touch\n12\r\n2,30\n" ) );
        assertEquals( Boolean.TRUE, get( "showHints" ) );
        assertEquals( new Integer( 120 ), get( "lives" ) );
        assertEquals( new Integer( 160 ), get( "maxLevel" ) );
        assertEquals( Boolean.TRUE, get( "pauseOnLoss" ) );
        assertEquals( new Integer( -3 ), get( "scoreLimit" ) );
        assertEquals( new Integer( -5 ), get( "enemySpeed" ) );
        assertEquals( new Integer( 56 ), get( "bonusScore" ) );
        assertEquals( Boolean.TRUE, get( "starKey" ) );
        assertEquals( Boolean.TRUE, get( "noDoubleTouch" ) );
        assertEquals( Boolean.TRUE, get( "reverseControls" ) );
        assertEquals( new Integer( 30 ), get( "startLevel" ) );
        assertEquals( Boolean.FALSE, get( "soundEnabled" ) );

        assertTrue( load( "21,120\n41,7,,9\n" ) );
        assertEquals( new Integer( -999 ), get( "maxLevel" ) );
        assertEquals( new Integer( 7 ), get( "scoreLimit" ) );
        assertEquals( new Integer( -999 ), get( "timeLimit" ) );
        assertEquals( new Integer( 9 ), get( "startX" ) );
        assertEquals( new Integer( -999 ), get( "startY" ) );
        assertEquals( Boolean.FALSE, get( "reverseControls" ) );
        assertEquals( Boolean.FALSE, get( "musicEnabled" ) );
    }

    @Test
    public void aBadLineFailsTheLoad() throws Exception
    {
        assertTrue( load( "41,1,2\n" ) );
        // a key that is not a number
        assertFalse( load( "21,50,60\nabc,1\n" ) );
        assertEquals( Boolean.FALSE, get( "showHints" ) );
        assertEquals( new Integer( 1 ), get( "scoreLimit" ) );
        // a field that is not a number
        assertFalse( load( "21,abc,100\n" ) );
    }

    private static boolean load( String text ) throws Exception
    {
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
