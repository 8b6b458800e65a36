package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The network-error screen against a loopback web server that drops every connection. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkErrorTest {
    static final int LEFT = -6, RIGHT = -7;
    static ServerSocket server;
    static volatile int attempts;

    @BeforeClass
    public static void start() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
        server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = server.accept();
                        attempts++;
                        s.close();
                    }
                } catch (Exception closed) {
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    static boolean errorShown() throws Exception {
        return Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof NetworkErrorScreen;
            }
        });
    }

    @Test
    public void a_withoutRetryServersThereIsNoErrorScreen() throws Exception {
        BaseScreen before = Device.screen();
        assertFalse(NetworkErrorScreen.showIfConfigured());
        assertSame(before, Device.screen());
    }

    @Test
    public void b_aFailedConnectionShowsTheScreenAndRetryTriesAgain() throws Exception {
        String base = "http://127.0.0.1:" + server.getLocalPort() + "/";
        NetworkErrorScreen.rmaServer1 = base + "gw";
        NetworkErrorScreen.rmwServer1 = base + "home";
        assertTrue(NetworkErrorScreen.showIfConfigured());
        BaseScreen screen = Device.screen();
        assertEquals("Network Error", screen.getTitle());
        assertEquals("Retry", screen.getLeftSoftLabel());
        BaseScreen.player.onKeyPressed(LEFT);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return attempts > 0;
            }
        }));
        // the server dropped the connection: the error screen is back
        assertTrue(errorShown());
        assertSame(screen, Device.screen());
    }

    @Test
    public void c_exitEndsTheApp() throws Exception {
        assertEquals("Exit", Device.screen().getExitLabel());
        BaseScreen.player.onKeyPressed(RIGHT);
        try {
            MainMidlet.timer.schedule(new java.util.TimerTask() {
                public void run() {
                }
            }, 1000);
            throw new AssertionError("the app is still running");
        } catch (IllegalStateException expected) {
        }
    }
}
