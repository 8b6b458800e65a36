/*
 * Represents a chat-room entry in the peer list. It keeps an address in string slot 0, a nickname
 * in string slot 1 and a byte in byte slot 0, read from a stream or set by the address/nick
 * constructor. The label shows the nickname, or else the stripped address, and sorting compares
 * labels. readItems replaces the room's menu commands from a stream and appends a shared Cancel
 * command when any were read.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

public final class ChatRoomPeer extends ListElement {
	/**
	 * Shared empty placeholder. readItems compares items against it by identity, so it must never
	 * be filled.
	 */
	private static final Vector emptyList = new Vector();
	public Vector items = emptyList;
	
	private static final MenuCommand cancelItem =
			new MenuCommand(0, "Cancel", Command.SCREEN, 1000, null);
	
	public final byte getKind() {
		return 2;
	}
	
	public final byte getDisplayMode() {
		return 1;
	}
	
	public ChatRoomPeer(InputStream in) {
		this(in, PeerListScreen.getInstance());
	}

	private ChatRoomPeer(InputStream in, ListScreen screen) {
		super(screen);
		readFields(in);
	}
	
	public ChatRoomPeer(String address, String nick){
		super(PeerListScreen.getInstance());
		setString((byte) 0, address);
		setString((byte) 1, nick);
		setByte((byte) 0, (byte) 1);
	}
	
	public final String getLabel() {
		return StringUtil.isEmpty(getString((byte) 1)) ? getDefaultLabel() 
				: getString((byte) 1);
	}

	private String getDefaultLabel() {
		// Strips the settings domain from the address, then the localized address suffix.
		return StringUtil.strip(StringUtil.strip(getString((byte) 0), MainMidlet.settings.domain), LocalizedText.addressSuffix);
	}

	public final void readItems(InputStream in) throws IOException {
		// A private Vector is made before the first fill so the shared empty list stays empty.
		if (items == emptyList) {
			items = new Vector();
		} else {
			items.removeAllElements();
		}
		
		// One byte gives the item count. At end of stream read returns -1, so the loop adds
		// nothing.
		int size = in.read();
		
		for (int i = 0; i < size; i++) {
			String label = StringUtil.decode(IoUtil.readBytes(in));
			String action = StringUtil.nonNull(IoUtil.readString(in));
			items.addElement(new MenuCommand(0, label, Command.SCREEN, i, action).withText(label));
		}
		
		if (items.isEmpty()) {
			items = emptyList;
		} else {
			items.addElement(cancelItem);
		}
	}
	
	private void readFields(InputStream in) {
		try {
			setString((byte) 0, StringUtil
					.decode(IoUtil.readBytes(in)));
			setString((byte) 1, StringUtil
					.decode(IoUtil.readBytes(in)));
			setByte((byte) 0, (byte) in.read());
		} catch (Exception e) {
			MainMidlet.log("ChatRoomPeer.fromBytes: " + e);
		}
	}
	
	public final int compareWith(Orderable other) {
		// Every compared element must be a ChatRoomPeer, or the cast throws ClassCastException.
		ChatRoomPeer peer = (ChatRoomPeer) other;
		return StringUtil.compare(getLabel(), peer.getLabel());
	}
	
	public final Image getIcon() {
		return Theme.blankImage;
	}
	
	public final String getLabel(int itemIndex) {
		String value;
		
		// Only column 0 has text; any other index gives an empty string.
		switch (itemIndex) {
		case 0:
			value = getLabel();
			break;
		default:
			value = "";
		}
		
		return value;
	}
	
	public final byte getCategory() {
		return 1;
	}
	
	public final boolean matches(ListElement node) {
		if (!(node instanceof ChatRoomPeer)) {
			return false;
		}
		
		ChatRoomPeer other = (ChatRoomPeer) node;
		// Two entries are the same room when their addresses (slot 0) match; nicknames play no
		// part.
		return StringUtil.matches(other.getString((byte) 0), 
				getString((byte) 0), true);
	}
	
	public final boolean onSelect(SelectionContext context) {
		return super.onSelect(context, true);
	}
}
