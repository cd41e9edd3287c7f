/*
 * Lets the player pick one power-up before play continues. The constructor builds a Menu listing
 * one entry per set bit of options (bits 1 to 64 give values 0 to 6) plus a final entry with value
 * 7. It also builds a TextPanel that shows the description of the highlighted entry. update drives
 * the menu, swaps and slowly scrolls the description when the highlight moves, and once the menu
 * closes either returns through "Switcher" on cancel or moves on according to screenMode. A picked
 * value is stored in the navigator's state.powerup. While childScreen is set, drawing, keys and
 * updates go to it instead; playMenuMusic is raised in the constructor and cleared in destroy.
 */
import javax.microedition.lcdui.Graphics;

public final class PowerupScreen implements Drawable, Screen, Navigator
{
    // Menu colors.
    int baseColor, accentColor;

    // Set when the user cancels the menu.
    public boolean backRequested;

    // Whether the menu instructions have been shown.
    public boolean finished = false;
    // Menu that displays the options.
    Menu menu;

    // Text display box component.
    TextPanel messageBox;
    // Unlocked power-up bits selecting which entries are listed.
    int options;
    // Text labels
    String text1 = "", text2 = "";
    // AUX variables
    long deadline, tick;
    /**
     * Holds the value whose description is in messageBox. draw also uses it as the frame of strip
     * 116, and update compares it with the highlighted value to detect a change.
     */
    int hintIndex;
    // Parent screen for navigation.
    public Navigator switcher;
    // Current child screen displayed, if any.
    public Screen childScreen;

    public PowerupScreen( Navigator v, int options )
    {
        // The flag is set for as long as this screen is live and cleared in destroy.
        MainCanvas.playMenuMusic = true;
        // Keep parent screen navigation interface.
        switcher = v;
        this.options = options;
        backRequested = false;
        menu = null;
        messageBox = null;
        // Initial scroll deadline; update keeps resetting it to the current time while the menu is
        // opening.
        deadline = Device.currentTime() + 1800;
        tick = 0;

        // Menu display colors.
        baseColor = (( MainCanvas )switcher).currentValue();
        accentColor = (( MainCanvas )switcher).previousValue();
        menu = new Menu( this );

        menu.addEffect( 3, 0, 1000, accentColor, baseColor, 0 );

        if( options != 0 )
        {
            // Header text, split in two lines if it does not fit the screen width.
            final int cx = Device.getWidth();
            Font2 f = Device.getFont( 25 );

            Strings.getInstance();
            String header = Strings.get(76) + " ";
            Strings.getInstance();
            // If the joined header is wider than the screen, it is split into two lines. For
            // example, a 200 px header on a 176 px screen is split. Otherwise text2 stays "" and
            // draw centres a single line.
            if( cx < f.stringWidth( header + Strings.get(77) ) )
            {
                Strings.getInstance();
                text1 = Strings.get(76);
                Strings.getInstance();
                text2 = Strings.get(77);
            }
            else
            {
                Strings.getInstance();
                String line = Strings.get(76) + " ";
                Strings.getInstance();
                text1 = line + Strings.get(77);
                text2 = "";
            }

            // The list rectangle starts at the screen height, below the visible area. The first
            // animation item moves it from there to just under strip 61.
            final int top = Device.getHeight();
            final int pos = Device.getWidth() - 4;
            final int bottom = Device.getHeight() - Device.getStrip( 61 ).getFrameHeight();

            // Message box placed above the soft key labels.
            final Rect mb = new Rect();

            mb.x = 2;
            mb.width = pos;
            // Tall enough for three lines of font 18, plus 2 px.
            mb.height = Device.getFont( 18 ).getHeight()*3 + 2;
            mb.y = Device.getHeight() - mb.height;
            // Lifts the box so that it sits above the soft-key labels.
            mb.y -= MainCanvas.softKeyFont.getHeight() + 2;

            // Leaves room above the message box for the strip-116 icon and a 2 px gap. For
            // example, with a screen height of 208, a strip-61 height of 20, a box height of 38
            // and an icon height of 30, listBottom is 150 and listHeight is 118.
            final int listBottom = bottom - mb.height;
            final int listHeight = listBottom - ( Device.getStrip( 116 ).getFrameHeight() + 2 );

            // Menu list area.
            Rect menuRect = new Rect( 2, top, pos, listHeight );

            // Initialize list of menu items.
            menu.init( menuRect, 0xFF00FF, 0xFF00FF, Device.getFont( 21 ), Device.getFont( 22 ), 71 );

            // When the two history colours are equal, the accent passed to the message box is
            // replaced with a fixed orange.
            if( baseColor == accentColor )
                accentColor = MainCanvas.rgb(255, 126, 0);

            // Set text and font color for message box
            messageBox = new TextPanel( mb, 0xFF00FF, accentColor, Device.getFont( 18 ) );

            // Display options that are flagged
            if( ( options & 1 ) != 0 )
            {
                // Each bit adds an entry whose value is that bit's position. For example, options
                // = 5 lists values 0 and 2, followed by the value-7 entry.
                Strings.getInstance();
                menu.sList.addText( Strings.get(78), 0 );
            }

            if( ( options & 2 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(79), 1 );
            }

            if( ( options & 4 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(80), 2 );
            }

            if( ( options & 8 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(81), 3 );
            }

            if( ( options & 16 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(82), 4 );
            }

            if( ( options & 32 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(83), 5 );
            }

            if( ( options & 64 ) != 0 )
            {
                Strings.getInstance();
                menu.sList.addText( Strings.get(84), 6 );
            }
            // Cancel entry.
            Strings.getInstance();
            // Choosing this entry goes through the ordinary choice path in keyDown and stores 7.
            // Only key 6 sets backRequested.
            menu.sList.addText( Strings.get(85), 7 );

            // Menu animation settings.
            menu.addItem( 2, 0, 1000, 2, Device.getHeight(), 2, Device.getStrip( 61 ).getFrameHeight(), 61, 3 );

            menu.addItem( 5, 0, 300, -Device.getWidth(), 0, 0, 0, 9, 3 );

            // Display the label describing current selection
            showHint( menu.sList.current().getSelectedValue() );
        }
        menu.start();
    }

