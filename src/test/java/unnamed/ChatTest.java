package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;

/**
 * Friends and chat: alice runs the program; bob is a second client made of the program's own
 * framing and codec classes (Packet, PacketReader, PacketMessage, SessionRecordCodec), both
 * against the stand-in server on loopback, on copies of the accounts and friends files.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    static final String ERIN = "0123456789abcdef0123456789abcde0";
    static ChatServer server;
    static MainMidlet app;
    static File dir;

    @BeforeClass
    public static void start() throws Exception {
        dir = Files.createTempDirectory("chat").toFile();
        for (String f : new String[] {"accounts.txt", "friends.txt"}) {
            Files.copy(new File("stubs", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // dave logs in only here; erin too, and has no friends on the server (no roster)
        Files.write(new File(dir, "accounts.txt").toPath(), ("dave 0123456789abcdef0123456789abcdef\nerin " + ERIN + "\n").getBytes("UTF-8"), java.nio.file.StandardOpenOption.APPEND);
        server = Device.server(17201, new File(dir, "accounts.txt"));
        app = Device.start();
        ConfigStore.putAndSave("SINTERNET", "socket://127.0.0.1:" + server.port);
        ConnectionTest.server = server;
        Device.loginForm();
        server.clearEvents();
        ConnectionTest.submit("alice", "secret");
        assertTrue(server.waitFor("roster alice 1", 15000));
    }

    @AfterClass
    public static void stop() {
        // logged out, so that no auto login is left in the device's store
        app.logout();
        server.stop();
    }

    /** A second user: logs in, reports status 11 and collects what the server sends. */
    static final class Peer extends Thread {
        final Socket socket;
        final Vector packets = new Vector();

        Peer(String user, String hash) throws Exception {
            socket = new Socket("127.0.0.1", server.port);
            byte[] login = new byte[128];
            byte[] p = hash.getBytes("UTF-8");
            System.arraycopy(p, 0, login, 0, p.length);
            login[p.length + 3] = 1;
            byte[] u = user.getBytes("UTF-8");
            System.arraycopy(u, 0, login, p.length + 8, u.length);
            socket.getOutputStream().write(new Packet(3, new Payload(login)).toBytes());
            setDaemon(true);
            start();
            send("s", 18, new MessageBuilder().build((byte) 11, null));
        }

        void send(String key, int service, Streamable body) throws IOException {
            Packet p = new Packet();
            p.addString((byte) 0, key);
            p.addInt((byte) 0, service);
            p.handler = body;
            socket.getOutputStream().write(p.toBytes());
        }

        public void run() {
            try {
                PacketReader r = new PacketReader(socket.getInputStream(), null);
                while (true) {
                    r.readHeader();
                    Packet p = new Packet(r);
                    Packet d = p.serviceId == PacketMessage.tagBase ? new PacketMessage().decode(p.stream)
                            : p.serviceId == SessionRecordCodec.tagBase ? new SessionRecordCodec().decode(p.stream) : p;
                    d.sync();
                    d.key = p.key;
                    synchronized (packets) {
                        packets.addElement(d);
                        packets.notifyAll();
                    }
                }
            } catch (IOException e) {
            }
        }

        /** Waits for a packet of this MCSI/GCSI type, and takes it. */
        Packet take(int type) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            synchronized (packets) {
                while (System.currentTimeMillis() < end) {
                    for (int i = 0; i < packets.size(); i++) {
                        Packet p = (Packet) packets.elementAt(i);
                        if (p.type == type && p.serviceId == 0) {
                            packets.removeElementAt(i);
                            return p;
                        }
                    }
                    packets.wait(200);
                }
            }
            return null;
        }

        /** A friend JSON request (BSI type 11), and its answer. */
        String json(String url) throws Exception {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            b.write(11);
            IoUtil.writeBytes(b, url.getBytes("UTF-8"));
            send("j", 0x1d, new Payload(b.toByteArray()));
            long end = System.currentTimeMillis() + 10000;
            synchronized (packets) {
                while (System.currentTimeMillis() < end) {
                    for (int i = 0; i < packets.size(); i++) {
                        Packet p = (Packet) packets.elementAt(i);
                        if (p.serviceId == 0x1d) {
                            packets.removeElementAt(i);
                            p.stream.read();
                            IoUtil.readBytes(p.stream);
                            return IoUtil.readString(p.stream);
                        }
                    }
                    packets.wait(200);
                }
            }
            return null;
        }

        void close() throws IOException {
            socket.close();
        }
    }

    static Peer bob() throws Exception {
        server.clearEvents();
        Peer bob = new Peer("bob", "2ab96390c7dbe3439de74d0c9b0b1767");
        assertTrue(server.waitFor("presence bob 1", 10000));
        return bob;
    }

    static ChatSession friend(int id) {
        return FriendList.getInstance().getSession(id);
    }

    static boolean online(final int id) throws InterruptedException {
        return Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return friend(id) != null && friend(id).vars.getInt((byte) 1) == 1;
            }
        });
    }

    static Vector args(Object a, Object b, Object c, Object d) {
        Vector v = new Vector();
        v.addElement(a);
        v.addElement(b);
        v.addElement(c);
        if (d != null) {
            v.addElement(d);
        }
        return v;
    }

    static String text(ProfileEntry e) {
        return ((TextItem2) e.owner.screen.items.lastElement()).text;
    }

    @Test
    public void aTheFriendListShowsOnlineStateAndAChatMessageIsRelayedAndAckedBothWays() throws Exception {
        Peer bob = bob();
        try {
            // roster after login, then bob's presence; the contact list counts the one friend
            assertTrue(online(102));
            assertEquals("Bob", friend(102).getDisplayName());
            assertTrue(Client.getInstance().getTitle().startsWith("Contacts (1)"));
            // a tap on bob's row opens his chat (the rows are not widgets)
            Client.getInstance().showAllContacts();
            Client.getInstance().handlePointer(5, Client.getInstance().topHeight + 1, 3);
            assertTrue(Device.screen() == friend(102).getChatView().screen);
            // a chat opened by a mochat: URL, and a message typed into it
            BaseScreen.openUrl("mochat:StartChat?id=102");
            final Cell cell = friend(102).getChatView();
            assertNotNull(cell);
            assertTrue(Device.screen() == cell.screen);
            cell.appendText("hi bob\0");
            final ProfileEntry sent = ((AckWaiter) AckWaiter.waiters.lastElement()).listener;
            assertTrue(text(sent).endsWith("hi bob (sending)"));
            Packet m = bob.take(64);
            assertEquals(new Integer(101), m.received.elementAt(0));
            assertEquals("hi bob", StringUtil.fromBytes(((ByteKeyedTable) m.received.elementAt(3)).get(0)));
            // bob's receipt names the message key: alice's line turns delivered
            bob.send("r", PacketMessage.tagBase, new PacketMessage().encode((byte) 66, args(new Integer(101), m.received.elementAt(1), new Byte((byte) 0), null)));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return sent.status == 3 && text(sent).endsWith("hi bob (delivered)");
                }
            }));
            // bob writes back: alice's chat shows it and alice's receipt goes back to bob
            byte[] keys = {0, 1};
            Object[] values = {StringUtil.toUtf8("hello alice"), IoUtil.intToBytes(1000)};
            bob.send("m", PacketMessage.tagBase, new PacketMessage().encode((byte) 64, args(new Integer(101), "bob-1", new Byte((byte) 0), new ByteKeyedTable(keys, values))));
            Packet receipt = bob.take(66);
            assertEquals("bob-1", receipt.received.elementAt(1));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return ((TextItem2) cell.screen.items.lastElement()).text.endsWith("Bob: hello alice");
                }
            }));
        } finally {
            bob.close();
        }
        // bob's link ends: alice sees bob offline
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return friend(102).vars.getInt((byte) 1) == 0;
            }
        }));
    }

    static Sample group() {
        Vector rows = Client.getInstance().items;
        for (int i = 0; i < rows.size(); i++) {
            Object o = ((AccountInfo) rows.elementAt(i)).getSession();
            if (o instanceof Sample) {
                return (Sample) o;
            }
        }
        return null;
    }

    @Test
    public void bAGroupChatIsCreatedWithAFriendMessagesGoBothWaysAndTheGroupSyncsAfterARestart() throws Exception {
        Peer bob = bob();
        try {
            assertTrue(online(102));
            ItemBase row = new ItemBase(null, "Bob", "", "", 1, null, friend(102));
            Vector picked = new Vector();
            picked.addElement(row);
            new NewEntryPickCallback(MessageSyncManager.getInstance()).onResult(picked);
            // created, then bob added: bob learns of the group with alice as its member
            Packet added = bob.take(48);
            assertNotNull(added);
            Long id = (Long) added.values.elementAt(1);
            assertEquals(101, ((ChatSession) added.values.elementAt(2)).getId());
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return group() != null && group().id != 0 && group().members.size() == 1;
                }
            }));
            final Sample sample = group();
            assertEquals(id.longValue(), sample.id);
            // a message to a group whose chat is not open yet lands in its view; the group is no friend
            byte[] keys = {0, 1};
            bob.send("g", SessionRecordCodec.tagBase, new SessionRecordCodec().encode((byte) 46, args(id, "bob-g0", new Byte((byte) 0), new ByteKeyedTable(keys, new Object[] {StringUtil.toUtf8("early"), IoUtil.intToBytes(1000)}))));
            assertEquals("bob-g0", bob.take(47).values.elementAt(2));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    Cell v = sample.getChatView();
                    return v != null && v.screen.items.lastElement() instanceof TextItem2
                            && ((TextItem2) v.screen.items.lastElement()).text.endsWith("Bob: early");
                }
            }));
            Cell cell = sample.getChatView();
            assertTrue(Client.getInstance().getTitle().startsWith("Contacts (1)"));
            cell.appendText("hi group\0");
            final ProfileEntry sent = ((AckWaiter) AckWaiter.waiters.lastElement()).listener;
            Packet m = bob.take(46);
            assertEquals(new Integer(101), m.values.elementAt(0));
            // bob's receipt (47) goes back to alice: delivered
            bob.send("a", SessionRecordCodec.tagBase, new SessionRecordCodec().encode((byte) 47, args(id, m.values.elementAt(2), new Byte((byte) 0), null)));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return sent.status == 3;
                }
            }));
            Object[] values = {StringUtil.toUtf8("hello group"), IoUtil.intToBytes(1000)};
            bob.send("g", SessionRecordCodec.tagBase, new SessionRecordCodec().encode((byte) 46, args(id, "bob-g1", new Byte((byte) 0), new ByteKeyedTable(keys, values))));
            assertEquals("bob-g1", bob.take(47).values.elementAt(2));
            final Cell view = cell;
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return ((TextItem2) view.screen.items.lastElement()).text.endsWith("Bob: hello group");
                }
            }));
            // restart: the group list is saved, forgotten, read back and synced with the server's list
            MessageSyncManager sync = MessageSyncManager.getInstance();
            sync.saveEntries();
            assertEquals(0, sync.entryCount());
            sync.loadEntries();
            assertEquals(1, sync.entryCount());
            server.clearEvents();
            sync.resendAll();
            assertTrue(server.waitFor("service 124 alice ", 5000));
            Thread.sleep(500);
            assertEquals(1, sync.entryCount());
            assertTrue(!server.events().contains("group-left alice " + id));
        } finally {
            bob.close();
        }
    }

    @Test
    public void dTheRequestCountShowsAndAnAcceptedRequestAddsTheFriend() throws Exception {
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Client.getInstance().requestBadge.count == 1;
            }
        }));
        String title = Client.getInstance().getTitle();
        assertTrue(title.endsWith(") +1"));
        final int count = Integer.parseInt(title.substring(title.indexOf('(') + 1, title.indexOf(')')));
        Client.getInstance().answerRequest("carol", true);
        assertTrue(server.waitFor("accepted alice carol", 5000));
        // carol joins the roster: one more in the count, and the badge goes
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return friend(103) != null && Client.getInstance().requestBadge.count == 0
                        && Client.getInstance().getTitle().equals("Contacts (" + (count + 1) + ")");
            }
        }));
    }

    @Test
    public void cAMessageToAnOfflineFriendWaitsForItsLoginAndTheWaiterResendsUntilAcked() throws Exception {
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return friend(102) != null && friend(102).vars.getInt((byte) 1) == 0;
            }
        }));
        server.clearEvents();
        FriendList.getInstance().sendText(friend(102), "are you there", "k-off", null, false);
        assertTrue(server.waitFor("stored bob", 5000));
        AckWaiter waiter = (AckWaiter) AckWaiter.waiters.lastElement();
        assertEquals("k-off", waiter.key);
        // without an entry each run resends (every 30 s); the server keeps this copy too
        server.clearEvents();
        waiter.run();
        assertTrue(server.waitFor("stored bob", 5000));
        Peer bob = bob();
        try {
            Packet first = bob.take(64);
            Packet second = bob.take(64);
            assertEquals("k-off", first.received.elementAt(1));
            assertEquals("k-off", second.received.elementAt(1));
            bob.send("r", PacketMessage.tagBase, new PacketMessage().encode((byte) 66, args(new Integer(101), "k-off", new Byte((byte) 0), null)));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return !AckWaiter.waiters.contains(waiter);
                }
            }));
        } finally {
            bob.close();
        }
    }

    static String dialog() {
        FormDialog d = BaseScreen.player.currentScreen.dialog;
        return d == null ? "" : d.text;
    }

    @Test
    public void eAFriendRequestByNameIsSeenAndRefusedOrAccepted() throws Exception {
        final Client client = Client.getInstance();
        server.clearEvents();
        Peer dave = new Peer("dave", "0123456789abcdef0123456789abcdef");
        try {
            assertTrue(server.waitFor("presence dave 1", 10000));
            // dave asks alice by name; alice's Refresh brings the count, and she refuses
            assertEquals("{\"ret\":0,\"added\":1}", dave.json("matrix:addfriendby?username=alice"));
            client.commandAction((Command) client.commands.elementAt(0), null);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return client.requestBadge.count == 1 && client.getTitle().endsWith(" +1");
                }
            }));
            client.commandAction((Command) client.commands.elementAt(3), null);
            assertEquals("Dave wants to be your friend.", client.dialog.text);
            Vector choices = client.dialog.commands;
            client.commandAction((Command) choices.elementAt(1), null);
            assertTrue(server.waitFor("refused alice dave", 5000));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return client.requestBadge.count == 0;
                }
            }));
            assertTrue(friend(104) == null);
            // alice adds dave by name (the Add friend form's Add); dave sees one request and accepts
            FriendList.getInstance().addFriendBy("dave", "");
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return dialog().equals("Request has been sent to dave");
                }
            }));
            assertTrue(dave.json("req:getReqs").indexOf("\"count\":1,") > 0);
            assertEquals("{\"ret\":0}", dave.json("req:answer?from=alice&accept=1"));
            assertTrue(online(104));
            // dave takes alice off his friends: the full list the server sends her leaves him out,
            // and the count drops by one
            String title = client.getTitle();
            final int count = Integer.parseInt(title.substring(title.indexOf('(') + 1, title.indexOf(')')));
            assertEquals("{\"ret\":0}", dave.json("matrix:delfriend?username=alice"));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return friend(104) == null && client.getTitle().equals("Contacts (" + (count - 1) + ")");
                }
            }));
        } finally {
            dave.close();
        }
    }

    @Test
    public void fABroadcastReachesTheChosenFriends() throws Exception {
        Peer bob = bob();
        try {
            assertTrue(online(102));
            // Contacts -> Menu -> Broadcast, worked by keys: the Message field's editor, Select all
            // (ticks bob, the one online friend), Send
            Client.getInstance().showAllContacts();
            Client.getInstance().hideMessageBox(); // the box an earlier test left open
            BaseScreen.player.onKeyPressed(-6); // Menu; Broadcast is its sixth entry
            for (int i = 0; i < 5; i++) {
                BaseScreen.player.onKeyPressed(DOWN);
            }
            BaseScreen.player.onKeyPressed(FIRE);
            final BroadcastForm form = BroadcastForm.getInstance();
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return Device.screen() == form && ((Widget) form.items.lastElement()).laidOut;
                }
            }));
            BaseScreen.player.onKeyPressed(DOWN); // the Message field opens its editor
            BaseScreen.player.onKeyPressed(FIRE);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return app.display.getCurrent() instanceof TextInputScreen;
                }
            }));
            TextInputScreen box = (TextInputScreen) app.display.getCurrent();
            box.setString("to all");
            box.commandAction(box.okCommand, box);
            int[] keys = {DOWN, FIRE, DOWN, DOWN, FIRE}; // Select all ticked, Send
            for (int i = 0; i < keys.length; i++) {
                BaseScreen.player.onKeyPressed(keys[i]);
            }
            Packet m = bob.take(64);
            assertEquals("to all", StringUtil.fromBytes(((ByteKeyedTable) m.received.elementAt(3)).get(0)));
        } finally {
            bob.close();
        }
    }

    static boolean showsPage(final String title) throws InterruptedException {
        return Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return Device.screen() instanceof DocumentScreen && title.equals(Device.screen().getTitle());
            }
        });
    }

    @Test
    public void gTheMembersOfARoomAndOfAGroupOpenAFriendsHomepage() throws Exception {
        Peer bob = bob();
        try {
            // the room's members (CRSI 11): the users logged in now; bob's details page
            PeerInfo room = new PeerInfo();
            room.id = 1;
            room.title = "Room";
            room.info = "";
            RequestDispatcher.openPeer(room);
            final PeerListScreen list = PeerListScreen.getInstance();
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return list.items.size() == 2;
                }
            }));
            ChatRoomPeer member = (ChatRoomPeer) list.items.elementAt(0);
            if (!"bob".equals(member.getString((byte) 0))) {
                member = (ChatRoomPeer) list.items.elementAt(1);
            }
            assertEquals("Bob", member.getLabel());
            list.onItemSelected(member);
            assertTrue(showsPage("Bob"));
            // the server notes the request after it has sent the page: the page can show first
            assertTrue(server.waitFor("homepage alice bob", 5000));
            // bob's chat's View Profile: his homepage
            server.clearEvents();
            BaseScreen.openUrl("mochat:StartChat?id=102");
            menu(friend(102).getChatView(), "View Profile");
            assertTrue(server.waitFor("homepage alice bob", 5000));
            // the group chat's View Profile lists its members; selecting bob opens his homepage
            server.clearEvents();
            group().getCell().release();
            menu(group().getCell(), "View Profile");
            assertTrue(Device.screen() instanceof ParticipantsScreen);
            BaseScreen.player.onKeyPressed(DOWN);
            BaseScreen.player.onKeyPressed(FIRE);
            assertTrue(showsPage("Bob"));
        } finally {
            bob.close();
        }
    }

    static final int DOWN = -2, FIRE = -5;

    /** Picks the chat screen's menu command with this label. */
    static void menu(Cell cell, String label) {
        for (int i = 0; i < cell.screen.commands.size(); i++) {
            Command c = (Command) cell.screen.commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                cell.screen.dispatchCommand(c);
                return;
            }
        }
        throw new AssertionError(label);
    }

    static String last(Cell cell) {
        return ((TextItem2) cell.screen.items.lastElement()).text;
    }

    @Test
    public void gbAnAlertIsSentAndDeliveredAndAReceivedOneNamesItsSender() throws Exception {
        Peer bob = bob();
        try {
            assertTrue(online(102));
            BaseScreen.openUrl("mochat:StartChat?id=102");
            final Cell cell = friend(102).getChatView();
            menu(cell, "Send Alert");
            final ProfileEntry sent = ((AckWaiter) AckWaiter.waiters.lastElement()).listener;
            assertTrue(text(sent).endsWith(": Alert! (sending)"));
            Packet m = bob.take(64);
            assertEquals(new Byte((byte) 5), m.received.elementAt(2));
            bob.send("r", PacketMessage.tagBase, new PacketMessage().encode((byte) 66, args(new Integer(101), m.received.elementAt(1), new Byte((byte) 0), null)));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return text(sent).endsWith(": Alert! (delivered)");
                }
            }));
            // bob's alert: a line naming him
            Object[] values = {new byte[] {1}, IoUtil.intToBytes(1000)};
            bob.send("m", PacketMessage.tagBase, new PacketMessage().encode((byte) 64, args(new Integer(101), "bob-a1", new Byte((byte) 5), new ByteKeyedTable(new byte[] {0, 1}, values))));
            assertEquals("bob-a1", bob.take(66).received.elementAt(1));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return last(cell).equals("Bob: Alert!");
                }
            }));
        } finally {
            bob.close();
        }
    }

    @Test
    public void gcAMessageForAChatNotInFrontIsPreviewedAndTheSelectedPreviewOpensIt() throws Exception {
        Peer bob = bob();
        try {
            assertTrue(online(102));
            Client.getInstance().show();
            Object[] values = {StringUtil.toUtf8("psst"), IoUtil.intToBytes(1000)};
            bob.send("m", PacketMessage.tagBase, new PacketMessage().encode((byte) 64, args(new Integer(101), "bob-p1", new Byte((byte) 0), new ByteKeyedTable(new byte[] {0, 1}, values))));
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return last(friend(102).getChatView()).endsWith("Bob: psst") && PreviewBar.instance.isInside(1, 1);
                }
            }));
            assertTrue(Device.screen() == Client.getInstance());
            BaseScreen.player.onKeyPressed('#');
            assertTrue(Device.screen() == friend(102).getChatView().screen);
        } finally {
            bob.close();
        }
    }

    @Test
    public void gdASmileyPickedInTheChatsEditorIsSent() throws Exception {
        Peer bob = bob();
        try {
            assertTrue(online(102));
            BaseScreen.openUrl("mochat:StartChat?id=102");
            Cell cell = friend(102).getChatView();
            // the notice test e left open on this screen is closed, as its OK would
            cell.screen.hideMessageBox();
            cell.screen.setFocus((Widget) cell.screen.items.elementAt(0));
            BaseScreen.player.onKeyPressed(FIRE);
            final Display display = Display.getDisplay(MainMidlet.instance);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return display.getCurrent() instanceof TextInputScreen;
                }
            }));
            final TextInputScreen editor = (TextInputScreen) display.getCurrent();
            editor.commandAction(editor.smileysCommand, editor);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return display.getCurrent() instanceof List;
                }
            }));
            List smileys = (List) display.getCurrent();
            assertEquals(":D", smileys.getString(1));
            smileys.setSelectedIndex(1, true);
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            ((CommandListener) listener.invoke(smileys)).commandAction(List.SELECT_COMMAND, smileys);
            assertTrue(Device.waitFor(new Device.Condition() {
                public boolean holds() {
                    return display.getCurrent() == editor;
                }
            }));
            editor.commandAction(editor.okCommand, editor);
            menu(cell, "Send");
            Packet m = bob.take(64);
            assertEquals(":D", StringUtil.fromBytes(((ByteKeyedTable) m.received.elementAt(3)).get(0)));
        } finally {
            bob.close();
        }
    }

    @Test
    public void hTheAccountListShowsAndAnAddedAccountIsKeptLoggedInAndDeleted() throws Exception {
        BaseScreen.openUrl("moim:ShowAccountList");
        final Dispatcher list = Dispatcher.getInstance();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return list.isActive();
            }
        }));
        // no IM account yet: the "Add Account" row, then the user's own account
        assertEquals(2, list.items.size());
        assertTrue(list.items.elementAt(0) == Dispatcher.addAccountItem);
        assertEquals("Add Account", Dispatcher.addAccountItem.getLabel(0));
        assertTrue(list.items.elementAt(1) == Dispatcher.ownAccountItem);
        BaseScreen.openUrl("moim:DelAccount?AccountType=1\tAccountID=nobody");
        assertEquals(2, list.items.size());
        // Add Account offers the types app.jad names (IMType1, IMType2) and opens the server's form
        list.setSelectedIndex(0, true);
        list.commandAction(List.SELECT_COMMAND, list);
        final Display display = Display.getDisplay(MainMidlet.instance);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof List && display.getCurrent() != list;
            }
        }));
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
        // the server tells the client of the account: a row of the list, offline
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return list.findAccount((byte) 1, "alice@example.org") != null;
            }
        }));
        final AccountEntry account = list.findAccount((byte) 1, "alice@example.org");
        assertEquals("Offline", account.getLabel(1));
        // its menu logs it in: the server answers online for an account it keeps
        BaseScreen.openUrl("moim:ShowAccountList");
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return list.isActive();
            }
        }));
        list.setSelectedIndex(list.items.indexOf(account), true);
        list.commandAction(List.SELECT_COMMAND, list);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return display.getCurrent() instanceof List && display.getCurrent() != list;
            }
        }));
        list.commandAction(List.SELECT_COMMAND, display.getCurrent());
        assertTrue(server.waitFor("im-state alice 1 alice@example.org 2 2", 5000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return "Online".equals(account.getLabel(1));
            }
        }));
        // deleted (the server page's link): logged out, gone from the list and from the store
        byte[] kept = PersistentStore.readStore("IMA_" + app.accountKey);
        BaseScreen.openUrl("moim:DelAccount?AccountType=1\tAccountID=alice@example.org");
        assertTrue(server.waitFor("im-state alice 1 alice@example.org 0 0", 5000));
        assertTrue(list.findAccount((byte) 1, "alice@example.org") == null);
        assertEquals(0, IoUtil.readInt(PersistentStore.readStore("IMA_" + app.accountKey)));
        // what was kept before comes back as after a restart: offline
        PersistentStore.writeStore("IMA_" + app.accountKey, kept);
        list.load();
        assertEquals("Offline", list.findAccount((byte) 1, "alice@example.org").getLabel(1));
        BaseScreen.openUrl("moim:DelAccount?AccountType=1\tAccountID=alice@example.org");
        assertTrue(list.findAccount((byte) 1, "alice@example.org") == null);
    }

    /** Another user logs in on this phone; the login's restore is done when the group list is synced. */
    static void logInAsErin() throws Exception {
        app.logout();
        server.clearEvents();
        app.login("erin", ERIN, false);
        assertTrue(server.waitFor("service 124 erin ", 10000));
    }

    @Test
    public void iTheFriendsAndGroupChatsKeptOnThePhoneAreReadBackForTheirOwnUserOnly() throws Exception {
        // alice's are kept (as on exit) and forgotten (as by a restart)
        MessageSyncManager sync = MessageSyncManager.getInstance();
        assertEquals(1, sync.entryCount());
        FriendList.getInstance().saveSessions();
        sync.saveEntries();
        FriendList.getInstance().removeMissing(new Vector());
        logInAsErin();
        assertTrue(friend(102) == null);
        assertEquals(0, sync.entryCount());
        // erin's own friend is kept, forgotten, and read back at her next login
        FriendList.getInstance().addSession(new ChatSession("id=999\tuserName=zed\tname=Zed"));
        FriendList.getInstance().saveSessions();
        FriendList.getInstance().removeMissing(new Vector());
        logInAsErin();
        assertEquals("Zed", friend(999).getDisplayName());
    }
}
