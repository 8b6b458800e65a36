package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Delivery state icons of a sent message, by ProfileEntry status: 0 and 5 pending, 3 delivered,
 * 4 failed; 1, 2, 100 and 101 are the other message states.
 */
public final class IconSet {
    public static final String ICON_0 = "/msg_pending.png";
    public static final String ICON_1 = "/msg_sending.png";
    public static final String ICON_2 = "/msg_sent.png";
    public static final String ICON_3 = "/msg_delivered.png";
    public static final String ICON_4 = "/msg_failed.png";
    public static final String ICON_5 = "/msg_pending2.png";
    public static final String ICON_100 = "/msg_read.png";
    public static final String ICON_101 = "/msg_unread.png";

    public static Image get(String name) {
        return Theme.image(name);
    }
}
