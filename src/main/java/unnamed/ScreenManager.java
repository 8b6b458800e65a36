package unnamed;

import java.util.Vector;

import dzebb.MainMidlet;

/**
 * The feed screen posts are shown on, and the posts sent but not yet answered.
 */
public final class ScreenManager {
    private static final Vector pending = new Vector();

    /**
     * The page on display, or null when the current screen is not a page.
     */
    public static DocumentScreen getCurrent() {
        BaseScreen screen = BaseScreen.player.currentScreen;
        return screen instanceof DocumentScreen ? (DocumentScreen) screen : null;
    }

    /**
     * Marks the post as sent; PostTimeout or PostRetry fail it unless an answer removes it first.
     * The wire form of post packets 11 (text) and 12 (image) is not known to this client, so
     * nothing is put on the network here.
     */
    public static void sendPost(byte type, Vector args, PostForm form) {
        synchronized (pending) {
            if (!pending.contains(form)) {
                pending.addElement(form);
            }
        }
        MainMidlet.log("POST: " + type + " " + args.size());
    }

    public static boolean isPending(PostForm form) {
        return pending.contains(form);
    }

    public static void remove(PostForm form) {
        pending.removeElement(form);
    }
}
