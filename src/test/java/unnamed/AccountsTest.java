package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.File;
import java.lang.reflect.Method;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubserver.ChatServer;

/** IM accounts (moim:) after a login as alice: adding one through the server's account form. */
public class AccountsTest {
    static ChatServer server;

    @BeforeClass
    public static void logIn() throws Exception {
        server = Device.server(17201, new File("stubs/accounts.txt"));
        Device.logIn(server);
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    @Test
    public void addAccountOffersTheJadTypesAndOpensTheServerFormForThePickedOne() throws Exception {
        PagesTest.page("news");
        BaseScreen.openUrl("moim:ShowAccountList");
        final Dispatcher list = Dispatcher.getInstance();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return list.isActive();
            }
        }));
        list.setSelectedIndex(list.items.indexOf(Dispatcher.addAccountItem), true);
        list.commandAction(List.SELECT_COMMAND, list);
        final Display display = Display.getDisplay(MainMidlet.instance);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof List && display.getCurrent() != list;
            }
        }));
        // the types app.jad names (IMType1, IMType2); XMPP is picked
        List types = (List) display.getCurrent();
        assertEquals(2, types.size());
        assertEquals("XMPP", types.getString(0));
        assertEquals("IRC", types.getString(1));
        types.setSelectedIndex(0, true);
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        ((CommandListener) listener.invoke(types)).commandAction(List.SELECT_COMMAND, types);
        DocumentScreen form = PagesTest.page("moim:AddAccount1?iconWidth=" + AccountEntry.getAvatarSize());
        ((EditField) PagesTest.item(form, 1)).onValue("alice@example.org", null);
        ((EditField) PagesTest.item(form, 3)).onValue("pw1", null);
        PagesTest.fire(form, 5);
        assertTrue(server.waitFor("submit moim:AddAccount1/submit POST AccountID=alice@example.org Password=pw1", 5000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "Received".equals(Device.screen().getTitle()) && Device.screen().items.size() > 5;
            }
        }));
        assertEquals("IM accounts: [1 alice@example.org]", ((TextItem2) Device.screen().items.elementAt(5)).text);
        // nothing puts the account into the client's list, so its DelAccount is refused as unknown
        BaseScreen.openUrl("moim:DelAccount?AccountType=1\tAccountID=alice@example.org");
        assertEquals(2, list.items.size());
    }
}
