package unnamed;

/**
 * Sends one text message; true when it went out.
 */
public interface SmsService {
    boolean send(String to, String text);
}
