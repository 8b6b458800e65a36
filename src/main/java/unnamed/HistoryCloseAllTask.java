package unnamed;

/**
 * history.closeAll: leaves every page and returns home, off the script thread. With reload set,
 * the home page is reloaded.
 */
public final class HistoryCloseAllTask extends Thread {
    private final ScriptVm vm;
    private final boolean reload;

    public HistoryCloseAllTask(ScriptVm vm, boolean reload) {
        this.vm = vm;
        this.reload = reload;
    }

    public final void run() {
        this.vm.stop();
        HomeUrlHandler.showHome();
        reloadCurrent(this.reload);
    }

    /**
     * Forces a reload of the page now shown, if it is a server page.
     */
    static void reloadCurrent(boolean reload) {
        BaseScreen current;
        if (reload && (current = ScreenManager.getCurrent()) instanceof DocumentScreen) {
            ((DocumentScreen)current).requestLoad(true, false);
        }
    }
}
