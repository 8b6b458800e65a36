package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.util.Hashtable;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.HttpEndpoint;

/**
 * HttpClient against the stand-in HTTP endpoint where app.jad's RMA1 points, which answers a request
 * other than a page request with the request it got (request line, headers, blank line, body) and
 * sets a new cookie each time.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HttpClientTest {
    static HttpEndpoint http;
    static String host;

    @BeforeClass
    public static void start() throws Exception {
        // a phone sends every header the program sets; the desktop HTTP stack drops some unless told
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
        Device.start();
        http = Device.http();
        host = "127.0.0.1:" + http.port;
    }

    @AfterClass
    public static void stop() {
        http.stop();
    }

    static String request(String url, String method, Hashtable headers, Object body, Hashtable got) {
        return StringUtil.fromBytes((byte[]) new HttpClient().request(url, method, headers, body, got));
    }

    @Test
    public void aGetThenAPostCarryTheProgramsHeadersAndBodyAndTheCookieGoesBack() {
        Hashtable mine = new Hashtable();
        mine.put("X-Feed", "1");
        Hashtable got = new Hashtable();
        String get = request("http://" + host + "/feed?n=1", "GET", mine, null, got);
        assertTrue(get, get.startsWith("GET /feed?n=1 HTTP/1.1\n"));
        assertTrue(get, get.contains("\nAccept: */*\n") && get.contains("\nConnection: Close\n")
                && get.contains("\nUser-Agent: " + MainMidlet.core.userAgent + "\n") && get.contains("\nX-Feed: 1\n"));
        assertFalse(get, get.contains("Cookie:"));
        assertEquals("sid=1; Path=/", got.get("Set-Cookie"));
        // a Body goes with its 4-byte length in front; Content-Length counts those 4 bytes
        String post = request("http://" + host + "/post", "POST", null, new Body(StringUtil.toBytes("hello")), new Hashtable());
        assertTrue(post, post.startsWith("POST /post HTTP/1.1\n") && post.contains("\nContent-Length: 9\n"));
        assertTrue(post, post.contains("\nCookie: sid=1; Path=/\n"));
        assertTrue(post, post.endsWith("\n\n\0\0\0\5hello"));
    }

    @Test
    public void bAnAnswerWithoutLengthIsReadToTheEnd() {
        String get = request("http://" + host + "/nolength", "GET", null, null, new Hashtable());
        assertEquals(http.requests().get(http.requests().size() - 1), get);
    }

    @Test
    public void cAWmlAnswerIsAskedForOnceMore() {
        int before = http.requests().size();
        String post = request("http://" + host + "/wml", "POST", null, StringUtil.toBytes("<wml>"), new Hashtable());
        assertTrue(post.endsWith("<wml>"));
        assertEquals(before + 2, http.requests().size());
    }

    @Test
    public void dWithAWapProxyTheRequestGoesToTheProxyNamingTheHost() {
        String proxy = HttpClient.wapProxy;
        HttpClient.wapProxy = host;
        try {
            String get = request("http://feed.test/news", "GET", null, null, new Hashtable());
            assertTrue(get, get.startsWith("GET /news HTTP/1.1\n") && get.contains("\nX-Online-Host: feed.test\n")
                    && get.contains("\nHost: " + host + "\n"));
            // the cookie is kept for the named host, not the proxy
            assertFalse(get, get.contains("Cookie:"));
            get = request("http://feed.test/news", "GET", null, null, new Hashtable());
            // the answer before this one set sid=<the number of requests before this one>
            assertTrue(get, get.contains("\nCookie: sid=" + (http.requests().size() - 1) + "; Path=/\n"));
        } finally {
            HttpClient.wapProxy = proxy;
        }
    }

    @Test
    public void eAUrlWithAHostAndNoPathAsksForTheRoot() {
        String get = request("http://" + host, "GET", null, null, new Hashtable());
        assertTrue(get, get.startsWith("GET / HTTP/1.1\n"));
    }
}
