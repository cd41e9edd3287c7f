/*
 * Runs the credits screen. A Menu transition opens first, then text and two columns of random
 * images scroll up from the bottom, then a final image rises to the middle with a prompt. update
 * drives the menu, starts the scroll clock once the menu is ready, and adds rows to each column as
 * the scroll reaches them. draw turns the same elapsed time into a y position. A key closes the
 * menu, and once update sees it closed it switches to the main menu. A random song plays
 * throughout and is restarted whenever it stops.
 */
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
        // The blank lines before and after the text add to the panel's height, so the text enters
        // from below and clears the top before the ending starts.
        String t = "\n" + "\n" + "\n";
        t += Strings.getInstance().get(13) + "\n" + "\n" + "\n";
        // Leaves one strip-33 frame width on each side for the image columns. draw later puts x1
        // at that margin and x2 at the mirrored edge.
        textWidth = (Device.getWidth() - Device.getStrip(33).getFrameWidth() * 2);
        textBlock = new TextPanel(t, textWidth, Device.getFont(25));
        // Scroll distances are in pixels, one pixel per interval milliseconds. A 600-pixel panel
        // at 50 ms per pixel takes 30 seconds to pass.
        endDelay = textBlock.textHeight;
        /* hook up the screen stuff */
        int bottom = ((MainCanvas) navigator).screenHistory[((MainCanvas) navigator).previousIndex];
        int top = ((MainCanvas) navigator).screenHistory[((MainCanvas) navigator).historyIndex];
        menu = new Menu(this);
        menu.addEffect(3, 0, 1000, bottom, top, 0);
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
        // Scroll offsets, in pixels, at which the next left and right rows will start.
        nextLeft = nextRight = 0;
        /* ready to scroll */
        interval = 50;
        Device.clearInput();
        /* start playing music */
        musicId = ((MainCanvas) navigator).songs[Device.randomInRange(0, ((MainCanvas) navigator).songs.length - 1)].trackId;
        Device.play(musicId, false, false);
        // Zero means the scroll clock has not started. update sets it once the menu transition is
        // ready.
        startTime = 0;
    }

    /* paint the screen */
    public final void draw(Graphics g) {
        menu.paint(g);
        /* wait for menu to finish before scrolling */
        if (!menu.isReady() || startTime == 0) {
            return;
        }
        /* paint the scrolled items */
        int x1, x2;
        // Elapsed milliseconds become pixels. With a 320-pixel screen, 5000 ms at 50 ms per pixel
        // is 100 pixels, so the content origin is at y 220.
        long scrolledY = Device.currentTime() - startTime;
        scrolledY /= interval;
        /* rows scroll up from the bottom of the screen */
        int y = (int) (Device.getHeight() - scrolledY);
        if (!timeUp) {
            x1 = (Device.getWidth() - textWidth) / 2;
            x2 = Device.getWidth() - x1;
            /* paint the rows */
            for (int i = 0; i < leftRows.size(); i++) {
                MenuItem item = (MenuItem) leftRows.elementAt(i);
                ImageStrip s = Device.getStrip(item.imageIndex);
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
                ImageStrip s = Device.getStrip(item.imageIndex);
                if ((i == 0) && (y + item.yPos + s.getFrameHeight() < 0)) {
                    rightRows.removeElementAt(i);
                    --i;
                    continue;
                }
                item.paint(g, x2, y + item.yPos, Graphics.LEFT | Graphics.TOP);
            }
            // The text shares the rows' origin y, so it scrolls in step with them.
            textBlock.drawLines(g, x1, y, 3);
        } else {
            ImageStrip s = Device.getStrip(61);
            // In the ending, strip 61 rises from the bottom and stops at the vertical centre. From
            // then on, string 75 is drawn just above the soft-key area.
            if (y <= (Device.getHeight() - s.getFrameHeight()) / 2) {
                y = (Device.getHeight() - s.getFrameHeight()) / 2;
                Device.getFont(18).drawString(g, Strings.getInstance().get(75), Device.getWidth() / 2, ((Device.getHeight() - (MainCanvas.softKeyFont.getHeight() + 1))), Graphics.BOTTOM | Graphics.HCENTER);
            }
            s.drawCurrent(g, Device.getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /* logic for the screen */
    public final void update() {
        // The menu has to advance every tick, even before scrolling starts, so that isReady and
        // isClosed change.
        menu.update();
        /* make sure we're still playing music */
        if (!Device.isPlaying(musicId)) {
            Device.play(musicId, true, false);
        }
        // The left soft key is labelled once, on the first tick the menu is ready.
        if (!started && menu.isReady()) {
            started = true;
            MainCanvas.setLeftLabel(Strings.getInstance().get(31));
        }
        // When closed, the screen switches right away and this tick does no more scrolling work.
        if (menu.isClosed()) {
            Device.clearInput();
            navigator.switchScreen("gs_mainMenu");
            return;
        }
        if (startTime == 0 && menu.isReady()) {
            startTime = Device.currentTime();
        }
        if (startTime == 0) {
            return;
        }
        long yTotal = Device.currentTime() - startTime;
        yTotal /= interval;
        // Scrolling counts as finished once it passes the text and both columns' last rows,
        // whichever reaches furthest.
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
        // When the text and screen height have both scrolled past, the clock is reset so y starts
        // again from the bottom for the final image.
        if (finished && !timeUp && yTotal > endDelay + Device.getHeight()) {
            timeUp = true;
            startTime = Device.currentTime();
        }
        /* add any necessary rows */
        if (!finished && (nextLeft < yTotal) && (nextLeft < endDelay)) {
            int pos = Device.randomInRange(0, itemTemplates.size() - 1);
            if (leftRows.size() > 0) {
                // Rerolls until the image differs from the column's previous row. This ends
                // because the templates carry different image indices.
                while (((MenuItem) itemTemplates.elementAt(pos)).imageIndex == ((MenuItem) leftRows.elementAt(leftRows.size() - 1)).imageIndex) {
                    pos = Device.randomInRange(0, itemTemplates.size() - 1);
                }
            }
            MenuItem t = (MenuItem) itemTemplates.elementAt(pos);
            MenuItem item = new MenuItem(t);
            item.yPos = nextLeft + 10;
            leftRows.addElement(item);
            nextLeft += Device.getStrip(item.imageIndex).getFrameHeight() + 10;
        }
        if (!finished && (nextRight < yTotal) && (nextRight < endDelay)) {
            int pos = Device.randomInRange(0, itemTemplates.size() - 1);
            if (rightRows.size() > 0) {
                while (((MenuItem) itemTemplates.elementAt(pos)).imageIndex == ((MenuItem) rightRows.elementAt(rightRows.size() - 1)).imageIndex) {
                    pos = Device.randomInRange(0, itemTemplates.size() - 1);
                }
            }
            MenuItem t = (MenuItem) itemTemplates.elementAt(pos);
            MenuItem item = new MenuItem(t);
            item.yPos = nextRight + 10;
            rightRows.addElement(item);
            nextRight += Device.getStrip(item.imageIndex).getFrameHeight() + 10;
        }
    }

    /* handling key strokes */
    public final boolean keyDown(int keyCode) {
        // While the menu is opening these keys go to the menu; once it is ready they close it. All
        // three are reported as handled either way.
        switch (keyCode) {
        case 4:
        case 12:
        case 6:
            if (menu.isOpening()) {
                menu.handleKey(keyCode);
            } else if (menu.isReady()) {
                /* leaving the credits screen */
                menu.close();
                /* reset soft key labels */
                MainCanvas.setLeftLabel("");
            }
            return true;
        }
        return false;
    }

    /* key releases are ignored */
    public final boolean keyUp(int keyCode) {
        // No key release is consumed here.
        return false;
    }

    /**
     * Nothing is held that needs pausing or releasing, so pause and destroy do nothing.
     */
    public final void pause() {
    }

    public final void destroy() {
    }
}
