package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import dzebb.MainMidlet;

/**
 * The file service on the phone's file system (JSR-75). Files are written to the photos folder
 * when the device names one, else to the first root. Result holders are filled as callers expect:
 * [0] the open FileConnection, [1] its URL (load) or the Integer size already written (store).
 * The data last saved is kept as the snapshot.
 */
public final class CacheSession implements NetworkCallback2 {
    private static CacheSession instance;
    private byte[] snapshot;

    private CacheSession() {
    }

    public static synchronized CacheSession getInstance() {
        if (instance == null) {
            instance = new CacheSession();
        }
        return instance;
    }

    public static CacheSession current() {
        return getInstance();
    }

    /**
     * The service, or null when the device has no file API (or none exists yet and create is
     * false).
     */
    public static NetworkCallback2 getClient(boolean create) {
        if (!available() || (!create && instance == null)) {
            return null;
        }
        return getInstance();
    }

    public static synchronized void reset() {
        if (instance != null) {
            instance.snapshot = null;
        }
    }

    static boolean available() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    static String folder() {
        String dir = System.getProperty("fileconn.dir.photos");
        if (dir != null) {
            return dir;
        }
        Enumeration roots = FileSystemRegistry.listRoots();
        return roots.hasMoreElements() ? "file:///" + roots.nextElement() : null;
    }

    public final synchronized boolean isLoaded() {
        return snapshot != null;
    }

    public final synchronized byte[] getStoreData() {
        return snapshot;
    }

    public final synchronized byte[] getSnapshot() {
        return snapshot;
    }

    public final boolean isEnabled() {
        return available();
    }

    /**
     * Creates a new file called name: result[0] the connection, result[1] its URL.
     */
    public final void load(String name, Object[] result) {
        try {
            String url = folder() + name;
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (fc.exists()) {
                fc.delete();
            }
            fc.create();
            result[0] = fc;
            result[1] = url;
        }
        catch (Exception e) {
            MainMidlet.log("CSS.L: " + e);
        }
    }

    /**
     * Reopens an existing file to continue writing: result[0] the connection, result[1] its size.
     */
    public final void store(String url, Object[] result) {
        try {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.close();
                return;
            }
            result[0] = fc;
            result[1] = new Integer((int) fc.fileSize());
        }
        catch (Exception e) {
            MainMidlet.log("CSS.S: " + e);
        }
    }

    /**
     * Fills result as load does and notifies the waiting caller. Without a holder, reports to the
     * callback whether the file exists (0) or not (1).
     */
    public final void onRequest(NetworkCallback callback, String name, int size, Object[] result) {
        if (result == null) {
            byte code = 1;
            try {
                FileConnection fc = (FileConnection) Connector.open(FileEntry.normalizeUrl(name), Connector.READ);
                code = (byte) (fc.exists() ? 0 : 1);
                fc.close();
            }
            catch (Exception e) {
                MainMidlet.log("CSS.R: " + e);
            }
            callback.notifyStatus(name, name, code);
            return;
        }
        synchronized (result) {
            load(name, result);
            result.notifyAll();
        }
    }

    /**
     * Lets the user pick a file of the folder whose name ends with one of the given extensions;
     * the chosen file is read and given to callback.onSuccess.
     */
    public final void onList(final NetworkCallback callback, String[] extensions, int count) {
        final String dir = folder();
        final Vector names = new Vector();
        try {
            FileConnection fc = (FileConnection) Connector.open(dir, Connector.READ);
            Enumeration e = fc.list();
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                String lower = name.toLowerCase();
                for (int i = 0; i < extensions.length; i++) {
                    if (lower.endsWith("." + extensions[i])) {
                        names.addElement(name);
                        break;
                    }
                }
            }
            fc.close();
        }
        catch (Exception e) {
            MainMidlet.log("CSS.LS: " + e);
        }
        final Display display = Display.getDisplay(MainMidlet.instance);
        final Displayable previous = display.getCurrent();
        final List list = new List(Strings.lookup("Select"), List.IMPLICIT);
        for (int i = 0; i < names.size(); i++) {
            list.append((String) names.elementAt(i), null);
        }
        final Command back = new Command(Strings.lookup("Back"), Command.BACK, 1);
        list.addCommand(back);
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(previous);
                int index = list.getSelectedIndex();
                if (c == back || index < 0) {
                    return;
                }
                String name = (String) names.elementAt(index);
                byte[] data = readFile(dir + name);
                callback.onSuccess(new FileEntry(dir, name, data, data == null ? 0 : data.length, System.currentTimeMillis()));
            }
        });
        display.setCurrent(list);
    }

    /**
     * Deletes each file and reports 0 when deleted, 1 otherwise.
     */
    public final void onListRemoved(NetworkCallback callback, String[] names, int count) {
        for (int i = 0; i < names.length; i++) {
            byte code = 1;
            try {
                FileConnection fc = (FileConnection) Connector.open(FileEntry.normalizeUrl(names[i]), Connector.READ_WRITE);
                if (fc.exists()) {
                    fc.delete();
                    code = 0;
                }
                fc.close();
            }
            catch (Exception e) {
                MainMidlet.log("CSS.D: " + e);
            }
            callback.notifyStatus(names[i], names[i], code);
        }
    }

    /**
     * Sends the file at path to url through the callback and reports the result.
     */
    public final void onNotify(NetworkCallback callback, String url, int code, String path) {
        byte[] data = readFile(FileEntry.normalizeUrl(path));
        byte status = 1;
        if (data != null) {
            status = callback.submitRequest(url, "put", null, 0, data.length, data, new Object());
        }
        callback.notifyStatus(url, path, status);
    }

    public final void saveData(byte[] data, String name) {
        Object[] result = new Object[2];
        load(name, result);
        FileConnection fc = (FileConnection) result[0];
        if (fc == null) {
            return;
        }
        try {
            OutputStream out = fc.openOutputStream();
            out.write(data);
            out.close();
            synchronized (this) {
                snapshot = data;
            }
        }
        catch (Exception e) {
            MainMidlet.log("CSS.W: " + e);
        }
        try {
            fc.close();
        }
        catch (Exception e) {
        }
    }

    static byte[] readFile(String url) {
        try {
            FileConnection fc = (FileConnection) Connector.open(url, Connector.READ);
            InputStream in = fc.openInputStream();
            byte[] data = new byte[(int) fc.fileSize()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            in.close();
            fc.close();
            return data;
        }
        catch (Exception e) {
            MainMidlet.log("CSS.RF: " + e);
            return null;
        }
    }
}
