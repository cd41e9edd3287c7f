/*
 * Builds and runs the options menu. The constructor lays out a sliding Menu and fills its scroll
 * list with radio-style OptionMenu groups: sound, plus remix and speed when bits of the saved game
 * data allow them, then a back entry. keyDown turns the value returned by menu.handleKey into
 * changes to the shared MainCanvas settings, and saves the sound setting to record 1. update
 * advances the menu, shows the left soft-key label once the menu is ready, and leaves once the
 * menu has closed. The navigator is cast to MainCanvas throughout.
 */
import javax.microedition.lcdui.Graphics;

final class OptionsScreen implements Screen, Drawable
{
    /**
     * Chooses between the slide-in effect and the overlay animation, and which menu to return to.
     * The constructor sets it to false before reading it.
     */
    public boolean multiplayer;
    public Menu menu;
    public Animation overlay;

    /**
     * Ensures the left soft-key label is set only on the first update after the menu becomes
     * ready.
     */
    public boolean messageShown;
    public int initialX, initialY;

    private Navigator switcher;
    public TextFrame frame;

    public OptionsScreen( Navigator v )
    {
        messageShown = false;
        switcher = v;

        Strings.getInstance();
        frame = new TextFrame( Strings.get( 16 ) );
        multiplayer = false;
        menu = null;

        overlay = null;

        initialX = initialY = 0;

        // Created before init, so addEffect and init act on an existing menu.
        menu = new Menu( this );

        if( !multiplayer )
        {
            // Reads two entries of the navigator's screen history, at historyIndex and
            // previousIndex, and passes them as the effect's parameters.
            initialY = (( MainCanvas )switcher).screenHistory[(( MainCanvas )switcher).historyIndex];
            initialX = (( MainCanvas )switcher).screenHistory[(( MainCanvas )switcher).previousIndex];
            menu.addEffect( 3, 0, 1000, initialX, initialY, 0 );
        }
        else
        {
            overlay = new Animation( ( byte )3, Device.screenRect(), 1, 8, 1750, 0xFFAAAA, 0xFF0000, null, 0, ( byte )2 );
        }

        int marginX, marginY;
        Rect area = new Rect(Device.screenRect());

        // The vertical margin is a quarter of the height, capped at 20. For a 320 px screen the
        // margin is 20 and the height becomes 300. For a 60 px screen the result, 45, is under 80,
        // so the full height is used instead.
        if( ( marginY = Device.getHeight() / 4 ) > 20 )
            marginY = 20;
        area.height -= marginY;

        if( area.height < 80 )
            area.height = Device.getHeight();

        // The horizontal margin is a fifth of the width, capped at 20. For a 240 px screen the
        // width becomes 220. For a 100 px screen the result, 80, is under 100, so the full width
        // is used.
        if( ( marginX = Device.getWidth() / 5 ) > 20 )
            marginX = 20;
        area.width -= marginX;

        if( area.width < 100 )
            area.width = Device.getWidth();

        // Centres the shrunk area. For example, width 240 and area width 220 move x right by 10.
        area.x += (Device.getWidth() - area.width) / 2;
        area.y += (Device.getHeight() - area.height) / 2;

        // Insets the area by one strip-105 frame on each side, and at the top by one frame plus
        // the height of strip 104. The bottom loses an extra 5 px.
        int frameW = Device.getStrip( 105 ).getFrameWidth();
        int frameH = Device.getStrip( 105 ).getFrameHeight();
        area.x += frameW;
        area.width -= frameW*2;
        area.y += frameH + Device.getStrip( 104 ).getFrameHeight();
        area.height -= frameH*2 + Device.getStrip( 104 ).getFrameHeight() + 5 ;

        // Start off screen to the right; the menu slides in.
        area.x += Device.getWidth();

        // Captured before menu.init; every option group is built to this width.
        final int itemWidth = area.width;
        menu.init( area, frame );
        // The second coordinate pair lies one screen width to the left, which cancels the offset
        // added above.
        menu.addItem(2, 0, 1000, area.x, area.y, area.x - Device.getWidth(), area.y, 61, 3 );

        final ScrollList scrollList = menu.sList;
        OptionMenu rbGroup = null;

        Font2 f; ( f = Device.getFont( 25 ) ).shadow = true;

        final SoundSetting state = MainCanvas.options;
        final DataStore gameData = (( MainCanvas )switcher).gameData;

        Strings.getInstance();
        // Item values 1 and 2 are the sound choices handled in keyDown. select takes an item
        // index, so enabled picks index 1 (value 2) and disabled picks index 0 (value 1).
        rbGroup = new OptionMenu( Strings.get( 36 ), -1, itemWidth, f );
        Strings.getInstance();
        rbGroup.addItem( Strings.get( 37 ), 1 );
        Strings.getInstance();
        rbGroup.addItem( Strings.get(38), 2 );

        rbGroup.select( ( state.enabled ? ( 1 ) : (0) ) );
        scrollList.addItem( rbGroup );

        // Bit 4 of the saved options adds the remix group, with values 4 and 5.
        if( ( gameData.options & 4 ) != 0 )
        {
            rbGroup = new OptionMenu( "REMIX", -1, itemWidth, f );

            rbGroup.addItem( "ON", 4 );
            rbGroup.addItem( "OFF",  5);

            final boolean remix = (( MainCanvas )switcher).remix;
            if( remix )
                rbGroup.select( 0 );
            else
                rbGroup.select( 1 );

            scrollList.addItem( rbGroup );
        }

        // Bit 1 adds SLOW and bit 2 adds FAST; NORMAL is present whenever either bit is set. k
        // counts the items added so far, so select receives the index matching tempoMode. For
        // example, options = 2 gives NORMAL at index 0 and FAST at index 1, and tempoMode 1
        // selects index 1.
        if( ( gameData.options & 3 ) != 0 )
        {
            rbGroup = new OptionMenu( "SPEED", -1, itemWidth, f );

            int k = 0;
            if( ( gameData.options & 1 ) != 0 )
            {
                rbGroup.addItem(  "SLOW", 7 );

                if( (( MainCanvas )switcher).tempoMode == 2 )
                    rbGroup.select( k );

                k++;
            }
            rbGroup.addItem(  "NORMAL", 8 );

            if( (( MainCanvas )switcher).tempoMode == 0 )
                rbGroup.select( k );
            k++;

            if( ( gameData.options & 2 ) != 0 )
            {
                rbGroup.addItem( "FAST", 9 );
                if( (( MainCanvas )switcher).tempoMode == 1 )
                    rbGroup.select( k );
            }

            scrollList.addItem( rbGroup );
        }

        Strings.getInstance();
        // Value 10 closes the menu in the same way as key 6.
        scrollList.addItem( new OptionMenu( Strings.get(31) , 10, itemWidth, f  ) );

        // Started only after every group has been added to the list.
        menu.start();
    }

