/*
 * Part of the stand-in chat server (see ChatServer): the friends, friend requests and presence of
 * the accounts, kept in stubs/friends.txt (next to the accounts file), the logged-in links by
 * user, and the packets kept for users who are offline until they log in. Shared by the chat
 * services (RosterService, GroupService, RoomService, FriendRequests).
 */
package stubserver;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;
import unnamed.Payload;

public final class Friends {

    /** One account of the data file. */
    public static final class Account {
        public final String user;
        public final int id;
        public final String name;
        public final List<String> friends = new ArrayList<String>();
        public final List<String> requests = new ArrayList<String>();

        Account(String user, int id, String name) {
            this.user = user;
            this.id = id;
            this.name = name;
        }
    }

    final ChatServer server;
    public final File file;
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    private final Map<String, ClientLink> links = new LinkedHashMap<String, ClientLink>();
    private final Map<String, List<Packet>> stored = new LinkedHashMap<String, List<Packet>>();

    public Friends(ChatServer server) {
        this.server = server;
        this.file = new File(server.accounts.getAbsoluteFile().getParentFile(), "friends.txt");
        try {
            load();
        } catch (IOException e) {
            server.event("friends-unreadable " + e);
        }
    }

    private synchronized void load() throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length < 3 || f[0].startsWith("#")) {
                    continue;
                }
                Account a = new Account(f[0], Integer.parseInt(f[1]), f[2]);
                names(f.length > 3 ? f[3] : "-", a.friends);
                names(f.length > 4 ? f[4] : "-", a.requests);
                accounts.put(a.user, a);
            }
        } finally {
            r.close();
        }
    }

    private static void names(String list, List<String> to) {
        if (!list.equals("-")) {
            for (String n : list.split(",")) {
                to.add(n);
            }
        }
    }

    private static String join(List<String> l) {
        if (l.isEmpty()) {
            return "-";
        }
        StringBuilder b = new StringBuilder();
        for (String s : l) {
            b.append(b.length() > 0 ? "," : "").append(s);
        }
        return b.toString();
    }

    /** Writes the accounts back, keeping the comment lines at the top. */
    synchronized void save() throws IOException {
        List<String> head = new ArrayList<String>();
        BufferedReader r = new BufferedReader(new FileReader(file));
        try {
            for (String line; (line = r.readLine()) != null && line.startsWith("#"); ) {
                head.add(line);
            }
        } finally {
            r.close();
        }
        PrintWriter w = new PrintWriter(new FileWriter(file));
        try {
            for (String h : head) {
                w.println(h);
            }
            for (Account a : accounts.values()) {
                w.println(a.user + " " + a.id + " " + a.name + " " + join(a.friends) + " " + join(a.requests));
            }
        } finally {
            w.close();
        }
    }

    public synchronized Account account(String user) {
        return user == null ? null : accounts.get(user);
    }

    public synchronized Account account(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    /** The link of a logged-in user, or null. */
    public synchronized ClientLink link(String user) {
        ClientLink l = links.get(user);
        return l != null && l.isAlive() ? l : null;
    }

    public boolean online(String user) {
        return link(user) != null;
    }

    /**
     * The friend record the client reads (ChatSession(InputStream)): a count, then tag, unsigned
     * short length, value. 1 id, 2 user name, 3 display name, 4 flags (32: may join group chats),
     * 6 member id (the id as a long, what a group's add-members request sends back), 7 presence
     * (1 online, 0 offline).
     */
    public byte[] record(Account a) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(6);
        o.write(1);
        o.writeShort(4);
        o.writeInt(a.id);
        text(o, 2, a.user);
        text(o, 3, a.name);
        o.write(4);
        o.writeShort(4);
        o.writeInt(32);
        o.write(6);
        o.writeShort(8);
        o.writeLong(a.id);
        o.write(7);
        o.writeShort(1);
        o.write(online(a.user) ? 1 : 0);
        o.flush();
        return b.toByteArray();
    }

    private static void text(DataOutputStream o, int tag, String s) throws IOException {
        byte[] v = s.getBytes("UTF-8");
        o.write(tag);
        o.writeShort(v.length);
        o.write(v);
    }

    /** A service packet as the client reads it: the request key, the service id and the body. */
    public static Packet packet(String key, int serviceId, byte[] body) {
        Packet p = new Packet();
        p.addString((byte) 0, key == null ? "" : key);
        p.addInt((byte) 0, serviceId);
        p.handler = new Payload(body);
        return p;
    }

    /** Sends to the user now, or keeps the packet until the user logs in. */
    public void deliver(String user, Packet p) throws IOException {
        ClientLink l = link(user);
        if (l != null) {
            l.send(p);
            return;
        }
        synchronized (this) {
            List<Packet> q = stored.get(user);
            if (q == null) {
                stored.put(user, q = new ArrayList<Packet>());
            }
            q.add(p);
        }
        server.event("stored " + user);
    }

    /** The number of packets kept for the user. */
    public synchronized int storedFor(String user) {
        List<Packet> q = stored.get(user);
        return q == null ? 0 : q.size();
    }

    /**
     * The client reported itself after a login (service 18, status 11): the link becomes the
     * user's, the roster is pushed, the friends learn the user is online, and what was kept for
     * the user is sent. When the link ends, the friends learn the user went offline.
     */
    void loggedIn(final ClientLink link) throws IOException {
        final String user = link.user();
        List<Packet> q;
        synchronized (this) {
            links.put(user, link);
            q = stored.remove(user);
        }
        RosterService.pushRoster(this, link);
        RosterService.pushPresence(this, user);
        if (q != null) {
            for (Packet p : q) {
                link.send(p);
            }
            server.event("delivered-stored " + user + " " + q.size());
        }
        Thread t = new Thread("stub-presence " + user) {
            public void run() {
                try {
                    link.join();
                    synchronized (Friends.this) {
                        if (links.get(user) == link) {
                            links.remove(user);
                        }
                    }
                    RosterService.pushPresence(Friends.this, user);
                } catch (Exception e) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Wraps the status service: status 11 (sent after each login) also runs loggedIn. */
    public ChatServer.Service onLogin(final ChatServer.Service status) {
        return new ChatServer.Service() {
            public void handle(ClientLink from, Packet p) throws IOException {
                p.stream.mark(1);
                int type = p.stream.read();
                p.stream.reset();
                status.handle(from, p);
                if (type == 11) {
                    loggedIn(from);
                }
            }
        };
    }
}
