package unnamed;

import java.util.Vector;

/**
 * The in-app contact book used when the phone's own (ServiceRouter) is not available. Contacts
 * are OutMessage records with the fields 2 name, 1 email, 4 mobile, 5 home, 3 office.
 */
public final class EventDispatcher {
    private static EventDispatcher instance;
    private final Vector contacts = new Vector();
    private final Vector listeners = new Vector();

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    /**
     * Adds a contact and tells every listener.
     */
    public final void post(OutMessage contact) {
        synchronized (this.contacts) {
            this.contacts.addElement(contact);
        }
        notifyListeners();
    }

    /**
     * Offers the contacts to a picker; the first one it accepts becomes its recipient.
     */
    public final void post(Action picker) {
        synchronized (this.contacts) {
            for (int i = 0; i < this.contacts.size(); i++) {
                OutMessage c = (OutMessage) this.contacts.elementAt(i);
                String name = c.getField(OutMessage.NAME);
                String mobile = c.getField(OutMessage.MOBILE);
                String email = c.getField(OutMessage.EMAIL);
                if (picker.acceptRecipient(name, name, mobile, email, null)) {
                    picker.onRecipientChanged(name, name, mobile, email, null);
                    return;
                }
            }
        }
    }

    /**
     * Registers a listener and gives it the current contacts at once.
     */
    public final void post(ItemsListener listener) {
        synchronized (this.listeners) {
            if (!this.listeners.contains(listener)) {
                this.listeners.addElement(listener);
            }
        }
        listener.onItemsChanged(this.contacts);
    }

    private void notifyListeners() {
        Vector copy = new Vector();
        synchronized (this.listeners) {
            for (int i = 0; i < this.listeners.size(); i++) {
                copy.addElement(this.listeners.elementAt(i));
            }
        }
        for (int i = 0; i < copy.size(); i++) {
            ((ItemsListener) copy.elementAt(i)).onItemsChanged(this.contacts);
        }
    }
}
