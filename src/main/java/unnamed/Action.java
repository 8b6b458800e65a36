package unnamed;

/**
 * Listener of a contact pick: acceptRecipient filters the offered contacts, onRecipientChanged
 * receives the chosen one.
 */
public interface Action {
    boolean acceptRecipient(String customName, String userName, String phoneNumber, String email, String introduction);

    void onRecipientChanged(String customName, String userName, String phoneNumber, String email, String introduction);
}
