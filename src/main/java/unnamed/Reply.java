package unnamed;

/**
 * A type 11 request (view.sendRequest, friend queries) and where its reply text goes: a script
 * VM at callbackPc (-1: the VM waiting on this object), or a ResultHandler2.
 */
public final class Reply {
    public String id;
    public String url;
    public String data;
    public ScriptVm callback;
    public int callbackPc = -1;
    public ResultHandler2 handler;

    public Reply(String id, String url, String data, ScriptVm callback, int callbackPc) {
        this.id = id;
        this.url = url;
        this.data = data;
        this.callback = callback;
        this.callbackPc = callbackPc;
    }

    public Reply(String id, String url, String data, ResultHandler2 handler) {
        this.id = id;
        this.url = url;
        this.data = data;
        this.handler = handler;
    }

    public final void deliver(String result) {
        if (handler != null) {
            handler.onResponse(result);
        } else if (callback != null) {
            callback.replyRequest(this, result);
        } else {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
