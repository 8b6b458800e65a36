package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dzebb.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import javax.microedition.io.StreamConnection;
import org.junit.BeforeClass;
import org.junit.Test;

/** The frame limits the session reads with, and the login reply codes it maps. */
public class FrameTest {
    static MainMidlet app;

    @BeforeClass
    public static void start() throws Exception {
        app = Device.start();
    }

    /** A connection whose input is the given bytes and whose output is kept in out. */
    static StreamConnection connection(final byte[] in, final ByteArrayOutputStream out) {
        return new StreamConnection() {
            final InputStream is = new ByteArrayInputStream(in);

            public InputStream openInputStream() {
                return is;
            }

            public DataInputStream openDataInputStream() {
                return new DataInputStream(is);
            }

            public OutputStream openOutputStream() {
                return out;
            }

            public DataOutputStream openDataOutputStream() {
                return new DataOutputStream(out);
            }

            public void close() {
            }
        };
    }

    static byte[] frameOfLength(int length, int bodyBytes) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt(length);
        b.write(new byte[bodyBytes]);
        return b.toByteArray();
    }

    @Test
    public void aFrameUnder13BytesIsSkippedAndOneOver1000000IsRefused() throws Exception {
        Packet p = new Packet();
        p.addString((byte) 0, "k1");
        p.addInt((byte) 0, 18);
        p.handler = new MessageBuilder().build((byte) 11, null);
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        in.write(frameOfLength(12, 12));
        in.write(p.toBytes());
        in.write(frameOfLength(1000001, 0));
        ChatSession2 s = new ChatSession2(app);
        s.connection = connection(in.toByteArray(), new ByteArrayOutputStream());

        assertNull(s.readPacket());
        Packet read = s.readPacket();
        assertEquals("k1", read.key);
        assertEquals(18, read.serviceId);
        assertEquals(11, read.stream.read());
        try {
            s.readPacket();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof IOException);
        }
    }

    /** The login reply is [type, 0, flags, 0, 0, 0]; doLogin's result for it. */
    static int loginResult(int type, int flags) throws Exception {
        ChatSession2 s = new ChatSession2(app);
        byte[] reply = new Packet(3, new Payload(new byte[] {(byte) type, 0, (byte) flags, 0, 0, 0})).toBytes();
        s.connection = connection(reply, new ByteArrayOutputStream());
        Method m = ChatSession2.class.getDeclaredMethod("doLogin", new Class[] {String.class, String.class});
        m.setAccessible(true);
        return ((Byte) m.invoke(s, new Object[] {"alice", "5ebe2294ecd0e0f08eab7690d2a6ee69"})).intValue();
    }

    @Test
    public void loginReplyCodesMapToTheSessionsResults() throws Exception {
        assertEquals(0, loginResult(0, 0));
        app.badCredentials = false;
        assertEquals(2, loginResult(1, 0));
        assertTrue(app.badCredentials);
        assertEquals(3, loginResult(2, 0));
        assertEquals(5, loginResult(3, 0));
        assertEquals(6, loginResult(4, 0));
        // flag bit 2 is checked first
        assertEquals(6, loginResult(0, 2));
    }
}
