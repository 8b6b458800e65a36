package unnamed;

import java.util.Vector;

/**
 * Friends picked for a new group thread: a create request (type 40) goes to the group service,
 * carrying the new Sample whose pending members are sent once the server has given it an id.
 */
public final class NewEntryPickCallback implements ResultCallback {
    private final MessageSyncManager manager;

    public NewEntryPickCallback(MessageSyncManager manager) {
        this.manager = manager;
    }

    public final void onResult(Vector rows) {
        if (rows.isEmpty()) {
            return;
        }
        Sample entry = new Sample(0L, SessionRecordCodec.tagBase);
        entry.pendingMembers = new Vector();
        for (int i = 0; i < rows.size(); ++i) {
            Object data = ((ItemBase) rows.elementAt(i)).getData();
            entry.pendingMembers.addElement(data);
            entry.members.addElement(data);
        }
        MessageSyncManager.sendRequest((byte) 40, SessionRecordCodec.tagBase, new Vector(), String.valueOf(IoUtil.nextRequestId()), 2, entry);
    }
}
