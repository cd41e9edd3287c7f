/*
 * Shows a list of the languages Strings marks as enabled and, on a confirm key, loads the chosen
 * one and switches the navigator to the main menu screen. The constructor builds the Menu, its
 * palette swaps and items; keyDown feeds keys to the Menu depending on whether it is opening or
 * ready; destroy releases the cached strips. While overlay is set, drawing, updates and key events
 * go to it instead of the Menu.
 */
import javax.microedition.lcdui.Graphics;

public final class LanguageMenu implements Drawable, Screen {
    public int screenWidth;
    public int screenHeight;
    public int selectedIndex;
    protected Navigator frame;
    Screen overlay;
    Menu menu;
    private String[] labels = null;
    /**
     * Maps each list position to its index in Strings.enabled; static so the chosen language can
     * be looked up outside this screen.
     */
    public static int[] indexMap = null;
    private int cursor;
    public static int language = 0;
    public static int savedCursor = 0;
    public boolean menuShown = false;

    public LanguageMenu() {
    }

    public LanguageMenu(final Navigator canvas) {
        MainCanvas.playMenuMusic = false;
        this.clearOverlay();
        this.initFrame(canvas);
        // Both values are only passed to the Menu's opening effect below.
        this.screenHeight = ((MainCanvas) canvas).currentValue();
        this.screenWidth = ((MainCanvas) canvas).previousValue();
        this.menu = new Menu(this);
        if (Device.getWidth() / 2 + Device.getStrip(69).getFrameWidth() > Device.getWidth()) {
            Device.getWidth();
            Device.getStrip(69);
        }
        // Title row: a third of the screen height minus strip 69's frame height, clamped at 0; a
        // 320-pixel screen and a 40-pixel frame give 66.
        int top;
        if ((top = Device.getHeight() / 3 - Device.getStrip(69).getFrameHeight()) < 0) {
            top = 0;
        }
        int left;
        if ((left = Device.getWidth() / 2 - Device.getStrip(70).getFrameWidth()) < 0) {
            left = 0;
        }
        // Registers the same yellow, rgb(255, 231, 8), as a palette swap for strips 65 to 69;
        // destroy clears these entries.
        ResourceCache.addPaletteSwap(65, 0, MainCanvas.rgb(255, 231, 8));
        ResourceCache.addPaletteSwap(66, 0, MainCanvas.rgb(255, 231, 8));
        ResourceCache.addPaletteSwap(68, 0, MainCanvas.rgb(255, 231, 8));
        ResourceCache.addPaletteSwap(67, 0, MainCanvas.rgb(255, 231, 8));
        ResourceCache.addPaletteSwap(69, 0, MainCanvas.rgb(255, 231, 8));
        final int height = Device.getHeight();
        final int width = Device.getWidth();
        final int listHeight = Device.getHeight() - Device.getStrip(61).getFrameHeight();
        final Rect listBounds = new Rect(2, height, width, listHeight);
        this.menu.init(listBounds, 16711935, 16711935, Device.getFont(21), Device.getFont(22), 71);
        // only the enabled languages are listed
        int count = 0;
        for (int j = 0; j < Strings.getInstance().enabled.length; ++j) {
            if (Strings.getInstance().enabled[j]) {
                ++count;
            }
        }
        this.labels = new String[count];
        LanguageMenu.indexMap = new int[count];
        int added = 0;
        // For enabled {true, false, true} this gives labels names[0] and names[2] and indexMap {0,
        // 2}, so list item 1 means language 2.
        for (int k = 0; k < Strings.getInstance().enabled.length; ++k) {
            if (Strings.getInstance().enabled[k]) {
                this.labels[added] = Strings.names[k];
                LanguageMenu.indexMap[added] = k;
                ++added;
            }
        }
        LanguageMenu.savedCursor = this.cursor;
        for (int i = 0; i < added; ++i) {
            this.menu.sList.addText(this.labels[i], i);
        }
        this.menu.addEffect(3, 0, 1000, this.screenWidth, this.screenHeight, 0);
        this.menu.addItem(0, 0, 10, left, top + Device.getStrip(69).getFrameHeight(), left, top + Device.getStrip(69).getFrameHeight(), 70, 1);
        this.menu.addItem(2, 0, 1000, 2, Device.getHeight() + 16, Device.getWidth() / 4, Device.getStrip(61).getFrameHeight() / 2, 61, 3);
        this.menu.start();
    }

