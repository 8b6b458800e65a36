// Stand-in for the JSR-75 PIM API (javax.microedition.pim), which MicroEmulator does not have:
// the phone book. It holds the contacts in a text file, one contact a line with five
// tab-separated columns: name, e-mail, mobile, home and work number (an empty column for a
// missing value; lines starting with '#' are skipped). The file is the system property
// "pim.contacts", by default ${user.home}/.microemulator/contacts.txt; a missing file is an empty
// phone book. Only the contact list is served; a committed new contact is appended to the file.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

public class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int EVENT_LIST = 2;
    public static final int TODO_LIST = 3;
    public static final int READ_ONLY = 1;
    public static final int WRITE_ONLY = 2;
    public static final int READ_WRITE = 3;

    private static final PIM INSTANCE = new PIM();
    /** Column order of the file: the field and the TEL attribute of each column. */
    private static final int[] FIELDS = {Contact.FORMATTED_NAME, Contact.EMAIL, Contact.TEL, Contact.TEL, Contact.TEL};
    private static final int[] ATTRS = {PIMItem.ATTR_NONE, PIMItem.ATTR_NONE, Contact.ATTR_MOBILE, Contact.ATTR_HOME, Contact.ATTR_WORK};

    protected PIM() {
    }

    public static PIM getInstance() {
        return INSTANCE;
    }

    public PIMList openPIMList(int type, int mode) throws PIMException {
        if (type != CONTACT_LIST) {
            throw new PIMException("list type not supported: " + type);
        }
        return new FileList(mode);
    }

    static File file() {
        return new File(System.getProperty("pim.contacts",
                System.getProperty("user.home") + File.separator + ".microemulator" + File.separator + "contacts.txt"));
    }

    private static final class FileList implements ContactList {
        private final int mode;

        FileList(int mode) {
            this.mode = mode;
        }

        public Enumeration items() throws PIMException {
            if (mode == WRITE_ONLY) {
                throw new SecurityException("write-only list");
            }
            Vector items = new Vector();
            File f = file();
            if (!f.exists()) {
                return items.elements();
            }
            try {
                BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                try {
                    for (String line; (line = r.readLine()) != null; ) {
                        if (line.trim().length() == 0 || line.startsWith("#")) {
                            continue;
                        }
                        String[] cols = line.split("\t", -1);
                        Item item = new Item(this);
                        for (int i = 0; i < FIELDS.length && i < cols.length; i++) {
                            if (cols[i].trim().length() > 0) {
                                item.addString(FIELDS[i], ATTRS[i], cols[i].trim());
                            }
                        }
                        items.addElement(item);
                    }
                } finally {
                    r.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
            return items.elements();
        }

        public Contact createContact() {
            return new Item(this);
        }

        public void close() {
        }

        synchronized void append(Item item) throws PIMException {
            if (mode == READ_ONLY) {
                throw new SecurityException("read-only list");
            }
            StringBuffer line = new StringBuffer();
            for (int i = 0; i < FIELDS.length; i++) {
                if (i > 0) {
                    line.append('\t');
                }
                String v = item.find(FIELDS[i], ATTRS[i]);
                line.append(v == null ? "" : v.replace('\t', ' ').replace('\n', ' '));
            }
            File f = file();
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            try {
                Writer w = new OutputStreamWriter(new FileOutputStream(f, true), "UTF-8");
                try {
                    w.write(line.append('\n').toString());
                } finally {
                    w.close();
                }
            } catch (IOException e) {
                throw new PIMException(e.toString());
            }
        }
    }

    private static final class Item implements Contact {
        private final FileList list;
        private final Vector fields = new Vector();
        private final Vector attrs = new Vector();
        private final Vector values = new Vector();

        Item(FileList list) {
            this.list = list;
        }

        public int countValues(int field) {
            int n = 0;
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field) {
                    n++;
                }
            }
            return n;
        }

        private int position(int field, int index) {
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field && index-- == 0) {
                    return i;
                }
            }
            throw new IndexOutOfBoundsException(field + "/" + index);
        }

        public String getString(int field, int index) {
            return (String) values.elementAt(position(field, index));
        }

        public int getAttributes(int field, int index) {
            return ((Integer) attrs.elementAt(position(field, index))).intValue();
        }

        public void addString(int field, int attributes, String value) {
            fields.addElement(new Integer(field));
            attrs.addElement(new Integer(attributes));
            values.addElement(value);
        }

        String find(int field, int attributes) {
            for (int i = 0; i < fields.size(); i++) {
                if (((Integer) fields.elementAt(i)).intValue() == field
                        && (attributes == ATTR_NONE || (((Integer) attrs.elementAt(i)).intValue() & attributes) != 0)) {
                    return (String) values.elementAt(i);
                }
            }
            return null;
        }

        public void commit() throws PIMException {
            list.append(this);
        }
    }
}
