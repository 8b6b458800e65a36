package unnamed;

/**
 * Runs the handler's task on its own thread.
 */
public final class TaskThread extends Thread {

    private final FileEntry request;
    private final TaskHandler handler;

    public TaskThread(final TaskHandler handler, final FileEntry request) {
        this.handler = handler;
        this.request = request;
    }

    /**
     * Calls runTask with the request on this thread.
     */
    public final void run() {
        handler.runTask(request);
    }
}
