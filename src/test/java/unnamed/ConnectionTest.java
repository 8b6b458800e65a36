package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import stubserver.ChatServer;

/** Login, wrong credentials, reconnect with the offline store, busy server and logout, against the stand-in server. */
public class ConnectionTest {
    static ChatServer server;
    static MainMidlet app;

    @BeforeClass
    public static void start() throws Exception {
        // a free port below the ephemeral range, so that it is still free when the server restarts
        server = Device.server(17101, new File("stubs/accounts.txt"));
        app = Device.start();
        // the client tries the SvrI address (nothing listens there in the tests), then SINTERNET
        ConfigStore.putAndSave("SINTERNET", "socket://127.0.0.1:" + server.port);
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    /** Each test starts on the login form, with nobody logged in on the server. */
    @Before
    public void loggedOut() throws Exception {
        if (MainMidlet.session != null) {
            app.logout();
        }
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return server.loggedIn() == 0 && Device.screen() instanceof LoginForm;
            }
        }));
        server.clearEvents();
    }

    static Object field(Object o, Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String status() throws Exception {
        return (String) field(Device.screen(), BaseScreen.class, "statusText");
    }

    /** Types the name and password into the login form on screen and presses Login. */
    static LoginForm submit(String user, String password) throws Exception {
        LoginForm form = (LoginForm) Device.screen();
        ((EditField) field(form, LoginForm.class, "usernameField")).setValue(user);
        ((EditField) field(form, LoginForm.class, "passwordField")).setValue(password);
        form.commandAction((Command) field(form, LoginForm.class, "loginCommand"), null);
        return form;
    }

    static final Device.Condition HOME = new Device.Condition() {
        public boolean holds() {
            // the home page (stubs/pages/home.page) has tabs: the current tab's page shows
            return MainMenu.getInstance().getActiveView() != null && Device.screen() == MainMenu.getInstance().getCurrentPage()
                    && MainMidlet.session != null
                    && MainMidlet.session.state == ChatSession2.STATE_CONNECTED;
        }
    };

    @Test
    public void aRightLoginConnectsAndShowsTheHomeScreen() throws Exception {
        submit("alice", "secret");
        assertTrue(server.waitFor("login alice", 10000));
        assertTrue(Device.waitFor(HOME));
        // the client announces itself after the login: its name (type 29) and status 11 (service 18)
        assertTrue(server.waitFor("client-name alice " + app.clientName, 5000));
        assertTrue(server.waitFor("status alice 11", 5000));
    }

    @Test
    public void aWrongPasswordAndAnUnknownUserShowTheFailureOnTheLoginFormAgain() throws Exception {
        final LoginForm first = submit("alice", "wrong");
        assertTrue(server.waitFor("refused alice", 10000));
        Device.Condition refused = new Device.Condition() {
            public boolean holds() {
                try {
                    return Device.screen() instanceof LoginForm && Device.screen() != first
                            && "Wrong username and/or password".equals(status());
                } catch (Exception e) {
                    return false;
                }
            }
        };
        assertTrue(Device.waitFor(refused));
        final LoginForm second = submit("nobody", "secret");
        assertTrue(server.waitFor("refused nobody", 10000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return Device.screen() != second && "Wrong username and/or password".equals(status());
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        assertEquals(0, server.loggedIn());
    }

    @Test
    public void aBusyServerIsANetworkErrorAndTheLoginIsRetriedAfterTenSeconds() throws Exception {
        server.maxSessions = 0;
        try {
            submit("alice", "secret");
            assertTrue(server.waitFor("busy alice", 10000));
            // app.jad names RMA1 and RMW1: the network-error screen shows
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    try {
                        return Device.screen() instanceof NetworkErrorScreen && "Network error.".equals(status());
                    } catch (Exception e) {
                        return false;
                    }
                }
            }));
            server.maxSessions = 100;
            assertTrue(server.waitFor("login alice", ChatSession2.RECONNECT_DELAY_MS + 5000));
            assertTrue(Device.waitFor(HOME));
        } finally {
            server.maxSessions = 100;
        }
    }

    @Test
    public void afterTheServerRestartsTheClientReconnectsAndSendsWhatWasStoredOffline() throws Exception {
        submit("alice", "secret");
        assertTrue(server.waitFor("login alice", 10000));
        assertTrue(Device.waitFor(HOME));
        final ChatSession2 session = MainMidlet.session;
        server.stop();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return session.state == ChatSession2.STATE_DISCONNECTED;
            }
        }));
        server.clearEvents();
        // a request with flag 1 while offline goes to the offline store
        session.sendRequest("offline-1", 18, 1, new MessageBuilder().build((byte) 19, null), null);
        // the old listening socket is released once its accept thread has left: start when the port is free
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    server.start();
                    return true;
                } catch (java.io.IOException inUse) {
                    return false;
                }
            }
        }));
        assertTrue(server.waitFor("login alice", ChatSession2.RECONNECT_DELAY_MS + 5000));
        assertTrue(server.waitFor("service 18 alice offline-1", 5000));
        assertTrue(server.waitFor("status alice 19", 5000));
        assertEquals(ChatSession2.STATE_CONNECTED, session.state);
        // replayed once: the store is gone
        assertEquals(0, new PersistentStore(ChatSession2.OFFLINE_STORE).getAllRecordIds().length);
    }

    @Test(timeout = 60000)
    public void aBadLoginReplyOnTheSvrIAddressIsLeftBehindAndTheLoginGoesOnAtSInternet() throws Exception {
        // only for this test something listens at SvrI: it answers the login with a frame over MAX_PACKET_SIZE
        String svrI = MainMidlet.settings.getAppProperty("SvrI");
        final ServerSocket first = new ServerSocket(Integer.parseInt(svrI.replaceAll(".*:", "")), 5, InetAddress.getByName("127.0.0.1"));
        final Vector accepted = new Vector();
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = first.accept();
                        accepted.addElement(s);
                        s.getInputStream().read();
                        new DataOutputStream(s.getOutputStream()).writeInt(ChatSession2.MAX_PACKET_SIZE + 1);
                    }
                } catch (IOException closed) {
                }
            }
        }.start();
        try {
            submit("alice", "secret");
            assertTrue(server.waitFor("login alice", 10000));
            assertTrue(Device.waitFor(HOME));
            assertEquals(1, accepted.size());
        } finally {
            first.close();
            for (int i = 0; i < accepted.size(); i++) {
                ((Socket) accepted.elementAt(i)).close();
            }
        }
    }

    @Test
    public void logoutIsSeenByTheServerAndShowsTheLoginForm() throws Exception {
        submit("alice", "secret");
        assertTrue(server.waitFor("login alice", 10000));
        assertTrue(Device.waitFor(HOME));
        app.logout();
        assertTrue(server.waitFor("logout alice", 5000));
        assertTrue(Device.screen() instanceof LoginForm);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return server.loggedIn() == 0;
            }
        }));
        assertFalse(server.events().contains("dropped alice"));
    }

    @Test
    public void offlineSendsWithFlag0AreDroppedAnd1And2AreStoredAnd2AsksForAReconnect() throws Exception {
        ChatSession2 offline = new ChatSession2(app);
        app.reconnecting = false;
        offline.sendRequest("q0", 18, 0, new MessageBuilder().build((byte) 11, null), null);
        offline.sendRequest("q1", 18, 1, new MessageBuilder().build((byte) 11, null), null);
        assertFalse(app.reconnecting);
        offline.sendRequest("q2", 18, 2, new MessageBuilder().build((byte) 11, null), null);
        assertTrue(app.reconnecting);
        PersistentStore store = new PersistentStore(ChatSession2.OFFLINE_STORE);
        int[] ids = store.getAllRecordIds();
        assertEquals(2, ids.length);
        StringBuffer keys = new StringBuffer();
        for (int i = 0; i < ids.length; i++) {
            PacketReader r = new PacketReader(new ByteArrayInputStream(store.getRecord(ids[i])), null);
            r.readHeader();
            keys.append(new Packet(r).key).append(' ');
        }
        assertTrue(keys.toString().equals("q1 q2 ") || keys.toString().equals("q2 q1 "));
        store.destroy();
        app.reconnecting = false;
    }
}
