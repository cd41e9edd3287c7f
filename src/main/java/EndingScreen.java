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

		attach(navigator);

        this.mode = mode;
	}

	private void attach(Navigator navigator){
		owner = navigator;

        Strings.init();
		MainCanvas.setLeftLabel(Strings.get(56));

	}

	public final void paint(Graphics g){

		MainCanvas.fillRectColor(g, 0, 0, Device.getScreenWidth(), Device.getScreenHeight(), MainCanvas.rgb(0,0,0));

		Font2 f1 = Device.getFont(21);
		Font2 f2 = Device.getFont(18);

		switch(mode) {
		case 0:
            Strings.init();
			f1.drawString(g, Strings.get(74), Device.getScreenWidth() / 2, Device.getScreenHeight() / 2, Graphics.HCENTER|Graphics.VCENTER);
            Strings.init();
			f2.drawString(g, Strings.get(75), Device.getScreenWidth() / 2, Device.getScreenHeight() - (MainCanvas.softKeyFont.getHeight() + 1), Graphics.HCENTER|Graphics.BOTTOM);
			break;

		case 1:
			f1.drawString(g, "THANKS FOR" , Device.getScreenWidth() / 2, Device.getScreenHeight() / 2 , Graphics.HCENTER|Graphics.VCENTER);
			f1.drawString(g, "PLAYING" , Device.getScreenWidth() / 2, Device.getScreenHeight() / 2 + f1.getHeight() + 3, Graphics.HCENTER|Graphics.VCENTER);
            Strings.init();
			f2.drawString(g, Strings.get(75), Device.getScreenWidth() / 2, Device.getScreenHeight() - (MainCanvas.softKeyFont.getHeight() + 1), Graphics.HCENTER|Graphics.BOTTOM);
			break;

        case 2:
            // Runs from paint, so the state change happens on the first frame drawn.
            owner.changeState("gs_CreditsScroll");
			break;

		default:
			break;
		}
	}

	public final void update(){
	}

	public final void pause(){
	}

	/**
	 * Keys 6, 4 and 12 return to the main menu; other keys are reported as not handled.
	 */
	public final boolean keyPressed(int key){

		switch(key){
		case 6:
		case 4:
		case 12:
			owner.changeState("gs_mainMenu");
			break;
		default:
			return(false);
		}
		return(true);
	}

	public final boolean keyReleased(int key){
		return(true);
	}

	public EndingScreen() {}

	public final void destroy() {

	}

	public Navigator owner;

	byte mode;
}
