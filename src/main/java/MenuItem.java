import javax.microedition.lcdui.Graphics;

/**
 * One decoration row of the scrolling credits: an image from strip imageIndex. A template made
 * with framed true gives each copy a random frame of the strip; otherwise the strip is drawn as
 * it runs (drawCurrent).
 */
public final class MenuItem
{
    public int imageIndex;
    public int yPos;
    private boolean framed;
    private int frame;

    /**
     * A template for the copy constructor. Drawn itself with framed true, it uses frame 0.
     */
    public MenuItem( boolean framed, int imageIndex )
    {
        this.framed = framed;
        this.imageIndex = imageIndex;
    }

    public MenuItem( MenuItem template )
    {
        this( template.framed, template.imageIndex );
        yPos = template.yPos;
        // The frame is picked once per copy, from 0 to the last frame of the strip.
        if( framed )
            frame = Device.randomInRange( 0, Device.getStrip( imageIndex ).getFrameCount() - 1 );
    }

    public final void paint( Graphics g, int x, int y, int anchor )
    {
        if( framed )
            Device.getStrip( imageIndex ).drawFrame( g, x, y, frame, anchor );
        else
            Device.getStrip( imageIndex ).drawCurrent( g, x, y, anchor );
    }
}