    /**
     * Maps values 0 to 6 to strings 86 to 92. Any other value, including 7, gets string 93.
     */
    private void showHint( int index )
    {
        hintIndex = index;
        String labelText = null;

        switch( index )
        {
            case 0:
            Strings.getInstance();
            labelText = Strings.get(86);
            break;

            case 1:
            Strings.getInstance();
            labelText = Strings.get(87);
            break;

            case 2:
            Strings.getInstance();
            labelText = Strings.get(88);
            break;

            case 3:
            Strings.getInstance();
            labelText = Strings.get(89);
            break;

            case 4:
            Strings.getInstance();
            labelText = Strings.get(90);
            break;

            case 5:
            Strings.getInstance();
            labelText = Strings.get(91);
            break;

            case 6:
            Strings.getInstance();
            labelText = Strings.get(92);
            break;

            default:
            Strings.getInstance();
            labelText = Strings.get(93);
        }

        messageBox.setText( labelText );
    }

    public final void draw( Graphics g )
    {
        if( childScreen != null )
        {
            childScreen.draw( g );
            return;
        }
        // Draw selection menu.
        menu.paint( g );
        // Draw header text.
        final Font2 f = Device.getFont( 25 );

        // A reference comparison works here because text2 only ever holds the "" literal or a
        // value from Strings.get, and Java interns string literals.
        if( text2 == "" )
            f.drawString( g, text1, Device.getWidth() / 2, 2, Graphics.TOP | Graphics.HCENTER );
        else
        {
            // Draw two lines of text
            f.drawString( g, text1, 2, 2, Graphics.TOP | Graphics.LEFT );
            // The second line is right-aligned below the first, 2 px further down.
            f.drawString( g, text2, Device.getWidth() - 2, 2 + f.getHeight() + 2, Graphics.TOP | Graphics.RIGHT );
        }

        // Draw icon of current selection above the message box.
        if( menu.isReady() )
        {
            // Anchors the icon's bottom-right corner 2 px inside the box's right edge and 2 px
            // above its top.
            int x = messageBox.bounds.x + messageBox.bounds.width - 2, y = messageBox.bounds.y - 2;
            Device.getStrip( 116 ).drawFrame( g, x, y, hintIndex, Graphics.BOTTOM | Graphics.RIGHT );
        }
    }

