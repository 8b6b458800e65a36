package unnamed;

import java.util.Vector;

/**
 * Friends picked to join an existing group thread: they are sent to the server as new members
 * (type 42: thread id, then the sessions).
 */
public final class EntryPickCallback implements ResultCallback {
    private final MessageSyncManager manager;
    private final Sample entry;

    public EntryPickCallback(MessageSyncManager manager, Sample entry) {
        this.manager = manager;
        this.entry = entry;
    }

    public final void onResult(Vector rows) {
        if (rows.isEmpty() || this.entry.id == 0L) {
            return;
        }
        Vector args = new Vector();
        args.addElement(new Long(this.entry.id));
        for (int i = 0; i < rows.size(); ++i) {
            args.addElement(((ItemBase) rows.elementAt(i)).getData());
        }
        MessageSyncManager.sendRequest((byte) 42, this.entry.peerId, args, null, 0, null);
    }
}
