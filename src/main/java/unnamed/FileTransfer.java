/*
 * Connects a script VM to a file service taken from CacheSession.getClient(true). The static
 * factories build a callback carrying the HTTP client, VM and callback id, then register it with
 * the service through onList, onNotify or onRequest. When no service is returned, they do nothing.
 * Results come back through notifyStatus or onFilePicked: both rewind the VM with jumpToEnd, set
 * its pc to the callback id, write the result into register 0 and run it. fetchBytes and
 * submitRequest block: each queues an UploadRequest on the HTTP client and waits on the caller's
 * lock until woken.
 */
package unnamed;

import java.util.Vector;

public final class FileTransfer implements NetworkCallback
{
    private ScriptVm controller;
    private int        callbackId;
    private HttpRequest client;
    private String     url;
    /**
     * Only createWithFlag sets this. When it is false, notifyStatus reports the url and the status
     * code in separate registers instead of as one JSON string.
     */
    private boolean    useJson = false;

    /*
     * Registers a callback for an operation on several paths.
     */
    public static void createBatch(HttpRequest client, ScriptVm controller, int callbackId, 
                                   String[] paths, int operation)
    {
        NetworkCallback2 files = CacheSession.getClient(true);
        if (files != null)
        {
            FileTransfer cb = new FileTransfer();
            cb.client = client;
            cb.controller = controller;
            // The callback id is kept in callbackId and copied into controller.state.pc
            // before every run().
            cb.callbackId = callbackId;
            // url is not set for a batch, so it stays null in what notifyStatus reports.
            files.onList(cb, paths, operation);
        }
    }

    /*
     * Registers a callback for a transfer of a single path.
     */
    public static void create(HttpRequest client, String path, String url, 
                              ScriptVm controller, int callbackId)
    {
        NetworkCallback2 files = CacheSession.getClient(true);
        if (files != null)
        {
            FileTransfer cb = new FileTransfer();
            cb.url = url;
            cb.client = client;
            cb.controller = controller;
            cb.callbackId = callbackId;
            files.onNotify(cb, url, 0, path);
        }
    }

    /*
     * Like create, but can report the status as a JSON object.
     */
    public static void createWithFlag(HttpRequest client, String url, String path, 
                           ScriptVm controller, int callbackId, boolean useJson)
    {
        // Unlike create, this takes url before path in its parameters, and it registers through
        // onRequest rather than onNotify.
        NetworkCallback2 files = CacheSession.getClient(true);
        if (files != null)
        {
            FileTransfer cb = new FileTransfer();
            cb.url = url;
            cb.client = client;
            cb.controller = controller;
            cb.callbackId = callbackId;
            cb.useJson = useJson;
            files.onRequest(cb, path, -1, null);
        }
    }

    /*
     * Requests a range of bytes and blocks until the reply arrives.
     */
    public final byte[] fetchBytes(int offset, int length, Object lock, int[] result)
    {
        Vector bundle = new Vector();
        bundle.addElement(this.url);
        bundle.addElement(new Integer(offset));
        bundle.addElement(new Integer(length));
        UploadRequest request = new UploadRequest(this.url, bundle, lock);
        // wait() needs the monitor of lock, and so does any notify on it. Enqueueing while holding
        // the monitor therefore means a reply cannot be signalled before this thread is waiting.
        synchronized (lock)
        {
            this.client.enqueueRead(request);
            try
            {
                lock.wait();
            }
            catch (Exception e) { }
        }
        // An interrupted or failed wait also falls through to here. result must have at least one
        // slot; it receives totalSize whatever the status, while the data is returned only for
        // status 0.
        result[0] = request.totalSize;
        return request.status == 0 ? request.data : null;
    }

    /**
     * The JSON reports this callback's own url as url, the first argument as path and the second
     * argument as name.
     */
    public final void notifyStatus(String url, String path, byte code)
    {
        this.controller.jumpToEnd();
        this.controller.state.pc = this.callbackId;
        if (this.useJson)
        {
            JsonObject result = new JsonObject();
            result.put("url", this.url);
            result.put("path", url);
            result.put("name", path);
            result.put("status", new Integer(code));
            this.controller.state.strRegs[0] = result.toString();
        }
        else
        {
            this.controller.state.strRegs[0] = this.url;
            this.controller.state.intRegs[0] = code;
        }
        this.controller.run();
    }

    public final byte submitRequest(String endpoint, String command, String username, int offset, 
                         int length, byte[] data, Object lock)
    {
        Vector bundle = new Vector();
        bundle.addElement(endpoint);
        bundle.addElement(command);
        bundle.addElement(username);
        bundle.addElement(new Integer(offset));
        bundle.addElement(new Integer(length));
        bundle.addElement(data);
        UploadRequest request = new UploadRequest(endpoint, bundle, lock);
        // Same blocking pattern as fetchBytes, but queued as a write; the request carries its
        // fields in the order endpoint, command, username, offset, length, data.
        synchronized (lock)
        {
            this.client.enqueueWrite(request);
            try
            {
                lock.wait();
            }
            catch (Exception e) { }
        }
        // The status is narrowed to its low 8 bits.
        return (byte)request.status;
    }

    public final void onSuccess(FileEntry data) {}

    public final boolean isReady()
    {
        return false;
    }

    /**
     * Reports the entry as JSON; lastModified is sent as a decimal string.
     */
    public final void onFilePicked(FileEntry data)
    {
        this.controller.jumpToEnd();
        this.controller.state.pc = this.callbackId;
        JsonObject result = new JsonObject();
        result.put("path", data.getFullPath());
        result.put("name", data.name);
        result.put("size", new Integer(data.size));
        result.put("lastModified", Long.toString(data.timestamp));
        this.controller.state.strRegs[0] = result.toString();
        this.controller.run();
    }
}
