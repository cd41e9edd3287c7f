/*
 * Shows one shared text message in a scrolling panel and exits the application on certain keys.
 * The text is static; setText replaces it and drops the panel so the next use rebuilds it from the
 * new text. The panel is built lazily, and only once draw has supplied a Graphics, because its
 * font comes from that context; until then key presses scroll nothing but can still exit.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageScreen implements Screen {
    private static String text = "ok\n";
    private static TextPanel view = null;
    private Graphics graphics = null;
    private Navigator screen;

    public static void setText(String t) {
        // A null message is shown as empty text.
        if (t == null) {
            t = "";
        }
        MessageScreen.text = t;
        view = null;
    }

    public final void update() {
    }

    public final void pause() {
    }

    public final boolean keyDown(int code) {
        ensureView();
        if (view != null) {
            // Codes 9 and 15 scroll in directions 0 and 1; any other code is passed to the panel
            // unchanged.
            switch (code) {
                case 9:
                    view.scroll(0);
                    break;
                case 15:
                    view.scroll(1);
                    break;
                default:
                    view.scroll(code);
                    break;
            }
        }
        // Keys 4, 6 and 16 leave the application after the scroll step above.
        if (code == 4 || code == 6 || code == 16) {
            Device.canvas.exit();
        }
        return true;
    }

    public final boolean keyUp(int keyCode) {
        return true;
    }

    public final void draw(Graphics g) {
        this.graphics = g;
        ensureView();
        // The Graphics was stored just above, so ensureView has built the panel by this point.
        view.paint(g);
    }

    private void ensureView() {
        if (view == null) {
            if (this.graphics != null) {
                view = new TextPanel(Device.screenRect(), 16777215, 0, new Font2(this.graphics.getFont()));
                view.appendText(text);
                return;
            }
            // With no Graphics yet the panel stays null and is built on a later call.
            System.out.println("init_dst waiting for graphics context...");
        }
    }

    public final void destroy() {
    }
}
