package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import dzebb.MainMidlet;

/**
 * The feed screen posts are shown on, and the posts sent but not yet answered.
 *
 * Posts go out as ProtocolMessage packets on service ESI: 11 a text post (the text), 12 an image
 * post (title, "", image bytes). The server answers a post with the same type under the request
 * key: a status byte (0 = posted) and records. It pushes posts as type 5: their PostForm blobs,
 * each shown at the top of the page on display.
 */
public final class ScreenManager implements MessageDecoder {
    private static final Vector pending = new Vector();
    /** The posts received, oldest first. */
    public static final Vector posts = new Vector();
    private static ScreenManager instance;
    private static int lastKey;

    /**
     * The page on display, or null when the current screen is not a page.
     */
    public static DocumentScreen getCurrent() {
        BaseScreen screen = BaseScreen.player.currentScreen;
        return screen instanceof DocumentScreen ? (DocumentScreen) screen : null;
    }

    /** Takes the post packets of service ESI from now on. */
    public static synchronized void listen() {
        if (instance == null) {
            instance = new ScreenManager();
            PacketReader.register(ProtocolMessage.defaultSessionValue, instance);
        }
    }

    /**
     * Sends the post; PostTimeout or PostRetry fail it unless the answer removes it first.
     */
    public static void sendPost(byte type, Vector args, PostForm form) {
        listen();
        synchronized (pending) {
            if (!pending.contains(form)) {
                pending.addElement(form);
            }
        }
        MainMidlet.log("POST: " + type + " " + args.size());
        if (MainMidlet.session != null) {
            MainMidlet.session.sendRequest("post" + (++lastKey), ProtocolMessage.defaultSessionValue, 0,
                    new ProtocolMessage().encode(type, args), form);
        }
    }

    /**
     * Puts a post row on the screen below its own widgets, the posts in tag order: the tag is the
     * negated time with the origin byte on top (PostForm), so newer posts and the user's own
     * come first.
     */
    public static void place(BaseScreen s, ActionItem post) {
        int i = 0;
        synchronized (s.items) {
            if (s.items.contains(post)) {
                return;
            }
            while (i < s.items.size() && !isPost(s.items.elementAt(i), post.tag)) {
                i++;
            }
        }
        s.insertItem(post, i);
    }

    /** True for a post row that goes below a post of this tag. */
    private static boolean isPost(Object w, long tag) {
        return w instanceof ActionItem && ((ActionItem) w).tag < 0 && ((ActionItem) w).tag > tag;
    }

    public static boolean isPending(PostForm form) {
        return pending.contains(form);
    }

    public static void remove(PostForm form) {
        pending.removeElement(form);
    }

    public final Packet decode(int channel, InputStream stream) throws IOException {
        return new ProtocolMessage().decode(stream);
    }

    public final void handle(String key, Packet packet, int target) {
        Vector v = packet.readValues;
        if (packet.type == 11 || packet.type == 12) {
            Object form = MainMidlet.session == null ? null : MainMidlet.session.takePendingObject(key);
            // an answer after the time-out finds the post no longer waiting and changes nothing
            if (form instanceof PostForm && isPending((PostForm) form)) {
                remove((PostForm) form);
                if (((Byte) v.elementAt(0)).byteValue() == 0) {
                    ((PostForm) form).setBusy(false);
                } else {
                    ((PostForm) form).showPostFailed();
                }
            }
        } else if (packet.type == 5) {
            int count = ((Integer) v.elementAt(0)).intValue();
            for (int i = 1; i <= count; i++) {
                DocumentScreen s = getCurrent();
                if (s == null) {
                    MainMidlet.log("SM.NP");
                    return;
                }
                PostForm post = new PostForm(new ByteArrayInputStream((byte[]) v.elementAt(i)));
                posts.addElement(post);
                s.setContent((Sized) post.view, true);
                // its pictures load once it is on the page
                s.controller.render(s);
            }
        }
    }
}