    public final boolean keyDown( int key )
    {
        if( childScreen != null )
        {
            childScreen.keyDown( key );
            return true;
        }

        // Once the menu is ready, key 6 cancels and any other key that picks an item stores it.
        // Before it is ready, only keys 4 and 12 reach the menu. Every path returns true.
        if( menu.isReady() )
        {
            // Cancel.
            if( key == 6 )
            {
                menu.close();
                MainCanvas.setLeftLabel("");
                backRequested = true;
                return true;
            }

            int choice;
            if( ( choice = menu.handleKey( key ) ) != -1 )
            {
                (( MainCanvas )switcher).state.powerup = choice;
                menu.close();
                MainCanvas.setLeftLabel("");
            }
        }
        else
        {
            if( key == 4 || key == 12 )
            {
                menu.handleKey( key );
                return true;
            }
        }

        return true;
    }

    public final boolean keyUp( int key )
    {
        if( childScreen != null )
        {
            childScreen.keyUp( key );
            return true;
        }

        // Pass key release to the menu.
        menu.handleKeyUp( key );

        return true;
    }

    public final void update()
    {
        if( childScreen != null )
        {
            childScreen.update();
            return;
        }

        menu.update();

        // Display menu instructions.
        if( !finished && menu.isReady() )
        {
            finished = true;
            Strings.getInstance();
            MainCanvas.setLeftLabel( Strings.get(31) );
        }

        // With no power-ups to offer, every update moves straight on.
        if( options == 0 )
            navigateNext();
        else
        {
            // Go back.
            if( menu.isClosed() )
            {
                // backRequested separates a cancel from a completed choice once the close
                // animation has finished.
                if( backRequested )
                    switcher.switchScreen( "Switcher" );
                else
                    navigateNext();
            }
            else
            if( menu.isReady() )
            {
                // A moved highlight loads new text and restarts both the scroll timer and the
                // scroll cycle.
                if( hintIndex != menu.sList.current().getSelectedValue() )
                {
                    showHint( menu.sList.current().getSelectedValue() );
                    deadline = Device.currentTime();
                    tick = 0;
                }
                // Scroll the description text periodically.
                if( Device.currentTime() - deadline > 1800 )
                {
                    deadline = Device.currentTime();

                    // The cycle length is twice the line count. For 3 lines, ticks 0–2 call
                    // scroll(1), ticks 3–5 call scroll(0), and the pattern then repeats, one step
                    // every 1800 ms.
                    long go = tick++ % ( messageBox.lines.length*2 );
                    messageBox.scroll( go < messageBox.lines.length ? 1 : 0 );
                }
            }
            else
            if( menu.isOpening() )
                deadline = Device.currentTime();
        }
    }

    public final void pause()
    {
        // Sends key-up for keys 0 and 1 to the menu when the screen pauses.
        menu.handleKeyUp( 0 );
        menu.handleKeyUp( 1 );
    }

    public final void destroy()
    {
        MainCanvas.playMenuMusic = false;
    }

    public final void switchScreen( String screen )
    {
        // Implements Navigator by forwarding to the parent navigator.
        switcher.switchScreen( screen );
    }

    public final void closeChild()
    {
        // Clearing the child sends drawing, keys and updates back to this screen's menu.
        childScreen = null;
    }

    private void navigateNext()
    {
        // screenMode 1 or 2 goes to matchmaking, 3 or 4 to the rematch screen, and any other value
        // to the main game.
        switch( (( MainCanvas )switcher).screenMode )
        {
            case 1:
            case 2:
            switchScreen( "gs_matchMaking" );
            break;

            case 3:
            case 4:
            switchScreen( "gs_rematch" );
            break;

            default:
            switchScreen( "gs_mainGame" );
        }
    }

    /**
     * Leaves every field at its default, with no menu and no navigator.
     */
    public PowerupScreen()
    {
    }
}
