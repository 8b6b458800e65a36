package unnamed;

import java.io.DataOutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.StreamConnection;

import dzebb.MainMidlet;

/**
 * Writes the image bytes to a new file named from a timestamp. The result is reported through the
 * callback screen.
 */
public final class ImageSaver extends Thread {
    private final byte[] data;
    private final NetworkCallback store;
    private final BaseScreen callback;

    public ImageSaver(final byte[] data, final NetworkCallback store, final BaseScreen callback) {
        this.data = data;
        this.store = store;
        this.callback = callback;
    }

    public final void run() {
        // Data that fails the PNG check at offset 0 is saved as ".jpg".
        final String string = IoUtil.timestampName() + (ImageLoader.isPng(this.data, 0) ? ".png" : ".jpg");
        final Object[] array;
        CacheSession.getInstance().load(string, array = new Object[2]);
        // If the lookup did not fill both slots, this registers and waits on the array until
        // notified. Exceptions from wait are swallowed, and the slots are read anyway.
        if (array[0] == null || array[1] == null) {
            synchronized (array) {
                CacheSession.getInstance().onRequest(this.store, string, this.data.length, array);
                try {
                    array.wait();
                }
                catch (Exception ex) {}
            }
        }
        final Connection connection = (Connection)array[0];
        final String s = (String)array[1];
        // A null or non-stream connection is logged and reported as a failure.
        if (!(connection instanceof StreamConnection)) {
            MainMidlet.log("VC.SI1: " + s + " " + connection);
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex2) {}
            this.callback.showMessage(Strings.translate("Saving failed."), 1);
            return;
        }
        DataOutputStream openDataOutputStream = null;
        try {
            openDataOutputStream = ((StreamConnection)connection).openDataOutputStream();
        }
        catch (Exception ex3) {
            MainMidlet.log("VC.SI2: " + s + " " + connection + " " + ex3);
            try {
                if (openDataOutputStream != null) {
                    openDataOutputStream.close();
                }
            }
            catch (Exception ex4) {}
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception ex5) {}
            this.callback.showMessage(Strings.translate("Saving failed."), 1);
            return;
        }
        // After a failed write, the stream and connection are still closed. The success message
        // appears only when the write completed.
        boolean saved = true;
        try {
            openDataOutputStream.write(this.data);
        }
        catch (Exception ex6) {
            MainMidlet.log("VC.SI3: " + s + " " + connection + " " + ex6);
            this.callback.showMessage(Strings.translate("Saving failed."), 1);
            saved = false;
        }
        try {
            if (openDataOutputStream != null) {
                openDataOutputStream.close();
            }
        }
        catch (Exception ex7) {}
        try {
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception ex8) {}
        if (saved) {
            this.callback.showMessage(StringUtil.replace(Strings.translate("Saved at: %s"), "%s", s), 1);
        }
    }
}
