import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: quit. Confirming the quit question leaves the application; the demo goes through the
 * more-games screen.
 */
public class QuitTest
{
    @Test
    public void confirmingQuitLeavesThroughTheMoreGamesScreen() throws Exception
    {
        Phone.toMainMenu();
        final Object game = MIDletBridge.getCurrentMIDlet();
        // DOWN rolls the list back from the first row to the last one: quit
        Phone.press( Phone.SOFT1 );
        Phone.ready( "StartMenuScreen", 5000 );
        // The 300 ms let the list finish rolling before FIRE.
        Phone.press( Phone.DOWN );
        Phone.sleep( 300 );
        Phone.press( Phone.FIRE );
        final Object question = Phone.ready( "TextScreen", 5000 );
        Phone.press( Phone.FIRE );
        // The question screen is compared by identity: any other screen means that the
        // confirmation was taken.
        Phone.waitUntil( "the more-games screen", new Phone.Check() { public boolean ok() { return Phone.screen() != question; } }, 5000 );
        assertEquals( Boolean.TRUE, Phone.get( Phone.screen(), "hasPlatformLink" ) );
        // its exit key (the right soft key) leaves the application
        Phone.ready( "TextScreen", 5000 );
        Phone.press( Phone.SOFT2 );
        // Once the game has ended, the current MIDlet is no longer the one started here.
        Phone.waitUntil( "the game to end", new Phone.Check() { public boolean ok() { return MIDletBridge.getCurrentMIDlet() != game; } }, 3000 );
    }
}
