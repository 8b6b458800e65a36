/*
 * Ignores the event details: it runs the script VM if it was built with one, otherwise it passes
 * its instruction, through StringUtil.nonNull, to the target screen's executeInstruction.
 */
package unnamed;

public final class ActionHandler implements EventListener {
	private BaseScreen screen;
	private String instruction;
	private ScriptVm script;

	public ActionHandler(BaseScreen targetScreen, String instruction) {
		this.screen = targetScreen;
		this.instruction = instruction;
	}

	public ActionHandler(ScriptVm scriptVm) {
		this.script = scriptVm;
	}

	public final void handleEvent(Event evt, Object dispatchState) {
		if (this.script != null) {
			this.script.run();
		} else if (this.screen != null) {
			this.screen.executeInstruction(StringUtil.nonNull(this.instruction));
		}
	}
}
