/**
 * A rectangle on the screen.
 */
public final class Rect
{
    public int x, y, width, height;

    /**
     * All four values start at zero.
     */
    public Rect()
    {
    }

    public Rect( int x, int y, int width, int height )
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect( Rect r )
    {
        // Copies the values, so later changes to either rectangle leave the other unchanged.
        this( r.x, r.y, r.width, r.height );
    }
}
