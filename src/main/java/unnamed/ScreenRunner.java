package unnamed;

/**
 * Restarts a ScriptVm at a given index with the received value.
 */
public final class ScreenRunner implements ActionListener {

    private ScriptVm screen;
    private int index;

    public ScreenRunner(final ScriptVm screen, final int index) {
        this.screen = screen;
        this.index = index;
    }

    /**
     * param2 is not used.
     */
    public final void onValue(final int param1, final ValueAnimator param2) {
        // Reset the ScriptVm, set its entry index and first value, then run it
        screen.jumpToEnd();
        screen.state.pc = index;
        // The action's int argument becomes the first value the VM starts with.
        screen.state.intRegs[0] = param1;

        screen.run();
    }
}
