package unnamed;

/**
 * Receives the text of a page request's reply.
 */
public interface ResultHandler2 {
    void onResponse(String response);
}
