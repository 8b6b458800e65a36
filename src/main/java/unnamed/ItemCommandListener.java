/*
 * Handles two commands for an image item's screen. Load reads the named store into the screen.
 * Back, while holding the screen's lock, first selects the action item just before this item, if
 * there is one, and then selects the item itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ItemCommandListener implements CommandListener
{
	private final Screen screen;
	private final ImageItem item;
	private final String storeName;

	public ItemCommandListener(Screen screen, String storeName, ImageItem item)
	{
		this.screen = screen;
		this.storeName = storeName;
		this.item = item;
	}

	public final void commandAction(Command c, Displayable d)
	{
		if (c == Screen.getLoadCommand())
		{
			byte[] data = PersistentStore.readStore(storeName);

			IoUtil.loadInto(data, screen);
		}
		else if (c == Screen.getBackCommand())
		{ // select the preceding action item first, then this item
			synchronized(Screen.lockOf(screen))
			{
				int i;
				Vector v = Screen.itemsOf(screen);
				
				// The index is looked up in the items list but used on the widgets list. It must
				// be at least 1 and below the order list's size.
				if ((i = v.indexOf(item)) >= 1 && i < Screen.orderOf(screen).size())
				{
					Object o = Screen.widgetsOf(screen).elementAt(i - 1);
					
					if (o instanceof ActionItem)
						screen.selectWidget((Widget) o);
				}
				
				screen.selectWidget(item);
			}
		}
	}
}
