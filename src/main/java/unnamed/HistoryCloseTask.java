package unnamed;

/**
 * history.close: closes the script's page and its history, off the script thread. With reload
 * set, the page shown afterwards is reloaded.
 */
public final class HistoryCloseTask extends Thread {
    private final ScriptVm vm;
    private final BaseScreen screen;
    private final boolean reload;

    public HistoryCloseTask(ScriptVm vm, BaseScreen screen, boolean reload) {
        this.vm = vm;
        this.screen = screen;
        this.reload = reload;
    }

    public final void run() {
        this.vm.stop();
        ((DocumentScreen)this.screen).controller.close(false);
        HistoryCloseAllTask.reloadCurrent(this.reload);
    }
}
