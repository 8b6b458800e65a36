package unnamed;

public final class ActionHandler implements EventListener {
	private BaseScreen screen;
	private String payload;
	private ScriptVm action;

	public ActionHandler(BaseScreen targetScreen, String instruction) {
		this.screen = targetScreen;
		this.payload = instruction;
	}

	public ActionHandler(ScriptVm scriptVm) {
		this.action = scriptVm;
	}

	/**
	 * A script takes precedence over a screen instruction. With neither set, the event is ignored.
	 */
	public final void handleEvent(Event evt, Object dispatchState) {
		if (this.action != null) {
			this.action.run();
		} else if (this.screen != null) {
			this.screen.executeInstruction(StringUtil.nonNull(this.payload));
		}
	}
}
