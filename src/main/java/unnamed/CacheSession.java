package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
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
 * The data last saved is kept as the snapshot. Uploads and downloads go through the callback in
 * chunks of CHUNK bytes (web service packets 12 and 14).
 */
public final class CacheSession implements NetworkCallback2 {
    private static CacheSession instance;
    private byte[] snapshot;
    static final int CHUNK = 16384;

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
        create(folder() + name, result);
    }

    private static void create(String url, Object[] result) {
        try {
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
     * Reopens an existing file to continue writing: result[0] a connection whose output stream
     * appends, result[1] the size already written.
     */
    public final void store(String url, Object[] result) {
        try {
            final FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
            if (!fc.exists()) {
                fc.close();
                return;
            }
            final long size = fc.fileSize();
            result[0] = new StreamConnection() {
                public InputStream openInputStream() throws IOException {
                    return fc.openInputStream();
                }

                public DataInputStream openDataInputStream() throws IOException {
                    return fc.openDataInputStream();
                }

                public OutputStream openOutputStream() throws IOException {
                    return fc.openOutputStream(size);
                }

                public DataOutputStream openDataOutputStream() throws IOException {
                    return new DataOutputStream(openOutputStream());
                }

                public void close() throws IOException {
                    fc.close();
                }
            };
            result[1] = new Integer((int) size);
        }
        catch (Exception e) {
            MainMidlet.log("CSS.S: " + e);
        }
    }

    /**
     * Fills result as load does and notifies the waiting caller. Without a holder, downloads into
     * the file at name through callback.fetchBytes, chunk by chunk until the size the replies give,
     * then reports the file and 0 (saved) or 1 (failed).
     */
    public final void onRequest(NetworkCallback callback, String name, int size, Object[] result) {
        if (result == null) {
            byte code = 1;
            String url = FileEntry.normalizeUrl(name);
            try {
                FileConnection fc = (FileConnection) Connector.open(url, Connector.READ_WRITE);
                if (fc.exists()) {
                    fc.delete();
                }
                fc.create();
                OutputStream out = fc.openOutputStream();
                int[] total = new int[1];
                int offset = 0;
                byte[] data;
                do {
                    data = callback.fetchBytes(offset, CHUNK, new Object(), total);
                    if (data == null) {
                        break;
                    }
                    out.write(data);
                    offset += data.length;
                } while (data.length > 0 && offset < total[0]);
                out.close();
                fc.close();
                code = (byte) (data != null && offset >= total[0] ? 0 : 1);
            }
            catch (Exception e) {
                MainMidlet.log("CSS.R: " + e);
            }
            callback.notifyStatus(url, url.substring(url.lastIndexOf('/') + 1), code);
            return;
        }
        pickFolder(name, result);
    }

    /**
     * The user picks one of the roots for the new file called name; the holder is filled as load
     * does (left empty on Back) and always notified.
     */
    private void pickFolder(final String name, final Object[] result) {
        final Display display = Display.getDisplay(MainMidlet.instance);
        final Displayable previous = display.getCurrent();
        final Vector roots = new Vector();
        final List list = new List(Strings.lookup("Save to"), List.IMPLICIT);
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            roots.addElement("file:///" + root);
            list.append(root, null);
        }
        list.addCommand(new Command(Strings.lookup("Back"), Command.BACK, 1));
        list.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                display.setCurrent(previous);
                int index = list.getSelectedIndex();
                synchronized (result) {
                    if (c.getCommandType() != Command.BACK && index >= 0) {
                        create(roots.elementAt(index) + name, result);
                    }
                    result.notifyAll();
                }
            }
        });
        display.setCurrent(list);
    }

    /**
     * Lets the user pick a file of the folder whose name ends with one of the given extensions
     * (any file when there are none); the chosen file goes to the picked-file slot,
     * callback.onFilePicked, with its size.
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
                boolean match = extensions == null || extensions.length == 0;
                for (int i = 0; !match && i < extensions.length; i++) {
                    match = extensions[i].length() == 0 || lower.endsWith("." + extensions[i]);
                }
                if (match && !name.endsWith("/")) {
                    names.addElement(name);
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
                long size = 0;
                long modified = 0;
                try {
                    FileConnection file = (FileConnection) Connector.open(dir + name, Connector.READ);
                    size = file.fileSize();
                    modified = file.lastModified();
                    file.close();
                }
                catch (Exception e) {
                    MainMidlet.log("CSS.LF: " + e);
                }
                callback.onFilePicked(new FileEntry(dir, name, null, (int) size, modified));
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
     * Sends the file at path to url through the callback, chunk by chunk (the file name, the total
     * size and the chunk's offset go with each), and reports the first failed status, or 0.
     */
    public final void onNotify(NetworkCallback callback, String url, int code, String path) {
        byte[] data = readFile(FileEntry.normalizeUrl(path));
        byte status = 1;
        if (data != null) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            int offset = 0;
            do {
                byte[] chunk = new byte[Math.min(CHUNK, data.length - offset)];
                System.arraycopy(data, offset, chunk, 0, chunk.length);
                status = callback.submitRequest(url, name, name, data.length, offset, chunk, new Object());
                offset += chunk.length;
            } while (status == 0 && offset < data.length);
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
