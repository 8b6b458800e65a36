package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;

/**
 * Files: alice runs the program, bob is the second client of ChatTest (the program's framing and
 * TypedRecordCodec), both on the stand-in server on loopback; the phone's file system is Device's
 * temporary root, whose folder c/ is where files are picked and saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest {
    static ChatServer server;
    static File folder;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("files").toFile();
        for (String f : new String[] {"accounts.txt", "friends.txt"}) {
            Files.copy(new File("stubs", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = Device.server(17301, new File(dir, "accounts.txt"));
        Device.start();
        folder = new File(Device.fsRoot, "c");
        ConfigStore.putAndSave("SINTERNET", "socket://127.0.0.1:" + server.port);
        ConnectionTest.server = server;
        ChatTest.server = server;
        Device.loginForm();
        server.clearEvents();
        ConnectionTest.submit("alice", "secret");
        assertTrue(server.waitFor("roster alice 1", 15000));
        // the server's roster line comes before the client has bob in its friend list
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return ChatTest.friend(102) != null;
            }
        }));
    }

    @AfterClass
    public static void stop() {
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    static byte[] bytes(int n) {
        byte[] b = new byte[n];
        new Random(n).nextBytes(b);
        return b;
    }

    static void send(ChatTest.Peer peer, String key, int kind, Object... args) throws IOException {
        Vector v = new Vector();
        for (Object a : args) {
            v.addElement(a);
        }
        peer.send(key, TypedRecordCodec.CODE_BASE, new TypedRecordCodec().encode((byte) kind, v));
    }

    /** Waits for a file-relay packet of this kind to the peer, and takes its fields. */
    static Vector take(ChatTest.Peer peer, int kind) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        synchronized (peer.packets) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < peer.packets.size(); i++) {
                    Packet p = (Packet) peer.packets.elementAt(i);
                    if (p.serviceId == TypedRecordCodec.CODE_BASE) {
                        p.stream.mark(1);
                        int k = p.stream.read();
                        p.stream.reset();
                        if (k == kind) {
                            peer.packets.removeElementAt(i);
                            return new TypedRecordCodec().decode(p.stream).values;
                        }
                    }
                }
                peer.packets.wait(200);
            }
        }
        return null;
    }

    /** The peer pulls the transfer from offset to the end, length bytes a request. */
    static byte[] pull(ChatTest.Peer peer, String id, int offset, int size, int length) throws Exception {
        byte[] got = new byte[size - offset];
        for (int at = offset; at < size; ) {
            send(peer, "p" + at, 4, new Integer(101), id, new Integer(at), new Integer(length));
            Vector r = take(peer, 4);
            assertEquals(new Byte((byte) 1), r.elementAt(0));
            byte[] d = (byte[]) r.elementAt(3);
            System.arraycopy(d, 0, got, at - offset, d.length);
            at += d.length;
        }
        return got;
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String status(Object transfer, String item) throws Exception {
        Field f = ActionItem.class.getDeclaredField("status");
        f.setAccessible(true);
        return (String) f.get(field(transfer, item));
    }

    /** The menu command of this label, chosen as the transfer's menu passes it on. */
    static void choose(Object transfer, String label) throws Exception {
        Vector commands = (Vector) field(transfer, "commands");
        for (int i = 0; i < commands.size(); i++) {
            MenuCommand c = (MenuCommand) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) transfer).commandAction(c, null);
                return;
            }
        }
        throw new AssertionError("no " + label + " in " + commands);
    }

    /** The newest incoming transfer item in alice's chat with bob. */
    static IncomingFileTransfer incoming(final int count) throws Exception {
        final Vector found = new Vector();
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                found.removeAllElements();
                Vector items = ChatTest.friend(102).getConversation().screen.items;
                for (int i = 0; i < items.size(); i++) {
                    Object o = ((Widget) items.elementAt(i)).owner;
                    if (o instanceof IncomingFileTransfer) {
                        found.addElement(o);
                    }
                }
                return found.size() == count;
            }
        }));
        return (IncomingFileTransfer) found.lastElement();
    }

    /** alice picks the file in the file service's list, for a transfer begun in bob's chat. */
    static void sendToBob(String name, byte[] data) throws Exception {
        Files.write(new File(folder, name).toPath(), data);
        // the server saw bob log in; the transfer is begun once alice's client has him online
        assertTrue(ChatTest.online(102));
        TransferRegistry.begin(ChatTest.friend(102));
        List list = (List) DialogsTest.shown(List.class);
        int row = 0;
        while (!list.getString(row).equals(name)) {
            row++;
        }
        DialogsTest.pick(list, row);
    }

    static boolean waitFor(final Object transfer, final String item, final String text) throws Exception {
        return Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return text.equals(status(transfer, item));
                } catch (Exception e) {
                    return false;
                }
            }
        });
    }

    @Test
    public void aAFileSentToAFriendArrivesWithTheSameBytesAndTheProgressReachesTheEnd() throws Exception {
        ChatTest.Peer bob = ChatTest.bob();
        try {
            byte[] data = bytes(70000);
            sendToBob("song.mp3", data);
            Vector offer = take(bob, 51);
            assertEquals(new Integer(101), offer.elementAt(0));
            assertEquals("song.mp3", offer.elementAt(2));
            assertEquals(new Integer(70000), offer.elementAt(4));
            String id = (String) offer.elementAt(1);
            FileSender sender = (FileSender) TransferRegistry.getInstance().pending.get(id);
            assertEquals("Waiting for response", status(sender, "fileItem"));
            send(bob, "a", 2, id, new Byte((byte) 1));
            assertArrayEquals(data, pull(bob, id, 0, 70000, 20000));
            assertTrue(waitFor(sender, "fileItem", "Sending completed."));
            assertTrue(sender.isDone());
        } finally {
            bob.close();
        }
    }

    @Test
    public void bAnAcceptedFileIsSavedWithTheSameBytesPulledInChunksOfAtMost20000() throws Exception {
        ChatTest.Peer bob = ChatTest.bob();
        try {
            byte[] data = bytes(45000);
            send(bob, "o", 1, new Integer(101), "/c/clip.3gp|45000|1", "clip.3gp", new Integer(45000), new byte[0]);
            IncomingFileTransfer in = incoming(1);
            assertEquals("Incoming file: clip.3gp (44 KB)", field(field(in, "fileItem"), "label"));
            choose(in, "Accept");
            assertEquals(new Byte((byte) 1), take(bob, 52).elementAt(3));
            send(bob, "c", 3, new Integer(101), "/c/clip.3gp|45000|1", new Integer(45000), new Integer(0), data);
            assertEquals(new Byte((byte) 1), take(bob, 3).elementAt(0));
            assertTrue(waitFor(in, "fileItem", "Receiving completed"));
            assertArrayEquals(data, Files.readAllBytes(new File(folder, "clip.3gp").toPath()));
            assertTrue(server.events().contains("file-pull clip.3gp 0 20000"));
            assertTrue(server.events().contains("file-pull clip.3gp 20000 20000"));
            assertTrue(server.events().contains("file-pull clip.3gp 40000 5000"));
        } finally {
            bob.close();
        }
    }

    @Test
    public void cARejectedFileTellsTheSenderAndSavesNothing() throws Exception {
        ChatTest.Peer bob = ChatTest.bob();
        try {
            send(bob, "o", 1, new Integer(101), "/c/no.txt|10|2", "no.txt", new Integer(10), new byte[0]);
            IncomingFileTransfer in = incoming(2);
            choose(in, "Reject");
            Vector answer = take(bob, 52);
            assertEquals("/c/no.txt|10|2", answer.elementAt(1));
            assertEquals(new Byte((byte) 2), answer.elementAt(3));
            assertEquals("Cancelled", status(in, "fileItem"));
            assertTrue(!new File(folder, "no.txt").exists());
        } finally {
            bob.close();
        }
    }

    @Test
    public void dAReceptionCutOffPartWayResumesWhereItStopped() throws Exception {
        byte[] data = bytes(30000);
        String id = "/c/movie.avi|30000|3";
        ChatTest.Peer bob = ChatTest.bob();
        send(bob, "o", 1, new Integer(101), id, "movie.avi", new Integer(30000), new byte[0]);
        IncomingFileTransfer first = incoming(3);
        choose(first, "Accept");
        take(bob, 52);
        byte[] part = new byte[8000];
        System.arraycopy(data, 0, part, 0, 8000);
        send(bob, "c", 3, new Integer(101), id, new Integer(30000), new Integer(0), part);
        assertNotNull(take(bob, 3));
        assertTrue(server.waitFor("file-pull movie.avi 8000 20000", 10000));
        // bob's connection ends: alice's transfer stops, the 8000 bytes kept
        bob.close();
        assertTrue(waitFor(first, "fileItem", "Receiving failed. (Connection dropped)"));
        // bob back: alice is offered to resume, and continues at 8000
        bob = ChatTest.bob();
        try {
            IncomingFileTransfer resumed = incoming(4);
            assertEquals("Unfinished receiving: movie.avi (30 KB)", field(field(resumed, "fileItem"), "label"));
            choose(resumed, "Resume");
            Vector resume = take(bob, 53);
            assertEquals(new Integer(8000), resume.elementAt(4));
            byte[] rest = new byte[22000];
            System.arraycopy(data, 8000, rest, 0, 22000);
            send(bob, "c2", 3, new Integer(101), id, new Integer(30000), new Integer(8000), rest);
            assertTrue(waitFor(resumed, "fileItem", "Receiving completed"));
            assertArrayEquals(data, Files.readAllBytes(new File(folder, "movie.avi").toPath()));
        } finally {
            bob.close();
        }
    }

    @Test
    public void eASendingCutOffPartWayResumesAtTheOffsetTheReceiverHolds() throws Exception {
        ChatTest.Peer bob = ChatTest.bob();
        byte[] data = bytes(10000);
        sendToBob("notes.txt", data);
        String id = (String) take(bob, 51).elementAt(1);
        FileSender sender = (FileSender) TransferRegistry.getInstance().pending.get(id);
        send(bob, "a", 2, id, new Byte((byte) 1));
        byte[] got = pull(bob, id, 0, 4000, 4000);
        bob.close();
        assertTrue(waitFor(sender, "fileItem", "Connection dropped"));
        bob = ChatTest.bob();
        try {
            byte[] rest = pull(bob, id, 4000, 10000, 20000);
            assertTrue(server.events().contains("file-resume notes.txt 4000"));
            byte[] all = new byte[10000];
            System.arraycopy(got, 0, all, 0, 4000);
            System.arraycopy(rest, 0, all, 4000, 6000);
            assertArrayEquals(data, all);
            assertTrue(waitFor(sender, "fileItem", "Sending completed."));
        } finally {
            bob.close();
        }
    }

    /** A script's callback: what the file calls left in the registers when they ran it. */
    static final class Script extends ScriptVm {
        final Vector runs = new Vector();

        Script() throws Exception {
            super((ScriptVm) null);
            Field f = ScriptVm.class.getDeclaredField("codeOffsets");
            f.setAccessible(true);
            f.set(this, new int[1]);
        }

        public void run() {
            synchronized (runs) {
                runs.addElement(state.pc + " " + state.intRegs[0] + " " + state.strRegs[0]);
                runs.notifyAll();
            }
        }

        String next() throws InterruptedException {
            synchronized (runs) {
                for (int i = 0; i < 100 && runs.isEmpty(); i++) {
                    runs.wait(100);
                }
                return runs.isEmpty() ? null : (String) runs.remove(0);
            }
        }
    }

    @Test
    public void fScriptFileCallsPickUploadAndDownloadAndReportToTheScript() throws Exception {
        byte[] data = bytes(20000);
        Files.write(new File(folder, "report.txt").toPath(), data);
        HttpRequest client = HttpRequest.create(false);
        Script script = new Script();
        // file.selectOne("txt")
        FileTransfer.createBatch(client, script, 7, new String[] {"txt"}, 0);
        List list = (List) DialogsTest.shown(List.class);
        assertEquals(2, list.size());
        DialogsTest.pick(list, list.getString(0).equals("report.txt") ? 0 : 1);
        String picked = script.next();
        assertTrue(picked, picked.startsWith("7 0 {"));
        assertTrue(picked, picked.contains("\"path\":\"file:///c/report.txt\"") && picked.contains("\"size\":20000"));
        // file.uploadOne(path, url): two chunks
        FileTransfer.create(client, "/c/report.txt", "http://files/report.txt", script, 8);
        assertEquals("8 0 http://files/report.txt", script.next());
        // file.downloadOne(url, path) brings the same bytes back
        FileTransfer.createWithFlag(client, "http://files/report.txt", "/c/copy.txt", script, 9, false);
        assertEquals("9 0 http://files/report.txt", script.next());
        assertArrayEquals(data, Files.readAllBytes(new File(folder, "copy.txt").toPath()));
        // file.downloadOneEx of a URL the server does not have
        FileTransfer.createWithFlag(client, "http://files/none.bin", "/c/none.bin", script, 10, true);
        String ex = script.next();
        assertTrue(ex, ex.startsWith("10 ") && ex.contains("\"url\":\"http://files/none.bin\"") && ex.contains("\"path\":\"file:///c/none.bin\"")
                && ex.contains("\"name\":\"none.bin\"") && ex.contains("\"status\":1"));
    }

    @Test
    public void gASavedImageIsNamedFromTheTimeAndTheScreenReportsItOrTheFailure() throws Exception {
        byte[] png = Files.readAllBytes(new File("stubs/pages").listFiles((d, n) -> n.endsWith(".png"))[0].toPath());
        BaseScreen screen = Device.screen();
        ImageSaver saver = new ImageSaver(png, null, screen);
        saver.start();
        saver.join(10000);
        String name = IoUtil.lastName() + ".png";
        assertArrayEquals(png, Files.readAllBytes(new File(folder, name).toPath()));
        assertEquals("Saved at: file:///c/" + name, screen.dialog.text);
        // no photos folder: the user is asked for a folder and goes back
        System.setProperty("fileconn.dir.photos", "file:///c/missing/");
        try {
            saver = new ImageSaver(png, null, screen);
            saver.start();
            List folders = (List) DialogsTest.shown(List.class);
            assertEquals("c/", folders.getString(0));
            Method m = Displayable.class.getDeclaredMethod("getCommandListener");
            m.setAccessible(true);
            ((CommandListener) m.invoke(folders)).commandAction(new Command("Back", Command.BACK, 1), folders);
            saver.join(10000);
            assertEquals("Saving failed.", screen.dialog.text);
        } finally {
            System.clearProperty("fileconn.dir.photos");
        }
    }
}
