package unnamed;

import java.util.Vector;

/**
 * A blocking file read (type 14) or write (type 12) through the page connection. The caller
 * waits on lock; the reply fills status (0 = ok), totalSize and data and then notifies lock.
 */
public final class UploadRequest {
    public String url;
    public Vector fields;
    public Object lock;
    public byte[] data;
    public int status = -1;
    public int totalSize;

    public UploadRequest(String url, Vector fields, Object lock) {
        this.url = url;
        this.fields = fields;
        this.lock = lock;
    }

    /**
     * Wakes the waiting caller.
     */
    public final void finish() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
