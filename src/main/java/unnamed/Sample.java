package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * A group chat thread on the GCSI service. id is the thread id given by the server (0 until the
 * create reply), peerId the service id the thread's requests go to. members are the other
 * participants (ChatSessions); pendingMembers the ones still to be added after creation. Two
 * Samples are equal when their ids are.
 */
public final class Sample extends ChatSession {
    public long id;
    public int peerId;
    public boolean failed;
    public Vector members = new Vector();
    public Vector pendingMembers;

    public Sample(long id, int peerId) {
        this.id = id;
        this.peerId = peerId;
    }

    /**
     * Reads what writeTo wrote: long id, int peerId.
     */
    public Sample(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        this.id = in.readLong();
        this.peerId = in.readInt();
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeLong(this.id);
        out.writeInt(this.peerId);
        out.flush();
    }

    public boolean equals(Object other) {
        return other instanceof Sample && ((Sample) other).id == this.id;
    }

    public int hashCode() {
        return (int) (this.id ^ (this.id >>> 32));
    }

    /**
     * The group's name is its members' names, comma separated.
     */
    public String getDisplayName() {
        StringBuffer sb = new StringBuffer();
        synchronized (this.members) {
            for (int i = 0; i < this.members.size(); ++i) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(((ChatSession) this.members.elementAt(i)).getDisplayName());
            }
        }
        return sb.length() == 0 ? Strings.lookup("Group chat") : sb.toString();
    }

    /**
     * The chat view, created (not shown) for the group's row when the chat is not open yet.
     */
    public Cell getCell() {
        AccountInfo row;
        if (this.getChatView() == null && (row = Client.getInstance().find(this)) != null) {
            new Cell(row);
        }
        return this.getChatView();
    }

    /**
     * Called when the sync manager takes the thread in: the group joins the friend list as a
     * temporary session (no friend: not counted, kept by roster updates).
     */
    public void onAdded() {
        this.state.apply((byte) 3, true);
        FriendList.getInstance().addSession(this);
    }

    /**
     * Called on the create reply: a created thread is taken into the sync manager.
     */
    public void notifyCreated() {
        if (!this.failed) {
            MessageSyncManager.addEntryTo(MessageSyncManager.getInstance(), this);
        }
    }

    /**
     * Replaces the member list with the ChatSessions the server sent.
     */
    public void update(Vector list) {
        synchronized (this.members) {
            this.members.removeAllElements();
            for (int i = 0; i < list.size(); ++i) {
                this.members.addElement(list.elementAt(i));
            }
        }
    }

    /**
     * Leaving the group also takes it off the friend list.
     */
    public void dispose() {
        super.dispose();
        FriendList.getInstance().detachSession(this);
    }

    /**
     * Lists the members; selecting one opens its homepage (a row is selectable by its URL).
     */
    public void showDetails() {
        ParticipantsScreen screen = new ParticipantsScreen();
        synchronized (this.members) {
            for (int i = 0; i < this.members.size(); ++i) {
                ChatSession member = (ChatSession) this.members.elementAt(i);
                ItemBase row = new ItemBase(screen, member.getDisplayName(), "", "", 1, 0, null);
                row.setData(member);
                row.setUrl("mochat:ViewFriendHomepage?userId=" + member.getId());
                screen.addItem(row);
            }
        }
        screen.show();
    }
}
