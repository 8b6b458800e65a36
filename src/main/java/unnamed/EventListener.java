package unnamed;

/**
 * Handles a token posted to an Event queue; called on the queue's own thread.
 */
public interface EventListener {
    void handleEvent(Event event, Object token);
}
