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
	private final Client client;
	private final MenuCommand shareAlbumCommand;
	private final MenuCommand deleteAlbumCommand;
	private final MenuCommand backCommand;
	private final AccountInfo album;
	private final MenuCommand menuHelpGenericCommand;

	public MenuCommandListener(Client client,
			MenuCommand shareAlbumCommand,
			AccountInfo album,
			MenuCommand backCommand,
			MenuCommand deleteAlbumCommand,
			MenuCommand menuHelpGenericCommand) {
		this.client = client;
		this.shareAlbumCommand = shareAlbumCommand;
		this.album = album;
		this.backCommand = backCommand;
		this.deleteAlbumCommand = deleteAlbumCommand;
		this.menuHelpGenericCommand = menuHelpGenericCommand;
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.shareAlbumCommand) {
			// Item 0 is deselected before the cover and item 0 are posted as event 29.
			album.setSelected((byte)0, false);
			Vector items = new Vector();
			items.addElement(album.getCover());
			items.addElement(album.getItem((byte)0));
			Dispatcher.getInstance().post((byte)29, items, null, 2, null);
		} else if (command == this.backCommand) {
			client.selectAlbum(album, false);
		} else if (command == deleteAlbumCommand) {
			// Delete does the same as back first, then posts the same pair as event 30.
			client.selectAlbum(album, false);
			Vector items = new Vector();
			items.addElement(album.getCover());
			items.addElement(album.getItem((byte)0));
			Dispatcher.getInstance().post((byte)30, items, null, 2, null);
		}
	}
}
