import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A list box component. It can be used in "scrolling" or "sliding" mode. */
public final class ScrollList implements Drawable {
	/** x,y position on screen */
	int x; 					
	int y; 					
	/** width and height of the box */
	int width; 				
	int height;
	/** fonts used for the item titles */
	Font2 titleFont = null; 	
	Font2 selectedFont = null;
	/** the image drawn beside the selected item */
	ImageStrip arrowImage = null;
	/** the frame if any for the list box */
	Frame frame = null;
	/** normal background color */
	int bgColor = 0;
	/** border color */
	int borderColor = 0;
	/** index of the active element */
	int index = 0;
	/** the items maintained by the box */
	Vector items = new Vector(2, 1);
	
	public boolean scrolling;
	public boolean pending;
	public int offset;
	public int slide;
	public int steps;
	public int state;

	private void clearState() {
		arrowImage = null;
		frame = null;
		titleFont = null;
		bgColor = 0;
		borderColor = 0;
		index = 0;
	}

	/** Sets the title font and the bounds of the list. */
	private void applyBounds(Rect bounds, Font2 titleFont) {
		this.titleFont = titleFont;
		x = bounds.x;
		y = bounds.y;
		width = bounds.width;
		height = bounds.height;
	}
	
	private void setup(Rect bounds, Font2 titleFont, Font2 selectedFont) {
		clearState();
		this.titleFont = titleFont;
		this.selectedFont = selectedFont;
		x = bounds.x;
		y = bounds.y;
		width = bounds.width;
		height = bounds.height;
		scrolling = false;
		steps = 8;
		offset = 0;
		pending = false;
	}

	/** Switches the list to scrolling mode. */
	public final void lock() {
		scrolling = true;
		state = 0;  // idle
	}

	/** 
	 * Creates a menu box.
	 * @param bounds the area within the screen coordinates to draw
	 * @param bgFocus the border and selection colour
	 * @param bgUnfocus the background colour
	 * @param titleFont	the title font
	 * @param selectedFont title font used by the items around the current one
	 * @param arrowImageIndex image strip drawn beside the selected item, or -1 for none
	 */
	public ScrollList(Rect bounds, int bgFocus, int bgUnfocus, Font2 titleFont, Font2 selectedFont, int arrowImageIndex) {
		setup(bounds, titleFont, selectedFont);
		if (arrowImageIndex != -1) {
			this.arrowImage = Device.getStrip(arrowImageIndex);
		}
		bgColor = bgUnfocus;
		borderColor = bgFocus;
	}

	/** 
	 * Creates a menu box for use with a frame.
	 * @param bounds the size of the menu to be drawn.
	 * @param frame the frame being used with this menu
	 */
	public ScrollList(Rect bounds, Frame frame) {
		applyBounds(bounds, frame.getFont());
		selectedFont = frame.getFont();
		steps = 8;
		arrowImage = frame.getFrameImage();
		this.frame = frame;
	}
	
	/** Move the menu to a new position */
	public final void setPosition(int xPos, int yPos) {
		this.x = xPos;
		this.y = yPos;
	}

	/** add a menu item */
	public final void addItem(OptionMenu item)
	{
		items.addElement(item);

		/* if the height of the item is greater than the space we've allowed for it, increase the space available */
		if (height < item.getWidth()) {
			y -= (item.getWidth() - height);
			height = item.getWidth();
		}
	}

	/** add a menu item by title and image set to use */
	public final void addText(String title, int imageSet) {
		addItem(new OptionMenu(title, imageSet, visibleHeight(), titleFont));
	}

	/** get the currently selected item */
	public final OptionMenu current() {
		return (OptionMenu) items.elementAt(index);
	}

