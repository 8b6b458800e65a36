// Stand-in for the SMS network (JSR-120, WMA) under MicroEmulator. MicroEmulator opens the "sms"
// protocol through the class org.microemu.cldc.sms.Connection; microemu-jsr-120's one opens
// nothing and sends nothing. This one, found first on the class path, takes its place:
// - "sms://:PORT" opens a listener on PORT of this phone; receive() waits for the next message;
// - "sms://NUMBER[:PORT]" opens a sender. A message sent to a port that a listener of this phone
//   has open reaches that listener; every other message is appended to the sent-SMS file, one
//   line per message: "NUMBER<TAB>TEXT" (line breaks in the text written as "\n"; a binary
//   message as "NUMBER:PORT<TAB>[N bytes]"). The file is the system property "sms.sent", by
//   default ${user.home}/.microemulator/sms-sent.txt.
// Received messages carry the sender's address "sms://" + the system property "sms.number"
// (this phone's number, default 5550100).
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements MessageConnection, ClosedConnection {

    /** The open listeners of this phone by port. */
    private static final Hashtable LISTENERS = new Hashtable();

    private String address;
    private String port;
    private final Vector inbox = new Vector();
    private boolean closed;
    private MessageListener messageListener;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException(name);
        }
        Connection c = new Connection();
        String rest = name.substring("sms://".length());
        if (rest.startsWith(":")) {
            c.port = rest.substring(1);
            synchronized (LISTENERS) {
                if (LISTENERS.containsKey(c.port)) {
                    throw new IOException("port in use: " + c.port);
                }
                LISTENERS.put(c.port, c);
            }
        } else {
            c.address = name;
        }
        return c;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (MessageConnection.TEXT_MESSAGE.equals(type)) {
            return new Text(to);
        }
        if (MessageConnection.BINARY_MESSAGE.equals(type)) {
            return new Binary(to);
        }
        throw new IllegalArgumentException(type);
    }

    public int numberOfSegments(Message msg) {
        return 1;
    }

    public void send(Message msg) throws IOException, InterruptedIOException {
        if (closed) {
            throw new IOException("closed");
        }
        String to = msg.getAddress();
        if (to == null || !to.startsWith("sms://") || to.length() == "sms://".length()) {
            throw new IllegalArgumentException("address: " + to);
        }
        String number = to.substring("sms://".length());
        int colon = number.indexOf(':');
        Connection listener = null;
        if (colon >= 0) {
            synchronized (LISTENERS) {
                listener = (Connection) LISTENERS.get(number.substring(colon + 1));
            }
        }
        String from = "sms://" + System.getProperty("sms.number", "5550100");
        if (listener != null) {
            Msg copy = msg instanceof TextMessage ? (Msg) new Text(from) : new Binary(from);
            if (msg instanceof TextMessage) {
                ((Text) copy).text = ((TextMessage) msg).getPayloadText();
            } else {
                ((Binary) copy).data = ((BinaryMessage) msg).getPayloadData();
            }
            listener.deliver(copy);
            return;
        }
        String payload = msg instanceof TextMessage
                ? String.valueOf(((TextMessage) msg).getPayloadText())
                : "[" + (((BinaryMessage) msg).getPayloadData() == null ? 0 : ((BinaryMessage) msg).getPayloadData().length) + " bytes]";
        File file = new File(System.getProperty("sms.sent",
                System.getProperty("user.home") + File.separator + ".microemulator" + File.separator + "sms-sent.txt"));
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        synchronized (LISTENERS) {
            Writer w = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8");
            try {
                w.write(number + "\t" + payload.replace("\\", "\\\\").replace("\n", "\\n") + "\n");
            } finally {
                w.close();
            }
        }
    }

    private void deliver(Msg msg) {
        MessageListener l;
        synchronized (inbox) {
            inbox.addElement(msg);
            inbox.notifyAll();
            l = messageListener;
        }
        if (l != null) {
            l.notifyIncomingMessage(this);
        }
    }

    public Message receive() throws IOException, InterruptedIOException {
        if (port == null) {
            throw new IOException("not a listener");
        }
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message m = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return m;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        synchronized (inbox) {
            messageListener = l;
        }
    }

    public void close() throws IOException {
        synchronized (LISTENERS) {
            if (port != null && LISTENERS.get(port) == this) {
                LISTENERS.remove(port);
            }
        }
        synchronized (inbox) {
            closed = true;
            inbox.notifyAll();
        }
    }

    private static class Msg implements Message {
        private String address;
        private final Date timestamp = new Date();

        Msg(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }
    }

    private static final class Text extends Msg implements TextMessage {
        String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Binary extends Msg implements BinaryMessage {
        byte[] data;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
