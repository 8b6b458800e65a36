/*
 * Stand-in for a plain web server (or a WAP proxy) that the client's HttpClient talks to over
 * HTTP/1.x on loopback. It answers every request from the request itself: the body is the request
 * line, the request headers as they came and the request body. Every answer sets a new cookie
 * "sid=<n>"; a path containing "nolength" is answered without Content-Length (the body ends when
 * the connection closes).
 *
 * Run: java -cp <test-classes>:<app classes> stubserver.HttpEndpoint [port]   (default 17080;
 * ChatServer.main starts one on its own port + 10)
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class HttpEndpoint {
    public final int port;
    private ServerSocket socket;
    private int cookies;
    private final List<String> requests = new ArrayList<String>();

    public HttpEndpoint(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws Exception {
        HttpEndpoint h = new HttpEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 17080);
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
        for (String h; !(h = line(in)).isEmpty(); ) {
            echo.append(h).append('\n');
            int colon = h.indexOf(':');
            if (colon > 0 && h.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(h.substring(colon + 1).trim());
            }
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
        byte[] reply = echo.toString().getBytes("ISO-8859-1");
        int sid;
        synchronized (this) {
            sid = ++cookies;
        }
        StringBuilder head = new StringBuilder("HTTP/1.0 200 OK\r\n");
        head.append("Content-Type: text/plain\r\n");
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