	/** key press */
	public final int handleKey(int keyCode) {
		/* is menu scrolling? */
		if (state != 0 && scrolling == true) {
			return -1;
		}
		/* is there any point in scroll key press? */
		if (items.size() == 1 && scrolling) {
			return -1;
		}
		/* vertical scrolling keys processed be the menu itself */
		switch (keyCode) {
		case 0:
			/* scrolling? */
			if (scrolling) {
				/* yes: start scrolling */
				state = 1;
				pending = true;
				offset = 0;
				return -1;
			} else {
				/* previous item */
				--index;
				/* first item? */
				if (index < 0) {
					/* yes: wrap around to last */
					index = items.size() - 1;
				}
				// Items whose selected value is -2 are skipped by moving on in the same direction.
				if (((OptionMenu) items.elementAt(index)).getSelectedValue() == -2) {
					return handleKey(0);
				}
				return -1;
			}
		case 1:
			/* scrolling? */
			if (scrolling) {
				/* yes: start scrolling the other way */
				state = 2;
				pending = true;
				// Scrolling back starts a full step (1.5 x the first item's width) away and
				// animates towards 0.
				offset = -((((OptionMenu) items.elementAt(0)).getWidth() * 3 / 2));
			} else {
				/* next item */
				++index;
				if (index == items.size()) {
					index = 0;
				}
				if (((OptionMenu) items.elementAt(index)).getSelectedValue() == -2) {
					return handleKey(1);
				}
				return -1;
			}
			return -1;
		/* the active item will handle the key events */
		case 2:
		case 3:
		case 4:
		case 11:
		case 12:
		case 13:
			break;
		default:
			return -1;
		}
		OptionMenu item = (OptionMenu) items.elementAt(index);
		/* translate key codes for the item */
		int key = keyCode;
		// Key codes 11, 13 and 12 are remapped to 2, 3 and 4 before the item sees them.
		if (key == 11) {
			key = 2;
		}
		if (key == 13) {
			key = 3;
		}
		if (key == 12) {
			key = 4;
		}
		/* the active item handles the remaining keys */
		return (item).handleKey(key);
	}

	/** key release */
	public final int handleKeyUp(int keyCode) {
		/* up-down scrolling keys processed be the menu itself */
		switch (keyCode) {
		case 0:
			/* still scrolling? */
			if (scrolling && state == 1) {
				/* no: user let go. don't scroll another item */
				pending = false;
			}
			break;
		case 1:
			/* still scrolling? */
			if (scrolling && state == 2) {
				/* no: user let go. don't scroll another item */
				pending = false;
			}
			break;
		default:
			return -1;
		}
		return -1;
	}

	/* menu animation */
	public final void animate() {
		/* is menu scrolling? */
		if (state == 0) {
			/* no: we're done animating */
			return;
		}
		/* width of a scroll step */
		int scrollWidth = ((OptionMenu) items.elementAt(0)).getWidth() * 3 / 2;
		/* scrolling up? */
		if (state == 1) {
			/* yes: incremental scrolling step */
			if (Math.abs(scrollWidth + offset) < (scrollWidth / steps)) {
				/* scrolled a single item: prepare for the next item */
				++index;
				/* wrap to the beginning if the last item has been selected */
				if (index == items.size()) {
					index = 0;
				}
				/* still scrolling? */
				if (!pending) {
					/* no: we've finished the scrolling procedure */
					state = 0;
				}
				offset = 0;
				slide = 0;
			} else {
				offset -= (scrollWidth / steps);
				slide += (((arrowImage == null ? 0 : arrowImage.getFrameWidth()) * 3 / 2) / steps);
			}
		} else if (state == 2) { // scrolling down?
			/* yes: incremental scrolling step */
			if (Math.abs(offset) < (scrollWidth / steps)) {
				/* scrolled a single item: prepare for the next item */
				--index;
				/* if the first item has been selected, wrap the list to display the last item */
				if (index < 0) {
					index = items.size() - 1;
				}
				/* still scrolling? */
				if (!pending) {
					state = 0;
					offset = 0;
				} else {
					offset = -((((OptionMenu) items.elementAt(0)).getWidth() * 3 / 2));
				}
				slide = 0;
			} else {
				offset += (scrollWidth / steps);
				slide += (((arrowImage == null ? 0 : arrowImage.getFrameWidth()) * 3 / 2) / steps);
			}
		}
	}

