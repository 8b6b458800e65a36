package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dzebb.MainMidlet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import stubserver.ChatServer;

/**
 * Feed posts through the stand-in server's post service (ESI) with alice in the program and bob as
 * a second client of the program's own framing classes (ChatTest.Peer); then the smiley images and
 * the preview pop-up, and last the time-out rules against a server that does not answer.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PostsTest {
    static int ESI;
    static ChatServer server;
    static ChatTest.Peer bob;
    static DocumentScreen page;
    static PostForm answered;

    @BeforeClass
    public static void start() throws Exception {
        File dir = Files.createTempDirectory("posts").toFile();
        for (String f : new String[] {"accounts.txt", "friends.txt"}) {
            Files.copy(new File("stubs", f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        server = Device.server(17401, new File(dir, "accounts.txt"));
        Device.start();
        ESI = ProtocolMessage.defaultSessionValue;
        ConfigStore.putAndSave("SINTERNET", "socket://127.0.0.1:" + server.port);
        MainMidlet.instance.login("alice", "5ebe2294ecd0e0f08eab7690d2a6ee69", true);
        assertTrue(server.waitFor("roster alice 1", 15000));
        page = PagesTest.page("news");
        // the page's load (synchronized on it) ends before posts go below its widgets
        synchronized (page) {
        }
        ChatTest.server = server;
        bob = ChatTest.bob();
    }

    @AfterClass
    public static void stop() throws IOException {
        bob.close();
        if (MainMidlet.session != null) {
            MainMidlet.session.stop();
        }
        server.stop();
    }

    /** Waits for bob's next post packet and decodes it. */
    static Packet post(ChatTest.Peer peer) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        synchronized (peer.packets) {
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < peer.packets.size(); i++) {
                    Packet p = (Packet) peer.packets.elementAt(i);
                    if (p.serviceId == ESI) {
                        peer.packets.removeElementAt(i);
                        Packet d = new ProtocolMessage().decode(p.stream);
                        d.key = p.key;
                        return d;
                    }
                }
                peer.packets.wait(200);
            }
        }
        throw new AssertionError("no post packet");
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static Vector parts(PostForm p) {
        return ((ActionItem) p.view).children;
    }

    /** What each widget of a post shows: a text, "[image]", or an image's URL while it has none. */
    static String shown(PostForm p) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < parts(p).size(); i++) {
            Widget w = (Widget) parts(p).elementAt(i);
            if (!w.visible) {
                continue;
            }
            b.append(w instanceof TextItem2 ? ((TextItem2) w).text
                    : ((ImageItem) w).image != null ? "[image]" : "[" + ((ImageItem) w).getImageUrl() + "]").append('|');
        }
        return b.toString();
    }

    @Test
    public void aTextPostIsSentAnsweredAndReachesTheAuthorsFriend() throws Exception {
        final PostForm p = PostForm.createTextPost("hello bob");
        answered = p;
        // below the page's own widgets
        assertSame(p.view, page.items.lastElement());
        assertTrue(server.waitFor("post alice 11 hello bob", 10000));
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                try {
                    return !ScreenManager.isPending(p) && !p.failed && "Me| \"hello bob\"|".equals(shown(p));
                } catch (Exception e) {
                    return false;
                }
            }
        }));
        assertEquals("Me| \"hello bob\"|", shown(p));
        // a post made here keeps its id and origin byte when saved
        PostForm again = readBack(p);
        assertEquals(Long.MIN_VALUE, again.store.getLong((byte) 0));
        assertEquals(64, again.store.getByte((byte) 1));
        Packet push = post(bob);
        assertEquals(5, push.type);
        assertEquals(new Integer(1), push.readValues.elementAt(0));
        PostForm got = new PostForm(new ByteArrayInputStream((byte[]) push.readValues.elementAt(1)));
        assertEquals("Alice", field(got.view, "label"));
        assertEquals("hello bob|" + TimeUtil.formatTime(got.store.getLong((byte) 1)) + "| |", shown(got));
    }

    @Test
    public void bAFriendsImagePostShowsOnThePageAndASavedPostReadsBackTheSame() throws Exception {
        byte[] photo = Files.readAllBytes(new File("stubs/pages/picture.png").toPath());
        Vector v = new Vector();
        v.addElement("Lake");
        v.addElement("");
        v.addElement(photo);
        bob.send("b1", ESI, new ProtocolMessage().encode((byte) 12, v));
        Packet answer = post(bob);
        assertEquals(12, answer.type);
        assertEquals(new Byte((byte) 0), answer.readValues.elementAt(0));
        assertEquals("id", ((PacketRecord) answer.readValues.elementAt(1)).name);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return ScreenManager.posts.size() == 1;
            }
        }));
        PostForm p = (PostForm) ScreenManager.posts.elementAt(0);
        // the user's own posts come first
        assertSame(p.view, page.items.lastElement());
        assertSame(answered.view, page.items.elementAt(page.items.size() - 2));
        assertEquals("Bob", field(p.view, "label"));
        String time = TimeUtil.formatTime(p.store.getLong((byte) 1));
        // the picture link takes half the row and shows the posted image; the file shows its size
        final ImageItem picture = (ImageItem) parts(p).elementAt(1);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return picture.image != null;
            }
        }));
        assertEquals("Lake|[image]|" + time + "| |", shown(p));
        assertEquals(Image.createImage(photo, 0, photo.length).getWidth(), picture.image.getWidth());
        assertEquals("moapp:photo?id=" + p.store.getLong((byte) 0), picture.getUrl());
        int row = ActionItem.computeWidth(BaseScreen.screenWidth, BaseScreen.scale(10), Theme.get(Theme.FONT_SMALL));
        assertEquals(row * 5000 / 10000 - 6, picture.boxWidth);
        assertEquals("Lake.jpg (" + IoUtil.toKb(photo.length) + " KB)", ((FileRecord) ((Vector) p.store.getObject((byte) 2)).elementAt(0)).title);
        assertEquals("Lake|[post" + p.store.getLong((byte) 0) + "]|" + time + "| |", shown(readBack(p)));
    }

    /** Saves the post and reads it back; saving that again gives the same bytes. */
    static PostForm readBack(PostForm p) throws Exception {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        p.save(saved);
        PostForm again = new PostForm(new ByteArrayInputStream(saved.toByteArray()));
        ByteArrayOutputStream resaved = new ByteArrayOutputStream();
        again.save(resaved);
        assertArrayEquals(saved.toByteArray(), resaved.toByteArray());
        return again;
    }

    static void field(ByteArrayOutputStream o, int tag, byte[] value) throws IOException {
        o.write(tag);
        IoUtil.writeBytes(o, value);
    }

    @Test
    public void cLikesAndCommentsShowAsTheFlagsSay() throws Exception {
        // flags 1 likes shown, 2 "me" among them, 4 no author line, 8 no time
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(5);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        text.write(1);
        text.write(1);
        field(text, 1, StringUtil.toBytes("hi"));
        field(o, 3, text.toByteArray());
        field(o, 7, IoUtil.encodeInt(2));
        field(o, 11, IoUtil.encodeInt(3));
        field(o, 12, new byte[] {1 | 2 | 4 | 8});
        field(o, 13, new byte[] {0});
        PostForm p = new PostForm(new ByteArrayInputStream(o.toByteArray()));
        assertEquals("hi| |3+me| |[image]|  |2| |[image]|", shown(p));
    }

    @Test
    public void dTextWithSmileyCodesShowsTheSheetsImagesAndThePickerListsThem() throws Exception {
        Vector items = new Vector();
        Phrase.appendWithSmileys(page, items, "hi :D you (L)", -1, -1, 0, 0, -1, null, false, null);
        assertEquals(4, items.size());
        assertSame(Phrase.SMILEY_IMAGES[1], ((ImageItem) items.elementAt(1)).image);
        assertSame(Phrase.SMILEY_IMAGES[11], ((ImageItem) items.elementAt(3)).image);
        // a text item shows only its part of the text
        TextItem2 you = (TextItem2) items.elementAt(2);
        you.layout(0, 0, 0, 0, 200, new int[3]);
        LayoutBox line = (LayoutBox) you.lines.elementAt(0);
        assertEquals(" you ", you.text.substring(line.start, line.end));
        Image a = Phrase.SMILEY_IMAGES[0], b = Phrase.SMILEY_IMAGES[1];
        assertNotSame(Theme.placeholder, a);
        assertEquals(20, a.getWidth());
        int[] pa = new int[400], pb = new int[400];
        a.getRGB(pa, 0, 20, 0, 0, 20, 20);
        b.getRGB(pb, 0, 20, 0, 0, 20, 20);
        assertFalse(java.util.Arrays.equals(pa, pb));
        final Vector picked = new Vector();
        Phrase.showPicker(new ResultCallback() {
            public void onResult(Vector v) {
                picked.addElement(v);
            }
        });
        List list = (List) DialogsTest.shown(List.class);
        assertSame(Phrase.SMILEY_IMAGES[5], list.getImage(5));
        DialogsTest.pick(list, 5);
        assertEquals(";)", ((Phrase) ((Vector) picked.elementAt(0)).elementAt(0)).code);
    }

    @Test
    public void eThePreviewShowsForItsTimeAndHidesAndATapOrHashSelectsIt() throws Exception {
        final int[] selected = {0};
        PreviewOwner owner = new PreviewOwner() {
            public void onPreviewSelected() {
                selected[0]++;
            }
        };
        final PreviewBar bar = PreviewBar.instance;
        long now = System.currentTimeMillis();
        PreviewBar.showFor("Bob posted", null, owner);
        long hideAt = ((Long) field(bar, "hideAt")).longValue();
        assertTrue(hideAt - now >= 10000 && hideAt - now < 10500);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return bar.isInside(1, 1);
            }
        }));
        BaseScreen.player.onKeyPressed('#');
        BaseScreen.player.onPointerPressed(1, 1);
        assertEquals(2, selected[0]);
        // only the owner ends it early
        PreviewBar.hideFor(new PreviewOwner() {
            public void onPreviewSelected() {
            }
        });
        assertEquals(hideAt, ((Long) field(bar, "hideAt")).longValue());
        PreviewBar.hideFor(owner);
        assertTrue(Device.waitFor(new Device.Condition() {
            public boolean holds() {
                return !bar.isInside(1, 1);
            }
        }));
        BaseScreen.player.onKeyPressed('#');
        assertEquals(2, selected[0]);
    }

    @Test
    public void fAnUnansweredTextPostTimesOutAndAnUnansweredImagePostAsksForARetry() throws Exception {
        // a server that takes posts and never answers
        server.register(ESI, new ChatServer.Service() {
            public void handle(stubserver.ClientLink from, Packet packet) {
            }
        });
        PostForm text = PostForm.createTextPost("lost");
        PostForm image = PostForm.createImagePost(new byte[10], Phrase.SMILEY_IMAGES[0], "lost");
        assertTrue(ScreenManager.isPending(text) && ScreenManager.isPending(image));
        assertEquals("Me| \"lost\"|Posting...|", shown(text));
        // what the timer runs 30 s and 60 s after sending
        new PostTimeout(text).run();
        new PostRetry(image).run();
        new PostTimeout(answered).run();
        assertTrue(text.failed && image.failed && !answered.failed);
        assertFalse(ScreenManager.isPending(text) || ScreenManager.isPending(image));
        assertTrue(shown(text), shown(text).endsWith("|Posting failed|"));
        assertTrue(shown(image), shown(image).endsWith("|Please try again|"));
        assertEquals("Me| \"hello bob\"|", shown(answered));
    }
}
