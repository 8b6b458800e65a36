package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.HttpEndpoint;

/**
 * The network-error screen with app.jad's RMA1 and RMW1: the chat server (app.jad SvrI) is not
 * running; the stand-in HTTP endpoint at RMA1 answers Retry.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkErrorTest {
    static final int LEFT = -6, RIGHT = -7;

    @BeforeClass
    public static void start() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
    }

    static boolean errorShown() throws Exception {
        return Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof NetworkErrorScreen;
            }
        });
    }

    @Test
    public void a_aLoginThatCannotReachTheChatServerShowsTheScreen() throws Exception {
        ConfigStore.putAndSave("SINTERNET", MainMidlet.instance.getAppProperty("SvrI"));
        MainMidlet.instance.login("alice", "5ebe2294ecd0e0f08eab7690d2a6ee69", true);
        assertTrue(errorShown());
        assertEquals("Network Error", Device.screen().getTitle());
        assertEquals("Retry", Device.screen().getLeftSoftLabel());
    }

    @Test
    public void b_retryPostsToRma1AndShowsThePageOfRmw1() throws Exception {
        HttpEndpoint http = Device.http();
        try {
            BaseScreen.player.onKeyPressed(LEFT);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return Device.screen() instanceof DocumentScreen && "News".equals(Device.screen().getTitle());
                }
            }));
            assertTrue(http.requests().get(0), http.requests().get(0).startsWith("POST /pages "));
        } finally {
            http.stop();
        }
    }

    @Test
    public void c_exitEndsTheApp() throws Exception {
        NetworkErrorScreen.showIfConfigured();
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
