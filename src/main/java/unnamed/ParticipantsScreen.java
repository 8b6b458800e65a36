package unnamed;

public final class ParticipantsScreen extends BaseScreen {
	public ParticipantsScreen() {
		setTitle(LocalizedText.get("Participants"));
	}

	/**
	 * The clicked widget's data must be a ChatSession. The click is always reported as handled.
	 */
	public final boolean onClick(Widget source) {
		FriendList.getInstance();
		FriendList.openProfile((ChatSession) source.getData());
		return true;
	}
}
