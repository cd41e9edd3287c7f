/*
 * Draws one of many fixed screen decorations, chosen by the byte kind given at construction. The
 * menu element does this through its render method. render switches on kind, takes image strips
 * and fonts from Device by index, and lays them out from x, y and the device size. For most kinds
 * it reads state from the passed screen, cast to ResultScreen, SongSelectScreen, PowerupScreen or
 * TextScreen. Kinds 9 and 19 shift a child view's bounds by the item offset, paint it and restore
 * the bounds. Kinds 4 and 21 set the bold flag on font 25, kinds 6 and 23 set the MainCanvas left
 * label, and kinds with no case print a message.
 */
import javax.microedition.lcdui.Graphics;

public final
class AnimatedMultipleMenuItem
    extends MenuElement
    implements Drawable
{
    /**
     * Selects the branch of render. Every value from 0 through 23 has a case, and any other value
     * falls through to the message at the end. The no-argument constructor leaves it at 0, so such
     * an item draws the case 0 banner.
     */
    byte kind;

    public
    AnimatedMultipleMenuItem (int width, int frame, int limit, int fps,
			      int frameWidth, int frameHeight, int rules,
			      byte kind, int height)
    {
	// Hands the arguments to the inherited reset, with zero in the fourth and ninth positions.
	// kind is assigned after reset, so the final value is always the argument.
	reset(width, frame, limit, 0, fps, frameWidth, frameHeight, rules, 0, height);
	this.kind = kind;
    }
    /**
     * Skips reset entirely and leaves kind at 0.
     */
    public AnimatedMultipleMenuItem () {};

    /**
     * x and y are the item's offset, and screen must be of the type the chosen kind casts it to.
     * Every handled kind returns from inside its case, so only kinds with no case reach the
     * println.
     */
    public final void render(Graphics g, int x, int y, Screen screen) {

	// Shared by kinds 11 to 17, each of which reassigns it before use.
	Font2 f;

	switch (kind) {
	case 0:
	case 18:
		{
			// Kinds 0 and 18 draw the same three-part banner of strip 81 at y. Kind 18 then adds
			// result text on top.
			int x0 = x;
			int y0 = y;
			int xx = x0;
			ImageStrip strip = Device.getStrip(81);
			ResultScreen result;
			if (18 == kind) {
				result = (ResultScreen) screen;
			} else {
				result = null;
			}
			// Tiles frame 0 from x until the next tile would start at or past three quarters of
			// the width minus two frame widths. With width 240, frame width 16 and x 0, the bound
			// is 148, so tiles go at 0 through 144 and xx ends at 160.
			for (; xx < 3 * Device.getWidth() / 4 - 2 * Device.getStrip(81).getFrameWidth();
				xx += Device.getStrip(81).getFrameWidth()) {
				strip.drawFrame(g, xx, 0 + y0, 0, Graphics.LEFT | Graphics.TOP);
			}
			// One frame 1 piece joins the left tiling to the right part, at the xx where the loop
			// stopped.
			strip.drawFrame(g, xx, 0 + y0, 1, Graphics.LEFT | Graphics.TOP);
			int rest = xx + Device.getStrip(81).getFrameWidth();
			// Anything thrown while tiling the right part is caught and ignored, so kind 18 still
			// reaches its text.
			try {
				// Frame 2 fills from one frame past the join to the right edge. The test is <=, so
				// in the example above tiles land at 176, 192, 208, 224 and 240.
				for (; rest <= Device.getWidth(); rest += Device.getStrip(81).getFrameWidth()) {
					strip.drawFrame(g, rest, 0 + y0, 2, Graphics.LEFT | Graphics.TOP);
				}
			} catch (Throwable e) {
			}
			if (18 == kind) {
				// All three conditions must hold for the win/lose text; otherwise string 60 is
				// drawn at the same position instead.
				if (result.showScore && !result.playerState.uploadFailed &&
					((MainCanvas) result.frame).screenMode != 6) {
					// A song score (song.score) above the score to beat shows the win text.
					if (result.song.score > result.scoreValue) {
						Device.getFont(25).drawString(g, "You Win!", x, y, Graphics.LEFT | Graphics.TOP);
						return;
					}
					Device.getFont(25).drawString(g, "You Lose!", x, y, Graphics.LEFT | Graphics.TOP);
					return;
				}
				Font2 font = Device.getFont(25);
				Strings.getInstance();
				font.drawString(g, Strings.get(60), x, y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			// Kind 0 draws only the banner.
			return;
		}
	case 1:
		{
			// Same three-part tiling with strip 83, but offset by x and bottom-anchored at y plus
			// the screen height. The loop bound subtracts one frame width, not two. With width 240
			// and frame width 20, frame 0 goes at 0 through 140, frame 1 at 160, and frame 2 at
			// 180 through 240.
			int xx = 0;
			int x0 = x;
			int y0 = y;
			ImageStrip strip = Device.getStrip(83);
			for (; xx < Device.getWidth() * 3 / 4 - Device.getStrip(83).getFrameWidth();
				xx += Device.getStrip(83).getFrameWidth()) {
				strip.drawFrame(g, x0 + xx, y0 + Device.getHeight(), 0, Graphics.BOTTOM);
			}
			strip.drawFrame(g, x0 + xx, y0 + Device.getHeight(), 1, Graphics.BOTTOM);
			int rest = xx + Device.getStrip(83).getFrameWidth();
			try {
				for (; rest <= Device.getWidth(); rest += Device.getStrip(83).getFrameWidth()) {
					strip.drawFrame(g, x0 + rest, y0 + Device.getHeight(), 2, Graphics.BOTTOM);
				}
				// Both the normal path and a caught exception return, so the right part never
				// affects later drawing.
				return;
			} catch (Throwable e) {
				return;
			}
		}
	case 2:
		{
			// Kinds 2 through 6 and 21 through 23 require screen to be a SongSelectScreen; the
			// cast fails otherwise.
			SongSelectScreen select = (SongSelectScreen) screen;
			Device.getStrip(74);
			ImageStrip bar = Device.getStrip(82);
			int barX = x;
			// barTop sits under the strip 81 and 84 frames, raised by one strip 82 frame height
			// and lowered by 6. The five bar rows below start one step further down.
			int barTop = y + Device.getStrip(81).getFrameHeight() + Device.getStrip(84).getFrameHeight()
				- Device.getStrip(82).getFrameHeight() + 6;
			Device.getStrip(82);
			// The colored level fill is 13 pixels shorter than the bar image it sits in.
			int barHeight = Device.getStrip(82).getFrameHeight() - 13;
			// levelY is computed separately from rowY, and each fill after the first advances by
			// the same step as the bar images.
			int levelY = y + Device.getStrip(81).getFrameHeight() + Device.getStrip(84).getFrameHeight() + 17;
			int rowY = barTop;
			// Draws five bar images, each one frame height plus one below the previous. The first
			// lands one step below barTop.
			for (int row = 1; row <= 5; row++) {
				rowY += bar.getFrameHeight() + 1;
				bar.drawCurrent(g, barX, rowY, Graphics.LEFT | Graphics.TOP);
			}
			// song.stats is indexed first by selectedValue, then by the stat entry.
			// SongSelectScreen.scaleValue turns each entry into a fill width.
			SongInfo song = select.slots[select.selectedIndex];
			// The level bars use the stat entries 1, 0, 4, 3, 2 with the red, green, blue, orange and
			// pink colors that SongSelectScreen.update pairs with them.
			MainCanvas.fillRectColor(g, barX, levelY, SongSelectScreen.scaleValue(song.stats[select.selectedValue][1]), barHeight, select.colorRed);
			levelY += bar.getFrameHeight() + 1;
			MainCanvas.fillRectColor(g, barX, levelY, SongSelectScreen.scaleValue(song.stats[select.selectedValue][0]), barHeight, select.colorGreen);
			levelY += bar.getFrameHeight() + 1;
			MainCanvas.fillRectColor(g, barX, levelY, SongSelectScreen.scaleValue(song.stats[select.selectedValue][4]), barHeight, select.colorBlue);
			levelY += bar.getFrameHeight() + 1;
			MainCanvas.fillRectColor(g, barX, levelY, SongSelectScreen.scaleValue(song.stats[select.selectedValue][3]), barHeight, select.colorOrange);
			levelY += bar.getFrameHeight() + 1;
			MainCanvas.fillRectColor(g, barX, levelY, SongSelectScreen.scaleValue(song.stats[select.selectedValue][2]), barHeight, select.colorPink);

			// Labels start at the same y as the first bar image and step by the same amount.
			// Strings 47 to 51 therefore line up with the five rows in order.
			int labelY = barTop;
			labelY += bar.getFrameHeight() + 1;
			Font2 font = Device.getFont(18);
			Strings.getInstance();
			font.drawString(g, Strings.get(47), barX, labelY, Graphics.LEFT | Graphics.TOP);

			labelY += bar.getFrameHeight() + 1;
			font = Device.getFont(18);
			Strings.getInstance();
			font.drawString(g, Strings.get(48), barX, labelY, Graphics.LEFT | Graphics.TOP);

			labelY += bar.getFrameHeight() + 1;
			font = Device.getFont(18);
			Strings.getInstance();
			font.drawString(g, Strings.get(49), barX, labelY, Graphics.LEFT | Graphics.TOP);

			labelY += bar.getFrameHeight() + 1;
			font = Device.getFont(18);
			Strings.getInstance();
			font.drawString(g, Strings.get(50), barX, labelY, Graphics.LEFT | Graphics.TOP);

			labelY += bar.getFrameHeight() + 1;
			font = Device.getFont(18);
			Strings.getInstance();
			font.drawString(g, Strings.get(51), barX, labelY, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 3:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			int left = x;
			// The frame from strip 84 is drawn 3 pixels below y.
			int top = y + 3;
			ImageStrip strip = Device.getStrip(84);
			strip.drawCurrent(g, left, top, Graphics.LEFT | Graphics.TOP);
			SongInfo song = select.slots[select.selectedIndex];
			// The icon is picked by the selected song's frame and drawn inset by 9 and 4 from
			// the frame at top.
			Device.getStrip(90).drawFrame(g, left + 9, top + 4, song.frame, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 4:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			ImageStrip header = Device.getStrip(85);
			ImageStrip footer = Device.getStrip(86);
			ImageStrip arrow = Device.getStrip(72);
			// Sets the bold flag on the font object from Device.getFont(25) before it is measured
			// or drawn below. This case does not clear the flag.
			Device.getFont(25).bold = true;
			// Right-aligns the header strip so its right edge meets the screen's right edge,
			// shifted by x.
			int startx = x + Device.getWidth() - Device.getStrip(85).getFrameWidth();
			int top = y + Device.getHeight() / 3;
			// bottom is 30 pixels past the header's lower edge. With top 80 and header height 20,
			// bottom is 130, nameY 98, fillY 100 and fillHeight 30.
			int bottom = top + Device.getStrip(85).getFrameHeight() + 30;
			int nameY = top + Device.getStrip(85).getFrameHeight() - 2;
			int descriptionY = nameY + Device.getFont(25).getHeight() + 2;
			int fillY = nameY + 2;
			int fillHeight = bottom - top - Device.getStrip(85).getFrameHeight();
			int arrowX = x + Device.getWidth() - arrow.getFrameWidth();
			// The arrow is raised one and a half of its frame heights from the footer's lower
			// edge.
			int arrowY = fillY + fillHeight + footer.getFrameHeight() - 3 * arrow.getFrameHeight() / 2;
			// Leaves room for the width of the string "555" in font 27, plus 2 pixels, to the left
			// of the arrow. The value text is drawn there.
			int valueX = arrowX - Device.getFont(27).stringWidth("555") - 2;
			int valueY = arrowY;
			SongInfo song = select.slots[select.selectedIndex];
			header.drawFrame(g, startx, top, 0, Graphics.LEFT | Graphics.TOP);
			g.setColor(0);
			g.fillRect(startx, fillY, header.getFrameWidth(), fillHeight);
			footer.drawFrame(g, startx, bottom, 0, Graphics.LEFT | Graphics.TOP);
			arrow.drawCurrent(g, arrowX, arrowY, 0);
			int textX = startx + Device.getStrip(77).getFrameWidth();
			// The random song shows one centered word in place of name and description.
			if (select.random) {
				Device.getFont(25).drawString(g, "RANDOM", textX, (nameY + descriptionY) / 2, Graphics.LEFT | Graphics.TOP);
			} else if (ResultScreen.isDemo) {
				if (song == select.slots[0]) {
					Device.getFont(25).drawString(g, song.name, textX, nameY, 0);
					Device.getFont(25).drawString(g, song.description, textX, descriptionY, 0);
				} else {
					Device.getFont(26).drawString(g, song.name, textX, nameY, 0);
					Device.getFont(26).drawString(g, song.description, textX, descriptionY, 0);
				}
			} else {
				Device.getFont(25).drawString(g, song.name, textX, nameY, 0);
				Device.getFont(25).drawString(g, song.description, textX, descriptionY, 0);
			}
			Font2 font = Device.getFont(27);
			int value;
			// flashState 0 shows low and 2 shows high. Any other value interpolates: 1 runs from
			// low to high, and every other value runs from high to low.
			if (select.flashState == 0) {
				value = song.low;
			} else if (select.flashState == 2) {
				value = song.high;
			} else {
				// interpolate between the limits while the selection is moving
				short from;
				short to;
				short base;
				if (select.flashState == 1) {
					from = song.low;
					to = song.high;
					base = song.low;
				} else {
					from = song.high;
					to = song.low;
					base = song.high;
				}
				// Multiplication happens before the division by 400. With low 100, high 200,
				// flashState 1 and 200 ms elapsed: 100 + 100 * 200 / 400 = 150. The result lies
				// between the limits only while the elapsed time stays between 0 and 400 ms.
				value = base + (to - from) * (int) (Device.currentTime() - select.flashTimer) / 400;
			}
			font.drawString(g, "" + value, valueX, valueY, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 5:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			ImageStrip upArrow = Device.getStrip(78);
			ImageStrip downArrow = Device.getStrip(79);
			// The up label sits one header height above two sevenths of the height. The down label
			// sits six header heights below that point.
			int upY = y + 2 * Device.getHeight() / 7 - Device.getStrip(85).getFrameHeight();
			int downY = y + 2 * Device.getHeight() / 7 + 6 * Device.getStrip(85).getFrameHeight();
			int width = Device.getWidth();
			Font2 font1 = Device.getFont(25);
			Strings.getInstance();
			// Arrows and labels share this x: the width minus the width of string 56, plus 5.
			int arrowX = width - font1.stringWidth(Strings.get(56)) + 5;
			// Nothing is drawn unless phase is 1 and the menu reports ready. The up arrow goes one
			// font height above its label and the down arrow one font height below.
			if (select.phase == 1 && select.menu.isReady()) {
				upArrow.drawCurrent(g, arrowX, upY + 3 - Device.getFont(25).getHeight(), Graphics.LEFT | Graphics.TOP);
				downArrow.drawCurrent(g, arrowX, downY + 3 + Device.getFont(25).getHeight(), Graphics.LEFT | Graphics.TOP);
				font1 = Device.getFont(25);
				Strings.getInstance();
				font1.drawString(g, Strings.get(56), arrowX, upY, Graphics.LEFT | Graphics.TOP);
				font1 = Device.getFont(25);
				Strings.getInstance();
				font1.drawString(g, Strings.get(56), arrowX, downY, Graphics.LEFT | Graphics.TOP);
				return;
			}
			return;
		}
	case 6:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			ImageStrip corner = Device.getStrip(80);
			ImageStrip spacer = Device.getStrip(75);
			ImageStrip unlimitedStrip = Device.getStrip(87);
			ImageStrip multibuyStrip = Device.getStrip(89);
			ImageStrip instabuyStrip = Device.getStrip(88);
			ImageStrip cursor = Device.getStrip(77);
			Strings.getInstance();
			// Sets the MainCanvas left label to string 31 on every render of this kind.
			MainCanvas.setLeftLabel(Strings.get(31));
			int left = x;
			// The box top sits under the strip 81 and 84 frames, plus five and a half strip 82
			// frame heights.
			int top = y + Device.getStrip(81).getFrameHeight() + Device.getStrip(84).getFrameHeight()
				+ 6 * Device.getStrip(82).getFrameHeight() - Device.getStrip(82).getFrameHeight() / 2;
			int boxX = left;
			int boxY = top + 2;
			// The box width is two spacer widths plus three cursor widths plus 2. Its height is
			// fixed at 98.
			int boxWidth = 2 * spacer.getFrameWidth() + 3 * cursor.getFrameWidth() + 2;
			int edgeX = left + boxWidth;
			int edgeY = boxY + corner.getFrameHeight() - 1;
			int edgeWidth = corner.getFrameWidth();
			// The black edge strip right of the box spans the 98-pixel height minus both corner
			// heights. It sits between the two corner frames.
			int edgeHeight = 98 - 2 * corner.getFrameHeight() + 1;
			int topCornerX = left + boxWidth;
			int topCornerY = boxY + corner.getFrameHeight();
			int bottomCornerX = left + boxWidth;
			int bottomCornerY = topCornerY + 98 - corner.getFrameHeight();
			int iconX = left + 16;
			int iconStep = multibuyStrip.getFrameWidth();
			int row0Y = boxY + 4;
			// Rows are 12 + 2 + one icon height apart. Each row's label is drawn at its row y and
			// its icons 12 below.
			int row1Y = row0Y + 12 + 2 + multibuyStrip.getFrameHeight();
			int row2Y = row1Y + 12 + 2 + multibuyStrip.getFrameHeight();
			g.setColor(0);
			g.fillRect(boxX, boxY, boxWidth, 98);
			g.fillRect(edgeX, edgeY, edgeWidth, edgeHeight);
			SongInfo song = select.slots[select.selectedIndex];
			corner.drawFrame(g, bottomCornerX, bottomCornerY, 1, Graphics.BOTTOM);
			corner.drawFrame(g, topCornerX, topCornerY, 0, Graphics.BOTTOM);
			// pbuy is the highest unlocked difficulty of the song and decides which rows appear: row 1
			// needs at least 1, row 2 at least 2.
			int pbuy = ((Integer) select.levelStates.elementAt(select.selectedIndex)).intValue();
			// In screen mode 5, row 0 loses both its label and its icons.
			if (((MainCanvas) select.navigator).screenMode != 5) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(52), iconX, row0Y, Graphics.LEFT | Graphics.TOP);
			}
			if (pbuy >= 1) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(53), iconX, row1Y, Graphics.LEFT | Graphics.TOP);
			}
			if (pbuy >= 2) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(54), iconX, row2Y, Graphics.LEFT | Graphics.TOP);
			}
			// Keeps the first icon column, because iconX moves right while row 0 is drawn. Rows 1
			// and 2 restart from it.
			int listGridColPos = iconX;
			if (((MainCanvas) select.navigator).screenMode != 5) {
				// Draws counts[0] icons with frame 0, then frame 1 icons until 10 are shown in
				// total. With counts 3 that is three frame 0 icons and seven frame 1 icons. A
				// count above 10 draws only frame 0 icons.
				for (int n = 1; n <= song.counts[0]; n++) {
					unlimitedStrip.drawFrame(g, iconX, row0Y + 12, 0, Graphics.LEFT | Graphics.TOP);
					iconX += iconStep;
				}
				for (int n = 10; n > song.counts[0]; n--) {
					unlimitedStrip.drawFrame(g, iconX, row0Y + 12, 1, Graphics.LEFT | Graphics.TOP);
					iconX += iconStep;
				}
			}
			int multibuyX = listGridColPos;
			if (pbuy >= 1) {
				for (int n = 1; n <= song.counts[1]; n++) {
					multibuyStrip.drawFrame(g, multibuyX, row1Y + 12, 0, Graphics.LEFT | Graphics.TOP);
					multibuyX += iconStep;
				}
				for (int n = 10; n > song.counts[1]; n--) {
					multibuyStrip.drawFrame(g, multibuyX, row1Y + 12, 1, Graphics.LEFT | Graphics.TOP);
					multibuyX += iconStep;
				}
			}
			int instabuyX = listGridColPos;
			if (pbuy >= 2) {
				for (int n = 1; n <= song.counts[2]; n++) {
					instabuyStrip.drawFrame(g, instabuyX, row2Y + 12, 0, Graphics.LEFT | Graphics.TOP);
					instabuyX += iconStep;
				}
				for (int n = 10; n > song.counts[2]; n--) {
					instabuyStrip.drawFrame(g, instabuyX, row2Y + 12, 1, Graphics.LEFT | Graphics.TOP);
					instabuyX += iconStep;
				}
			}
			// The cursor goes on the row given by selectedValue; values other than 0 and 1 use row
			// 2. In phase 0, a yellow rectangle of the cursor's size is filled behind it first.
			if (select.selectedValue == 0) {
				if (select.phase == 0) {
					g.setColor(255, 255, 0);
					g.fillRect(left + 2, row0Y, cursor.getFrameWidth(), cursor.getFrameHeight());
				}
				// Row 0 always gets the cursor, even in screen mode 5, where its label and icons
				// are hidden.
				cursor.drawCurrent(g, left + 2, row0Y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			if (select.selectedValue == 1) {
				if (select.phase == 0) {
					g.setColor(255, 255, 0);
					g.fillRect(left + 2, row1Y, cursor.getFrameWidth(), cursor.getFrameHeight());
				}
				// Rows 1 and 2 show the cursor only when that difficulty is unlocked.
				if (pbuy >= select.selectedValue) {
					cursor.drawCurrent(g, left + 2, row1Y, Graphics.LEFT | Graphics.TOP);
					return;
				}
				return;
			}
			if (select.phase == 0) {
				g.setColor(255, 255, 0);
				g.fillRect(left + 2, row2Y, cursor.getFrameWidth(), cursor.getFrameHeight());
			}
			if (pbuy >= select.selectedValue) {
				cursor.drawCurrent(g, left + 2, row2Y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			return;
		}
	case 7:
		{
			// Kind 7 draws three rows of four strip 67 images, each step one frame width plus 4.
			// The first row starts a quarter of the height below y.
			int startX = x + Device.getStrip(82).getFrameWidth() + 2;
			int rowY = y + Device.getHeight() / 4;
			int step = Device.getStrip(67).getFrameWidth() + 4;
			ImageStrip strip = Device.getStrip(67);
			for (int n = 0; n < 4; n++) {
				strip.drawCurrent(g, startX + n * step, rowY, 0);
			}
			// The second row sits three and a quarter strip 86 frame heights below the first.
			rowY += 3 * Device.getStrip(86).getFrameHeight() + Device.getStrip(86).getFrameHeight() / 4;
			for (int n = 0; n < 4; n++) {
				strip.drawCurrent(g, startX + n * step, rowY, 0);
			}
			rowY += Device.getStrip(67).getFrameHeight() + 6;
			// The third row sits one image height plus 6 lower and is shifted right by half a
			// frame width.
			int shiftedX = startX + Device.getStrip(67).getFrameWidth() / 2;
			for (int n = 0; n < 4; n++) {
				strip.drawCurrent(g, shiftedX + n * step, rowY, 0);
			}
			return;
		}
	case 8:
		{
			ImageStrip strip = Device.getStrip(67);
			for (int n = 0; n < 3; n++) {
				// Centers three images at steps of five quarters of a frame width. With frame
				// width 16 they land at x, x + 20 and x + 40.
				strip.drawCurrent(g, x + n * (strip.getFrameWidth() * 5 / 4), y, Graphics.HCENTER | Graphics.VCENTER);
			}
			return;
		}
	case 9:
		{
			// shift the message box by the item offset, render it, then restore it
			PowerupScreen powerupScreen = (PowerupScreen) screen;
			int savedX = powerupScreen.messageBox.bounds.x;
			int savedY = powerupScreen.messageBox.bounds.y;
			powerupScreen.messageBox.bounds.x += x;
			powerupScreen.messageBox.bounds.y += y;
			powerupScreen.messageBox.paint(g);
			// The bounds live on the message box, so without this restore each render would add
			// the offset again and the box would drift.
			powerupScreen.messageBox.bounds.x = savedX;
			powerupScreen.messageBox.bounds.y = savedY;
			return;
		}
	case 10:
		{
			ImageStrip strip = Device.getStrip(67);
			for (int n = 0; n < 2; n++) {
				// Same spacing as kind 8, but two images anchored left and top instead of
				// centered.
				strip.drawCurrent(g, x + n * (strip.getFrameWidth() * 5 / 4), y, Graphics.LEFT | Graphics.TOP);
			}
			return;
		}
	case 11:
		{
			// Kinds 11 to 17 share one layout, with only the color and string index changing:
			// strings 67 to 73, in case order. A box 2 pixels wider than the font 22 text and 4
			// pixels taller than the font is filled, then the text is drawn inset by 1 and 2.
			g.setColor(14770044);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(67)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(67), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 12:
		{
			g.setColor(13535803);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(68)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(68), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 13:
		{
			g.setColor(630757);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(69)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(69), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 14:
		{
			g.setColor(9440764);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(70)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(70), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 15:
		{
			g.setColor(16724746);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(71)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(71), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 16:
		{
			g.setColor(4834329);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(72)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(72), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 17:
		{
			g.setColor(859644);
			f = Device.getFont(22);
			Strings.getInstance();
			g.fillRect(x, y, f.stringWidth(Strings.get(73)) + 2, Device.getFont(22).getHeight() + 4);
			f = Device.getFont(22);
			Strings.getInstance();
			f.drawString(g, Strings.get(73), x + 1, y + 2, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 19:
		{
			TextScreen menuScreen = (TextScreen) screen;
			// Like kind 9, the text view is shifted by the item offset only while it paints, and
			// restored at the end of the case.
			int savedX = menuScreen.textView.bounds.x;
			int savedY = menuScreen.textView.bounds.y;
			menuScreen.textView.bounds.x += x;
			menuScreen.textView.bounds.y += y;
			menuScreen.textView.paint(g);
			if (menuScreen.hasOptionsNav) {
				// page label centered below the box, with arrows on both sides
				ImageStrip arrow = Device.getStrip(77);
				// The page label goes one arrow height plus 1 below the shifted view's lower edge.
				// Because the bounds are not yet restored, it follows the offset too.
				int pageY = menuScreen.textView.bounds.y + menuScreen.textView.bounds.height + arrow.getFrameHeight() + 1;
				int centerX = Device.getWidth() / 2;
				Font2 pageFont = Device.getFont(18);
				Strings.getInstance();
				// The page number shown is selectedIndex plus one, after string 46 and a space.
				pageFont.drawString(g, Strings.get(46) + " " + (menuScreen.selectedIndex + 1), centerX, pageY, Graphics.TOP | Graphics.HCENTER);
				Strings.getInstance();
				int textWidth = pageFont.stringWidth(Strings.get(46) + " " + (menuScreen.selectedIndex + 1));
				// The label is centered, but each arrow is placed a full text width plus 1 from
				// the center. The right arrow is right-anchored there, and the left one is drawn
				// via drawFrameRegion at the mirrored x.
				arrow.drawCurrent(g, centerX + (textWidth + 1), pageY, Graphics.TOP | Graphics.RIGHT);
				arrow.drawFrameRegion(g, centerX - (textWidth + 1), pageY, 0, Graphics.LEFT | Graphics.TOP);
			}
			menuScreen.textView.bounds.x = savedX;
			menuScreen.textView.bounds.y = savedY;
			return;
		}
	case 20:
		// Fixed text, centered horizontally on x with font 21.
		Device.getFont(21).drawString(g, "LEADERBOARD", x, y, Graphics.TOP | Graphics.HCENTER);
		return;
	case 21:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			ImageStrip header = Device.getStrip(85);
			ImageStrip footer = Device.getStrip(86);
			ImageStrip arrow = Device.getStrip(72);
			Device.getFont(25).bold = true;
			int startx = x + Device.getWidth() - Device.getStrip(85).getFrameWidth();
			// Same layout as kind 4 with three differences. top is 16 below y, and on small
			// devices it is the absolute 2, ignoring y. There is no demo-mode font switch. The
			// fill uses MainCanvas.fillRectColor with black.
			int top = y + 16;
			if (Device.isSmall()) {
				top = 2;
			}
			int bottom = top + Device.getStrip(85).getFrameHeight() + 30;
			int nameY = top + Device.getStrip(85).getFrameHeight() - 2;
			int descriptionY = nameY + Device.getFont(25).getHeight() + 2;
			int fillY = nameY + 2;
			int fillHeight = bottom - top - Device.getStrip(85).getFrameHeight();
			int arrowX = x + Device.getWidth() - arrow.getFrameWidth();
			int arrowY = fillY + fillHeight + footer.getFrameHeight() - 3 * arrow.getFrameHeight() / 2;
			int valueX = arrowX - Device.getFont(27).stringWidth("555") - 2;
			int valueY = arrowY;
			header.drawFrame(g, startx, top, 0, Graphics.LEFT | Graphics.TOP);
			MainCanvas.fillRectColor(g, startx, fillY, header.getFrameWidth(), fillHeight, MainCanvas.rgb(0, 0, 0));
			footer.drawFrame(g, startx, bottom, 0, Graphics.LEFT | Graphics.TOP);
			arrow.drawCurrent(g, arrowX, arrowY, 0);
			SongInfo song = select.slots[select.selectedIndex];
			int textX = startx + Device.getStrip(77).getFrameWidth();
			if (select.random) {
				Device.getFont(25).drawString(g, "RANDOM", textX, (nameY + descriptionY) / 2, Graphics.LEFT | Graphics.TOP);
			} else {
				Device.getFont(25).drawString(g, song.name, textX, nameY, 0);
				Device.getFont(25).drawString(g, song.description, textX, descriptionY, 0);
			}
			Font2 font = Device.getFont(27);
			int value;
			if (select.flashState == 0) {
				value = song.low;
			} else if (select.flashState == 2) {
				value = song.high;
			} else {
				// interpolate between the limits while the selection is moving
				short from;
				short to;
				short base;
				if (select.flashState == 1) {
					from = song.low;
					to = song.high;
					base = song.low;
				} else {
					from = song.high;
					to = song.low;
					base = song.high;
				}
				// Same interpolation as kind 4: base plus (to minus from) times the elapsed
				// milliseconds, divided by 400.
				value = base + (to - from) * (int) (Device.currentTime() - select.flashTimer) / 400;
			}
			font.drawString(g, "" + value, valueX, valueY, Graphics.LEFT | Graphics.TOP);
			return;
		}
	case 22:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			ImageStrip upArrow = Device.getStrip(78);
			ImageStrip downArrow = Device.getStrip(79);
			// upY is 22 below y, or 10 below it on small devices. downY is two header heights
			// further down.
			int upY = y + 16 + 6;
			if (Device.isSmall()) {
				upY -= 12;
			}
			int downY = upY + 2 * Device.getStrip(85).getFrameHeight();
			int rightX = Device.getWidth() - Device.getStrip(85).getFrameWidth();
			// The arrows sit just left of where kind 21 places its right-aligned header.
			int arrowX = rightX - upArrow.getFrameWidth();
			if (select.phase == 1 && select.menu.isReady()) {
				upArrow.drawCurrent(g, arrowX, upY + 3, Graphics.LEFT | Graphics.TOP);
				downArrow.drawCurrent(g, arrowX, downY + 3, Graphics.LEFT | Graphics.TOP);
				return;
			}
			return;
		}
	case 23:
		{
			SongSelectScreen select = (SongSelectScreen) screen;
			SongInfo song = select.slots[select.selectedIndex];
			ImageStrip corner = Device.getStrip(80);
			ImageStrip spacer = Device.getStrip(75);
			ImageStrip unlimitedStrip = Device.getStrip(87);
			ImageStrip multibuyStrip = Device.getStrip(89);
			ImageStrip instabuyStrip = Device.getStrip(88);
			ImageStrip cursor = Device.getStrip(77);
			Strings.getInstance();
			MainCanvas.setLeftLabel(Strings.get(31));
			// Unlike kind 6, the box width adds one corner height. left then right-aligns the box
			// against the screen edge.
			int boxWidth = 2 * spacer.getFrameWidth() + 3 * cursor.getFrameWidth() + 2 + corner.getFrameHeight();
			int left = x + Device.getWidth() - boxWidth;
			int top = y + 0;
			// space is the height left after 90 pixels and one strip 83 frame. If nine cursor
			// widths fit in it, the remainder is split to center the box. With height 320, strip
			// 83 height 30 and cursor width 16: space 200, extra 56, so top is y + 118.
			int space = Device.getHeight() - (90 + Device.getStrip(83).getFrameHeight());
			int extra = space - cursor.getFrameWidth() * 9;
			if (extra > 0) {
				top += 90 + extra / 2;
			} else {
				top += 90;
			}
			if (Device.isSmall()) {
				// Small devices use the absolute 68, ignoring y and the centering.
				top = 68;
			}
			int rowGap = 12;
			if (Device.isSmall()) {
				rowGap = 9;
			}
			int boxX = left;
			int boxY = top + 2;
			// Eight row gaps plus 2: 98 pixels with the normal gap of 12, and 74 with the small
			// gap of 9.
			int boxHeight = 8 * rowGap + 2;
			int edgeY = boxY + corner.getFrameHeight() - 1;
			int edgeHeight = boxHeight - 2 * corner.getFrameHeight() + 1;
			int topCornerY = boxY + corner.getFrameHeight();
			int bottomCornerY = topCornerY + boxHeight - corner.getFrameHeight();
			int iconX = left + 16;
			int iconStep = multibuyStrip.getFrameWidth();
			int row0Y = boxY + 4;
			int row1Y = row0Y + rowGap + 2 + multibuyStrip.getFrameHeight();
			int row2Y = row1Y + rowGap + 2 + multibuyStrip.getFrameHeight();
			// The black fill is a fixed 300 pixels wide from the box's left edge.
			MainCanvas.fillRectColor(g, boxX, boxY, 300, boxHeight, MainCanvas.rgb(0, 0, 0));
			// Corners are anchored right and bottom at left, so they and the edge fill below sit
			// outside the box's left side.
			corner.drawFrameRegion(g, left, bottomCornerY, 1, Graphics.RIGHT | Graphics.BOTTOM);
			corner.drawFrameRegion(g, left, topCornerY, 0, Graphics.RIGHT | Graphics.BOTTOM);
			MainCanvas.fillRectColor(g, left - corner.getFrameWidth(), edgeY, corner.getFrameWidth(), edgeHeight, MainCanvas.rgb(0, 0, 0));
			int pbuy = ((Integer) select.levelStates.elementAt(select.selectedIndex)).intValue();
			if (((MainCanvas) select.navigator).screenMode != 5) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(52), iconX, row0Y, Graphics.LEFT | Graphics.TOP);
			}
			if (pbuy >= 1) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(53), iconX, row1Y, Graphics.LEFT | Graphics.TOP);
			}
			if (pbuy >= 2) {
				Font2 font = Device.getFont(22);
				Strings.getInstance();
				font.drawString(g, Strings.get(54), iconX, row2Y, Graphics.LEFT | Graphics.TOP);
			}
			int listGridColPos = iconX;
			if (((MainCanvas) select.navigator).screenMode != 5) {
				for (int n = 1; n <= song.counts[0]; n++) {
					unlimitedStrip.drawFrame(g, iconX, row0Y + rowGap, 0, Graphics.LEFT | Graphics.TOP);
					iconX += iconStep;
				}
				for (int n = 10; n > song.counts[0]; n--) {
					unlimitedStrip.drawFrame(g, iconX, row0Y + rowGap, 1, Graphics.LEFT | Graphics.TOP);
					iconX += iconStep;
				}
			}
			int multibuyX = listGridColPos;
			if (pbuy >= 1) {
				for (int n = 1; n <= song.counts[1]; n++) {
					multibuyStrip.drawFrame(g, multibuyX, row1Y + rowGap, 0, Graphics.LEFT | Graphics.TOP);
					multibuyX += iconStep;
				}
				for (int n = 10; n > song.counts[1]; n--) {
					multibuyStrip.drawFrame(g, multibuyX, row1Y + rowGap, 1, Graphics.LEFT | Graphics.TOP);
					multibuyX += iconStep;
				}
			}
			int instabuyX = listGridColPos;
			if (pbuy >= 2) {
				for (int n = 1; n <= song.counts[2]; n++) {
					instabuyStrip.drawFrame(g, instabuyX, row2Y + rowGap, 0, Graphics.LEFT | Graphics.TOP);
					instabuyX += iconStep;
				}
				for (int n = 10; n > song.counts[2]; n--) {
					instabuyStrip.drawFrame(g, instabuyX, row2Y + rowGap, 1, Graphics.LEFT | Graphics.TOP);
					instabuyX += iconStep;
				}
			}
			if (((MainCanvas) select.navigator).screenMode == 5
				&& ((Integer) select.levelStates.elementAt(select.selectedIndex)).intValue() < 1) {
				// In screen mode 5 with no purchase for the selection no cursor is drawn.
				return;
			}
			if (select.selectedValue == 0) {
				if (select.phase == 0) {
					MainCanvas.fillRectColor(g, left + 2, row0Y, cursor.getFrameWidth(), cursor.getFrameHeight(), MainCanvas.rgb(255, 255, 0));
				}
				cursor.drawCurrent(g, left + 2, row0Y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			// Unlike kind 6, rows 1 and 2 get the cursor without checking pbuy.
			if (select.selectedValue == 1) {
				if (select.phase == 0) {
					MainCanvas.fillRectColor(g, left + 2, row1Y, cursor.getFrameWidth(), cursor.getFrameHeight(), MainCanvas.rgb(255, 255, 0));
				}
				cursor.drawCurrent(g, left + 2, row1Y, Graphics.LEFT | Graphics.TOP);
				return;
			}
			// Every selectedValue other than 0 and 1 puts the cursor on row 2.
			if (select.phase == 0) {
				MainCanvas.fillRectColor(g, left + 2, row2Y, cursor.getFrameWidth(), cursor.getFrameHeight(), MainCanvas.rgb(255, 255, 0));
			}
			cursor.drawCurrent(g, left + 2, row2Y, Graphics.LEFT | Graphics.TOP);
			return;
		}
	default:
		break;
	}
	// Reached for kinds with no case.
	System.out.println("unknown AnimatedMultipleMenuItem: " + kind);
    }

}
