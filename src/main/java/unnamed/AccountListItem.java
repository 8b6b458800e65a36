/*
 * Supplies list-row content for two shared rows held by Dispatcher, the add-account row and the
 * local user's own row, and returns empty or null content for any other instance. Each getter
 * compares this against those two references. For the own row it reads its data from the current
 * AppState account. compareWith orders rows by a fixed rank, so the add row sorts first, then the
 * own row, then all others.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class AccountListItem extends AccountEntry {
	public AccountListItem() {
		super(new AccountInfo());
	}

	public AccountListItem(AccountInfo info) {
		super(info);
	}

	public final Image getIcon() {
		if (this == Dispatcher.addAccountItem) {
			return Theme.addAccountIcon;
		}
		if (this == Dispatcher.ownAccountItem) {
			return AppState.getInstance().account.getIcon();
		}
		return null;
	}

	public final Image getImage() {
		if (this == Dispatcher.addAccountItem) {
			return Theme.image(Theme.addAccountId);
		}
		if (this == Dispatcher.ownAccountItem) {
			return AppState.getInstance().account.getImage();
		}
		return null;
	}

	public final Image getCachedIcon() {
		if (this == Dispatcher.ownAccountItem) {
			return AppState.getInstance().account.getCachedIcon();
		}
		return null;
	}

	/**
	 * Index 0 is the title line and index 1 the subtitle; any other index gives an empty string.
	 */
	public final String getLabel(int index) {
		String text = "";
		if (this == Dispatcher.addAccountItem) {
			if (index == 0) {
				text = LocalizedText.get("Add Account");
			} else if (index == 1) {
				text = LocalizedText.get("Add a new chat account");
			}
		} else if (this == Dispatcher.ownAccountItem) {
			if (index == 0) {
				text = AppState.getInstance().account.getDisplayName();
			} else if (index == 1) {
				text = getStatusText();
			}
		}
		return text;
	}

	public final int getSortOrder() {
		if (this == Dispatcher.addAccountItem) {
			return 2;
		}
		if (this == Dispatcher.ownAccountItem) {
			return 3;
		}
		return 1000;
	}

	/**
	 * Ranks are subtracted, so add (2) against own (3) gives -1 and the add row comes first.
	 */
	public final int compareWith(Orderable obj) {
		if (!(obj instanceof AccountListItem)) {
			return -1;
		}
		return getSortOrder() - ((AccountListItem) obj).getSortOrder();
	}

	public final String getStatusText() {
		if (this == Dispatcher.ownAccountItem) {
			return AccountInfo.describeStatus(AppState.getInstance().account.getByte((byte) 1), true);
		}
		return super.getStatusText();
	}
}
