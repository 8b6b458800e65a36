package unnamed;

import java.util.Vector;

/**
 * Hands new contacts to the phone's contact book. It is available only when the device has a
 * PIM provider; each record is then passed on as one batch entry.
 */
public final class ServiceRouter {
    private static ServiceRouter router;

    public static boolean isAvailable() {
        return PimSupport.getPimProvider() != null;
    }

    public static synchronized ServiceRouter getRouter() {
        if (router == null) {
            router = new ServiceRouter();
        }
        return router;
    }

    /**
     * Stores each OutMessage of the batch as a contact of the phone book.
     */
    public final void dispatch(Vector batch) {
        for (int i = 0; i < batch.size(); i++) {
            PimContactProvider.add((OutMessage) batch.elementAt(i));
        }
    }
}
