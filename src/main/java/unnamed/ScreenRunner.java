package unnamed;

/**
 * Restarts a ScriptVm at a given index with the received value.
 */
public final class ScreenRunner implements ActionListener {

    private ScriptVm vm;
    private int index;

    public ScreenRunner(final ScriptVm vm, final int index) {
        this.vm = vm;
        this.index = index;
    }

    /**
     * animator is not used.
     */
    public final void onValue(final int value, final ValueAnimator animator) {
        // Reset the ScriptVm, set its entry index and first value, then run it
        vm.jumpToEnd();
        vm.state.pc = index;
        // The action's int argument becomes the first value the VM starts with.
        vm.state.intRegs[0] = value;

        vm.run();
    }
}
