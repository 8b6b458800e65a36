package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.pim.Contact;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;

import dzebb.MainMidlet;

/**
 * The phone-book provider PimSupport loads once the JSR-75 PIM API is found. query() reads every
 * contact of the phone's contact list at once (a synchronous provider) as OutMessage records:
 * the formatted name, the first e-mail, and the first mobile, home and work number. add() writes
 * such a record into the phone's contact list.
 */
public final class PimContactProvider extends ContactProvider {

    public final void query(ContactQuery request, ContactQuery result) {
        Vector contacts = new Vector();
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
            Enumeration items = list.items();
            while (items.hasMoreElements()) {
                Contact c = (Contact) items.nextElement();
                OutMessage m = new OutMessage();
                m.setField(OutMessage.NAME, first(c, Contact.FORMATTED_NAME));
                m.setField(OutMessage.EMAIL, first(c, Contact.EMAIL));
                for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                    int attrs = c.getAttributes(Contact.TEL, i);
                    byte field = (attrs & Contact.ATTR_MOBILE) != 0 ? OutMessage.MOBILE
                            : (attrs & Contact.ATTR_HOME) != 0 ? OutMessage.HOME
                            : (attrs & Contact.ATTR_WORK) != 0 ? OutMessage.OFFICE : 0;
                    if (field != 0 && m.getField(field) == null) {
                        m.setField(field, c.getString(Contact.TEL, i));
                    }
                }
                contacts.addElement(m);
            }
        } catch (Throwable e) {
            MainMidlet.log("PIM.Q: " + e);
        } finally {
            close(list);
        }
        result.finish(contacts);
    }

    private static String first(Contact c, int field) {
        return c.countValues(field) > 0 ? c.getString(field, 0) : null;
    }

    private static void close(ContactList list) {
        try {
            if (list != null) {
                list.close();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Adds the contact (fields as in OutMessage) to the phone's contact list; false when it could
     * not be written.
     */
    public static boolean add(OutMessage m) {
        ContactList list = null;
        try {
            list = (ContactList) PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            Contact c = list.createContact();
            addString(c, Contact.FORMATTED_NAME, Contact.ATTR_NONE, m.getField(OutMessage.NAME));
            addString(c, Contact.EMAIL, Contact.ATTR_NONE, m.getField(OutMessage.EMAIL));
            addString(c, Contact.TEL, Contact.ATTR_MOBILE, m.getField(OutMessage.MOBILE));
            addString(c, Contact.TEL, Contact.ATTR_HOME, m.getField(OutMessage.HOME));
            addString(c, Contact.TEL, Contact.ATTR_WORK, m.getField(OutMessage.OFFICE));
            c.commit();
            return true;
        } catch (Throwable e) {
            MainMidlet.log("PIM.A: " + e);
            return false;
        } finally {
            close(list);
        }
    }

    private static void addString(Contact c, int field, int attrs, String value) {
        if (!StringUtil.isEmpty(value)) {
            c.addString(field, attrs, value);
        }
    }

    public final boolean isAsync() {
        return false;
    }

    public final void start() {
    }
}
