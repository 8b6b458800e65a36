/*
 * Part of the stand-in chat server (see ChatServer): stands in for the server's file-transfer
 * relay behind service FTSI (0x59), which passes a file between two logged-in users in chunks.
 * It reads the client's requests (TypedRecordCodec.writeTo) and sends what the client's
 * TypedRecordCodec.readFrom reads:
 *   1 offer    -> 51 to the receiver (sender id, transfer id, name, sender name, size, icon);
 *   2 answer   -> 52 to the sender (receiver id, transfer id, peer id = transfer id, code, "");
 *                 a refusal ends the transfer;
 *   3 push     -> held until the receiver pulls that offset; acknowledged (3, code 1) once pulled
 *                 in full; a push for an unknown transfer gets code 3 (server error);
 *   4 pull     -> answered (4, state 1, offset, size, bytes) from the held push; a pull for an
 *                 unknown transfer gets state 5; the first pull of a transfer that was cut off
 *                 (or offered again and not answered) sends 53 (resume at that offset) to the
 *                 sender.
 * When either user's link ends, each accepted, unfinished transfer of the user is cut off and the
 * other side gets 55 (transfer id); when both users are logged in again, the receiver gets 54
 * (sender id, transfer id, name, sender name, size). Events: "file-offer S R NAME SIZE",
 * "file-answer R NAME CODE", "file-push NAME OFFSET LEN", "file-pull NAME OFFSET LEN",
 * "file-resume NAME OFFSET", "file-done NAME", "file-cut NAME".
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.IoUtil;
import unnamed.Packet;

public final class FileRelay implements ChatServer.Service {

    public static final int ID = 0x59;

    static final class Transfer {
        String id;
        String name;
        String sender;
        String receiver;
        int size;
        boolean accepted;
        boolean cut;
        // the pushed bytes not pulled yet, from pushOffset on
        int pushOffset;
        byte[] push;
        ClientLink pushLink;
        String pushKey;
        // the pull not answered yet
        int pullOffset;
        int pullLength;
        ClientLink pullLink;
        String pullKey;
    }

    private final Friends friends;
    private final Map<String, Transfer> transfers = new LinkedHashMap<String, Transfer>();

    public FileRelay(Friends friends) {
        this.friends = friends;
    }

    public void handle(ClientLink from, Packet p) throws IOException {
        InputStream in = p.stream;
        int type = in.read();
        String user = from.user();
        switch (type) {
            case 1: {
                Friends.Account to = friends.account(IoUtil.readInt(in));
                Transfer t = new Transfer();
                t.id = IoUtil.readString(in);
                t.name = IoUtil.readString(in);
                t.size = IoUtil.readInt(in);
                byte[] icon = IoUtil.readBytes(in);
                if (to == null) {
                    return;
                }
                t.sender = user;
                t.receiver = to.user;
                synchronized (this) {
                    Transfer old = transfers.get(t.id);
                    // the same transfer offered again keeps its state (a resumed one)
                    transfers.put(t.id, old != null && old.sender.equals(user) ? old : t);
                }
                from.server.event("file-offer " + user + " " + to.user + " " + t.name + " " + t.size);
                ByteArrayOutputStream b = body(51);
                IoUtil.writeInt(b, friends.account(user).id);
                IoUtil.writeBytes(b, t.id);
                IoUtil.writeBytes(b, t.name);
                IoUtil.writeBytes(b, friends.account(user).name);
                IoUtil.writeInt(b, t.size);
                IoUtil.writeBytes(b, icon);
                friends.deliver(to.user, Friends.packet(null, ID, b.toByteArray()));
                break;
            }
            case 2: {
                String id = IoUtil.readString(in);
                int code = in.read();
                Transfer t;
                synchronized (this) {
                    t = transfers.get(id);
                    if (t == null || !t.receiver.equals(user)) {
                        return;
                    }
                    t.accepted = code == 1;
                    if (!t.accepted) {
                        transfers.remove(id);
                    }
                }
                from.server.event("file-answer " + user + " " + t.name + " " + code);
                ByteArrayOutputStream b = body(52);
                IoUtil.writeInt(b, friends.account(user).id);
                IoUtil.writeBytes(b, id);
                IoUtil.writeBytes(b, id);
                b.write(code);
                IoUtil.writeBytes(b, "");
                send(t.sender, null, b);
                break;
            }
            case 3: {
                IoUtil.readInt(in);
                String id = IoUtil.readString(in);
                IoUtil.readInt(in);
                int offset = IoUtil.readInt(in);
                byte[] data = IoUtil.readBytes(in);
                Transfer t;
                synchronized (this) {
                    t = transfers.get(id);
                    if (t != null && t.sender.equals(user)) {
                        t.pushOffset = offset;
                        t.push = data;
                        t.pushLink = from;
                        t.pushKey = p.key;
                    }
                }
                if (t == null || !t.sender.equals(user)) {
                    ByteArrayOutputStream b = body(3);
                    b.write(3);
                    from.send(Friends.packet(p.key, ID, b.toByteArray()));
                    return;
                }
                from.server.event("file-push " + t.name + " " + offset + " " + data.length);
                match(t);
                break;
            }
            case 4: {
                IoUtil.readInt(in);
                String id = IoUtil.readString(in);
                int offset = IoUtil.readInt(in);
                int length = IoUtil.readInt(in);
                Transfer t;
                boolean resume = false;
                synchronized (this) {
                    t = transfers.get(id);
                    if (t != null && t.receiver.equals(user)) {
                        t.pullOffset = offset;
                        t.pullLength = length;
                        t.pullLink = from;
                        t.pullKey = p.key;
                        if (!t.accepted || t.cut) {
                            resume = true;
                            t.accepted = true;
                            t.cut = false;
                            t.push = null;
                        }
                    }
                }
                if (t == null || !t.receiver.equals(user)) {
                    ByteArrayOutputStream b = body(4);
                    b.write(5);
                    IoUtil.writeInt(b, offset);
                    IoUtil.writeInt(b, 0);
                    IoUtil.writeBytes(b, new byte[0]);
                    from.send(Friends.packet(p.key, ID, b.toByteArray()));
                    return;
                }
                from.server.event("file-pull " + t.name + " " + offset + " " + length);
                if (resume) {
                    from.server.event("file-resume " + t.name + " " + offset);
                    ByteArrayOutputStream b = body(53);
                    IoUtil.writeInt(b, friends.account(user).id);
                    IoUtil.writeBytes(b, t.id);
                    IoUtil.writeBytes(b, t.name);
                    IoUtil.writeBytes(b, t.id);
                    IoUtil.writeInt(b, offset);
                    send(t.sender, null, b);
                }
                match(t);
                break;
            }
            default:
                from.server.event("file-request " + type);
        }
    }

    /** Answers the waiting pull from the held push when their offsets meet. */
    private void match(Transfer t) throws IOException {
        ClientLink puller;
        String pullKey;
        byte[] data;
        int offset;
        ClientLink pusher = null;
        String pushKey = null;
        boolean done;
        synchronized (this) {
            if (t.pullLink == null || t.push == null) {
                return;
            }
            if (t.pushOffset < t.pullOffset) {
                // bytes the receiver already holds
                int skip = Math.min(t.pullOffset - t.pushOffset, t.push.length);
                t.push = copy(t.push, skip, t.push.length - skip);
                t.pushOffset += skip;
            }
            if (t.pushOffset != t.pullOffset || t.push.length == 0) {
                return;
            }
            int n = Math.min(t.pullLength, t.push.length);
            data = copy(t.push, 0, n);
            offset = t.pullOffset;
            puller = t.pullLink;
            pullKey = t.pullKey;
            t.pullLink = null;
            t.push = copy(t.push, n, t.push.length - n);
            t.pushOffset += n;
            if (t.push.length == 0) {
                pusher = t.pushLink;
                pushKey = t.pushKey;
                t.push = null;
            }
            done = offset + n >= t.size;
            if (done) {
                transfers.remove(t.id);
            }
        }
        ByteArrayOutputStream b = body(4);
        b.write(1);
        IoUtil.writeInt(b, offset);
        IoUtil.writeInt(b, t.size);
        IoUtil.writeBytes(b, data);
        puller.send(Friends.packet(pullKey, ID, b.toByteArray()));
        if (pusher != null) {
            ByteArrayOutputStream a = body(3);
            a.write(1);
            pusher.send(Friends.packet(pushKey, ID, a.toByteArray()));
        }
        if (done) {
            puller.server.event("file-done " + t.name);
        }
    }

    /**
     * Wraps the status service: after status 11 (sent after each login) the receivers of the
     * user's cut-off transfers are told (54) once both users are online, and the end of the link
     * cuts off the user's running transfers.
     */
    public ChatServer.Service onLogin(final ChatServer.Service status) {
        return new ChatServer.Service() {
            public void handle(final ClientLink from, Packet p) throws IOException {
                p.stream.mark(1);
                int type = p.stream.read();
                p.stream.reset();
                status.handle(from, p);
                if (type != 11) {
                    return;
                }
                final String user = from.user();
                for (Transfer t : involving(user)) {
                    if (t.cut && friends.online(t.sender) && friends.online(t.receiver)) {
                        ByteArrayOutputStream b = body(54);
                        IoUtil.writeInt(b, friends.account(t.sender).id);
                        IoUtil.writeBytes(b, t.id);
                        IoUtil.writeBytes(b, t.name);
                        IoUtil.writeBytes(b, friends.account(t.sender).name);
                        IoUtil.writeInt(b, t.size);
                        send(t.receiver, null, b);
                    }
                }
                Thread watch = new Thread("stub-files " + user) {
                    public void run() {
                        try {
                            from.join();
                            cutOff(from, user);
                        } catch (Exception e) {
                        }
                    }
                };
                watch.setDaemon(true);
                watch.start();
            }
        };
    }

    private void cutOff(ClientLink link, String user) throws IOException {
        for (Transfer t : involving(user)) {
            synchronized (this) {
                if (!t.accepted || t.cut) {
                    continue;
                }
                t.cut = true;
                t.push = null;
                t.pullLink = null;
            }
            link.server.event("file-cut " + t.name);
            ByteArrayOutputStream b = body(55);
            IoUtil.writeBytes(b, t.id);
            send(user.equals(t.sender) ? t.receiver : t.sender, null, b);
        }
    }

    private synchronized List<Transfer> involving(String user) {
        List<Transfer> l = new ArrayList<Transfer>();
        for (Transfer t : transfers.values()) {
            if (t.sender.equals(user) || t.receiver.equals(user)) {
                l.add(t);
            }
        }
        return l;
    }

    /** Sends to the user if logged in. */
    private void send(String user, String key, ByteArrayOutputStream b) throws IOException {
        ClientLink l = friends.link(user);
        if (l != null) {
            l.send(Friends.packet(key, ID, b.toByteArray()));
        }
    }

    private static ByteArrayOutputStream body(int type) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        return b;
    }

    private static byte[] copy(byte[] a, int from, int n) {
        byte[] c = new byte[n];
        System.arraycopy(a, from, c, 0, n);
        return c;
    }
}
