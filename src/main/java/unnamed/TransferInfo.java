/*
 * Mutable holder of a transfer's kind, MIME type, path, title, description, payload and sender.
 * kind defaults to 1, and the copy constructor keeps those defaults when given null; the copied
 * payload is the same object reference.
 */
package unnamed;

public final class TransferInfo {
    public byte kind;
    public String mimeType;
    public String path;
    public String title;
    public String description;
    public Object payload;
    public String sender;

    public TransferInfo() {
        this.kind = 1;
    }

    public TransferInfo(TransferInfo other) {
        this.kind = 1;
        if (other != null) {
            this.title = other.title;
            this.sender = other.sender;
            this.kind = other.kind;
            this.path = other.path;
            this.mimeType = other.mimeType;
            this.description = other.description;
            this.payload = other.payload;
        }

    }
}
