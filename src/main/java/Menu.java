import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The animated frame of a menu screen: a colour fade, elements that slide in while the menu
 * opens and back out while it closes, and a list of rows that takes keys in between.
 * Element types: 0 an image strip, 2 the list, 3 the colour fade, 5 an AnimatedMultipleMenuItem.
 * Motion 4 keeps an element where it starts; every other motion runs straight to the target.
 */
final class Menu
{
    // States, in the order they pass: intro running, taking keys, outro running, closed.
    private static final byte OPENING = 0;
    private static final byte READY = 1;
    private static final byte CLOSING = 2;
    private static final byte CLOSED = 3;

    // The list of rows; it moves with the type 2 element.
    public ScrollList sList;

    // Screen handed to the elements when they draw.
    private Screen owner;
    // The elements, drawn by layer (0 at the back to 3 in front), then in the order added.
    private Vector sprites = new Vector();
    private byte state = OPENING;
    // When the current intro or outro began.
    private long startTime;
    // Duration of the slowest element: the intro and the outro last this long.
    private int longest;

    public Menu( Screen owner )
    {
        this.owner = owner;
    }

    // Background fade from one colour to another over ms milliseconds.
    public final void addEffect( int type, int motion, int ms, int fromColour, int toColour, int layer )
    {
        add( new MenuElement( type, motion, ms, fromColour, toColour, layer ) );
    }

    // Element moving from (x0, y0) to (x1, y1) over ms: a strip (imageId) or a menu item (kind).
    public final void addItem( int type, int motion, int ms, int x0, int y0, int x1, int y1, int imageId, int layer )
    {
        if( type == 5 )
            add( new AnimatedMultipleMenuItem( type, motion, ms, x0, y0, x1, y1, ( byte )imageId, layer ) );
        else
            add( new MenuElement( type, motion, ms, 0, x0, y0, x1, y1, imageId, layer ) );
    }

    private void add( MenuElement s )
    {
        sprites.addElement( s );
        // longest only grows, since elements are never removed.
        if( s.duration > longest )
            longest = s.duration;
    }

    // A sliding list: the selected row in the middle, the others above and below it.
    public final void init( Rect bounds, int focusColour, int colour, Font2 titleFont, Font2 font, int arrowStrip )
    {
        sList = new ScrollList( bounds, focusColour, colour, titleFont, font, arrowStrip );
        sList.lock();
    }

    // A list of rows in a frame.
    public final void init( Rect bounds, Frame frame )
    {
        sList = new ScrollList( bounds, frame );
    }

    // Starts the intro.
    public final void start()
    {
        state = OPENING;
        startTime = Device.currentTime();
    }

    // Starts the outro, unless it has already begun.
    public final void close()
    {
        // Closing during the intro counts too. The outro then starts from zero, with elements
        // jumping to their targets and sliding back.
        if( state < CLOSING )
        {
            state = CLOSING;
            startTime = Device.currentTime();
        }
    }

    public final boolean isOpening()
    {
        return state == OPENING;
    }

    public final boolean isReady()
    {
        return state == READY;
    }

    public final boolean isClosed()
    {
        return state == CLOSED;
    }

    // A key: while the intro runs it skips it; while ready the list takes it and the chosen
    // row's value comes back, else -1.
    public final int handleKey( int key )
    {
        if( state == OPENING )
            startTime -= longest;
        else if( state == READY && sList != null )
            return sList.handleKey( key );
        return -1;
    }

    public final void handleKeyUp( int key )
    {
        if( sList != null )
            sList.handleKeyUp( key );
    }

    public final void update()
    {
        long t = Device.currentTime() - startTime;
        // The state only changes here, so isReady stays false until the first update after the
        // intro time.
        if( t >= longest && state == OPENING )
            state = READY;
        else if( t >= longest && state == CLOSING )
            state = CLOSED;
        if( sList != null )
            sList.animate();
        for( int i = 0; i < sprites.size(); i++ )
        {
            MenuElement s = ( MenuElement )sprites.elementAt( i );
            // Time into the element's own motion: full once ready; the outro runs it backwards,
            // except the fade, which keeps its last colour.
            int e = ( int )Math.min( t, s.duration );
            if( state == READY || ( state > READY && s.id == 3 ) )
                e = s.duration;
            else if( state > READY )
                e = s.duration - e;
            if( s.id == 3 )
                s.counter = Device.blendColor( s.width, s.height, 0, e, s.duration );
            else if( !s.fullScreen )
            {
                // Every moving element needs a duration above 0. For example, start -240, target
                // 0, duration 300 and e 150 give -120.
                s.currentX = s.startX + ( s.targetX - s.startX ) * e / s.duration;
                s.currentY = s.startY + ( s.targetY - s.startY ) * e / s.duration;
            }
        }
    }

    public final void paint( Graphics g )
    {
        for( int layer = 0; layer < 4; layer++ )
        {
            for( int i = 0; i < sprites.size(); i++ )
            {
                MenuElement s = ( MenuElement )sprites.elementAt( i );
                // The layer given to addItem or addEffect is kept in speed. Layers outside 0 to 3
                // are never drawn.
                if( s.speed != layer )
                    continue;
                if( s.id != 2 )
                    s.render( g, s.currentX, s.currentY, owner );
                else
                {
                    sList.setPosition( s.currentX, s.currentY );
                    if( sList.scrolling )
                        sList.paintItems( g, Graphics.TOP | Graphics.LEFT );
                    else
                        sList.paint( g, Graphics.TOP | Graphics.LEFT );
                }
            }
        }
    }
}
