/*
 * Draws a tiled border around a content rectangle, plus a proportional scroll bar and arrows, all
 * from image strips fetched from Device by number. drawFrame grows the rectangle outward by one
 * tile on each side, with extra room on top for strip 104. It then fills the area black, tiles the
 * edges, paints the corners and the strip 104 image, and finally restores the caller's clip. The
 * scroll bar and arrows sit just right of x+w, and the bar leaves room for strip 78 at each end.
 */
import javax.microedition.lcdui.Graphics;

final class FrameRenderer implements Frame, Drawable {

	public final Font2 getFont() {
		return Device.getFont(18);
	}

	public final ImageStrip getFrameImage() {
		return null;
	}


	public final void drawFrame(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
		
		// Saved because the border is drawn outside the given rectangle, beyond any clip the
		// caller set.
		Rect originalClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());

		int tsW = Device.getStrip(105).getFrameWidth();
		int tsH = Device.getStrip(105).getFrameHeight();

		// Example: 8x8 tiles, strip 104 height 12, y=50, h=40 gives y2=30 and h2=68.
		int x2 = x - tsW;
		int w2 = w + (tsW*2);
		int y2 = y - (tsH + Device.getStrip(104).getFrameHeight());
		int h2 = h + (tsH*2 + Device.getStrip(104).getFrameHeight());

		g.setClip(x2, y2, w2, h2);

		g.setColor(0);

		g.fillRect(x2, y2, w2, h2);
		
		ImageStrip strip = Device.getStrip(105);
		
		// Integer division drops a partial tile: w2=100 with 16-pixel tiles gives 6 tiles, leaving
		// 4 pixels without an edge tile.
		int tilesAcross = w2/strip.getFrameWidth();
		for (int i=0;i < tilesAcross;i++) {
			strip.drawFrame(g, x2+(i*strip.getFrameWidth()), y2, 6, 20);
			strip.drawFrame(g, x2+(i*strip.getFrameWidth()), y2+h2, 7, 36);
		}
		
		int tilesDown = h2/strip.getFrameHeight();
		for (int i=0;i < tilesDown;i++) {
			strip.drawFrame(g, x2, y2+(i*strip.getFrameHeight()), 4, 20);
			strip.drawFrame(g, x2+w2, y2+(i*strip.getFrameHeight()), 5, 24);
		}
		
		// Corners are painted after the edge rows so they sit on top of any edge tile they
		// overlap.
		strip.drawFrame(g, x2, y2, 0, 20);
		strip.drawFrame(g, x2+w2, y2, 2, 24);
		strip.drawFrame(g, x2, y2+h2, 1, 36);
		strip.drawFrame(g, x2+w2, y2+h2, 3, 40);

		// Centred across the grown area, one tile height below its top.
		Device.getStrip(104).drawCurrent(g, x2+w2/2, y2+strip.getFrameHeight(), Graphics.TOP|Graphics.HCENTER);
		
		g.setClip(originalClip.x, originalClip.y, originalClip.width, originalClip.height);

	}

	public final void drawScrollBar(javax.microedition.lcdui.Graphics g, int x, int y, int w, int shown, int firstVisibleIndex, int totalVisible)	{
		Rect parent = new Rect();
		parent.width = 10;
		// The track is shown minus two strip 78 heights and starts one such height below y,
		// leaving room for strip 78 at each end.
		parent.height = shown-(Device.getStrip(78).getFrameHeight()+Device.getStrip(78).getFrameHeight());
		parent.y = y+Device.getStrip(78).getFrameHeight();
		parent.x = x+w-(parent.width/2)+1-Device.getStrip(105).getFrameWidth();
		g.setColor(0xffffff);
		
		g.drawRect(parent.x, parent.y, parent.width, parent.height);

		Rect sliderBar = new Rect(parent);
		int visibleEntries = shown;
		int totalEntries = totalVisible;
		
		int mostStartable = totalEntries;
		// Example: track 80, shown 100, total 400 gives slider height 80*100/400 = 20, and first
		// index 150 gives offset 60*150/300 = 30.
		int slideH = parent.height*visibleEntries/mostStartable;
		int slideY = (parent.height-slideH)*firstVisibleIndex/(totalVisible-visibleEntries);
		
		sliderBar.height = slideH;
		sliderBar.y += slideY;
		// Clamps the slider so integer rounding cannot push it past the end of the track.
		if (sliderBar.y+sliderBar.height > parent.y+parent.height) {
			sliderBar.y = (parent.y+parent.height)-sliderBar.height;
		}
		g.setColor(0xffffff);
		g.fillRect(sliderBar.x, sliderBar.y, sliderBar.width, sliderBar.height);

	}
	
	public final void drawArrows(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h, boolean above, boolean below)	{
		ImageStrip strip = Device.getStrip(78);
		ImageStrip strip2 = Device.getStrip(79);
		// Each arrow is centred one pixel right of x+w, at the top and bottom of the height, and
		// drawn only when its flag is set.
		if (above) strip.drawCurrent(g, x+w+1, y, Graphics.HCENTER|Graphics.VCENTER);
		if (below) strip2.drawCurrent(g, x+w+1, y+h, Graphics.HCENTER|Graphics.VCENTER);
	}

	public final void drawHighlight(javax.microedition.lcdui.Graphics g, int x, int y, int w, int h) {
	}

}
