package unnamed;

/**
 * Base of HttpRequest: the load state shown in the status bar and whether it may run.
 */
public class Request {
    public int loadState;
    public boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
