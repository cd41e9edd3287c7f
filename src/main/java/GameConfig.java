/*
 * Reads a line-based resource into a table keyed by each line's leading integer, then copies
 * chosen comma-separated fields of chosen lines into static flags and numbers. loadConfig must run
 * first: it fills entries, calls applyConfig, then drops the table, so the getters only find data
 * during that call. getStringEntry does the field parsing and caches the last line it looked up,
 * so applyConfig's runs of calls on one key reuse it. hasEntry and getIntEntry wrap it, and -999
 * stands for a missing or blank number.
 */
import java.io.InputStream;
import java.util.Hashtable;

final class GameConfig {
    /**
     * Key of the line held in cachedEntry, or -1 when nothing is cached; the static block sets it
     * so a first lookup of any non-negative key reaches the table.
     */
    static int cachedKey;
    static String cachedEntry;
    /**
     * Whole line text, key included, stored under an Integer key; null outside loadConfig.
     */
    static Hashtable entries;
    static boolean serialFrames;
    static boolean fixedSleep;
    static int sleepTime;
    static boolean gapCheck;
    static int gapLength;
    static boolean neverPause;
    static boolean autoFire;
    static boolean customSize;
    static int customWidth;
    static int customHeight;
    static boolean customKeys;
    static int leftSoftKeyCode;
    static int rightSoftKeyCode;
    static int fireKeyCode;
    static int upKeyCode;
    static int downKeyCode;
    static int leftKeyCode;
    static int rightKeyCode;
    static int starKeyCode;
    static int key1Code;
    static int key2Code;
    static int key3Code;
    static int key4Code;
    static int key5Code;
    static int key6Code;
    static int key7Code;
    static int key8Code;
    static int key9Code;
    static boolean infiniteAmmo;
    static boolean fullScreen;
    static int volume;
    static boolean hasTutorial;
    static boolean hasIntro;
    static boolean lowGraphics;
    static boolean invertY;
    static boolean vibrateOnHit;
    static boolean debugMode;
    static boolean soundOnStart;
    static String extraFlags;
    static boolean noDoubleTouch;
    static boolean starKey;
    static boolean muteOnQuit;
    static boolean portraitOnly;
    static boolean landscapeOnly;
    static boolean gapCheckInPaint;

    static {
        GameConfig.cachedKey = -1;
    }

