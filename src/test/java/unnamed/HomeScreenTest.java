package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The home screen as it is after a login; Logout and Exit end the session, so they run last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeScreenTest {
    static final int LEFT = -6, RIGHT = -7, DOWN = -2, FIRE = -5;
    static BaseScreen home;

    @BeforeClass
    public static void logIn() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
        // as after a login: a session (no server listens, so it stays offline) and the home screen,
        // shown once the failed first try has shown the network-error screen (app.jad names RMA1)
        MainMidlet.instance.login("alice", "5ebe2294ecd0e0f08eab7690d2a6ee69", true);
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof NetworkErrorScreen;
            }
        });
        MainMenu.getInstance().showHome();
        home = Device.screen();
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    /** Opens the menu with the left soft key and fires its entry at index (0 is Cancel). */
    static void menu(int index) {
        press(LEFT);
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static String labels(Vector commands) {
        String s = "";
        for (int i = 0; i < commands.size(); i++) {
            s += ((Command) commands.elementAt(i)).getLabel() + " ";
        }
        return s.trim();
    }

    @Test
    public void a_theMenuOffersRefreshSettingsLogoutExitAndRefreshLoadsTheHomePageAgain() throws Exception {
        assertSame(MainMenu.getInstance().getActiveScreen(), home);
        press(LEFT);
        assertEquals("Cancel Refresh Settings Logout Exit", labels(home.activePanel.commands));
        press(DOWN);
        press(FIRE);
        assertNull(home.activePanel);
        assertTrue(MainMenu.getInstance().navigator.request.isBusy());
        assertEquals(HomeUrlHandler.homeUrl, home.url);
    }

    @Test
    public void b_settingsOpensTheSettingsListAndBackReturnsHome() throws Exception {
        menu(2);
        assertEquals("Settings", Device.screen().getTitle());
        press(RIGHT);
        assertSame(home, Device.screen());
        // on the home screen itself Back shows the first page again (the app has started)
        press(RIGHT);
        assertSame(home, Device.screen());
    }

    @Test
    public void c_logoutAsksFirstNoKeepsTheSessionYesLogsOut() throws Exception {
        menu(3);
        assertEquals("Confirm to logout?", home.activePanel.text);
        assertEquals("Yes No", labels(home.activePanel.commands));
        press(DOWN);
        press(FIRE);
        assertNull(home.activePanel);
        assertNotNull(MainMidlet.session);
        menu(3);
        press(FIRE);
        assertNull(MainMidlet.session);
        assertTrue(Device.screen() instanceof LoginForm);
    }

    @Test
    public void d_exitAsksFirstAndYesEndsTheApp() throws Exception {
        MainMenu.getInstance().showHome();
        menu(4);
        assertEquals("Confirm to exit?", home.activePanel.text);
        press(FIRE);
        // destroyApp cancelled the app timer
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
