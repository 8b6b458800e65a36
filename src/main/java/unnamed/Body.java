package unnamed;

/**
 * A POST body that HttpClient sends with a 4-byte length prefix.
 */
public final class Body {
    public byte[] b;

    public Body(byte[] b) {
        this.b = b;
    }
}
