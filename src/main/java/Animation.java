import javax.microedition.lcdui.Graphics;

/**
 * A screen effect on a grid of cells (cols x rows over area) or on a given list of cells. The
 * cells take their turn one step after another; a step lasts interval ms, so one pass lasts
 * interval times the number of steps. During its step a cell fades from colourFrom to colourTo.
 *
 * kind 0 dissolve: a cell covers its place until its step ends (GameScreen, Sprite TV and logo)
 * kind 1 blink: a cell shows only during its step (Sprite glow and crowd)
 * kind 2, 3 pulse: the fade, passing back and forth while update is called (colour bars)
 * kind 4 wipe: the fade, once; then finished (GameScreen intro and outro)
 * mode 0: cells in order (a grid by diagonals), 1: in random order, 2: alternate cells together
 * Every new pass runs the other way: the colours swap and shown cells hide.
 */
public final class Animation
{
    public boolean finished;
    public long interval;
    private byte kind, mode;
    private Rect area;
    private int cols, rows;
    private int colourFrom, colourTo;
    private Rect[] cells;
    private int cellCount;
    private int[] step;
    private int steps;
    private long start;
    private boolean reversed;

    public Animation( byte kind, Rect area, int cols, int rows, long durationMs, int colourFrom, int colourTo, Rect[] cells, int cellCount, byte mode )
    {
        this.kind = kind;
        this.mode = mode;
        this.area = area;
        this.cols = cols;
        this.rows = rows;
        this.interval = durationMs;
        this.colourFrom = colourFrom;
        this.colourTo = colourTo;
        this.cells = cells;
        // With a list of cells, cellCount says how many entries of the list are used. A grid
        // always has cols * rows cells.
        this.cellCount = ( cells != null ) ? cellCount : cols * rows;
        step = new int[this.cellCount];
        order();
        start = Device.currentTime();
    }

    // Gives each cell its step and counts the steps.
    private void order()
    {
        // steps ends as the highest step plus one, and never below 1. In a 3 x 2 grid in mode 0
        // the last cell has column 2 + row 1 = 3, so steps is 4.
        steps = 1;
        for( int i = 0; i < cellCount; i++ )
        {
            // Grid cells go by column plus row, a list of cells by its index.
            int s = ( cells != null ) ? i : i % cols + i / cols;
            // Mode 1 draws a step from 0 to cellCount - 1, and several cells may share one. Mode 2
            // keeps only 0 and 1, so a grid alternates like a chessboard.
            if( mode == 1 )
                s = Device.randomInRange( 0, cellCount - 1 );
            else if( mode == 2 )
                s %= 2;
            step[i] = s;
            if( s >= steps )
                steps = s + 1;
        }
    }

    private boolean passOver()
    {
        // With interval 100 and steps 4, a pass is over 400 ms after start.
        return Device.currentTime() - start >= interval * steps;
    }

    private void nextPass()
    {
        start = Device.currentTime();
        reversed = !reversed;
        finished = false;
        // Random order is drawn afresh for every pass.
        if( mode == 1 )
            order();
    }

    public final void update()
    {
        if( !passOver() )
            return;
        if( kind == 2 || kind == 3 )
            nextPass();
        else
            finished = true;
    }

    // Starts the next pass once the current one is over; Sprite calls it every frame, so its
    // effects run pass after pass.
    public final void reset()
    {
        if( passOver() )
            nextPass();
    }

    public final void paint( Graphics g )
    {
        // Covers the whole area with no offset.
        paint( g, 0, 0, area.width, area.height );
    }

    // Draws the effect moved by dx, dy, with the grid spread over w x h.
    public final void paint( Graphics g, int dx, int dy, int w, int h )
    {
        long now = Device.currentTime();
        for( int i = 0; i < cellCount; i++ )
        {
            // The cell's own window is its step, from..to.
            long from = start + step[i] * interval;
            long to = from + interval;
            // A reversed pass flips this test through the check below. So a dissolve builds cells
            // up again instead of clearing them.
            boolean hidden = ( kind == 0 ) ? now >= to : !( now >= from && now < to );
            // Kinds 2 to 4 draw every cell on every frame; only the colour changes.
            if( kind < 2 && hidden != reversed )
                continue;
            int x, y, cw, ch;
            if( cells != null )
            {
                x = cells[i].x;
                y = cells[i].y;
                cw = cells[i].width;
                ch = cells[i].height;
            }
            else
            {
                int c = i % cols, r = i / cols;
                // Edges are taken from (c + 1) * w / cols, so the widths add up to w with no gap.
                // With w 10 and cols 3, x is 0, 3, 6 and the widths are 3, 3, 4.
                x = c * w / cols;
                y = r * h / rows;
                cw = ( c + 1 ) * w / cols - x;
                ch = ( r + 1 ) * h / rows - y;
            }
            // A reversed pass fades back from colourTo to colourFrom.
            if( reversed )
                g.setColor( Device.blendColor( colourTo, colourFrom, from, now, to ) );
            else
                g.setColor( Device.blendColor( colourFrom, colourTo, from, now, to ) );
            g.fillRect( area.x + dx + x, area.y + dy + y, cw, ch );
        }
    }
}
