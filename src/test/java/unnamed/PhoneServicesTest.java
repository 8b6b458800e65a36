package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;

/**
 * Phone services with the stand-ins: SMS (sent file, port delivery), the PIM phone book, the
 * content-handler registry (platformRequest), after a login as alice on the stand-in server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneServicesTest {
    static ChatServer server;
    static File sent, contacts;
    static final List<String> platform = Collections.synchronizedList(new ArrayList<String>());

    @BeforeClass
    public static void logIn() throws Exception {
        sent = File.createTempFile("sms-sent", ".txt");
        contacts = File.createTempFile("contacts", ".txt");
        System.setProperty("sms.sent", sent.getPath());
        System.setProperty("pim.contacts", contacts.getPath());
        Files.write(contacts.toPath(), "Ann\tann@x.org\t5551\t\t\nBo\tbo@x.org\t\t5552\t5553\n".getBytes("UTF-8"));
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                platform.add(text);
            }
        });
        server = Device.server(17301, new File("stubs/accounts.txt"));
        Device.logIn(server);
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
        sent.delete();
        contacts.delete();
    }

    /** A script VM whose code is one "end" instruction; run() keeps what the callback got. */
    static class Callback extends ScriptVm {
        volatile String result;
        volatile JsonObject object;
        int pc = -1;

        Callback() {
            super(Device.screen(), new ByteArrayInputStream(new byte[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0}));
        }

        public void run() {
            pc = state.pc;
            object = state.objRegs[0];
            result = state.strRegs[0];
        }

        String await() throws Exception {
            Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return result != null || object != null;
                }
            });
            return object != null ? object.toString() : result;
        }
    }

    static List<String> sentLines(final int n) throws Exception {
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return Files.readAllLines(sent.toPath()).size() >= n;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        return Files.readAllLines(sent.toPath());
    }

    static void fire(Displayable d, Command c) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        ((CommandListener) m.invoke(d)).commandAction(c, d);
    }

    static Displayable current() {
        return MainMidlet.instance.display.getCurrent();
    }

    @Test
    public void a_aScriptSendsTheTextToEachCommaSeparatedRecipientAndGetsSentAndUnsent() throws Exception {
        Callback cb = new Callback();
        // phone.sendSMS(to, text, signature; noEdit=1, pc=7, silent=1) as ScriptVm passes it on
        new SmsSender().configure(cb, "111,,222,", "hi", true, "sig", 7, false, true);
        assertEquals("{\"sent\":[\"111\",\"222\"],\"unsent\":[]}", cb.await());
        assertEquals(7, cb.pc);
        assertEquals(Arrays.asList("111\thi", "222\thi"), sentLines(2));
    }

    @Test
    public void b_anEmptyRecipientListSendsNothingAndWaitsForAPickedRecipient() throws Exception {
        Callback cb = new Callback();
        SmsSender sender = new SmsSender();
        sender.configure(cb, "", "hi", true, null, 1, false, true);
        assertTrue(BufferPool.getInstance().waiting.contains(sender));
        Thread.sleep(2500);
        assertNull(cb.result);
        assertEquals(2, sentLines(2).size());
    }

    @Test
    public void c_aPageCommandSendsAndOpensUrlOnSuccess() throws Exception {
        HttpRequest r = new HttpRequest();
        r.setDocument(new DocumentScreen(r));
        TransferInfo link = new TransferInfo();
        link.title = "sendSMS?to=333\tsms=page text\tnoEdit=1\tsilent=1\turlOnSuccess=news\turlOnFailure=more";
        r.openUrl(r.document, link, false);
        assertEquals("333\tpage text", sentLines(3).get(2));
        assertTrue(server.waitFor("page news", 10000));
    }

    @Test
    public void d_anInviteTextsTheContactThenMarksItInvited() throws Exception {
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return FriendList.getInstance().template != null;
            }
        });
        JsonObject friend = new JsonObject();
        friend.put("mobile", "444");
        friend.put("name", "Dan");
        new ContactInfo(friend).sendInvite();
        assertTrue(sentLines(4).get(3).startsWith("444\t") && sentLines(4).get(3).endsWith("invites you, Dan: get " + LocalizedText.productName));
        assertTrue(server.waitFor("invited alice 444", 10000));
    }

    @Test
    public void e_linksDialComposeAndSend() throws Exception {
        assertTrue(BaseScreen.getHandler("tel:5550") instanceof SmsSender2);
        BaseScreen.openUrl("tel:5550");
        // the platform gets it on OK (BaseScreen.okCommand, the box's first button)
        assertEquals("tel:5550", Device.screen().dialog.text);
        BaseScreen.player.onKeyPressed(-5);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return platform.contains("MIDlet requests that the device handle the following URL: tel:5550");
            }
        }));
        // autosms:number;text;notify sends at once
        BaseScreen.openUrl("autosms:555;auto text;1");
        assertEquals("555\tauto text", sentLines(5).get(4));
        // sms:number;text;userId composes; the user id is appended when it fits
        BaseScreen.openUrl("sms:666;draft;u7");
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return current() instanceof TextInputScreen;
            }
        });
        TextInputScreen box = (TextInputScreen) current();
        assertEquals("draft", box.getString());
        box.setString("edited");
        Field ok = TextInputScreen.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        box.commandAction((Command) ok.get(box), box);
        assertEquals("666\tedited u7", sentLines(6).get(5));
    }

    @Test
    public void f_aTextSentToAPortOfThisPhoneReachesItsListener() throws Exception {
        final String[] got = new String[2];
        new SmsReceiver((SmsSender3) SmsRegistry.getService(), "5001", new TextResultCallback() {
            public void deliver(String address, String text) {
                got[0] = address;
                got[1] = text;
            }
        }).start();
        // the receiver's thread opens its port: a text sent before goes to the sent file instead
        final Field open = org.microemu.cldc.sms.Connection.class.getDeclaredField("LISTENERS");
        open.setAccessible(true);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return ((java.util.Hashtable) open.get(null)).containsKey("5001");
                } catch (IllegalAccessException e) {
                    return false;
                }
            }
        }));
        MessageConnection c = (MessageConnection) Connector.open("sms://5559:5001");
        TextMessage m = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
        m.setPayloadText("ping");
        c.send(m);
        c.close();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "ping".equals(got[1]);
            }
        }));
        assertEquals("sms://5550100", got[0]);
        assertEquals(6, sentLines(6).size());
    }

    @Test
    public void g_contactsAreListedAddedAndPicked() throws Exception {
        // contact.addOne({name,email,mobile,home,office}) as ScriptVm passes it on
        SmsSender2.addContact("Cy", "cy@x.org", "5554", null, null);
        // contact.getAll as ScriptVm reads it
        ContactQuery q = new ContactQuery();
        PimSupport.getPimProvider().query(q, q);
        JsonObject all = new JsonObject();
        for (int i = 0; i < q.results.size(); i++) {
            all.add(ContactPicker.toJson((OutMessage) q.results.elementAt(i)));
        }
        assertEquals("[{\"name\":\"Ann\",\"email\":\"ann@x.org\",\"mobile\":\"5551\",\"home\":\"\",\"office\":\"\"},"
                + "{\"name\":\"Bo\",\"email\":\"bo@x.org\",\"mobile\":\"\",\"home\":\"5552\",\"office\":\"5553\"},"
                + "{\"name\":\"Cy\",\"email\":\"cy@x.org\",\"mobile\":\"5554\",\"home\":\"\",\"office\":\"\"}]", all.toString());
        // contact.selectOne with needPhone lists Ann and Cy; Cy is picked
        Callback one = new Callback();
        ContactPicker.selectOne(3, 1, one, false);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) DialogsTest.shown(javax.microedition.lcdui.List.class);
        assertEquals(2, list.size());
        DialogsTest.pick(list, 1);
        assertTrue(one.await().startsWith("[{\"name\":\"Cy\""));
        // contact.selectManyByArray: Ann and Bo are picked
        Callback many = new Callback();
        ContactPicker.selectMany(4, many, true);
        Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return current() instanceof javax.microedition.lcdui.List && ((javax.microedition.lcdui.List) current()).size() == 3;
            }
        });
        list = (javax.microedition.lcdui.List) current();
        list.setSelectedFlags(new boolean[] {true, true, false});
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        fire(list, (Command) ((java.util.Vector) commands.invoke(list)).elementAt(0));
        String picked = many.await();
        assertTrue(picked, picked.contains("\"Ann\"") && picked.contains("\"Bo\"") && !picked.contains("\"Cy\""));
    }

    @Test
    public void h_openingContentHandsTheUrlToThePlatformAndAFailureShowsTheMessage() throws Exception {
        InvocationBridge.invoke("file:///root/a.txt");
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return platform.contains("MIDlet requests that the device handle the following URL: file:///root/a.txt");
            }
        }));
        InvocationBridge.invoke(null);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                BaseScreen s = ScreenConfig.instance.screen;
                return s.activePanel instanceof FormDialog && "The phone can not open this file".equals(((FormDialog) s.activePanel).text);
            }
        }));
    }
}
