import javax.microedition.lcdui.Graphics;

/**
 * The pause menu GameScreen lays over a song: continue, help, song select or back to the main
 * menu. The choice is carried out once the menu has closed.
 */
final class PauseMenu implements Screen
{
    // Row destinations, sent through GameScreen; row 0 (continue) resumes the song instead.
    private static final String[] DESTINATIONS = { null, "gs_Help", "Switcher", "gs_mainMenu" };
    // Strings ids of the row texts, in the same order.
    private static final int[] LABELS = { 56, 18, 26, 27 };

    private GameScreen game;
    private Menu menu;
    // Row chosen.
    private int choice;

    PauseMenu( Rect area, GameScreen game )
    {
        this.game = game;
        menu = new Menu( this );
        menu.init( area, new TextFrame( Strings.get( 45 ) ) );
        // Each row's value is its index, so the chosen value indexes DESTINATIONS and LABELS
        // directly.
        for( int i = 0; i < LABELS.length; i++ )
            menu.sList.addText( Strings.get( LABELS[i] ), i );
        // The box slides in from the left.
        menu.addItem( 2, 0, 300, area.x - Device.getWidth(), area.y, area.x, area.y, 61, 3 );
        menu.start();
    }

    public final void update()
    {
        menu.update();
        if( !menu.isClosed() )
            return;
        if( choice == 0 )
            game.onResume();
        else
            game.switchScreen( DESTINATIONS[choice] );
    }

    public final void draw( Graphics g )
    {
        menu.paint( g );
    }

    public final boolean keyDown( int key )
    {
        if( !menu.isReady() )
        {
            // skips the intro
            menu.handleKey( key );
            return true;
        }
        int row = menu.handleKey( key );
        // Back continues the song.
        if( key == 6 )
            row = 0;
        if( row != -1 )
        {
            choice = row;
            menu.close();
        }
        return true;
    }

    public final boolean keyUp( int key )
    {
        menu.handleKeyUp( key );
        return true;
    }

    public final void pause()
    {
        menu.handleKeyUp( 0 );
        menu.handleKeyUp( 1 );
    }

    public final void destroy()
    {
    }
}
