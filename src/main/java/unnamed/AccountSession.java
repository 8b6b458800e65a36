package unnamed;

/**
 * The login session of one IM account; it knows the entry it reports its state to.
 */
public final class AccountSession {
    public AccountEntry entry;

    public void attach(AccountEntry entry) {
        this.entry = entry;
    }
}
