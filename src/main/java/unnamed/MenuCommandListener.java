package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Matches commands by identity against the instances passed to the constructor; any other command
 * is ignored.
 */
public final class MenuCommandListener implements CommandListener {
	private final Client timers;
	private final MenuCommand shareAlbumCommand;
	private final MenuCommand deleteAlbumCommand;
	private final MenuCommand backCommand1;
	private final AccountInfo albumSelected;
	private final MenuCommand menuHelpGenericCommand;

	public MenuCommandListener(Client timers,
			MenuCommand shareAlbumCommand,
			AccountInfo albumSelected,
			MenuCommand backCommand,
			MenuCommand deleteAlbumCommand,
			MenuCommand menuHelpGenericCommand) {
		this.timers = timers;
		this.shareAlbumCommand = shareAlbumCommand;
		this.albumSelected = albumSelected;
		this.backCommand1 = backCommand;
		this.deleteAlbumCommand = deleteAlbumCommand;
		this.menuHelpGenericCommand = menuHelpGenericCommand;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.shareAlbumCommand) {
			// Item 0 is deselected before the cover and item 0 are posted as event 29.
			albumSelected.setSelected((byte)0, false);
			Vector items = new Vector();
			items.addElement(albumSelected.getCover());
			items.addElement(albumSelected.getItem((byte)0));
			Dispatcher.getInstance().post((byte)29, items, null, 2, null);
		} else if (command == this.backCommand1) {
			timers.selectAlbum(albumSelected, false);
		} else if (command == deleteAlbumCommand) {
			// Delete does the same as back first, then posts the same pair as event 30.
			timers.selectAlbum(albumSelected, false);
			Vector items = new Vector();
			items.addElement(albumSelected.getCover());
			items.addElement(albumSelected.getItem((byte)0));
			Dispatcher.getInstance().post((byte)30, items, null, 2, null);
		}
	}
}
