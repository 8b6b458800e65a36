package unnamed;

/**
 * A phone-book backend (the PIM implementation is PimProvider). query() registers what to read
 * and where to deliver it; a synchronous provider delivers inside query(), an asynchronous one
 * only after start(), by calling ContactQuery.finish on the result query.
 */
public abstract class ContactProvider {
    public abstract void query(ContactQuery request, ContactQuery result);

    public abstract boolean isAsync();

    public abstract void start();
}
