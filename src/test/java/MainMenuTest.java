/*
 * Opens each main menu row in the running game and reads the destination it asked for from the
 * last switch line in the log, then presses back until StartMenuScreen shows again. Each row
 * therefore opens from the same menu. The second test builds ScrollList through two of its
 * constructors by reflection and drives it with direct calls, apart from any screen.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job: main menu. Each row reaches its screen and back returns to the main menu. Its sliding list
 * scrolls built the other ways too: in a frame, or with no arrow strip (-1).
 */
public class MainMenuTest
{
    // the rows in list order: the destination asked for and the screen it builds
    private static final String[][] ROWS = { { "Switcher", "SongSelectScreen" },
        { "netDisclaimer", "TextScreen" }, { "dlDisclaimer", "TextScreen" },
        { "gs_OptionsMenu", "OptionsScreen" }, { "gs_Help", "TextScreen" }, { "gs_About", "TextScreen" },
        { "gs_MoreGames", "TextScreen" }, { "quitConfirm", "TextScreen" } };

    /**
     * Runs once for both tests; only the first one uses the menu.
     */
    @BeforeClass
    public static void toTheMainMenu() throws Exception
    {
        Phone.toMainMenu();
    }

    @Test
    public void eachRowReachesItsScreenAndBackReturns() throws Exception
    {
        for( int row = 0; row < ROWS.length; row++ )
        {
            // Rows are opened by index, so ROWS must keep the menu's list order.
            Phone.openRow( row );
            Phone.waitFor( ROWS[row][1], 5000 );
            String log = Phone.log();
            // 10 is the length of "switch to ", so this keeps the text after the latest switch
            // line, whose first line is the destination.
            log = log.substring( log.lastIndexOf( "switch to " ) + 10 );
            assertEquals( ROWS[row][0], log.substring( 0, log.indexOf( '\n' ) ).trim() );
            // back (SOFT2); a first press may only skip the screen's intro
            Phone.waitUntil( "the main menu", new Phone.Check() { public boolean ok()
            {
                // SOFT2 is pressed on each poll until the main menu shows, so a screen that takes
                // two presses, intro then back, is still left.
                boolean back = "StartMenuScreen".equals( Phone.screenName() );
                if( !back )
                    Phone.press( Phone.SOFT2 );
                return back;
            } }, 8000 );
        }
    }

    @Test
    public void aSlidingListInAFrameOrWithNoArrowScrollsAndPaints() throws Exception
    {
        Class list = Phone.cls( "ScrollList" ), rect = Phone.cls( "Rect" ), font2 = Phone.cls( "Font2" );
        // A 176 by 120 area at the origin, inside the 176 by 220 image that is painted into below.
        Object area = rect.getConstructor( new Class[] { int.class, int.class, int.class, int.class } )
            .newInstance( new Object[] { new Integer( 0 ), new Integer( 0 ), new Integer( 176 ), new Integer( 120 ) } );
        Object font = Phone.call( Phone.cls( "Device" ), "getFont", new Object[] { new Integer( 21 ) } );
        // The first list takes a TextFrame, and the second takes fonts and -1 for no arrow strip.
        Object[] lists = { list.getConstructor( new Class[] { rect, Phone.cls( "Frame" ) } ).newInstance( new Object[] { area, Phone.cls( "TextFrame" ).newInstance() } ),
            list.getConstructor( new Class[] { rect, int.class, int.class, font2, font2, int.class } )
                .newInstance( new Object[] { area, new Integer( 0 ), new Integer( 0 ), font, font, new Integer( -1 ) } ) };
        Graphics g = Image.createImage( 176, 220 ).getGraphics();
        for( int i = 0; i < lists.length; i++ )
        {
            Phone.call( lists[i], "lock", new Object[0] );
            Phone.call( lists[i], "addText", new Object[] { "one", new Integer( 0 ) } );
            Phone.call( lists[i], "addText", new Object[] { "two", new Integer( 1 ) } );
            // UP pressed and let go: one row on
            Phone.call( lists[i], "handleKey", new Object[] { new Integer( 0 ) } );
            Phone.call( lists[i], "handleKeyUp", new Object[] { new Integer( 0 ) } );
            // Twelve frames of animate and paintItems let the slide settle before index is read,
            // and run each build's painting.
            for( int frame = 0; frame < 12; frame++ )
            {
                Phone.call( lists[i], "animate", new Object[0] );
                Phone.call( lists[i], "paintItems", new Object[] { g, new Integer( Graphics.TOP | Graphics.LEFT ) } );
            }
            // Index 1: the second row, "two", is current.
            assertEquals( "list " + i, new Integer( 1 ), Phone.get( lists[i], "index" ) );
        }
    }
}