    public final void update()
    {
        if( overlay != null )
            overlay.update();

        menu.update();

        // Display menu instructions.
        if( !messageShown && menu.isReady() )
        {
            messageShown = true;
            Strings.getInstance();
            MainCanvas.setLeftLabel( Strings.get(31) );
        }

        // Checked on every update, so the switch happens on the first update after the close
        // animation finishes.
        if( menu.isClosed() )
        {
            if( !multiplayer )
                switcher.switchScreen( "gs_mainMenu" );
            else
                switcher.switchScreen( "gs_multiplayerMenu" );
        }
    }

    public final void draw( Graphics g )
    {
        if( overlay != null )
            overlay.paint( g );

        menu.paint( g );
    }

    public final boolean keyUp( int key )
    {
        return false;
    }

    public final boolean keyDown( int key )
    {
        // While the menu is still animating, keys go to the menu but no choice is acted on, and
        // the key is reported as handled.
        if( !menu.isReady() )
        {
            menu.handleKey( key );
            return true;
        }

        // Key 6 closes the menu without a choice and clears the soft-key label.
        if( key == 6 )
        {
            menu.close();
            MainCanvas.setLeftLabel("");
            return true;
        }

        int choice;
        // A return of -1 means the key did not pick an item.
        if( ( choice = menu.handleKey( key ) ) != -1 )
        {
            switch( choice )
            {
                case 1:
                {
                    SoundSetting state = MainCanvas.options;
                    state.enabled = false;
                    Device.setSoundOn( false );
                    // A failed write is ignored; the new sound state still applies for this
                    // session.
                    try
                    {
                        ResourceCache.writeRecord( 1, state.toBytes() );
                    }
                    catch( Throwable t )
                    {
                    }
                }
                break;

                case 2:
                {
                    SoundSetting state = MainCanvas.options;
                    state.enabled = true;
                    Device.setSoundOn( true );
                    try
                    {
                        ResourceCache.writeRecord( 1, state.toBytes() );
                    }
                    catch( Throwable t )
                    {
                    }
                }
                break;

                case 4:
                    ((MainCanvas)switcher).remix = true;
                break;

                case 5:
                    ((MainCanvas)switcher).remix = false;
                break;

                // Values 7, 8 and 9 set tempoMode to 2, 0 and 1. The constructor uses the same
                // mapping when it preselects the speed item.
                case 7:
                    ((MainCanvas)switcher).tempoMode = 2;
                break;

                case 8:
                    ((MainCanvas)switcher).tempoMode = 0;
                break;

                case 9:
                    ((MainCanvas)switcher).tempoMode = 1;
                break;

                case 10:
                    menu.close();
                    MainCanvas.setLeftLabel( "" );
                    return true;
            }
        }

        // Handled choices other than 10 also fall through to here and return false.
        return false;
    }

    public final void pause()
    {
    }

    public final void destroy()
    {
    }
}