	/** paint the menu */
	public final void paint(Graphics g, int anchor) {
		int i, j;
		/* let's save clipping area and draw the whole region */
		int clipXMax = g.getClipX();
		int clipYMax = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int prevColor = g.getColor();
		/* height of the selected element */
		int indexHeight = 0;
		/* top of the selected element */
		int indexStart = 0;
		/* overall height we need to draw */
		int allHeight = 0;
		/* is there room above the selected item? */
		boolean arrowUp = false;
		/* is there room below the selected item? */
		boolean arrowDown = false;
		/* our current y in the list */
		int y = 0;
		/* x location for drawing */
		int drawX;
		/* find where elements start */
		for (i = 0; i < items.size(); ++i) {
			y = ((OptionMenu) items.elementAt(i)).getWidth();
			/* deal with cases where the arrow box is bigger than the height required to display the element */
			if (arrowImage != null && y < arrowImage.getFrameHeight()) {
				y = arrowImage.getFrameHeight();
			}
			/* is this the selected item? */
			if (i == index) {
				/* yes: this is the height of the selected item */
				indexStart = allHeight;
				indexHeight = y;
			}
			/* add this height to the overall height */
			allHeight += y;
		}
		/* where do we start drawing. 0 is top of list box, positive is above top of list box, negative is below. */
		y = 0;
		/* if we are not at the top of the list */
		if ((indexStart + indexHeight / 2) >= height / 2 && allHeight >= height) {
			/* if we are so far down that we have less than a complete viewable area below us, pad the bottom */
			if ((indexStart + indexHeight / 2) > (allHeight - height / 2)) {
				y = allHeight - height;
				/* is there more to scroll up? */
				if (allHeight > height) {
					arrowUp = true;
				}
			} else {
				/* anchor this item at the middle of the display */
				y = indexStart - (height / 2 - indexHeight / 2);
				/* is there more to scroll up? */
				if (allHeight > height) {
					arrowUp = true;
					arrowDown = true;
				}
			}
		} else if (allHeight >= height) {
			arrowDown = true;
		}
		/* draw the list box background */
		if (frame != null) {
			frame.drawFrame(g, x, this.y, width, height);
			/* add arrows if there is more to scroll */
			if (arrowUp || arrowDown) {
				frame.drawArrows(g, x, this.y, width, height, arrowUp, arrowDown);
			}
		} else {
			/* this is not a transparent fill? */
			if (bgColor != 0xFF00FF) {
				g.setColor(bgColor);
				g.fillRect(x, this.y, width, height);
			}
			/* outline menu box? */
			if (borderColor != 0xFF00FF) {
				g.setColor(borderColor);
				g.drawRect(x - 1, this.y - 1, width + 1, height + 1);
			}
			Device.getStrip(78);
			Device.getStrip(79);
		}
		drawX = x;
		/* set clipping for the options to draw in */
		g.setClip(x, this.y, width, height);
		/* we now need to draw each item */
		y = -y;
		for (i = 0; i < items.size(); ++i) {
			/* get the item to draw */
			OptionMenu item = (OptionMenu) items.elementAt(i);
			/* get the height of the item */
			int itemHeight = item.getWidth();
			int hOffset = 0;
			// Rows shorter than the arrow are padded to its height, and the item is centred within
			// the row.
			if (arrowImage != null && itemHeight < arrowImage.getFrameHeight()) {
				hOffset = (arrowImage.getFrameHeight() - itemHeight) / 2;
				itemHeight = arrowImage.getFrameHeight();
			}
			/* is this height visible on the screen? */
			if (itemHeight + y >= 0 && y <= height) {
				if (i == index) {
					/* highlight the selected item with the frame if there is one */
					if (frame != null) {
						frame.drawHighlight(g, x, this.y + y, width, itemHeight);
					} else { /* draw the background manually */
						g.setColor(borderColor);
						g.fillRect(x, this.y + y, width, itemHeight);
					}
				}
				/* centre the item vertically within its row */
				int useH = this.y + y + hOffset;
				item.paintItems(g, drawX, (useH), anchor);
				/* add this items height to the y tracking item */
				y += (itemHeight);
			} else {
				/* this item is outside the visible area of the list, skip it */
				y += (itemHeight);
			}
		}
		/* restore old clipping region */
		g.setClip(clipXMax, clipYMax, clipWidth, clipHeight);
		g.setColor(prevColor);
	}

