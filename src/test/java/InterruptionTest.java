import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job: interruption. Hiding the canvas (another screen made current, as a call does) pauses the
 * game, in a song with the pause menu; once the canvas is back a key, or a tap, resumes.
 */
public class InterruptionTest
{
    @Test
    public void hidingTheCanvasPausesTheSongAndAKeyOrATapResumes() throws Exception
    {
        Phone.toMainMenu();
        final Object game = Phone.playFirstSong();
        final Object canvas = Phone.canvas();

        Phone.Check paused = new Phone.Check() { public boolean ok()
        {
            return ( ( Boolean )Phone.get( canvas, "paused" ) ).booleanValue();
        } };

        Display display = MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
        Displayable shown = display.getCurrent();
        // Making any other screen current hides the canvas, as an incoming call would.
        display.setCurrent( new Form( "call" ) );
        Phone.waitUntil( "the pause", paused, 5000 );
        assertEquals( "PauseMenu", Phone.get( game, "overlay" ).getClass().getName() );
        assertTrue( ( ( long[] )Phone.get( "Device", "pauseStarts" ) )[1] >= 0 );    // song clock stopped

        // back on the canvas it stays paused until a key
        display.setCurrent( shown );
        // Half a second back on the canvas shows that being visible again does not resume on its
        // own.
        Phone.sleep( 500 );
        assertTrue( paused.ok() );
        Phone.press( Phone.FIRE );
        // The key ends the pause, but the pause menu stays as the song's overlay.
        assertTrue( !paused.ok() );
        assertEquals( "PauseMenu", Phone.get( game, "overlay" ).getClass().getName() );

        // again, and a tap in the middle of the screen (away from the soft key corners) resumes
        display.setCurrent( new Form( "call" ) );
        Phone.waitUntil( "the pause", paused, 5000 );
        display.setCurrent( shown );
        Phone.sleep( 500 );
        // 88, 110 is the centre of the 176 by 220 screen.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed( 88, 110 );
        Phone.sleep( 200 );
        assertTrue( !paused.ok() );
    }
}
