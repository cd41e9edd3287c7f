import javax.microedition.lcdui.Graphics;

/**
 * The main menu: one row for each screen that only the main menu leads to. The chosen screen
 * is opened once the menu has closed.
 */
final class StartMenuScreen implements Screen
{
    // Row destinations; a row's value is its index here.
    private static final String[] DESTINATIONS = { "Switcher", "netDisclaimer", "dlDisclaimer",
        "gs_OptionsMenu", "gs_Help", "gs_About", "gs_MoreGames", "quitConfirm" };
    // Strings ids of the row texts, in the same order.
    private static final int[] LABELS = { 14, 15, 17, 16, 18, 19, 20, 24 };

    private Navigator navigator;
    private Menu menu;
    // Destination to open once the menu has closed.
    private String next;
    // Whether the back label has been set.
    private boolean labelShown = false;

    StartMenuScreen( Navigator navigator )
    {
        this.navigator = navigator;
        MainCanvas canvas = ( MainCanvas )navigator;
        // Other screens test screenMode, so opening the main menu clears whatever mode was set
        // before.
        canvas.screenMode = 0;
        // The menu music plays while this screen is live.
        MainCanvas.playMenuMusic = true;

        // Same layout as the language menu: the title image and a list sliding up from below.
        int top = Device.getHeight() / 3 - Device.getStrip( 69 ).getFrameHeight();
        if( top < 0 )
            top = 0;
        int left = Device.getWidth() / 2 - Device.getStrip( 70 ).getFrameWidth();
        if( left < 0 )
            left = 0;
        menu = new Menu( this );
        menu.init( new Rect( 2, Device.getHeight(), Device.getWidth(), Device.getHeight() - Device.getStrip( 61 ).getFrameHeight() ),
            0xFF00FF, 0xFF00FF, Device.getFont( 21 ), Device.getFont( 22 ), 71 );
        // A row's value is its index, which keyDown uses into DESTINATIONS, so LABELS and
        // DESTINATIONS must have the same length.
        for( int i = 0; i < LABELS.length; i++ )
            menu.sList.addText( Strings.get( LABELS[i] ), i );
        menu.addEffect( 3, 0, 1000, canvas.previousValue(), canvas.currentValue(), 0 );
        menu.addItem( 0, 0, 10, left, top + Device.getStrip( 69 ).getFrameHeight(), left, top + Device.getStrip( 69 ).getFrameHeight(), 70, 1 );
        menu.addItem( 2, 0, 1000, 2, Device.getHeight() + 16, Device.getWidth() / 4, Device.getStrip( 61 ).getFrameHeight() / 2, 61, 3 );
        menu.start();
    }

    public final void update()
    {
        menu.update();
        if( !labelShown && menu.isReady() )
        {
            labelShown = true;
            MainCanvas.setLeftLabel( Strings.get( 31 ) );
        }
        if( menu.isClosed() )
            navigator.switchScreen( next );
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
        int choice = menu.handleKey( key );
        // Back asks whether to quit.
        if( key == 6 )
            choice = DESTINATIONS.length - 1;
        // handleKey returns -1 when no row was chosen.
        if( choice != -1 )
        {
            // Play begins a new run: ResultScreen counts the songs of a run up from 0.
            if( choice == 0 )
                ( ( MainCanvas )navigator ).state.songsPlayed = 0;
            // next must be set before close(), since update switches to it as soon as the menu
            // reports closed.
            next = DESTINATIONS[choice];
            menu.close();
            MainCanvas.setLeftLabel( "" );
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
        // Releases held keys so the list does not keep scrolling.
        menu.handleKeyUp( 0 );
        menu.handleKeyUp( 1 );
    }

    public final void destroy()
    {
        MainCanvas.playMenuMusic = false;
    }
}
