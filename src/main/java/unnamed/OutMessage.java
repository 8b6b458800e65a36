package unnamed;

import java.util.Hashtable;

/**
 * A phone-book contact handed to the platform (SMS/contact services) or returned by a contact
 * query. Fields: 1 email, 2 name, 3 office, 4 mobile, 5 home (as SmsSender2.addContact fills them).
 */
public final class OutMessage {
    public static final byte EMAIL = 1;
    public static final byte NAME = 2;
    public static final byte OFFICE = 3;
    public static final byte MOBILE = 4;
    public static final byte HOME = 5;

    private Hashtable fields = new Hashtable();
    public ContactInfo contact;
    public String url;

    /**
     * A null value removes the field.
     */
    public final void setField(byte field, String value) {
        Byte key = new Byte(field);
        if (value == null) {
            this.fields.remove(key);
        } else {
            this.fields.put(key, value);
        }
    }

    public final String getField(byte field) {
        return (String)this.fields.get(new Byte(field));
    }

    public final void setContact(ContactInfo contact) {
        this.contact = contact;
    }

    public final void setUrl(String url) {
        this.url = url;
    }
}
