/*
 * Saves an image byte array to a file on its own thread. The name is a timestamp ending in .png
 * when ImageLoader.isPng accepts the data, otherwise .jpg. CacheSession fills a two-slot holder
 * with a connection and a path, possibly after a wait. The bytes are then written through the
 * connection's output stream and both are closed. The screen shows either the saved path or a
 * failure message, and each failing step logs its own tag.
 */
package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import dzebb.MainMidlet;

public final class ImageSaver extends Thread {
    private final byte[] data;
    private final NetworkCallback listener;
    private final BaseScreen screen;

    public ImageSaver(final byte[] data, final NetworkCallback listener, final BaseScreen screen) {
        this.data = data;
        this.listener = listener;
        this.screen = screen;
    }

    public final void run() {
        final String fileName = IoUtil.timestampName() + (ImageLoader.isPng(this.data, 0) ? ".png" : ".jpg");
        final Object[] holder;
        CacheSession.getInstance().load(fileName, holder = new Object[2]);
        // If the lookup did not fill both slots, this registers and waits on the holder until
        // notified. Exceptions from wait are swallowed, and the slots are read anyway.
        if (holder[0] == null || holder[1] == null) {
            // onRequest is called while the holder's lock is held, so a notify from another thread
            // cannot run until wait releases the lock and cannot be missed.
            synchronized (holder) {
                CacheSession.getInstance().onRequest(this.listener, fileName, this.data.length, holder);
                try {
                    holder.wait();
                }
                catch (Exception e) {}
            }
        }
        // Slot 0 holds the connection and slot 1 the path used in messages.
        final Connection connection = (Connection)holder[0];
        final String path = (String)holder[1];
        // A null or non-stream connection ends the save here: it is closed if present and a
        // failure is shown.
        if (!(connection instanceof StreamConnection)) {
            MainMidlet.log("VC.SI1: " + path + " " + connection);
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {}
            this.screen.showMessage(Strings.translate("Saving failed."), 1);
            return;
        }
        DataOutputStream out = null;
        try {
            out = ((StreamConnection)connection).openDataOutputStream();
        }
        catch (Exception e) {
            MainMidlet.log("VC.SI2: " + path + " " + connection + " " + e);
            try {
                if (out != null) {
                    out.close();
                }
            }
            catch (Exception e2) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e3) {}
            this.screen.showMessage(Strings.translate("Saving failed."), 1);
            return;
        }
        // When the write fails, the message is shown at once and saved stays false, so the success
        // message is skipped. The stream and connection are closed in either case, and errors from
        // closing are ignored.
        boolean saved = true;
        try {
            out.write(this.data);
        }
        catch (Exception e) {
            MainMidlet.log("VC.SI3: " + path + " " + connection + " " + e);
            this.screen.showMessage(Strings.translate("Saving failed."), 1);
            saved = false;
        }
        try {
            if (out != null) {
                out.close();
            }
        }
        catch (Exception e) {}
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {}
        if (saved) {
            this.screen.showMessage(StringUtil.replace(Strings.translate("Saved at: %s"), "%s", path), 1);
        }
    }
}
