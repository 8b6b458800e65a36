package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import javax.microedition.lcdui.Font;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SettingsTest {
    static final int LEFT = -6, DOWN = -2, FIRE = -5;
    static final String[] KEYS = {"FONT_SIZE_IDX", "VOLUME", "WEB_IMAGE_QUALITY_IDX", "CLOCK_OFFSET", "AUTO_RUN", "VIBRATION",
        "DEFAULT_USER", "PASSWORDMD5_alice", "SINTERNET"};
    static final String[] saved = new String[KEYS.length];

    @BeforeClass
    public static void home() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
        MainMenu.getInstance().showHome();
        for (int i = 0; i < KEYS.length; i++) {
            saved[i] = ConfigStore.getValue(KEYS[i]);
        }
    }

    /** Puts the stored settings back as they were. */
    @AfterClass
    public static void restore() {
        for (int i = 0; i < KEYS.length; i++) {
            ConfigStore.putAndSave(KEYS[i], saved[i]);
        }
    }

    static void press(int key) {
        BaseScreen.player.onKeyPressed(key);
    }

    /** Focuses the row that opens url on the screen shown and fires it. */
    static void open(String url) {
        BaseScreen s = Device.screen();
        for (int i = 0; i < s.items.size(); i++) {
            Widget w = (Widget) s.items.elementAt(i);
            if (url.equals(w.getUrl())) {
                s.setFocus(w);
                press(FIRE);
                return;
            }
        }
        throw new AssertionError("no row for " + url + " on " + s.getTitle());
    }

    static BoxWidget box() {
        return (BoxWidget) Device.screen().getFocusedItem();
    }

    /** The value kept in RMS, as the next start reads it. */
    static String stored(String key) {
        ConfigStore.loadConfig();
        return ConfigStore.getValue(key);
    }

    @Test
    public void eachSettingChangesAtOnceAndIsKeptInTheStore() throws Exception {
        // Menu > Settings > General Settings > Font size
        press(LEFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        open("mohomepage:ShowGeneralSettings");
        open("$:FONT_SIZE");
        assertSame(SettingsMenu.instance, Device.screen());
        int size = Theme.fontSizeIndex;
        Font font = Theme.font;
        press(FIRE);
        assertEquals((size + 1) % 3, Theme.fontSizeIndex);
        assertNotSame(font, Theme.font);
        assertEquals(String.valueOf(Theme.fontSizeIndex), stored("FONT_SIZE_IDX"));

        open2("$:VOLUME");
        press(FIRE);
        assertEquals(box().selectedIndex, MainMidlet.volume);
        assertEquals(String.valueOf(MainMidlet.volume), stored("VOLUME"));

        open2("$:IMAGE_QUALITY");
        press(FIRE);
        assertEquals(box().selectedIndex, MailService.imageQuality);
        assertEquals(String.valueOf(MailService.imageQuality), stored("WEB_IMAGE_QUALITY_IDX"));
    }

    /** Back to General Settings, then the row of url. */
    static void open2(String url) {
        press(-7);
        open(url);
    }

    /** General Settings as the next start shows it (the kept settings read again), its row of url fired. */
    static String fire(String url) throws Exception {
        ConfigStore.loadConfig();
        final BaseScreen before = Device.screen();
        HomeUrlHandler.getInstance().handleUrl("mohomepage:ShowGeneralSettings");
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() != before;
            }
        });
        open(url);
        return ((ActionItem) Device.screen().getFocusedItem()).getValue();
    }

    @Test
    public void aToggleRowIsKeptAndShownAgain() throws Exception {
        String on = fire("$:AUTO_RUN");
        assertEquals(on, stored("AUTO_RUN"));
        String vibrate = fire("$:VIBRATION");
        assertEquals(vibrate, MainMidlet.vibrateDefault ? "1" : "0");
        assertEquals(vibrate, stored("VIBRATION"));
        assertEquals("1".equals(on) ? "0" : "1", fire("$:AUTO_RUN"));
        MainMenu.getInstance().showHome();
    }

    @Test
    public void autoLoginIsTheStoredLoginTheNextStartUses() throws Exception {
        Device.logIn(Device.server(17501, new java.io.File("stubs/accounts.txt")));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "alice".equals(AppState.getInstance().account.getString((byte) 1));
            }
        }));
        String on = fire("$:AUTO_LOGIN");
        assertEquals("1".equals(on) ? "alice" : "", stored("DEFAULT_USER"));
        assertEquals("1".equals(on) ? "0" : "1", fire("$:AUTO_LOGIN"));
        assertEquals("1".equals(on) ? "" : "alice", stored("DEFAULT_USER"));
        MainMenu.getInstance().showHome();
    }

    @Test
    public void theClockShowsTheChosenHalfHourSlotAndKeepsItsOffset() throws Exception {
        long now = System.currentTimeMillis();
        SettingsMenu.instance.handleUrl("$:CLOCK");
        BoxWidget clock = box();
        assertEquals(TimeUtil.formatTime(now), clock.getValue());
        press(FIRE);
        assertEquals(clock.getValue(), TimeUtil.formatTime(now));
        assertEquals(String.valueOf(TimeUtil.getTimeZoneOffset()), stored("CLOCK_OFFSET"));
    }
}
