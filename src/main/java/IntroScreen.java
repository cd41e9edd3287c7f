/*
 * Plays a timed splash sequence and then leaves for a menu. Each draw call measures the time since
 * construction. For the first four seconds it paints the screen white and shows one of strips 13
 * to 17 centred on it, chosen by elapsed time. After that it asks the navigator for the language
 * menu or the main menu, depending on LanguageMenu.savedCursor. update and the key handlers do
 * nothing, so the sequence advances only through draw; destroy releases cache entries 13 to 16.
 */
import javax.microedition.lcdui.Graphics;

final class IntroScreen implements Screen
{
    // Time when screen displayed.
    public long startTime;
    // Navigation interface for switching screens.
    protected Navigator switcher;

    public IntroScreen( Navigator v )
    {
        // Intro begin time.
        startTime = Device.currentTime();
        // Keep navigation object.
        switcher = v;
    }

    public final void draw( Graphics g )
    {
        // Clears the whole screen in whatever colour the Graphics currently holds, before the
        // elapsed time is checked.
        g.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );

        long t;
        // t is the number of milliseconds since construction. For example, t = 1500 falls in the
        // 800–2000 band and draws strip 16.
        if( (t = Device.currentTime() - startTime) < 4000L )
        {
            g.setColor( 0xffffff );
            g.fillRect( 0, 0, Device.getWidth(), Device.getHeight() );

            // During the first 200 ms only the white background is shown.
            if( t < 200L )
                return;
            else
            if( t < 400L )
            {
                // Anchor 3 is HCENTER | VCENTER, so each strip is centred on the screen's
                // midpoint.
                Device.getStrip( 13 ).drawCurrent( g, Device.getWidth()/2, Device.getHeight()/2, 3 );
                return;
            }
            else
            if( t < 600L )
            {
                Device.getStrip( 14 ).drawCurrent( g, Device.getWidth()/2, Device.getHeight()/2, 3 );
                return;
            }
            else
            if( t < 800L )
            {
                Device.getStrip( 15 ).drawCurrent( g, Device.getWidth()/2, Device.getHeight()/2, 3 );
                return;
            }
            else
            if( t < 2000L )
            {
                Device.getStrip( 16 ).drawCurrent( g, Device.getWidth()/2, Device.getHeight()/2, 3 );
                return;
            }
            else
            if( t < 4000L )
            {
                Device.getStrip( 17 ).drawCurrent( g, Device.getWidth()/2, Device.getHeight()/2, 3 );
                return;
            }
        }
        else
        {
            // Once four seconds have passed, every draw call asks for a switch until the navigator
            // replaces this screen. A negative savedCursor selects the language menu.
            if( LanguageMenu.savedCursor < 0 )
                switcher.switchScreen( "gs_langMenu" );
            else
                switcher.switchScreen( "gs_mainMenu" );
        }
    }

    public final void pause()
    {
    }

    public final void update()
    {
    }

    public final boolean keyDown( int key )
    {
        return false;
    }

    public final boolean keyUp( int key )
    {
        return false;
    }

    public final void destroy()
    {
        ResourceCache.clearEntry( 13 );
        ResourceCache.clearEntry( 14 );
        ResourceCache.clearEntry( 15 );
        ResourceCache.clearEntry( 16 );
    }
}
