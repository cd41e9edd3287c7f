/*
 * Presents a text page, such as version and credits, help, or a string looked up by id, inside an
 * animated menu frame, and handles keys for scrolling, optional links and leaving. The
 * constructors assemble the text, then initLayout creates the Menu with an effect and image items
 * and sizes a TextPanel to the screen minus borders. update drives the menu and panel, sets the
 * soft-key labels once when the menu first reports ready, and switches to the main menu after the
 * menu closes. keyDown closes the menu on key 6, and otherwise acts according to the has* flags,
 * which initLayout sets false.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class TextScreen implements Screen, Drawable {

    private Navigator navigator;
    public Menu menu;
    public TextPanel textView;
    public FrameRenderer options;
    public boolean hasMoreGames;
    public boolean hasPlatformLink;
    public boolean hasMultiplayer;
    public boolean hasCatalogue;
    public boolean hasOptionsNav;
    public int selectedIndex;
    public long startTime;
    public int optionCount;
    /**
     * Ensures the soft-key labels in update are set only on the first ready frame.
     */
    public boolean finished = false;

    /**
     * startTime is not set here and stays 0, so the first update already moves it to -1.
     */
    TextScreen(Navigator navigator, String hint) {
        initLayout(navigator);
        this.textView.setText(hint);
    }

    public TextScreen(Navigator navigator, int id) {
        String text;

        this.hasMoreGames = false;
        this.hasPlatformLink = false;
        this.hasMultiplayer = false;
        this.hasCatalogue = false;
        this.hasOptionsNav = false;
        this.selectedIndex = 0;
        // Id 111 builds a version line, a blank line, string 12, a blank line and string 13.
        if (id == 111) {
            String version = MainCanvas.getAppProperty2("MIDlet-Version");
            String s = "VERSION " + version;
            s = s + "\n\n";
            s = s + Strings.getInstance().get(12);
            s = s + "\n\n";
            s = s + Strings.getInstance().get(13);
            text = s;
        } else if (id == 106) {
            text = Strings.getInstance().get(0);
        } else {
            System.out.println("Jestem w podejrzanym miejscu");
            text = Device.getString(id);
        }
        // Id 106 appends strings 5, 4 and 103, an optional block and string 105, the same body
        // refreshText builds for selectedIndex 0.
        if (id == 106) {
            text = text + Strings.getInstance().get(5);
            text = text + Strings.getInstance().get(4);
            text = text + Strings.getInstance().get(103);
            // The optional block is added when label is non-null and either paused or
            // uploadPending holds; in demo mode it is string 106, otherwise a language lookup
            // followed by string 104.
            if ((ResultScreen.paused && ResultScreen.label != null) ||
                    (ResultScreen.uploadPending && ResultScreen.label != null)) {
                if (ResultScreen.isDemo) {
                    text = text + Strings.getInstance().get(106);
                } else {
                    text = text + "\n- " + Strings.getInstance().lookup(LanguageMenu.language, ResultScreen.isDemo);
                    text = text + Strings.getInstance().get(104);
                }
            }
            text = text + Strings.getInstance().get(105);
        }
        // Must run before setText, because initLayout creates textView.
        initLayout(navigator);


        this.textView.setText(text);
        this.startTime = Device.currentTime();
    }

    private void initLayout(Navigator navigator) {
        this.navigator = navigator;
        this.options = new FrameRenderer();
        this.hasMoreGames = false;
        this.hasPlatformLink = false;
        this.hasMultiplayer = false;
        this.hasCatalogue = false;
        this.hasOptionsNav = false;
        this.selectedIndex = 0;
        this.optionCount = 4;
        this.menu = new Menu(this);
        int menuXPadding = 0;
        int menuYPadding = 0;
        int textLeftPadding = 0;
        int textTopPadding = 0;
        // Centre column, pulled left so that strip 69 fits; for example, with width 240 and frame
        // width 150, 120 + 150 exceeds 240, so cx becomes 90.
        int cx = Device.getWidth() / 2;
        if (cx + Device.getStrip(69).getFrameWidth() > Device.getWidth()) {
            cx = Device.getWidth() - Device.getStrip(69).getFrameWidth();
        }
        // One third of the height minus the frame height, clamped at 0; height 320 and frame
        // height 60 give 106 - 60 = 46.
        int y = (Device.getHeight() / 3) - Device.getStrip(69).getFrameHeight();
        if (y < 0) {
            y = 0;
        }
        // Places strip 70 with its right edge at the screen centre, clamped at the left edge.
        int titleX = (Device.getWidth() / 2) - Device.getStrip(70).getFrameWidth();
        if (titleX < 0) {
            titleX = 0;
        }


        int overlayWidth = 0;
        int overlayHeight = 0;
        if (navigator instanceof MainCanvas) {
            overlayWidth = ((MainCanvas) navigator).currentValue();
            overlayHeight = ((MainCanvas) navigator).previousValue();
        } else {
            // When the navigator is not the canvas itself, it is taken to be a GameScreen whose
            // navigator field is the canvas; any other Navigator would fail on this cast.
            overlayWidth = ((MainCanvas) ((GameScreen) navigator).navigator).currentValue();
            overlayHeight = ((MainCanvas) ((GameScreen) navigator).navigator).previousValue();
        }

        int overlayHeight2 = 1000;
        this.menu.addEffect(3, 0, overlayHeight2, overlayHeight, overlayWidth, 0);

        this.menu.addItem(0, 0, 10, titleX, y + Device.getStrip(69).getFrameHeight(), titleX, y + Device.getStrip(69).getFrameHeight(), 70, 1);
        this.menu.addItem(0, 4, 10, cx, y, 0, 0, 69, 0);
        this.menu.addItem(0, 4, 10, cx, y + ((Device.getStrip(69).getFrameHeight() * 5) / 6), 0, 0, 65, 0);

        // Starts this item one screen width off to the left.
        this.menu.addItem(5, 0, 300, -Device.getWidth(), 0, 0, 0, (byte) 19, 3);

        // Called after all effects and items have been added.
        this.menu.start();

        Rect textRect = new Rect(0, 0, Device.getWidth(), Device.getHeight());
        // Top padding is the smaller of 20 and a quarter of the height, and left padding is the
        // smaller of 20 and a fifth of the width; if shrinking would leave under 80 pixels high or
        // 100 wide, the full dimension is restored.
        if (Device.getHeight() / 4 > 20) {
            textTopPadding = 20;
        } else {
            textTopPadding = Device.getHeight() / 4;
        }
        textRect.height -= textTopPadding;
        if (textRect.height < 80) {
            textRect.height = Device.getHeight();
        }
        if (Device.getWidth() / 5 > 20) {
            textLeftPadding = 20;
        } else {
            textLeftPadding = Device.getWidth() / 5;
        }
        textRect.width -= textLeftPadding;
        if (textRect.width < 100) {
            textRect.width = Device.getWidth();
        }
        // Centres the shrunk rectangle; on a 240x320 screen the size becomes 220x300 at x 10, y
        // 10.
        textRect.x += (Device.getWidth() - textRect.width) / 2;
        textRect.y += (Device.getHeight() - textRect.height) / 2;

        int borderPadding = Device.getStrip(105).getFrameWidth();
        int statusSpace = Device.getStrip(105).getFrameHeight() + Device.getStrip(77).getFrameHeight();


        // Insets by the width of strip 105 on both sides; the top moves down by the status space
        // plus strip 104's height, and the height shrinks by a further status space, leaving that
        // much at the bottom.
        textRect.x += borderPadding;
        textRect.width -= borderPadding  * 2;
        textRect.y += statusSpace + Device.getStrip(104).getFrameHeight();
        textRect.height -= statusSpace  * 2 + Device.getStrip(104).getFrameHeight();

        this.textView = new TextPanel(textRect, this.options);
        // scrollBarWidth is static, so this setting applies to every TextPanel.
        TextPanel.scrollBarWidth = Device.getStrip(77).getFrameHeight();
    }

    public final void update() {

        // After 250 ms startTime becomes -1 and keeps being set to -1 on every later frame.
        if (Device.currentTime() - this.startTime > 250) {
            this.startTime = -1;
        }
        this.menu.update();
        this.textView.handleKeys();
        // When the menu first reports ready, the left label is chosen as follows: without a
        // platform link it is string 31; with a link outside demo mode it is 39. In demo mode with
        // paused and a label, the right label is 23 and the left label is 33 if more games were
        // requested, otherwise 31; in demo mode without that, the left label is 33.
        if (!this.finished && this.menu.isReady()) {
            this.finished = true;
            if (this.hasPlatformLink) {
                if (ResultScreen.isDemo) {
                    if (ResultScreen.paused && ResultScreen.label != null) {
                        if (ResultScreen.moreGamesRequested) {
                            MainCanvas.setRightLabel(Strings.getInstance().get(23));
                            MainCanvas.setLeftLabel(Strings.getInstance().get(33));
                        } else {
                            MainCanvas.setRightLabel(Strings.getInstance().get(23));
                            MainCanvas.setLeftLabel(Strings.getInstance().get(31));
                        }
                    } else {
                        MainCanvas.setLeftLabel(Strings.getInstance().get(33));
                    }
                } else {
                    MainCanvas.setLeftLabel(Strings.getInstance().get(39));
                }
            } else {
                MainCanvas.setLeftLabel(Strings.getInstance().get(31));
            }
        }
        // Checked on every frame, so the switch to the main menu follows as soon as close in
        // keyDown has taken effect.
        if (this.menu.isClosed()) {
            this.navigator.switchScreen("gs_mainMenu");
            return;
        }

    }

    public final void draw(Graphics g) {
        this.menu.paint(g);
    }

    /**
     * The header is the string at selectedIndex; index 0 appends the same body as the id-106
     * constructor and index 2 appends strings 7 and 9, so index 2 shows strings 2, 7 and 9 in that
     * order.
     */
    private void refreshText() {
        String text = "";
        if (this.selectedIndex == 0) {
            text = text + Strings.getInstance().get(5);
        }
        if (this.selectedIndex == 0) {
            text = text + Strings.getInstance().get(4);
        }
        if (this.selectedIndex == 0) {
            text = text + Strings.getInstance().get(103);
            if ((ResultScreen.paused && ResultScreen.label != null)
                    || (ResultScreen.uploadPending && ResultScreen.label != null)) {
                if (ResultScreen.isDemo) {
                    text = text + Strings.getInstance().get(106);
                } else {
                    text = text + "\n- " + Strings.getInstance().lookup(LanguageMenu.language, ResultScreen.isDemo);
                    text = text + Strings.getInstance().get(104);
                }
            }
            text = text + Strings.getInstance().get(105);
        }
        if (106 + this.selectedIndex == 108) {
            text = text + Strings.getInstance().get(7);
            text = text + Strings.getInstance().get(9);
        }
        this.textView.setText(Strings.getInstance().get(0 + this.selectedIndex) + text);
    }

    public final boolean keyDown(int keyCode) {
        // Key 6 leaves the application if more games were requested; otherwise it restores sound
        // when it was muted on quit, clears the left label and closes the menu, and update then
        // switches screens.
        if (keyCode == 6) {
            if (ResultScreen.moreGamesRequested) {
                Device.canvas.exit();
            } else {
                if (GameConfig.muteOnQuit && MainCanvas.soundWasOn) {
                    MainCanvas.options.enabled = true;
                    Device.setSoundOn(true);
                }

                MainCanvas.setLeftLabel("");
                this.menu.close();

            }
            return true;
        } else if (this.hasPlatformLink && this.menu.isReady() && (keyCode == 4 || keyCode == 12 || keyCode == 5)) {

            // After the platform request the application is left, on the success and the failure path;
            // the repeated exit calls change nothing.
            try {
                ResultScreen.soundOn = true;
                ((MIDlet)MainCanvas.midlet).platformRequest(ResultScreen.label);
                Device.canvas.exit();
            } catch (Exception e2) {
                Device.canvas.exit();
            }

            Device.canvas.exit();
            return true;
        }
        // Demo mode records the request and opens the more-games screen, while other builds exit.
        if (this.hasMoreGames && this.menu.isReady() && (keyCode == 4 || keyCode == 12)) {
            if (ResultScreen.isDemo) {
                ResultScreen.moreGamesRequested = true;
                this.navigator.switchScreen("gs_MoreGames");
                return true;
            } else {
                Device.canvas.exit();
                return true;
            }
        }

        if (this.hasMultiplayer && this.menu.isReady() && (keyCode == 4 || keyCode == 12)) {
            this.navigator.switchScreen("gs_multiplayerMenu");
            return true;
        }

        if (this.hasCatalogue && this.menu.isReady() && (keyCode == 4 || keyCode == 12)) {
            this.navigator.switchScreen("gs_Catalogue");
            return true;
        }

        // Keys 2 and 3 move selectedIndex through 0 to optionCount - 1 with wraparound; with
        // optionCount 4, moving up from 0 gives 3.
        if (this.hasOptionsNav && this.menu.isReady()) {
            if (keyCode == 2) {
                this.selectedIndex--;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.optionCount - 1;
                }
                this.refreshText();
                return true;
            } else if (keyCode == 3) {
                this.selectedIndex++;
                if (this.selectedIndex > this.optionCount - 1) {
                    this.selectedIndex = 0;
                }
                this.refreshText();
                return true;
            }
        }
        // Once the menu is ready, other keys scroll the text; before that, keys 4 and 12 go to the
        // menu instead, since key 6 has already returned above.
        if (this.menu.isReady()) {
            this.textView.scroll(keyCode);
        } else if (keyCode == 4 || keyCode == 12 || keyCode == 6) {
            this.menu.handleKey(keyCode);
        }
        // False for keys used only for scrolling or passed to the menu; the action paths above
        // return true.
        return false;
    }

    public final boolean keyUp(int keyCode) {
        return false;
    }

    public final void pause() {
    }

    public final void destroy() {
    }
}
