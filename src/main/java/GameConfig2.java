/**
 * Handset options that MainCanvas copies from GameConfig at start-up.
 */
public final class GameConfig2
{
    /**
     * All are false until MainCanvas copies them in.
     */
    public static boolean noVibrateOnHit;
    public static boolean infiniteAmmo;
    public static boolean hasIntro;
    public static boolean lowGraphics;
    public static boolean hasTutorial;
    public static boolean invertY;
    public static boolean debugMode;
    public static boolean soundOnStart;
}