    public final void draw(final Graphics graphics) {
        if (this.overlay != null) {
            this.overlay.draw(graphics);
            return;
        }
        this.menu.paint(graphics);
    }

    /**
     * Returns true when the key is consumed; the only false case is key 6 while the menu is still
     * opening.
     */
    public final boolean keyDown(final int n) {
        if (this.overlay != null) {
            this.overlay.keyDown(n);
            return true;
        }
        // Keys 1 and 0 move cursor back and forward with wraparound: with three labels, going back
        // from 0 gives 2 and going forward from 2 gives 0.
        if (n == 0 || n == 1) {
            if (n == 1) {
                this.cursor--;
                if (this.cursor < 0) {
                    this.cursor = (byte)(this.labels.length - 1);
                }
            }
            else if (n == 0) {
                this.cursor = (byte)((this.cursor + 1) % this.labels.length);
            }
        }
        if (this.menu.isOpening()) {
            if (n == 6) {
                return false;
            }
            this.menu.handleKey(n);
            return true;
        }
        // Once ready, a key for which handleKey returns an item other than -1 records it and
        // closes the menu; when the menu is neither opening nor ready, only key 5 reaches it.
        if (this.menu.isReady()) {
            final int selected;
            if ((selected = this.menu.handleKey(n)) != -1) {
                this.selectedIndex = selected;
                this.menu.close();
                MainCanvas.setRightLabel("");
            }
        }
        else if (n == 5) {
            this.menu.handleKey(n);
            return true;
        }
        // Only keys 4 and 12 confirm; selectedIndex starts at 0, so confirming before any pick
        // takes the first listed language.
        if (n != 4 && n != 12) {
            return true;
        }
        // confirm: load the chosen language and go to the main menu
        LanguageMenu.language = LanguageMenu.indexMap[this.selectedIndex];
        Strings.getInstance().load("/lang", null, LanguageMenu.indexMap[this.selectedIndex]);
        ResultScreen.label = Strings.getInstance().getLanguageName(LanguageMenu.indexMap[this.selectedIndex]);
        this.frame.switchScreen("gs_mainMenu");
        return true;
    }

    public final boolean keyUp(final int drag) {
        if (this.overlay != null) {
            this.overlay.keyUp(drag);
            return true;
        }
        this.menu.handleKeyUp(drag);
        return true;
    }

    public final void update() {
        if (this.overlay != null) {
            this.overlay.update();
            return;
        }
        this.menu.update();
        // menuShown latches true on the first update where the menu reports ready and is not
        // cleared here.
        if (!this.menuShown && this.menu.isReady()) {
            this.menuShown = true;
        }
    }

    /**
     * Releases keys 0 and 1, so the list stops scrolling.
     */
    public final void pause() {
        this.menu.handleKeyUp(0);
        this.menu.handleKeyUp(1);
    }

    /**
     * frame must be a MainCanvas, as the casts here and in the constructor require; its screenMode
     * is reset to 0.
     */
    private void initFrame(final Navigator frame) {
        this.frame = frame;
        final int width = Device.getWidth() / 2;
        final int height = Device.getHeight() / 2;
        final int x = (Device.getWidth() - width) / 2;
        final int y = (Device.getHeight() - height) / 2;
        new Rect(x, y, width, height);
        ((MainCanvas)this.frame).screenMode = 0;
    }

    private void clearOverlay() {
        this.overlay = null;
    }

    /**
     * Clears the cache entries for strips 61 to 70, including the palette-swapped ones set up in
     * the constructor.
     */
    public final void destroy() {
        ResourceCache.clearEntry(61);
        ResourceCache.clearEntry(65);
        ResourceCache.clearEntry(66);
        ResourceCache.clearEntry(68);
        ResourceCache.clearEntry(67);
        ResourceCache.clearEntry(69);
        ResourceCache.clearEntry(70);
        ResourceCache.clearEntry(62);
        ResourceCache.clearEntry(63);
        ResourceCache.clearEntry(64);
        MainCanvas.playMenuMusic = false;
    }
}
