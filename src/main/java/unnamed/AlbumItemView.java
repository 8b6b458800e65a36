package unnamed;

import javax.microedition.lcdui.Image;

public final class AlbumItemView extends ItemBase {
	public AccountInfo album;

	public AlbumItemView(Screen parent, AccountInfo album) {
		super(parent);
		this.album = album;
		super.setColors(Colors.itemForeground, Colors.itemBackground);
	}

	public final Image getIcon() {
		// Albums owned by a ChatSession show no icon.
		if (album.getOwner() instanceof ChatSession) {
			return null;
		}
		return album.getCover() != null ? album.getCover().getImage() : null;
	}

	public final Image getImage() {
		return album.getThumbnail();
	}
	
	public final Image getOverlayImage() {
		return null;
	}

	public final String getSubtitle() {
		return "";
	}
	
	/**
	 * Row 0 is the title and row 1 the description; any other row is empty.
	 */
	public final String getLabel(int row) {
		if (row == 0) {
			return album.getTitle();
		}

		if (row == 1) {
			return album.getDescription();
		}

		return "";
	}

	public final String getHint() {
		return "";
	}
	
	public final int getBackgroundColor() {
		return 0xffffff;
	}

	public final byte getKind() {
		return 1;
	}

	public final boolean isSelectable() {
		return false;
	}
}
