package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import dzebb.MainMidlet;

/**
 * The HTTP path for page packets: posts a ConfigEntry on its own thread and hands the reply,
 * a RecordSetCodec packet, to MailService under the entry's tag.
 */
public final class Transport implements Runnable {
    private final ConfigEntry entry;

    private Transport(ConfigEntry entry) {
        this.entry = entry;
    }

    /**
     * Opens url outside the application (packet type 3).
     */
    public static void openUrl(String url) {
        try {
            if (MainMidlet.midlet.platformRequest(url)) {
                MainMidlet.midlet.destroyApp(true);
            }
        } catch (Exception e) {
            MainMidlet.log("TR.O: " + e);
        }
    }

    public static void send(ConfigEntry entry) {
        new Thread(new Transport(entry)).start();
    }

    public final void run() {
        try {
            Object reply = new HttpClient().request(entry.url, entry.method, entry.headers, entry.payload, new Hashtable());
            if (reply instanceof byte[] && ((byte[]) reply).length > 0) {
                ByteArrayInputStream in = new ByteArrayInputStream((byte[]) reply);
                Packet packet = new RecordSetCodec().decode(in);
                MailService.getInstance().handle(entry.key, packet, 0);
            }
        } catch (Exception e) {
            MainMidlet.log("TR.S: " + e);
            // The connection failed: the network-error screen offers a retry (when configured).
            NetworkErrorScreen.showIfConfigured();
        }
    }
}
