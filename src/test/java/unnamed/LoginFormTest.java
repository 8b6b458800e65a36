package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Command;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginFormTest {
    static LoginForm form;

    @BeforeClass
    public static void start() throws Exception {
        Device.start();
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof LoginForm;
            }
        });
        form = (LoginForm) Device.screen();
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void submit(String user, String password) throws Exception {
        ((EditField) field(form, "usernameField")).setValue(user);
        ((EditField) field(form, "passwordField")).setValue(password);
        form.commandAction((Command) field(form, "loginCommand"), null);
    }

    @Test
    public void anEmptyNameOrPasswordIsRefusedWithTheFormsMessage() throws Exception {
        submit("", "secret");
        assertEquals("Please enter username and password.", form.dialog.text);
        submit("alice", "");
        assertEquals("Please enter username and password.", form.dialog.text);
        assertNull(MainMidlet.session);
    }

    @Test
    public void loginHandsNameAndHashedPasswordToTheSessionAndARefusedConnectionFailsQuietly() throws Exception {
        submit("Alice", "secret");
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return MainMidlet.session != null;
            }
        }));
        ChatSession2 session = MainMidlet.session;
        assertEquals("alice", ConfigStore.getValue("LAST_USER"));
        assertEquals("5ebe2294ecd0e0f08eab7690d2a6ee69", field(session, "password"));
        // nothing listens on the SvrI address: the session ends in its own network-error state
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return "Network error.".equals(field2(Device.screen(), "statusText"));
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        assertEquals(ChatSession2.STATE_DISCONNECTED, session.state);
    }

    static Object field2(Object o, String name) throws Exception {
        Field f = BaseScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
