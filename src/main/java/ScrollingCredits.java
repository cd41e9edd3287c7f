import java.util.Vector;

import javax.microedition.lcdui.Graphics;

final class ScrollingCredits implements Screen, Drawable {
    public boolean started = false;
    private Vector itemTemplates;
    private Vector leftRows;
    private Vector rightRows;
    private int nextLeft;
    private int nextRight;
    private int interval;
    private boolean finished;
    private boolean timeUp;
    private long startTime;
    private int musicId;
    /* max width of the wrapped credits text */
    private int textWidth;
    /* total height of the scrolled text */
    private int endDelay;
    private Menu menu;
    private TextPanel textBlock;
    private Navigator navigator;

    public ScrollingCredits(Navigator n) {
        /* set up layouts for the various items */
        navigator = n;
        itemTemplates = new Vector();
        leftRows = new Vector();
        rightRows = new Vector();
        // Blank lines pad the credits text above and below.
        String t = "\n" + "\n" + "\n";
        t += Strings.getInstance().get(13) + "\n" + "\n" + "\n";
        textWidth = (Device.screenWidth() - Device.imageStrip(33).getFrameWidth() * 2);
        textBlock = new TextPanel(t, textWidth, Device.font(25));
        endDelay = textBlock.contentHeight;
        /* hook up the screen stuff */
        int bottom = ((MainCanvas) navigator).screenHistory[((MainCanvas) navigator).previousIndex];
        int top = ((MainCanvas) navigator).screenHistory[((MainCanvas) navigator).historyIndex];
        menu = new Menu(this);
        menu.setup(3, 0, 1000, bottom, top, 0);
        menu.start();
        finished = false;
        timeUp = false;
        /* construct some templates */
        itemTemplates.addElement(new MenuItem(true, 33));
        itemTemplates.addElement(new MenuItem(true, 34));
        itemTemplates.addElement(new MenuItem(true, 29));
        itemTemplates.addElement(new MenuItem(false, 67));
        itemTemplates.addElement(new MenuItem(false, 70));
        itemTemplates.addElement(new MenuItem(true, 87));
        itemTemplates.addElement(new MenuItem(true, 88));
        itemTemplates.addElement(new MenuItem(true, 89));
        itemTemplates.addElement(new MenuItem(true, 103));
        itemTemplates.addElement(new MenuItem(true, 114));
        itemTemplates.addElement(new MenuItem(true, 116));
        nextLeft = nextRight = 0;
        /* ready to scroll */
        interval = 50;
        Device.clearInput();
        /* start playing music */
        musicId = ((MainCanvas) navigator).pointerSlots[Device.randomInt(0, ((MainCanvas) navigator).pointerSlots.length - 1)].musicId;
        Device.playMusic(musicId, false, false);
        // 0 means scrolling has not begun. paint and update wait until the menu is ready and set
        // it.
        startTime = 0;
    }

