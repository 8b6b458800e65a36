/*
 * Part of the stand-in chat server (see ChatServer): the one-to-one chat service (MCSI, app.jad
 * "MCSI: E"). It pushes each user's roster (102) after login and a friend's changed record (106)
 * when the friend logs in or out, and relays messages (64), notices (65), receipts (66) and data
 * (1) to the friend they name, with the sender's id filled in; a friend who is offline gets them
 * after the next login. 117 asks for one friend's record (answered with 106).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.Packet;

final class RosterService implements ChatServer.Service {

    static final int ID = 0x0E;

    private final Friends friends;

    RosterService(Friends friends) {
        this.friends = friends;
    }

    /** 102: int n, n friend records. */
    static void pushRoster(Friends friends, ClientLink link) throws IOException {
        Friends.Account me = friends.account(link.user());
        if (me == null) {
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(102);
        o.write(0);
        synchronized (friends) {
            o.writeInt(me.friends.size());
            for (String f : me.friends) {
                Friends.Account a = friends.account(f);
                o.write(a == null ? new byte[] {0} : friends.record(a));
            }
        }
        link.send(Friends.packet("", ID, b.toByteArray()));
        friends.server.event("roster " + me.user + " " + me.friends.size());
    }

    /** 106 with the user's record to each logged-in friend of the user. */
    static void pushPresence(Friends friends, String user) throws IOException {
        Friends.Account me = friends.account(user);
        if (me == null) {
            return;
        }
        for (String f : me.friends.toArray(new String[0])) {
            ClientLink l = friends.link(f);
            Friends.Account a = friends.account(f);
            if (l != null && a != null && a.friends.contains(user)) {
                pushRecord(friends, l, 106, me);
            }
        }
        friends.server.event("presence " + user + " " + (friends.online(user) ? 1 : 0));
    }

    static void pushRecord(Friends friends, ClientLink to, int type, Friends.Account a) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        b.write(0);
        b.write(friends.record(a));
        to.send(Friends.packet("", ID, b.toByteArray()));
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        DataInputStream in = new DataInputStream(p.stream);
        int type = in.read();
        in.read();
        Friends.Account me = friends.account(from.user());
        if (me == null) {
            return;
        }
        switch (type) {
            case 64:
            case 65:
            case 66:
            case 1: {
                in.readInt();
                Friends.Account to = friends.account(in.readInt());
                byte[] rest = ClientLink.readAll(in);
                if (to == null) {
                    friends.server.event("unknown-peer " + type + " " + me.user);
                    return;
                }
                // the sender's id, then an int the client skips, then the rest as sent
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(b);
                o.write(type);
                o.write(0);
                o.writeInt(me.id);
                o.writeInt(0);
                o.write(rest);
                friends.deliver(to.user, Friends.packet(p.key, ID, b.toByteArray()));
                friends.server.event("relay " + type + " " + me.user + " " + to.user);
                return;
            }
            case 117: {
                Friends.Account a = friends.account(in.readInt());
                if (a != null) {
                    pushRecord(friends, from, 106, a);
                }
                return;
            }
            default:
                friends.server.event("mcsi " + type + " " + me.user);
        }
    }
}
