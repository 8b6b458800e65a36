package unnamed;

import java.util.Vector;

/**
 * The phone-book provider PimSupport loads once the JSR-75 PIM API is found. This build has no
 * PIM API to compile against, so it delivers an empty contact list at once.
 */
public final class PimContactProvider extends ContactProvider {

    public final void query(ContactQuery request, ContactQuery result) {
        result.finish(new Vector());
    }

    public final boolean isAsync() {
        return false;
    }

    public final void start() {
    }
}
