package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import dzebb.MainMidlet;

/**
 * The WMA (JSR-120) SMS backend. SmsReceiver is started for it to listen on a port.
 */
public final class SmsSender3 implements SmsService {

    /**
     * Opens "sms://" + to, sends one text message and closes the connection. Any failure gives
     * false.
     */
    public final boolean send(String to, String text) {
        MessageConnection conn = null;
        try {
            conn = (MessageConnection) Connector.open("sms://" + to);
            TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            msg.setPayloadText(StringUtil.nullToEmpty(text));
            conn.send(msg);
            return true;
        } catch (Throwable e) {
            MainMidlet.log("SMI.S1: " + to + " " + e);
            return false;
        } finally {
            try {
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
