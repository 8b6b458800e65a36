package unnamed;

/**
 * Gives the SMS backend when the device has the WMA API, else null.
 */
public final class SmsRegistry {
    private static SmsService service;
    private static int availability = -1;

    /**
     * Probed once: the WMA MessageConnection class must load.
     */
    public static synchronized boolean isEnabled() {
        if (availability == -1) {
            try {
                Class.forName("javax.wireless.messaging.MessageConnection");
                availability = 1;
            } catch (Throwable e) {
                availability = 0;
            }
        }
        return availability == 1;
    }

    public static synchronized SmsService getService() {
        if (service == null && isEnabled()) {
            service = new SmsSender3();
        }
        return service;
    }
}
