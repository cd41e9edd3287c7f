import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a picker for selecting items with labels.
 */
public final class OptionMenu implements Drawable {

	/** List of items; the first entry is the title. */
	private Vector items = new Vector(2, 1);
	
	/** Title */
	String title;
	
	/** Current selected item index */
	int selectedIndex = 0;
	
    private Font2		font;

	/** Maximum width of picker */
	private int maxWidth;

	/**
	 * Despite the name, this holds a height: the title height plus the tallest item.
	 */
	private int contentWidth;

	/** Number drawn by paintTitle when showValue is set. */
	public int score;

	/** If true, paintTitle also draws the score right-aligned below the title. */
	public boolean showValue;

	/**
	 * Constructor
	 * @param title			Title
	 * @param defaultValue	Value of the title entry
	 * @param maxWidth		Maximum width.
	 * @param font			Font of the picker.
	 */
	public OptionMenu(String title, int defaultValue, int maxWidth, Font2 font) {
		init(title, defaultValue, maxWidth, font);
	}

	/**
	 * Initializes the item list.
	 */
	private void reset() {
		items = new Vector();
		this.selectedIndex = 0;
	}
	
	/**
	 * Initializes the picker.
	 * @param title			Title
	 * @param default_value	Value of the title entry
	 * @param maxWidth		Maximum width.
	 * @param font			Font of the picker.
	 */
	private void init(String title, int default_value, int maxWidth, Font2 font) {

		reset();

		this.title = title;
		this.maxWidth = maxWidth;
		this.font = font;

		TextPanel titlePanel = new TextPanel(title, this.maxWidth, this.font);
		// Title height only, until items are added.
		this.contentWidth = titlePanel.getContentHeight();

		items.addElement(new Item(titlePanel, default_value));

	}

	/**
	 * Adds an item.
	 * @param label		Label
	 * @param score		Item's value
	 */
	public final void addItem(String label, int score)
    {
		int w = maxWidth;

		TextPanel labelPanel = new TextPanel(label, w, font);

		int titleHeight = ((Item)items.elementAt(0)).panel.getContentHeight();

		contentWidth = Math.max(contentWidth, labelPanel.getContentHeight() + titleHeight);

		// The first item added becomes the selection, so index 0 is never selected once items
		// exist.
		if(items.size() == 1) {
			selectedIndex = 1;
		}
		
		items.addElement(new Item(labelPanel, score));

    }

	/**
	 * Cursor movement
	 * @param keycode	Key code
	 * @return	The value of the item currently being pointed to, or -1 otherwise.
	 */
	public final int handleKey(int keycode) {
		// Keys 2 and 3 move up and down wrapping within 1..size-1; 4 and 12 advance and always
		// return the value, even with no items.
		switch(keycode) {
		case 2:
			if(hasMultipleItems()) {
				selectedIndex--;
				if (selectedIndex < 1) {
					selectedIndex = items.size() - 1;
				}
				return getSelectedValue();
			}
			break;
		case 3:
			// go down
			if(hasMultipleItems()) {
				selectedIndex++;
				if (selectedIndex == items.size()) {
					selectedIndex = 1;
				}
				return getSelectedValue();
			}
			break;

		case 4:
		case 12:
			if(hasMultipleItems()) {
				selectedIndex++;
				if(selectedIndex == items.size()) {
					selectedIndex = 1;
				}
			}
			// With only the title present this returns the title's value.
			return getSelectedValue();
		default:
			break;
		}
		return -1;
	}

	/**
	 * Returns the current selection item's value.
	 */
	public final int getSelectedValue() {
		return ((OptionMenu.Item)items.elementAt(selectedIndex)).value;
	}

	/**
	 * Returns true if there are multiple selectable items.
	 */
	private boolean hasMultipleItems() {
		if(items.size() > 1) {
			return true;
        }

		return false;

    }

	/**
	 * Moves the selection cursor.
	 * @param index		Selection
	 */
	public final void select(int index) {
		// Callers pass a 0-based item index; out-of-range values are ignored.
		index++;
		if(index < 1 || index >= items.size()) {
			return;
        }
		
		selectedIndex = index;
	}

	/**
	 * Draws the title and value.
	 * @param g		Graphics
	 * @param x		X-coordinate
	 * @param y		Y-coordinate
	 * @param a	anchor
	 */
	public final void paintItems
        (
        Graphics g,
        int x,
        int y,
        int a
        )
    {

		Item item = (Item)items.elementAt(0);
		item.panel.drawLines(g, x, y, a);
		int y0 = y + item.panel.getContentHeight();

		item = (Item)items.elementAt(selectedIndex);
		// The selected item is drawn below the title only when items exist.
		if (hasMultipleItems()) {
			item.panel.drawLines(g, x, y0, a);
		}
	} 
	
	/**
	 * Draws the title.
	 * @param g		Graphics
	 * @param x		X-coordinate
	 * @param y		Y-coordinate
	 * @param a		anchor
	 */
	final void paintTitle(Graphics g, int x, int y, int a, Font2 font) {

        if(font == null) {
            return;
        }

        font.drawString(g, title, x, y, a);
        font.drawString(g, title, x, y, a);

        // The score is drawn at the right screen edge, one font line below the title.
        if(showValue) {
            font.drawString(g, ""+score, Device.getWidth(), y + font.getHeight(), Graphics.RIGHT | Graphics.TOP);
        }

	}

	public final int getWidth() {
		return contentWidth;
	}


	private static class Item {
		TextPanel panel;
		int value;

		Item(TextPanel panel, int value)
        {
			this.panel = panel;
			this.value = value;
        }
    }

	
}
