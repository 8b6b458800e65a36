/*
 * Handles tel, sms and autosms URLs through one shared instance that registers itself as their
 * handler when constructed. An sms URL opens a text screen whose callback onValue completes the
 * message, while an autosms URL skips the screen. Both paths store the recipient and text in
 * instance fields and start a thread whose run sends the message, shows the outcome and can report
 * it to the session. run clears those fields afterwards, so each send depends on the values set
 * just before its thread starts. The static helpers post contacts, actions and notices to the
 * routing or dispatch services.
 */
package unnamed;

import dzebb.MainMidlet;


import java.util.Vector;

import javax.microedition.lcdui.TextField;

public final class SmsSender2 implements Identifiable, ValueListener, Runnable {
    public static SmsSender2 instance;
    private String recipient;
    private String messageText;
    private boolean notifyWhenDone = false;
    private static final Byte STATUS_SENT = new Byte((byte) 0);
    private static final Byte STATUS_FAILED = new Byte((byte) 1);

    public SmsSender2() {
        instance = this;
        BaseScreen.registerHandler("tel", this);
        BaseScreen.registerHandler("sms", this);
        BaseScreen.registerHandler("autosms", this);
    }

    /**
     * The constructor itself assigns instance, so creating it here is enough. The method is
     * synchronized so concurrent first calls do not build two handlers.
     */
    public static synchronized SmsSender2 getInstance() {
        if (instance == null) {
            new SmsSender2();
        }
        return instance;
    }

    public static void addContact(String name, String email, String mobile, String home, String office) {
        OutMessage msg = new OutMessage();
        msg.setField(OutMessage.NAME, name);
        msg.setField(OutMessage.EMAIL, email);
        msg.setField(OutMessage.MOBILE, mobile);
        msg.setField(OutMessage.HOME, home);
        msg.setField(OutMessage.OFFICE, office);
        // A contact goes to the ServiceRouter as a one-element batch when that router is
        // available, and to the event dispatcher otherwise.
        if (ServiceRouter.isAvailable()) {
            Vector outBatch = new Vector();
            outBatch.addElement(msg);
            ServiceRouter.getRouter().dispatch(outBatch);
            return;
        }
        EventDispatcher.getInstance().post(msg);
    }

    public static void postAction(Action action) {
        // Actions are dropped whenever a session exists.
        if (MainMidlet.session != null) {
            return;
        }
        EventDispatcher.getInstance().post(action);
    }

    public static void postNotice(ItemsListener listener) {
        EventDispatcher.getInstance().post(listener);
    }

    private static String validOrEmpty(String s) {
        // Strings shorter than 2 characters count as empty, so "x" becomes "".
        if (StringUtil.isEmpty(s) || s.length() < 2) {
            return "";
        }
        return s;
    }

    public final boolean handleUrl(String url) {
        boolean handled = false;
        if (StringUtil.startsWith(url, "tel:")) {
            // Everything after "tel:" is passed to the dialer unchanged.
            MainMidlet.dial(url.substring("tel:".length()));
            handled = true;
        } else if (StringUtil.startsWith(url, "sms:") || StringUtil.startsWith(url, "autosms:")) {
            if (SmsRegistry.isEnabled()) {
                boolean auto = StringUtil.startsWith(url, "autosms:");
                String number = null;
                String text = null;
                String userId = null;
                // uri form: number;text;extra;notify-flag (no extra for autosms)
                Tokenizer tokens = new Tokenizer(url.substring((auto ? "autosms:" : "sms:").length()), ";");
                if (tokens.hasMoreElements()) {
                    number = tokens.nextToken();
                }
                if (tokens.hasMoreElements()) {
                    text = validOrEmpty(tokens.nextToken());
                }
                if (!auto && tokens.hasMoreElements()) {
                    userId = validOrEmpty(tokens.nextToken());
                }
                if (tokens.hasMoreElements()) {
                    String flag = tokens.nextToken();
                    if ("1".equals(flag)) {
                        // Only a "1" sets the flag, and run clears it after each send.
                        notifyWhenDone = true;
                    }
                }
                if (!StringUtil.isEmpty(number)) {
                    if (auto) {
                        recipient = number;
                        messageText = text;
                        new Thread(this).start();
                    } else {
                        new TextInputScreen(LocalizedText.localize("Send SMS to") + " " + number, text, 1000, TextField.ANY,
                                new String[]{number, userId}).setCallback(this);
                    }
                }
            }
            // sms and autosms URLs are reported as handled even when SMS is disabled or no number
            // was given.
            handled = true;
        }
        return handled;
    }

    /**
     * Returns false if any character is 127 or higher, and true for null or empty text.
     */
    private static boolean isGsmCompatible(String s) {
        if (StringUtil.isEmpty(s)) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= 127) {
                return false;
            }
        }
        return true;
    }

    public final void onValue(String value, Object arg) {
        // arg is the two-element array given to TextInputScreen: the number, then the extra user
        // value.
        recipient = ((String[]) arg)[0];
        String userId = StringUtil.normalize(((String[]) arg)[1]);
        messageText = StringUtil.normalize(value);
        // a single SMS holds 140 plain characters, fewer when non-ASCII text is involved
        int limit = !isGsmCompatible(value) || !isGsmCompatible(userId) ? 69 : 140;
        // Example with the 140 limit: 130 characters of text plus a 9-character user value plus
        // one space make 140, so it is appended. With 131 characters of text it is left off.
        if (userId.length() > 0 && messageText.length() + userId.length() + 1 <= limit) {
            messageText += " " + userId;
        }
        new Thread(this).start();
    }

    public final void run() {
        boolean success = false;
        // The status line stays up during the blocking send. A missing service leaves success
        // false and reports failure.
        BaseScreen.player.currentScreen.setStatus(LocalizedText.localize("Sending SMS to") + " " + recipient);
        SmsService service = SmsRegistry.getService();
        if (service != null) {
            success = service.send(recipient, messageText);
        }
        BaseScreen.player.currentScreen.clearStatus();
        BaseScreen.player.currentScreen.showStatus(LocalizedText.localize(success ? "SMS sent to" : "Could not send SMS to") + " " + recipient + ".");
        // The report lists recipient, text, a status byte (0 sent, 1 failed) and the current time.
        // It is built as message type 3 and sent as request 42, 2.
        if (notifyWhenDone) {
            Vector payload = new Vector();
            payload.addElement(recipient);
            payload.addElement(messageText);
            payload.addElement(success ? STATUS_SENT : STATUS_FAILED);
            payload.addElement(new Long(System.currentTimeMillis()));
            MainMidlet.session.sendRequest(null, 42, 2, new MessageBuilder().build((byte) 3, payload), null);
        }
        // The fields are reset so the next URL or callback starts from a clean state.
        messageText = null;
        recipient = null;
        notifyWhenDone = false;
    }
}
