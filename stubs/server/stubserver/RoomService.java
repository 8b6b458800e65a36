/*
 * Part of the stand-in chat server (see ChatServer): the chat room service (CRSI, app.jad
 * "CRSI: 1F"). There is one room on this server, whose members are the users logged in now;
 * 11 asks for the member list of a room (byte 0, short n, n x (address, nick, byte 1), short 0:
 * no per-member actions, so the client opens a member's details page). Room messages (12) go to
 * the other members as 17.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.IoUtil;
import unnamed.Packet;

final class RoomService implements ChatServer.Service {

    static final int ID = 0x1F;

    private final Friends friends;

    RoomService(Friends friends) {
        this.friends = friends;
    }

    private List<Friends.Account> members() {
        List<Friends.Account> m = new ArrayList<Friends.Account>();
        for (String u : new String[] {"alice", "bob", "carol"}) {
            Friends.Account a = friends.account(u);
            if (a != null && friends.online(u)) {
                m.add(a);
            }
        }
        return m;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        DataInputStream in = new DataInputStream(p.stream);
        int type = in.read();
        in.read();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(type);
        o.write(0);
        if (type == 11) {
            int room = in.readInt();
            List<Friends.Account> m = members();
            o.write(0);
            o.writeShort(m.size());
            for (Friends.Account a : m) {
                IoUtil.writeBytes(o, a.user.getBytes("UTF-8"));
                IoUtil.writeBytes(o, a.name.getBytes("UTF-8"));
                o.write(1);
            }
            o.writeShort(0);
            from.send(Friends.packet(p.key, ID, b.toByteArray()));
            friends.server.event("room-members " + room + " " + m.size());
        } else if (type == 12) {
            int room = in.readInt();
            byte[] nick = IoUtil.readBytes(in);
            int kind = in.read();
            in.read();
            byte[] data = IoUtil.readLongBytes(in);
            o.writeInt(room);
            IoUtil.writeBytes(o, nick);
            IoUtil.writeBytes(o, nick);
            o.write(kind);
            o.write(0);
            IoUtil.writeLongBytes(o, data);
            for (Friends.Account a : members()) {
                if (!a.user.equals(from.user())) {
                    friends.link(a.user).send(Friends.packet("", ID, b.toByteArray()));
                }
            }
        } else {
            friends.server.event("crsi " + type + " " + from.user());
        }
    }
}