    /**
     * True when the field exists and is non-blank after trimming; field 0 is the key itself, so
     * hasEntry(k, 0) tells whether line k is present.
     */
    private static boolean hasEntry(final int key, final int field) {
        if (GameConfig.entries == null) {
            return false;
        }
        final String stringEntry;
        if ((stringEntry = getStringEntry(key, field)) != null) {
            if (stringEntry.equals("")) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Parses the field as a decimal int, giving -999 for a missing table, line or field, or a
     * blank field; a non-numeric field throws NumberFormatException, which loadConfig's catch
     * turns into a false return.
     */
    private static int getIntEntry(final int key, final int field) {
        if (GameConfig.entries == null) {
            return -999;
        }
        final String stringEntry;
        if ((stringEntry = getStringEntry(key, field)) != null) {
            if (stringEntry.equals("")) {
                return -999;
            }
            return Integer.valueOf(stringEntry);
        }
        return -999;
    }

    // Returns the comma-separated field of the line stored under the key
    private static String getStringEntry(final int key, final int field) {
        if (GameConfig.entries == null) {
            return null;
        }
        if (GameConfig.cachedKey != key) {
            GameConfig.cachedEntry = (String) GameConfig.entries.get(new Integer(key));
            if (GameConfig.cachedEntry == null) {
                GameConfig.cachedKey = -1;
                return null;
            }
            GameConfig.cachedKey = key;
        }
        int index = -1;
        // Skips past one comma (44 is ',') per field; running out of commas first means the field
        // doesn't exist. For "21, 240, 320" and field 2 the commas are at 2 and 7, and none
        // follows 8, so the result is "320".
        for (int n = 0; n < field; ++n) {
            if ((index = GameConfig.cachedEntry.indexOf(44, index + 1)) == -1) {
                return null;
            }
        }
        final int end;
        if ((end = GameConfig.cachedEntry.indexOf(44, index + 1)) == -1) {
            // The last field runs to the end of the line; trim also drops a trailing carriage
            // return kept in the stored line.
            return GameConfig.cachedEntry.substring(index + 1).trim();
        }
        return GameConfig.cachedEntry.substring(index + 1, end).trim();
    }

    private static void applyConfig() {
        GameConfig.serialFrames = hasEntry(1, 0);
        GameConfig.fixedSleep = hasEntry(2, 0);
        // An int field whose line is absent gets -999, so its paired flag, here fixedSleep, tells
        // whether it holds a real value.
        GameConfig.sleepTime = getIntEntry(2, 1);
        hasEntry(3, 0);
        GameConfig.gapCheck = hasEntry(11, 0);
        GameConfig.gapLength = getIntEntry(11, 1);
        GameConfig.neverPause = hasEntry(12, 0);
        GameConfig.autoFire = hasEntry(13, 0);
        GameConfig.customSize = hasEntry(21, 0);
        GameConfig.customWidth = getIntEntry(21, 1);
        GameConfig.customHeight = getIntEntry(21, 2);
        hasEntry(22, 0);
        hasEntry(23, 0);
        getIntEntry(23, 1);
        GameConfig.customKeys = hasEntry(41, 0);
        GameConfig.leftSoftKeyCode = getIntEntry(41, 1);
        GameConfig.rightSoftKeyCode = getIntEntry(41, 2);
        GameConfig.fireKeyCode = getIntEntry(41, 3);
        GameConfig.upKeyCode = getIntEntry(41, 4);
        GameConfig.downKeyCode = getIntEntry(41, 5);
        GameConfig.leftKeyCode = getIntEntry(41, 6);
        GameConfig.rightKeyCode = getIntEntry(41, 7);
        GameConfig.key1Code = getIntEntry(41, 8);
        GameConfig.key2Code = getIntEntry(41, 9);
        GameConfig.key3Code = getIntEntry(41, 10);
        GameConfig.key4Code = getIntEntry(41, 11);
        GameConfig.key5Code = getIntEntry(41, 12);
        GameConfig.key6Code = getIntEntry(41, 13);
        GameConfig.key7Code = getIntEntry(41, 14);
        GameConfig.key8Code = getIntEntry(41, 15);
        GameConfig.key9Code = getIntEntry(41, 16);
        GameConfig.starKeyCode = getIntEntry(41, 17);
        hasEntry(42, 0);
        hasEntry(43, 0);
        hasEntry(60, 0);
        hasEntry(61, 0);
        getIntEntry(61, 1);
        hasEntry(63, 0);
        getIntEntry(63, 1);
        hasEntry(65, 0);
        getIntEntry(65, 1);
        getIntEntry(65, 2);
        hasEntry(68, 0);
        getIntEntry(68, 1);
        getIntEntry(68, 2);
        getIntEntry(68, 3);
        getIntEntry(68, 4);
        GameConfig.infiniteAmmo = hasEntry(73, 0);
        GameConfig.fullScreen = hasEntry(74, 0);
        GameConfig.volume = getIntEntry(74, 1);
        GameConfig.hasTutorial = hasEntry(76, 0);
        GameConfig.hasIntro = hasEntry(77, 0);
        GameConfig.lowGraphics = hasEntry(78, 0);
        GameConfig.invertY = hasEntry(79, 0);
        GameConfig.vibrateOnHit = hasEntry(80, 0);
        hasEntry(81, 0);
        GameConfig.debugMode = hasEntry(82, 0);
        GameConfig.soundOnStart = hasEntry(83, 0);
        getIntEntry(101, 1);
        hasEntry(102, 0);
        hasEntry(103, 0);
        getIntEntry(103, 1);
        hasEntry(111, 0);
        hasEntry(112, 0);
        hasEntry(113, 0);
        hasEntry(114, 0);
        hasEntry(115, 0);
        GameConfig.extraFlags = getStringEntry(200, 0);
        if (GameConfig.extraFlags != null && GameConfig.cachedEntry.indexOf("no_double_touch") >= 0) {
            GameConfig.noDoubleTouch = true;
        }
        if (GameConfig.extraFlags != null && GameConfig.cachedEntry.indexOf("star_key") >= 0) {
            GameConfig.starKey = true;
        }
        GameConfig.muteOnQuit = hasEntry(214, 0);
        GameConfig.gapCheckInPaint = hasEntry(222, 0);
        hasEntry(131, 0);
        GameConfig.portraitOnly = (getIntEntry(131, 1) == 1);
        GameConfig.landscapeOnly = (getIntEntry(131, 1) == 2);
        getIntEntry(131, 1);
    }

    /**
     * Returns false when the resource is missing or any read, parse or apply step throws, printing
     * the reason; true only after applyConfig has run.
     */
    static boolean loadConfig() {
        final String source = "/Boxal.inf";
        try {
            final InputStream resourceAsStream;
            // Class.getResourceAsStream with a leading slash resolves the path from the classpath
            // root.
            if ((resourceAsStream = source.getClass().getResourceAsStream(source)) == null) {
                System.out.println("no stream");
                return false;
            }
            try {
                final StringBuffer sb = new StringBuffer();
                GameConfig.entries = new Hashtable();
                int read;
                // each line is stored under the number before its first comma
                while ((read = resourceAsStream.read()) != -1) {
                    final char c;
                    // Each byte becomes one char, and only lines ended by '\n' are stored, so text
                    // after the last newline is not kept.
                    if ((c = (char) read) == '\n') {
                        int n;
                        final String string;
                        if ((n = (string = sb.toString()).indexOf(44)) == -1) {
                            // A line with no comma is all key, less a trailing carriage return.
                            n = string.endsWith("\r") ? string.length() - 1 : string.length();
                        }
                        // A later line with the same key replaces the earlier one; an empty line,
                        // or one whose key isn't a plain integer, makes parseInt throw and the
                        // whole load fail.
                        GameConfig.entries.put(new Integer(Integer.parseInt(string.substring(0, n))), string);
                        sb.delete(0, sb.length());
                    }
                    else {
                        sb.append(c);
                    }
                }
                resourceAsStream.close();
                applyConfig();
                // Later getter calls see the null table and return their missing-value results.
                GameConfig.entries = null;
                return true;
            }
            catch (Exception ex) {
                System.out.println(ex.toString());
                // Closes the stream before reporting failure; if close itself throws, the outer
                // catch reports it.
                resourceAsStream.close();
                return false;
            }
        }
        catch (Exception ex2) {
            System.out.println(ex2.toString());
            return false;
        }
    }
}