    /* paint the screen */
    public final void paint(Graphics g) {
        menu.paint(g);
        /* wait for menu to finish before scrolling */
        if (!menu.isReady() || startTime == 0) {
            return;
        }
        /* paint the scrolled items */
        int x1, x2;
        long scrolledY = Device.now() - startTime;
        scrolledY /= interval;
        /* rows scroll up from the bottom of the screen */
        int y = (int) (Device.screenHeight() - scrolledY);
        if (!timeUp) {
            x1 = (Device.screenWidth() - textWidth) / 2;
            x2 = Device.screenWidth() - x1;
            /* paint the rows */
            for (int i = 0; i < leftRows.size(); i++) {
                MenuItem item = (MenuItem) leftRows.elementAt(i);
                ImageStrip s = Device.imageStrip(item.imageIndex);
                /* test if we should delete this row */
                if ((i == 0) && (y + item.yPos + s.getFrameHeight() < 0)) {
                    leftRows.removeElementAt(i);
                    --i;
                    continue;
                }
                item.paint(g, x1, y + item.yPos, Graphics.RIGHT | Graphics.TOP);
            }
            for (int i = 0; i < rightRows.size(); i++) {
                MenuItem item = (MenuItem) rightRows.elementAt(i);
                ImageStrip s = Device.imageStrip(item.imageIndex);
                if ((i == 0) && (y + item.yPos + s.getFrameHeight() < 0)) {
                    rightRows.removeElementAt(i);
                    --i;
                    continue;
                }
                item.paint(g, x2, y + item.yPos, Graphics.LEFT | Graphics.TOP);
            }
            textBlock.drawLines(g, x1, y, 3);
        } else {
            ImageStrip s = Device.imageStrip(61);
            // The closing image scrolls up until its top reaches the centred position, then stays
            // there and the prompt appears.
            if (y <= (Device.screenHeight() - s.getFrameHeight()) / 2) {
                y = (Device.screenHeight() - s.getFrameHeight()) / 2;
                Device.font(18).drawString(g, Strings.getInstance().get(75), Device.screenWidth() / 2, ((Device.screenHeight() - (MainCanvas.softKeyFont.getHeight() + 1))), Graphics.BOTTOM | Graphics.HCENTER);
            }
            s.drawCurrent(g, Device.screenWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /* logic for the screen */
    public final void update() {
        menu.update();
        /* make sure we're still playing music */
        if (!Device.isPlaying(musicId)) {
            Device.playMusic(musicId, true, false);
        }
        if (!started && menu.isReady()) {
            started = true;
            MainCanvas.setLeftLabel(Strings.getInstance().get(31));
        }
        if (menu.isDone()) {
            Device.clearInput();
            navigator.go("gs_mainMenu");
            return;
        }
        // The scroll clock starts on the first update after the menu is ready.
        if (startTime == 0 && menu.isReady()) {
            startTime = Device.now();
        }
        if (startTime == 0) {
            return;
        }
        long yTotal = Device.now() - startTime;
        yTotal /= interval;
        // Scrolling is finished once it has passed both the text height and the lowest row added
        // on each side.
        long yFinished = endDelay;
        if (nextLeft > yFinished) {
            yFinished = nextLeft;
        }
        if (nextRight > yFinished) {
            yFinished = nextRight;
        }
        if (!finished && yTotal > yFinished) {
            finished = true;
        }
        // Once the text has also scrolled off the whole screen, the clock restarts so the closing
        // image rises from the bottom.
        if (finished && !timeUp && yTotal > endDelay + Device.screenHeight()) {
            timeUp = true;
            startTime = Device.now();
        }
        /* add any necessary rows */
        if (!finished && (nextLeft < yTotal) && (nextLeft < endDelay)) {
            int pos = Device.randomInt(0, itemTemplates.size() - 1);
            if (leftRows.size() > 0) {
                while (pos == ((MenuItem) leftRows.elementAt(leftRows.size() - 1)).imageIndex) {
                    pos = Device.randomInt(0, itemTemplates.size() - 1);
                }
            }
            MenuItem t = (MenuItem) itemTemplates.elementAt(pos);
            MenuItem item = new MenuItem(t);
            item.yPos = nextLeft + 10;
            leftRows.addElement(item);
            nextLeft += Device.imageStrip(item.imageIndex).getFrameHeight() + 10;
        }
        if (!finished && (nextRight < yTotal) && (nextRight < endDelay)) {
            int pos = Device.randomInt(0, itemTemplates.size() - 1);
            if (rightRows.size() > 0) {
                while (pos == ((MenuItem) leftRows.elementAt(leftRows.size() - 1)).imageIndex) {
                    pos = Device.randomInt(0, itemTemplates.size() - 1);
                }
            }
            MenuItem t = (MenuItem) itemTemplates.elementAt(pos);
            MenuItem item = new MenuItem(t);
            item.yPos = nextRight + 10;
            rightRows.addElement(item);
            nextRight += Device.imageStrip(item.imageIndex).getFrameHeight() + 10;
        }
    }

    /* handling key strokes */
    public final boolean handleKey(int keyCode) {
        // These keys are always consumed, even when the menu is neither open nor ready.
        switch (keyCode) {
        case 4:
        case 12:
        case 6:
            if (menu.isOpen()) {
                menu.handleKey(keyCode);
            } else if (menu.isReady()) {
                /* leaving the credits screen */
                menu.confirm();
                /* reset soft key labels */
                MainCanvas.setLeftLabel("");
            }
            return true;
        }
        return false;
    }

    /* key releases are ignored */
    public final boolean keyReleased(int keyCode) {
        return false;
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }
}
