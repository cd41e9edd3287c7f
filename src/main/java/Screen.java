import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game. MainCanvas drives the current screen once a frame and hands it the keys.
 */
public interface Screen
{
    // Advances the screen by one frame.
    public void update();

    // Paints the screen.
    public void draw( Graphics g );

    // The canvas was hidden: release held keys, pause what runs.
    public void pause();

    // The screen is left: free what it holds.
    public void destroy();

    // A game action was pressed; true when it was used.
    public boolean keyDown( int action );

    // A game action was released; true when it was used.
    public boolean keyUp( int action );
}
