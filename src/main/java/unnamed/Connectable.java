package unnamed;

/**
 * A server connection that sends service requests and keeps the object each request waits with.
 */
public interface Connectable {
    void sendRequest(String packetId, int packetType, int flags, Streamable handler, Object payload);

    Object takePendingObject(String name);

    void putPendingObject(String name, Object val);
}
