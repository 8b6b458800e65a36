package unnamed;

import java.util.Vector;

/**
 * Registered under a request tag; receives the values of a type 9 (images) reply.
 */
public interface ValueSink {
    public void handleValues(Vector values);
}
