/*
 * Stand-in for the HTTP endpoint (app.jad RMA1) and plain web server (or WAP proxy) that the
 * client's HttpClient talks to over HTTP/1.x on loopback. A POST of application/octet-stream is
 * MailService.postMessage's body (a Body: its length, then the frame of tag, service id and
 * RecordSetCodec packet); the chat server's service of that id computes the reply (PageService for
 * a page), and the answer is that reply's message (type byte and fields), as Transport decodes it.
 * Any other request is answered with itself (request line, headers, body) for HttpClient's own
 * branches. Every answer sets a new cookie "sid=<n>"; a path containing "nolength" is answered
 * without Content-Length (the body ends when the connection closes). Each request and its answer
 * are a server event (the log).
 *
 * Run: java -cp <test-classes>:<app classes> stubserver.HttpEndpoint [app.jad] [accounts file]
 * (alone, on the jad's chat port + 10, the chat port closed; ChatServer.main starts one there too)
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import unnamed.IoUtil;
import unnamed.Packet;
import unnamed.PacketReader;

public final class HttpEndpoint {
    public final int port;
    /** The chat server whose services answer the page requests. */
    private final ChatServer server;
    private ServerSocket socket;
    private int cookies;
    private final List<String> requests = new ArrayList<String>();

    public HttpEndpoint(int port, ChatServer server) {
        this.port = port;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        int chat = ChatServer.portOf(args.length > 0 ? args[0] : "app.jad");
        // the chat server's services, its port not opened
        ChatServer services = new ChatServer(chat, new File(args.length > 1 ? args[1] : "stubs/accounts.txt"), 100);
        HttpEndpoint h = new HttpEndpoint(chat + 10, services);
        h.start();
        System.out.println("stub http endpoint on 127.0.0.1:" + h.port);
        Thread.currentThread().join();
    }

    public synchronized void start() throws IOException {
        final ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        socket = ss;
        Thread t = new Thread("stub-http") {
            public void run() {
                while (!ss.isClosed()) {
                    try {
                        Socket s = ss.accept();
                        try {
                            answer(s);
                        } finally {
                            s.close();
                        }
                    } catch (IOException e) {
                        // closed by stop(), or a client that went away
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /** What each request was (the echo the server answered with), oldest first. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    private void answer(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        String requestLine = line(in);
        StringBuilder echo = new StringBuilder(requestLine).append('\n');
        int length = 0;
        boolean packet = false;
        for (String h; !(h = line(in)).isEmpty(); ) {
            echo.append(h).append('\n');
            int colon = h.indexOf(':');
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(h.substring(colon + 1).trim());
            }
            packet |= h.equalsIgnoreCase("Content-Type: application/octet-stream");
        }
        byte[] body = new byte[length];
        for (int n = 0; n < length; ) {
            int r = in.read(body, n, length - n);
            if (r < 0) {
                throw new IOException("body cut short");
            }
            n += r;
        }
        echo.append('\n').append(new String(body, "ISO-8859-1"));
        synchronized (requests) {
            requests.add(echo.toString());
        }
        boolean page = packet && requestLine.startsWith("POST ");
        byte[] reply = page ? serve(body) : echo.toString().getBytes("ISO-8859-1");
        server.event("http " + requestLine + " (" + length + " bytes), answered "
                + (page && reply.length > 0 ? "type " + reply[0] + " " : "") + "(" + reply.length + " bytes)");
        int sid;
        synchronized (this) {
            sid = ++cookies;
        }
        StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\n");
        head.append("Content-Type: ").append(page ? "application/octet-stream" : "text/plain").append("\r\n");
        head.append("Set-Cookie: sid=").append(sid).append("; Path=/\r\n");
        if (requestLine.indexOf("nolength") < 0) {
            head.append("Content-Length: ").append(reply.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(head.toString().getBytes("ISO-8859-1"));
        out.write(reply);
        out.flush();
    }

    /** The reply message of the service the body's frame names, or none (no service, no answer). */
    private byte[] serve(byte[] body) throws IOException {
        InputStream in = new ByteArrayInputStream(body);
        IoUtil.readInt(in);
        PacketReader reader = new PacketReader(in, null);
        reader.readHeader();
        Packet p = new Packet(reader);
        ChatServer.Service s = server.service(p.serviceId);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        if (s != null) {
            s.handle(new ClientLink(server, frames), p);
        }
        if (frames.size() == 0) {
            return new byte[0];
        }
        reader = new PacketReader(new ByteArrayInputStream(frames.toByteArray()), null);
        reader.readHeader();
        return ClientLink.readAll(new Packet(reader).stream);
    }

    /** One header line without its CR LF. */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("request cut short");
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }
}
