/*
 * Shows a closing screen on a black background whose content depends on mode. Mode 0 draws two
 * localized strings, mode 1 draws a fixed two-line thank-you message above a localized footer, and
 * mode 2 sends the owner straight to the credits screen on the first draw. Keys 6, 4 and 12 return
 * to the main menu. Any other key is reported as unhandled.
 */
import javax.microedition.lcdui.Graphics;

/**
 * エンディング処理
 */
public final class EndingScreen implements Screen, Drawable {

	public EndingScreen
        (
        Navigator navigator,
        byte mode
        ){

		// attach stores the navigator that draw (mode 2) and keyDown later use to switch screens,
		// and it sets the left soft-key label.
		attach(navigator);

        this.mode = mode;
	}

	private void attach(Navigator navigator){
		owner = navigator;

        Strings.getInstance();
		// The result of Strings.getInstance() is discarded here and before every static
		// Strings.get lookup in these files.
		MainCanvas.setLeftLabel(Strings.get(56));

	}

	public final void draw(Graphics g){

		MainCanvas.fillRectColor(g, 0, 0, Device.getWidth(), Device.getHeight(), MainCanvas.rgb(0,0,0));

		Font2 f1 = Device.getFont(21);
		Font2 f2 = Device.getFont(18);

		switch(mode) {
		case 0:
            Strings.getInstance();
			f1.drawString(g, Strings.get(74), Device.getWidth() / 2, Device.getHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            Strings.getInstance();
			// The footer is bottom-anchored one pixel above the height of the soft-key font, so it
			// sits over the soft-key row rather than under it.
			f2.drawString(g, Strings.get(75), Device.getWidth() / 2, Device.getHeight() - (MainCanvas.softKeyFont.getHeight() + 1), Graphics.HCENTER|Graphics.BOTTOM);
			break;

		case 1:
			f1.drawString(g, "THANKS FOR" , Device.getWidth() / 2, Device.getHeight() / 2 , Graphics.HCENTER|Graphics.VCENTER);
			// The second line sits one font height plus 3 px below the vertically centred first
			// line.
			f1.drawString(g, "PLAYING" , Device.getWidth() / 2, Device.getHeight() / 2 + f1.getHeight() + 3, Graphics.HCENTER|Graphics.VCENTER);
            Strings.getInstance();
			f2.drawString(g, Strings.get(75), Device.getWidth() / 2, Device.getHeight() - (MainCanvas.softKeyFont.getHeight() + 1), Graphics.HCENTER|Graphics.BOTTOM);
			break;

        case 2:
            // Mode 2 draws nothing but the black fill; it hands off to the credits screen from
            // inside draw.
            owner.switchScreen("gs_CreditsScroll");
			break;

		default:
			break;
		}
	}

	public final void update(){
	}

	public final void pause(){
	}

	public final boolean keyDown(int key){

		// All three keys lead to the same main-menu switch and report the key as handled; every
		// other key returns false.
		switch(key){
		case 6:
		case 4:
		case 12:
			owner.switchScreen("gs_mainMenu");
			break;
		default:
			return(false);
		}
		return(true);
	}

	public final boolean keyUp(int key){
		return(true);
	}

	public EndingScreen() {}

	public final void destroy() {

	}

	public Navigator owner;

	/**
	 * Values other than 0, 1 and 2 leave only the black fill on screen.
	 */
	byte mode;
}
