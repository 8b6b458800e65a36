/*
 * Part of the stand-in chat server (see ChatServer): the group chat service (GCSI, app.jad
 * "GCSI: 7C"). 40 creates a group with its creator in it, 41 lists the user's groups, 42 adds
 * members (new members get 48, the others 45 with the new member list), 43 asks for the members,
 * 44 leaves the group (the others get 45). Messages (46) go to every other member, kept for
 * members who are offline; their receipts (47) go back to the member who sent the message.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;

final class GroupService implements ChatServer.Service {

    static final int ID = 0x7C;
    /** The limits sent with the list (41): groups a user may have, members a group may have. */
    static final int MAX_GROUPS = 10;
    static final int MAX_MEMBERS = 10;

    private final Friends friends;
    private final Map<Long, List<String>> groups = new LinkedHashMap<Long, List<String>>();
    /** The sender of each message key, for its receipts. */
    private final Map<String, String> senders = new HashMap<String, String>();
    private long nextId = 5001;

    GroupService(Friends friends) {
        this.friends = friends;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        DataInputStream in = new DataInputStream(p.stream);
        int type = in.read();
        in.read();
        String me = from.user();
        Friends.Account mine = friends.account(me);
        if (mine == null) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(type);
        o.write(0);
        switch (type) {
            case 40: {
                long id;
                synchronized (this) {
                    id = nextId++;
                    List<String> m = new ArrayList<String>();
                    m.add(me);
                    groups.put(id, m);
                }
                o.write(0);
                IoUtil.writeBlock(o, new byte[0]);
                o.writeInt(0);
                o.writeLong(id);
                o.writeInt(ID);
                from.send(Friends.packet(p.key, ID, b.toByteArray()));
                friends.server.event("group-created " + me + " " + id);
                return;
            }
            case 41: {
                List<Long> mine2 = new ArrayList<Long>();
                synchronized (this) {
                    for (Map.Entry<Long, List<String>> g : groups.entrySet()) {
                        if (g.getValue().contains(me)) {
                            mine2.add(g.getKey());
                        }
                    }
                }
                IoUtil.writeCount(o, MAX_GROUPS);
                IoUtil.writeCount(o, MAX_MEMBERS);
                IoUtil.writeCount(o, mine2.size());
                for (Long id : mine2) {
                    o.writeLong(id);
                    o.writeInt(ID);
                }
                from.send(Friends.packet(p.key, ID, b.toByteArray()));
                return;
            }
            case 42: {
                long id = in.readLong();
                List<String> m = members(id);
                if (m == null || !m.contains(me)) {
                    return;
                }
                List<String> added = new ArrayList<String>();
                int n = IoUtil.readCount(in);
                for (int i = 0; i < n; i++) {
                    Friends.Account a = friends.account((int) in.readLong());
                    synchronized (this) {
                        if (a != null && !m.contains(a.user)) {
                            m.add(a.user);
                            added.add(a.user);
                        }
                    }
                }
                for (String u : copy(m)) {
                    sendMembers(u, added.contains(u) ? 48 : 45, id, "");
                }
                friends.server.event("group-members " + id + " " + copy(m));
                return;
            }
            case 43: {
                long id = in.readLong();
                List<String> m = members(id);
                if (m != null && m.contains(me)) {
                    sendMembers(me, 43, id, p.key);
                }
                return;
            }
            case 44: {
                long id = in.readLong();
                List<String> m = members(id);
                if (m == null) {
                    return;
                }
                synchronized (this) {
                    m.remove(me);
                }
                for (String u : copy(m)) {
                    sendMembers(u, 45, id, "");
                }
                friends.server.event("group-left " + me + " " + id);
                return;
            }
            case 46:
            case 47: {
                in.readInt();
                long id = in.readLong();
                byte[] key = IoUtil.readChunk(in);
                byte[] rest = ClientLink.readAll(in);
                List<String> m = members(id);
                if (m == null || !m.contains(me)) {
                    return;
                }
                String k = new String(key, "UTF-8");
                o.writeInt(mine.id);
                o.writeLong(id);
                IoUtil.writeBlock(o, key);
                o.write(rest);
                if (type == 46) {
                    synchronized (this) {
                        senders.put(k, me);
                    }
                    for (String u : copy(m)) {
                        if (!u.equals(me)) {
                            friends.deliver(u, Friends.packet("", ID, b.toByteArray()));
                        }
                    }
                    friends.server.event("group-message " + me + " " + id + " " + k);
                } else {
                    String to;
                    synchronized (this) {
                        to = senders.get(k);
                    }
                    if (to != null) {
                        friends.deliver(to, Friends.packet("", ID, b.toByteArray()));
                        friends.server.event("group-receipt " + me + " " + to + " " + k);
                    }
                }
                return;
            }
            default:
                friends.server.event("gcsi " + type + " " + me);
        }
    }

    private synchronized List<String> members(long id) {
        return groups.get(id);
    }

    private synchronized List<String> copy(List<String> m) {
        return new ArrayList<String>(m);
    }

    /** 43/45/48: int 0, the group id, the records of the other members. */
    private void sendMembers(String to, int type, long id, String key) throws IOException {
        List<String> m = copy(members(id));
        m.remove(to);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(type);
        o.write(0);
        o.writeInt(0);
        o.writeLong(id);
        IoUtil.writeCount(o, m.size());
        for (String u : m) {
            o.write(friends.record(friends.account(u)));
        }
        friends.deliver(to, Friends.packet(key, ID, b.toByteArray()));
    }
}
