package unnamed;

/**
 * history.back: goes back the given number of pages (at least one) from the script's page, off
 * the script thread. With reload set, the page shown afterwards is reloaded.
 */
public final class HistoryBackTask extends Thread {
    private final ScriptVm vm;
    private final int steps;
    private final BaseScreen screen;
    private final boolean reload;

    public HistoryBackTask(ScriptVm vm, int steps, BaseScreen screen, boolean reload) {
        this.vm = vm;
        this.steps = steps;
        this.screen = screen;
        this.reload = reload;
    }

    public final void run() {
        // The page is being left, so its script stops waiting.
        this.vm.stop();
        int count = this.steps < 1 ? 1 : this.steps;
        BaseScreen current = this.screen;
        for (int i = 0; i < count && BaseScreen.navigator.canGoBack(current); ++i) {
            current.dismiss();
            current = BaseScreen.navigator.lastScreen;
        }
        HistoryCloseAllTask.reloadCurrent(this.reload);
    }
}
