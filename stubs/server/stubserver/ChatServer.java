/*
 * Stand-in for the chat server that the client's ChatSession2 logs in to (app.jad SvrI,
 * socket://127.0.0.1:17070). It speaks the client's own frame (unnamed.Packet, PacketReader), logs
 * users in against stubs/accounts.txt, answers keep-alives, takes logouts and notices dropped
 * clients. Service packets go to the Service registered for their service id; later stand-in
 * services (pages, chat relay, files) register here too.
 *
 * Run: java -cp <test-classes>:<app classes> stubserver.ChatServer [app.jad] [accounts file] [max sessions]
 */
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.Packet;

public final class ChatServer {

    /** Handles the service packets of one service id. */
    public interface Service {
        void handle(ClientLink from, Packet packet) throws IOException;
    }

    /** Login reply codes, as ChatSession2.doLogin reads them. */
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_BAD_USER_OR_PASSWORD = 1;
    public static final int LOGIN_BUSY = 3;

    public final int port;
    public final File accounts;
    /** With this many clients logged in, a further login is answered busy. */
    public volatile int maxSessions;
    /** The friends, requests and kept messages of the accounts (stubs/friends.txt). */
    public final Friends friends;

    private final Map<Integer, Service> services = new HashMap<Integer, Service>();
    private final List<ClientLink> clients = new ArrayList<ClientLink>();
    private final List<String> events = new ArrayList<String>();
    private ServerSocket socket;

    public ChatServer(int port, File accounts, int maxSessions) {
        this.port = port;
        this.accounts = accounts;
        this.maxSessions = maxSessions;
        register(StatusService.ID, new StatusService());
        // pages (PageService): page, submit and image requests of service BSI, from stubs/pages
        // in front of it PhotoService: album photos, image uploads and viewing them
        PageService pages = new PageService(new File("stubs/pages"));
        register(PageService.ID, new PhotoService(pages));
        // friends and chat (Friends): roster and 1:1 messages, group chats, chat rooms, friend JSON requests
        friends = new Friends(this);
        register(StatusService.ID, friends.onLogin(new StatusService()));
        register(RosterService.ID, new RosterService(friends));
        register(GroupService.ID, new GroupService(friends));
        register(RoomService.ID, new RoomService(friends));
        register(FriendRequests.ID, new FriendRequests(friends, service(FriendRequests.ID)));
        // feed posts (PostService): text and image posts of service ESI, pushed to the author's friends
        register(PostService.ID, new PostService(friends));
        // files (FileRelay): the file-transfer relay of service FTSI; WebFiles: download chunks of BSI
        FileRelay files = new FileRelay(friends);
        register(FileRelay.ID, files);
        register(StatusService.ID, files.onLogin(service(StatusService.ID)));
        register(PageService.ID, new WebFiles(service(PageService.ID), new File("stubs/pages")));
        // IM accounts (ImAccounts): the state of the accounts PageService keeps, on service 18
        register(StatusService.ID, new ImAccounts(pages, service(StatusService.ID)));
    }

    public static void main(String[] args) throws Exception {
        String jad = args.length > 0 ? args[0] : "app.jad";
        String acc = args.length > 1 ? args[1] : "stubs/accounts.txt";
        int max = args.length > 2 ? Integer.parseInt(args[2]) : 100;
        ChatServer s = new ChatServer(portOf(jad), new File(acc), max);
        s.start();
        System.out.println("stub chat server on 127.0.0.1:" + s.port + ", accounts " + acc);
        // the HTTP endpoint (RMA1) for HttpClient (HttpEndpoint), on the chat port + 10
        new HttpEndpoint(s.port + 10, s).start();
        // the server's threads are daemons; this one keeps the program running until it is killed
        Thread.currentThread().join();
    }

    /** The port of the SvrI address in the application descriptor. */
    public static int portOf(String jad) throws IOException {
        BufferedReader r = new BufferedReader(new FileReader(jad));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                if (line.startsWith("SvrI:")) {
                    String url = line.substring(5).trim();
                    return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1).replace("/", ""));
                }
            }
        } finally {
            r.close();
        }
        throw new IOException("no SvrI in " + jad);
    }

    public void register(int serviceId, Service s) {
        synchronized (services) {
            services.put(serviceId, s);
        }
    }

    Service service(int serviceId) {
        synchronized (services) {
            return services.get(serviceId);
        }
    }

    public synchronized void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        socket = ss;
        Thread t = new Thread("stub-accept") {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        ClientLink c = new ClientLink(ChatServer.this, s);
                        synchronized (clients) {
                            clients.add(c);
                        }
                        c.start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Closes the listening socket and every client connection, as a server going down would. */
    public synchronized void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
        socket = null;
        List<ClientLink> all;
        synchronized (clients) {
            all = new ArrayList<ClientLink>(clients);
        }
        for (ClientLink c : all) {
            c.close();
        }
        event("stopped");
    }

    void removed(ClientLink c) {
        synchronized (clients) {
            clients.remove(c);
        }
    }

    /** The number of clients logged in now. */
    public int loggedIn() {
        int n = 0;
        synchronized (clients) {
            for (ClientLink c : clients) {
                if (c.user != null) {
                    n++;
                }
            }
        }
        return n;
    }

    /** The login reply code for this user and password hash, from the accounts file. */
    int check(String user, String pass) throws IOException {
        String known = null;
        BufferedReader r = new BufferedReader(new FileReader(accounts));
        try {
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 2 && !f[0].startsWith("#") && f[0].equals(user)) {
                    known = f[1];
                }
            }
        } finally {
            r.close();
        }
        if (known == null || !known.equalsIgnoreCase(pass)) {
            return LOGIN_BAD_USER_OR_PASSWORD;
        }
        if (loggedIn() >= maxSessions) {
            return LOGIN_BUSY;
        }
        return LOGIN_OK;
    }

    /** What the server saw, one line an event (e.g. "login alice", "logout alice"). */
    public void event(String e) {
        System.out.println("[stub chat server] " + Thread.currentThread().getName() + ": " + e);
        synchronized (events) {
            events.add(e);
            events.notifyAll();
        }
    }

    /** Forgets the events seen so far. */
    public void clearEvents() {
        synchronized (events) {
            events.clear();
        }
    }

    public List<String> events() {
        synchronized (events) {
            return new ArrayList<String>(events);
        }
    }

    /** Waits up to ms for an event equal to e; true if it came. */
    public boolean waitFor(String e, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (events) {
            while (!events.contains(e)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                events.wait(left);
            }
            return true;
        }
    }
}
