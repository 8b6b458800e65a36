package unnamed;

/**
 * Runs the handler's secondary task on its own thread.
 */
public final class SecondaryTaskThread extends Thread {

    private final FileEntry request;
    private final TaskHandler handler;

    public SecondaryTaskThread(final TaskHandler handler, final FileEntry request) {
        this.handler = handler;
        this.request = request;
    }

    /**
     * Calls runSecondaryTask with the request on this thread.
     */
    public final void run() {
        handler.runSecondaryTask(request);
    }
}
