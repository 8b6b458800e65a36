package unnamed;

/**
 * Receives a loaded document: the caller's data, the parsed screen (null if parsing failed) and
 * the raw bytes (null when nothing was received).
 */
public interface DataHandler {
    void handleData(Object user, DocumentScreen parsed, byte[] raw);
}
