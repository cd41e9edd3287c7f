import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Job: options. The sound choice is applied at once, saved (storage index 1) and comes back on
 * the next start. The keypad's 4 and 6 work as LEFT and RIGHT.
 */
public class OptionsTest
{
    @Test
    public void theSoundChoiceIsAppliedSavedAndComesBack() throws Exception
    {
        File home = Phone.freshHome();
        // first start: first language, then the Options row (UP three times) and LEFT: sound off
        String s = "sleep:500", skip = String.valueOf( Phone.SOFT1 ), up = String.valueOf( Phone.UP );
        // The child JVM does the first start, so this JVM later sees only what the records kept.
        // The child presses keys without waiting for screens, so the sleep entries give each
        // screen time to open.
        String first = Phone.child( home, 7000, new String[] { skip, s, String.valueOf( Phone.FIRE ), "sleep:2500",
            skip, s, up, s, up, s, up, s, String.valueOf( Phone.FIRE ), "sleep:1500", skip, s,
            String.valueOf( Phone.LEFT ), s } );
        // Only the child's printed output shows what the first start did. The switch line shows
        // that the keys reached the options.
        assertTrue( first, first.indexOf( "switch to gs_OptionsMenu" ) >= 0 );

        // the next start reads it back and applies it
        Phone.start( home );
        Phone.waitFor( "StartMenuScreen", 10000 );
        // After a restart, both the stored option and the device's sound must read as off.
        assertFalse( ( ( Boolean )Phone.get( "MainCanvas", "options.enabled" ) ).booleanValue() );
        assertFalse( ( ( Boolean )Phone.get( "Device", "soundOn" ) ).booleanValue() );

        // the options show it; RIGHT turns the sound on, applied and saved at once
        Phone.openRow( 3 );
        Phone.ready( "OptionsScreen", 5000 );
        Object sound = Phone.call( Phone.get( Phone.screen(), "menu.sList" ), "current", new Object[0] );
        assertEquals( new Integer( 1 ), Phone.call( sound, "getSelectedValue", new Object[0] ) );
        Phone.press( Phone.RIGHT );
        assertTrue( ( ( Boolean )Phone.get( "Device", "soundOn" ) ).booleanValue() );
        // The first byte of record 1 is 1 once the sound is on, so the save happens at the press
        // and not on leaving the options.
        byte[] saved = ( byte[] )Phone.call( Phone.cls( "ResourceCache" ), "readRecord", new Object[] { new Integer( 1 ) } );
        assertEquals( 1, saved[0] );

        // '4' turns it off again, '6' on
        Phone.press( '4' );
        assertFalse( ( ( Boolean )Phone.get( "Device", "soundOn" ) ).booleanValue() );
        Phone.press( '6' );
        assertTrue( ( ( Boolean )Phone.get( "Device", "soundOn" ) ).booleanValue() );
    }
}
