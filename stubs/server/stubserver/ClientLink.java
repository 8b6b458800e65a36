/*
 * Part of the stand-in chat server (see ChatServer): one client connection. Reads the client's
 * frames with the client's own reader and answers the control packets (login 3, keep-alive 1,
 * client name 29, logout 5); service packets (type 0) go to the service of their id.
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.PacketReader;
import unnamed.Payload;

public final class ClientLink extends Thread {

    /** The frame limits the client keeps too (ChatSession2.readPacket). */
    static final int MIN_FRAME = Packet.HEADER_SIZE;
    static final int MAX_FRAME = 1000000;

    final ChatServer server;
    private final Socket socket;
    private final OutputStream out;
    /** Set once the login was accepted. */
    volatile String user;
    private volatile boolean closed;

    ClientLink(ChatServer server, Socket socket) throws IOException {
        super("stub-client " + socket.getPort());
        setDaemon(true);
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** A link of its own for one request that came another way (HttpEndpoint): frames go to out. */
    ClientLink(ChatServer server, OutputStream out) {
        super("stub-http-client");
        this.server = server;
        this.socket = null;
        this.out = out;
    }

    public String user() {
        return user;
    }

    public void run() {
        boolean loggedOut = false;
        try {
            PacketReader reader = new PacketReader(socket.getInputStream(), null);
            while (!loggedOut) {
                reader.readHeader();
                if (reader.length < MIN_FRAME) {
                    reader.skip(reader.length);
                    continue;
                }
                if (reader.length > MAX_FRAME) {
                    throw new IOException("frame of " + reader.length + " bytes refused");
                }
                loggedOut = handle(new Packet(reader));
            }
        } catch (IOException e) {
            if (!closed) {
                server.event("dropped " + name());
            }
        } finally {
            close();
            server.removed(this);
        }
    }

    private String name() {
        return user == null ? "-" : user;
    }

    /** True when the client logged out. */
    private boolean handle(Packet p) throws IOException {
        switch (p.type) {
            case 3:
                login(readAll(p.stream));
                return false;
            case 1:
                // keep-alive: echoed back
                send(new Packet(1, new Payload(readAll(p.stream))));
                server.event("keep-alive " + name());
                return false;
            case 29:
                server.event("client-name " + name() + " " + IoUtil.readString(p.stream));
                return false;
            case 5:
                server.event("logout " + name());
                return true;
            case 0: {
                if (user == null) {
                    server.event("not-logged-in " + p.serviceId + " " + p.key);
                    return false;
                }
                server.event("service " + p.serviceId + " " + user + " " + p.key);
                ChatServer.Service s = server.service(p.serviceId);
                if (s != null) {
                    s.handle(this, p);
                }
                return false;
            }
            default:
                server.event("unknown-type " + p.type + " " + name());
                return false;
        }
    }

    /**
     * The login block (ChatSession2.doLogin): the password hash in UTF-8, the int 1, four zero
     * bytes, the user name, zero-padded to 128 bytes.
     */
    private void login(byte[] b) throws IOException {
        int i = 0;
        while (i < b.length && b[i] != 0) {
            i++;
        }
        String pass = new String(b, 0, i, "UTF-8");
        int u = i + 8;
        int j = u;
        while (j < b.length && b[j] != 0) {
            j++;
        }
        String name = u < b.length ? new String(b, u, j - u, "UTF-8") : "";
        int code = server.check(name, pass);
        // reply: code, 0, flags, three zero bytes
        send(new Packet(3, new Payload(new byte[] {(byte) code, 0, 0, 0, 0, 0})));
        if (code == ChatServer.LOGIN_OK) {
            user = name;
            server.event("login " + name);
        } else {
            server.event((code == ChatServer.LOGIN_BUSY ? "busy " : "refused ") + name);
        }
    }

    /** Writes one frame to this client. */
    public void send(Packet p) throws IOException {
        byte[] frame = p.toBytes();
        synchronized (out) {
            out.write(frame);
            out.flush();
        }
    }

    void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[512];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