	/** paint the menu */
	final void paintItems(Graphics g, int anchor) {
		int i;

		int clipXMax = g.getClipX();
		int clipYMax = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int prevColor = g.getColor();
		int maxIndex;
		int menuLen, sw;
		int scrollWidth;
		OptionMenu menuItem = null;

		g.setClip(x, y, width, height);
		/* no menu items? nothing to draw here */
		if (items.size() == 0) {
			g.setClip(clipXMax, clipYMax, clipWidth, clipHeight);
			return;
		}

		// During a slide, the item being moved to is treated as the active one.
		int activeMenuItemIndex = index;
		if (state==1){
			activeMenuItemIndex++;
		}
		if (state==2){
			activeMenuItemIndex--;
		}
		if (activeMenuItemIndex < 0){
			activeMenuItemIndex = items.size() - 1;
		}
		if (activeMenuItemIndex >= items.size()) {
			activeMenuItemIndex = 0;
		}

		maxIndex = ((OptionMenu)items.elementAt(0)).getWidth();
		for (i = 1; i < items.size(); ++i) {
			menuItem = (OptionMenu) items.elementAt(i);
			if (menuItem.getWidth() > maxIndex) {
				maxIndex = menuItem.getWidth();
			}
		}

		scrollWidth = maxIndex*3/2;

		OptionMenu[] drawOrder;
		drawOrder = new OptionMenu[items.size()];
		// Rotates the list so drawOrder[0] is the active item. Both branches give the same
		// element.
		for(i = 0; i < items.size();i++) {
			if((activeMenuItemIndex + i)%items.size() != 0){
				drawOrder[i]=(OptionMenu)items.elementAt((activeMenuItemIndex + i)%items.size());
			} else {
				drawOrder[i]=(OptionMenu)items.elementAt(0);
			}
		}

		// Taking up above and below space up to center of list box.
		menuLen = drawOrder.length -1;
		// Items shown on each side: height 120 with scrollWidth 30 gives 120/30/2+1 = 3, limited
		// to the number of other items.
		int halfMenu = height/ scrollWidth/2+1;
		if (halfMenu > menuLen) {
			halfMenu= menuLen;
		}

		int initImageSize = arrowImage == null ? 0 : arrowImage.getFrameWidth();
		initImageSize = initImageSize *3/2;

		int baseX = x;
		int baseY = y + (height/2) - (scrollWidth/2) ;  
		int xOffset = initImageSize;
		int yOffset = 0;

		if (state==1){
			yOffset = yOffset + offset + scrollWidth;
			xOffset= slide;
		}
		if (state==2){
			yOffset = yOffset + offset;
			xOffset= slide;
		}

		if (arrowImage != null) {
			arrowImage.drawFrame(g, baseX, baseY + (titleFont.getHeight()/2), state, Graphics.VCENTER | Graphics.LEFT);
		}
		drawOrder[0].paintTitle(g, baseX + xOffset, baseY + yOffset, anchor, (state == 0) ? titleFont : selectedFont);

		// Entries are set to null once drawn, so with few items the wrap-around does not draw the
		// same item twice.
		drawOrder[0]= null;
		for (i = 1; i < halfMenu+1; ++i) {
			sw = drawOrder.length - i;
			if (drawOrder[sw] != null) {
				int xDiff = 0;
				// The item next to the centre slides in from the arrow position as slide grows.
				if ((state == 1) && (i == 1)) {
					xDiff = initImageSize - slide;
				}
				if ((baseY + yOffset - (scrollWidth * i)) > y) {
					drawOrder[sw].paintTitle(g, baseX + xDiff, baseY + yOffset - (scrollWidth * i), anchor, selectedFont);
				}
				drawOrder[sw] = null;
			}
			if (drawOrder[i] != null) {
				int xDiff = 0;
				if ((state == 2) && (i == 1)) {
					xDiff = initImageSize - slide;
				}
				if ((baseY + yOffset + (scrollWidth * i)) > y) {
					drawOrder[i].paintTitle(g, baseX + xDiff, baseY + yOffset + (scrollWidth * i), anchor, selectedFont);
				}
				drawOrder[i] = null;
			}

		}
		g.setClip(clipXMax, clipYMax, clipWidth, clipHeight);
		g.setColor(prevColor);
	}

	private int visibleHeight() {
		int width = this.width;
		if (arrowImage != null) {
			width -= arrowImage.getFrameWidth();
		}
		return width;
	}

}
