/*
 * Runs as a thread that opens an SMS server connection on the given port and loops receiving
 * messages, passing each text message's sender address and text to the listener. If opening fails
 * or a receive throws, the error is logged and the thread ends. An error while handling a single
 * message is logged and the loop goes on.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import dzebb.MainMidlet;

/**
 * Opens a connection for incoming SMS on a port and hands each
 * text message to the listener.
 */
public final class SmsReceiver extends Thread {

    private final String port;
    private final TextResultCallback listener;

    public SmsReceiver(final SmsSender3 mgr, final String port, final TextResultCallback listener) {
        this.port = port;
        this.listener = listener;
    }

    public final void run() {

        MessageConnection smsconn = null;

        try {
            smsconn = (MessageConnection) Connector.open("sms://:" + port);
        }
        catch (Exception e) {
            MainMidlet.log("SMI.RS1: " + e + " " + port + " " + listener);
            return;
        }
        for (;;) {
            Message msg;
            try {
                // receive blocks until a message arrives, so the loop runs once per message.
                msg = smsconn.receive();
            }
            catch (Exception e) {
                MainMidlet.log("SMI.RS2: " + e + " " + port + " " + listener);
                // Close the connection
                try {
                    smsconn.close();
                }
                catch (Exception ex) {
                    // Ignore error
                }
                try {
                    smsconn.close();
                }
                catch (Exception ex) {
                    // Ignore error
                }
                return;
            }
            try {
                MainMidlet.log("SMI.RS3: " + msg);
                if (msg instanceof TextMessage) {
                    listener.deliver(msg.getAddress(), ((TextMessage) msg).getPayloadText());
                }
                else if (msg instanceof BinaryMessage) {
                    // Binary messages are read but never passed to the listener.
                    msg.getAddress();
                    ((BinaryMessage) msg).getPayloadData();

                }
            }
            catch (Exception e) {
                // Log this error
                MainMidlet.log("SMI.RS4: " + e + " " + port + " " + listener);
            }
        }
    }
}
