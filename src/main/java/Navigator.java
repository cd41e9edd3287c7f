/**
 * Takes a request to move to the screen named by dest.
 */
public interface Navigator
{
    /**
     * dest is a name such as "gs_mainMenu", "gs_Help" or "Switcher".
     */
    public void switchScreen( String dest );
}
