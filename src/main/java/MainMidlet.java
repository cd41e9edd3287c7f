import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one MainCanvas, shows it and hands it this parent.
 */
public final class MainMidlet extends MIDlet
{
    // Read by GameScreen; nothing sets it.
    public static boolean skipTiming;

    private MainCanvas canvas;

    protected void startApp()
    {
        // startApp runs again on resume, so an existing canvas is kept as it is.
        if( canvas != null )
            return;
        canvas = new MainCanvas();
        Display.getDisplay( this ).setCurrent( canvas );
        canvas.initApp( this );
        // In the serial mode the canvas starts no thread of its own: queue its first frame.
        if( GameConfig.serialFrames )
            Display.getDisplay( this ).callSerially( canvas );
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp( boolean unconditional )
    {
    }

    // Leaves the application.
    public void exitApp()
    {
        // MIDP does not call destroyApp after notifyDestroyed, so it is called first.
        destroyApp( true );
        notifyDestroyed();
    }
}
