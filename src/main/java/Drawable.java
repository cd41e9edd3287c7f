/**
 * Constants shared by the game's classes; the classes that implement it read them by name.
 */
public interface Drawable
{
    // power (0..1000) that charges power-up type 0..6; type 7 is "none" and never charges
    int[] thresholds = { 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1001 };

    // labels of the third and fourth section marks; the first two come from the string table
    String[] sectionNames = { "", "", "FINAL", "END" };

    // AnimatedMultipleMenuItem kinds of the seven judgement rows of the results screen
    byte[] mListKinds = { 11, 12, 13, 14, 15, 16, 17 };

    // StatusHud colour tiers: the first tier whose percentage the bar value is below
    int[] fadeThresholds = { 25, 50, 75, 101 };
    /**
     * fillColors and strokeColors use the same index as the tier found in fadeThresholds. The last
     * threshold of 101 lets a full 100 still find a tier.
     */
    int[] fillColors = { 0xFF1111, 0xFF8811, 0xFFFF11, 0x11FF11 };
    int[] strokeColors = { 0x1133AA, 0x2255CC, 0x3377EE, 0x55AAFF };
}
