package unnamed;

/**
 * Same digest as PasswordHasher, for the user-switch login.
 */
public final class PasswordCodec {
    public String encode(String password) {
        return new PasswordHasher().hash(password);
    }
}
