package unnamed;

public final class ParticipantsScreen extends BaseScreen {
	public ParticipantsScreen() {
		setTitle(LocalizedText.get("Participants"));
	}

	/**
	 * The selected (fired or tapped) row's data must be a ChatSession: its homepage opens. The
	 * selection is always reported as handled.
	 */
	public final boolean onCommand(Widget source) {
		FriendList.getInstance();
		FriendList.openProfile((ChatSession) source.getData());
		return true;
	}
}
