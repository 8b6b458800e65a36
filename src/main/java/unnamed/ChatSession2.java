/*
 * Runs one chat connection on its own thread. start() launches run(), which logs in by trying
 * serverAddresses in order, queues a few setup frames, and then sends from outQueue until the link
 * fails or is stopped. While running stays true it then reconnects every RECONNECT_DELAY_MS. Every
 * outgoing frame passes through handlePacket, which queues it only while state is STATE_CONNECTED;
 * otherwise the frame may be parked in the OFFLINE_STORE record store and replayed after the next
 * login. stop() and halt() clear the volatile flags and wake the sending loop, and sentBase and
 * receivedBase keep the byte counts across reconnects.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

import dzebb.MainMidlet;

public final class ChatSession2 implements Connectable, Runnable {

    /**
     * Receives the connection callbacks (onConnected, onDisconnected, onLoginFailed, onLoggedIn)
     * and is given values from the login reply, such as flags and badCredentials.
     */
    public MainMidlet listener;

    /**
     * The current transport. openConnection replaces it, and closeConnection sets it back to null
     * between connections.
     */
    public Connection connection;

    /**
     * Created on the first writePacket of each connection and dropped by closeConnection, so its
     * byte count covers one connection only.
     */
    public PacketWriter writer;

    /**
     * Created on the first readPacket of each connection and dropped by closeConnection.
     */
    public PacketReader reader;

    public KeepAliveTimer keepAlive = null;

    /**
     * Keeps run() looping; set from other threads and read by the session thread, hence volatile.
     * Clearing it ends the session thread.
     */
    public volatile boolean running = false;

    /**
     * Set true just before processOutgoing. Clearing only this flag (halt) ends the send loop and
     * leads to a reconnect, because running stays true.
     */
    public volatile boolean ready = false;

    /**
     * Non-null while run() is active. run clears it on every exit path, and start refuses to
     * launch a second thread while it is set.
     */
    public Thread thread;

    /**
     * Holds one of the STATE_ constants. Only STATE_CONNECTED lets handlePacket queue frames.
     */
    public int state;

    /**
     * Bytes read on connections that are already closed; closeConnection adds each reader's count
     * before dropping it.
     */
    public int receivedBase;

    /**
     * Bytes written on connections that are already closed; closeConnection adds each writer's
     * count before dropping it.
     */
    public int sentBase;

    private String serverMessage;

    /**
     * Request payloads keyed by request id. sendRequest stores them and takePendingObject removes
     * them.
     */
    private Hashtable pendingObjects = new Hashtable();

    /**
     * Encoded frames waiting to be written; also the monitor that processOutgoing waits on. It is
     * created once per session, so a frame put back after a failed write stays queued for the next
     * connection.
     */
    private Vector outQueue;

    /**
     * The head is the entry that advanceHost removes; rotateHosts moves a time-chosen entry to the
     * front.
     */
    private Vector hostQueue;

    /**
     * Tried in array order by connectAndLogin; filled by loadServers.
     */
    public static String[] serverAddresses;

    /**
     * Trailing text of the last login reply. loginOnce and reconnectOnce show it once and then
     * clear it.
     */
    private String lastMessage = null;

    /**
     * -1 until the first successful login reads IsRunning. After that it is 1 or 0, and it stays 1
     * only until the one-time request has been queued.
     */
    private byte autoStart = -1;

    /**
     * Serialises writePacket, so frames written from different threads cannot interleave on the
     * stream.
     */
    public Object writeLock = new Object();

    private String username;

    private String password;

    /**
     * Encoded once at class load; sendLeavePacket queues this same array each time.
     */
    public static final byte[] LEAVE_PACKET = new Packet(1, new Payload("P".getBytes())).toBytes();

    /**
     * A session starts disconnected, and its outQueue is created here for the whole life of the
     * object.
     */
    public ChatSession2(MainMidlet listener) {
        this.listener = listener;
        state = STATE_DISCONNECTED;
        keepAlive = new KeepAliveTimer(this);
        outQueue = new Vector();
    }

    /**
     * Each source value is appended after a comma and the result is split on commas. The order of
     * the entries is the order in which connectAndLogin tries them.
     */
    public static void loadServers() {
        serverAddresses = StringUtil.split(MainMidlet.settings.getAppProperty("SvrI") + "," + ConfigStore.getValue("SINTERNET"), ",");
        StringUtil.split(MainMidlet.settings.getAppProperty("SvrA") + "," + ConfigStore.getValue("SAPICENTER"), ",");
    }

    private void rotateHosts() {
        if (hostQueue == null || hostQueue.isEmpty()) {
            return;
        }
        // The current time modulo the size picks the entry to swap with the head. For example,
        // with 3 entries and a time ending in 7, index 7 % 3 = 1 is swapped with index 0.
        int idx = (int) (System.currentTimeMillis() % hostQueue.size());
        Object swap = hostQueue.elementAt(idx);
        hostQueue.setElementAt(hostQueue.firstElement(), idx);
        hostQueue.setElementAt(swap, 0);
    }

    /**
     * Drops the current head, then reshuffles so that a time-chosen entry becomes the next head.
     * Does nothing on a null or empty queue.
     */
    public final void advanceHost() {
        if (hostQueue == null || hostQueue.isEmpty()) {
            return;
        }
        hostQueue.removeElementAt(0);
        rotateHosts();
    }

    private boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * The total of closed connections plus the live writer. For example, sentBase 500 with a
     * writer at 120 gives 620.
     */
    public final int getBytesSent() {
        return sentBase + (writer == null ? 0 : writer.bytesWritten);
    }

    public final int getBytesReceived() {
        return receivedBase + (reader == null ? 0 : reader.bytesRead);
    }

    /**
     * Does nothing while no reader is open.
     */
    public final void setDecodeOptions(DecodeOptions options) {
        if (reader != null) {
            reader.options = options;
        }
    }

    /**
     * Skips reader.length bytes, the length taken from the last readHeader.
     */
    public final void discardPacket() throws IOException {
        if (reader != null) {
            reader.skip(reader.length);
        }
    }

    /**
     * Empty names and null values are ignored, so nothing is stored for requests sent without an
     * id.
     */
    public final void putPendingObject(String name, Object val) {
        if (StringUtil.isEmpty(name) || val == null) {
            return;
        }
        pendingObjects.put(name, val);
    }

    /**
     * Builds a frame with the string packetId and the int packetType, both under tag 0, attaches
     * handler and routes it through handlePacket with flags. The calls in run pass a null id and
     * payload, so they store nothing.
     */
    public final void sendRequest(String packetId, int packetType, int flags, Streamable handler, Object payload) {
        putPendingObject(packetId, payload);
        Packet p = new Packet();
        p.addString((byte) 0, packetId);
        p.addInt((byte) 0, packetType);
        p.handler = handler;
        handlePacket(p.toBytes(), flags);
    }

    private void sendPacket(Packet p, int flags) {
        handlePacket(p.toBytes(), flags);
    }

    private void sendPacket(Packet p) {
        sendPacket(p, 0);
    }

    /**
     * Returns the object and removes it, so a second call with the same name gives null.
     */
    public final Object takePendingObject(String name) {
        if (StringUtil.isEmpty(name)) {
            return null;
        }
        return pendingObjects.remove(name);
    }

    /**
     * Takes the head under the lock but writes outside it, so other threads can enqueue during
     * slow I/O. A frame whose write fails is put back at the head, which keeps the order and makes
     * it the first frame sent after reconnecting. The exception then ends processOutgoing.
     */
    private void sendQueued(Vector queue) throws IOException {
        while (true) {
            byte[] item;
            synchronized (queue) {
                if (queue.isEmpty()) {
                    break;
                }
                item = (byte[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            try {
                writePacket(item);
            } catch (IOException e) {
                synchronized (queue) {
                    queue.insertElementAt(item, 0);
                }
                throw e;
            }
        }
    }

    /**
     * Returns true only when the frame was queued. While not connected, flags 0 drops the frame, 1
     * stores it in OFFLINE_STORE, and 2 stores it and also asks the listener to reconnect unless a
     * connect is already in progress. Storage errors are ignored.
     */
    private boolean handlePacket(byte[] data, int flags) {
        if (data == null) {
            return false;
        }
        if (state != STATE_CONNECTED) {
            if (flags == 1 || flags == 2) {
                PersistentStore os = new PersistentStore(OFFLINE_STORE);
                try {
                    int id = os.addRecord(data);
                    MainMidlet.log("C.S.O.S.A: " + id);
                } catch (Exception e) {
                }
            }
            if (flags == 2 && !isConnecting()) {
                listener.setReconnecting(true);
            }
            return false;
        }
        synchronized (outQueue) {
            outQueue.addElement(data);
            // Wakes processOutgoing if it is blocked on an empty queue.
            outQueue.notifyAll();
            return true;
        }
    }

    /**
     * Returns null when no data is waiting or the header is too short. Any failure, checked or
     * not, is rethrown unchecked through rethrow.
     */
    public final Packet readPacket() {
        try {
            if (reader == null) {
                reader = new PacketReader(((StreamConnection) connection).openInputStream(), connection);
            }
            if (reader.hasData()) {
                reader.readHeader();
                int length = reader.length;
                // For example, a header length of 8 has its bytes skipped and gives null, while
                // 1000001 (above MAX_PACKET_SIZE) throws an IOException.
                if (length < 13) {
                    discardPacket();
                    MainMidlet.log(new StringBuffer("C.ID: ").append(length).toString());
                    return null;
                }
                MainMidlet.log(">> " + length);
                if (length <= MAX_PACKET_SIZE) {
                    return new Packet(reader);
                }
                throw new IOException("!!!Invalid packet!!!");
            }
            return null;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Called after login has set STATE_CONNECTED, so each stored frame is queued. Flags 0 means a
     * replayed frame is dropped rather than stored again if the link is down.
     */
    private void replayStoredPackets() {
        PersistentStore os = new PersistentStore(OFFLINE_STORE);
        if (!os.ensureOpen()) {
            return;
        }
        int[] ids;
        if ((ids = os.getAllRecordIds()) != null) {
            for (int i = 0; i < ids.length; i++) {
                int id = ids[i];
                byte[] data;
                if ((data = os.getRecord(id)) != null) {
                    MainMidlet.log("C.SPD " + id);
                    handlePacket(data, 0);
                }
            }
        }
        // The store is released and destroyed after one pass, so each stored frame is replayed at
        // most once. If the store cannot be opened, the method returns early and leaves it in
        // place.
        os.release();
        os.destroy();
    }

    /**
     * Sends a type 5 frame and clears the credentials, so start() returns false until
     * setCredentials is called again.
     */
    public final void logout() {
        sendPacket(new Packet(5, null));
        username = null;
        password = null;
    }

    /**
     * Delegates to doLogin and lets every exception pass through unchanged.
     */
    private byte tryLogin(String user, String pass) {
        try {
            return doLogin(user, pass);
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Returns 0 when the server accepts the login, 2 for rejected credentials, 3, 5 or 6 for other
     * reply codes, and 4 when no decisive reply arrives within LOGIN_TIMEOUT_MS. The reply holds a
     * code byte, an ignored byte, a flags byte, three ignored bytes, an optional 32-byte server
     * message and optional trailing text.
     */
    private byte doLogin(String user, String pass) {
        try {
            Packet response;
            int result;
            ByteArrayOutputStream credStream = new ByteArrayOutputStream();
            // Block layout: password as UTF-8, the int 1, four zero bytes, then the user name
            // bytes.
            credStream.write(StringUtil.toUtf8Bytes(pass));
            IoUtil.writeInt(credStream, 1);
            credStream.write(0);
            credStream.write(0);
            credStream.write(0);
            credStream.write(0);
            credStream.write(StringUtil.toBytes(user));
            // the credentials block is always sent as 128 bytes
            byte[] credBlock = new byte[128];
            byte[] credBytes = IoUtil.toByteArray(credStream);
            // The bytes fill the start of the block, and the remaining bytes stay zero.
            System.arraycopy(credBytes, 0, credBlock, 0, credBytes.length);
            writePacket(new Packet(3, new Payload(credBlock)).toBytes());
            // 4 remains the result if the loop times out.
            result = 4;
            long start = System.currentTimeMillis();
            // Each pass reads at most one frame, skips what is left of it and sleeps one second,
            // so replies are checked about once a second for up to 120 s.
            while (System.currentTimeMillis() - start <= LOGIN_TIMEOUT_MS) {
                if ((response = readPacket()) != null) {
                    InputStream is = response.stream;
                    int respType = IoUtil.readByte(is);
                    IoUtil.readByte(is);
                    listener.flags = IoUtil.readByte(is);
                    IoUtil.readByte(is);
                    IoUtil.readByte(is);
                    IoUtil.readByte(is);
                    if (is.available() > 0) {
                        byte[] msgBuf = new byte[32];
                        IoUtil.readFully(is, msgBuf);
                        serverMessage = StringUtil.decode(msgBuf);
                        MainMidlet.log("C.DA.C: " + serverMessage);
                    }
                    if (is.available() > 0) {
                        lastMessage = StringUtil.decode(IoUtil.readRemaining(is));
                        MainMidlet.log("DA.LEMF: " + lastMessage);
                    }
                    // Flag bit 0x02 or reply code 4 wins over the other codes. For example, code 0
                    // with flags 0x02 gives 6, not success.
                    if ((listener.flags & 0x02) != 0 || respType == 4) {
                        result = 6;
                        MainMidlet.log("C.DA.B");
                        break;
                    }
                    // A code outside 0 to 4 decides nothing, and polling continues.
                    if (respType == 1) {
                        result = 2;
                        listener.badCredentials = true;
                        MainMidlet.log("C.DA.WUP");
                        break;
                    } else if (respType == 2) {
                        result = 3;
                        MainMidlet.log("C.DA.SM");
                        break;
                    } else if (respType == 0) {
                        result = 0;
                        MainMidlet.log("C.DA.OK");
                        break;
                    } else if (respType == 3) {
                        result = 5;
                        MainMidlet.log("C.DA.TMC");
                        break;
                    }
                }
                discardPacket();
                try {
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
            }
            // Skips what is left of the last reply before returning.
            discardPacket();
            // Only success marks the session connected, and from here on handlePacket queues
            // frames.
            if (result == 0) {
                state = STATE_CONNECTED;
            }
            return (byte) result;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Each part is closed in its own try, so one failure does not skip the rest. Byte counts are
     * folded into the totals before the reader and writer are dropped.
     */
    private synchronized void closeConnection() {
        try {
            if (reader != null) {
                receivedBase += reader.bytesRead;
                try {
                    reader.close();
                } catch (Exception e) {
                    MainMidlet.log("C.CC1: " + e);
                }
                reader = null;
            }
            if (writer != null) {
                sentBase += writer.bytesWritten;
                try {
                    writer.close();
                } catch (Exception e) {
                    MainMidlet.log("C.CC2: " + e);
                }
                writer = null;
            }
            if (connection != null) {
                // LINGER 0 makes close return without waiting for unsent data.
                if (connection instanceof SocketConnection) {
                    try {
                        ((SocketConnection) connection).setSocketOption(SocketConnection.LINGER, 0);
                    } catch (Exception e) {
                        MainMidlet.log("C.CC3: " + e);
                    }
                }
                try {
                    connection.close();
                } catch (Exception e) {
                    MainMidlet.log("C.CC4: " + e);
                }
                connection = null;
            }
        } catch (Exception e) {
            // On an unexpected failure all three references are still dropped.
            reader = null;
            writer = null;
            connection = null;
            MainMidlet.log("C.CC: " + e);
        }
    }

    private void resetConnection() {
        keepAlive.stop();
        // The state is set to disconnected before closing, so frames sent meanwhile take the
        // offline path in handlePacket.
        state = STATE_DISCONNECTED;
        closeConnection();
        listener.onDisconnected();
    }

    private static String extractHost(String url) {
        int sep = url.indexOf("://") + "://".length();
        String host = url.substring(sep);
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * Records the host, waits in 100 ms steps for the midlet to start, and then opens through the
     * proxy when one is set, or through Connector with timeouts enabled. Failures are rethrown
     * unchecked, so connectAndLogin moves on to the next address.
     */
    private void openConnection(String url) {
        try {
            if (!StringUtil.isEmpty(url)) {
                MainMidlet.settings.host = extractHost(url);
            }
            while (!MainMidlet.instance.isStarted()) {
                Thread.sleep(100L);
            }
            try {
                if (MainMidlet.proxy != null) {
                    connection = (StreamConnection) MainMidlet.proxy.openConnection();
                } else {
                    connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
                }
            } catch (Exception e) {
                MainMidlet.log("C.C1: " + e);
                throw e;
            }
            if (connection == null) {
                MainMidlet.log("C.C.CCS");
                throw new Exception("Connection error.");
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Clears both flags, so run exits after its current step.
     */
    public final void stop() {
        setStopFlags(STOP_FLAG_READY | STOP_FLAG_RUNNING);
    }

    /**
     * Clears only ready: processOutgoing returns, the connection is reset, and run enters its
     * reconnect loop.
     */
    public final void halt() {
        setStopFlags(STOP_FLAG_READY);
    }

    private void setStopFlags(int flags) {
        if ((flags & STOP_FLAG_RUNNING) != 0) {
            running = false;
        }
        if ((flags & STOP_FLAG_READY) != 0) {
            ready = false;
        }
        synchronized (outQueue) {
            // Wakes a sender blocked on an empty queue so that it sees the cleared flag.
            outQueue.notifyAll();
        }
        keepAlive.stop();
    }

    public final boolean isIdle() {
        return !running && !ready && thread == null;
    }

    /**
     * Returns false without credentials or while a session thread exists.
     */
    public final boolean start() {
        if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
            return false;
        }
        if (thread != null) {
            return false;
        }
        running = true;
        thread = new Thread(this);
        thread.start();
        return true;
    }

    /**
     * Waits without a timeout when the queue is empty and relies on handlePacket or setStopFlags
     * to notify it. It returns when ready or running is cleared or when a write fails, and run
     * then resets the connection.
     */
    private void processOutgoing() {
        keepAlive.start();
        while (ready && running) {
            synchronized (outQueue) {
                if (outQueue.isEmpty()) {
                    try {
                        outQueue.wait();
                    } catch (Exception e) {
                    }
                }
            }
            try {
                sendQueued(outQueue);
                continue;
            } catch (IOException e) {
                MainMidlet.log("rt: " + e, true);
                return;
            }
        }
    }

    public final void run() {
        byte loginResult;
        Vector settingsMsg;
        // Counts attempts; it drives the status text and the one-time error screen.
        int retryCount = 0;
        while (running) {
            retryCount++;
            MainMidlet.log("C.L: " + retryCount);
            StatusPanel.setStatus(Strings.lookup("Connecting") + "...");
            if ((loginResult = loginOnce()) == 0) {
                StatusPanel.clear();
                break;
            }
            closeConnection();
            if (loginResult == 2) {
                StatusPanel.setStatus(Strings.lookup(MainMidlet.settings.badCredentials ? "Wrong username and/or password" : "Disconnected by server."), 30000L);
                listener.onLoginFailed();
                MainMidlet.resetSession();
                thread = null;
                return;
            }
            if (loginResult == 3) {
                StatusPanel.setStatus(Strings.lookup("Permission error.") + " " + Strings.lookup("Please restart."));
                listener.onLoginFailed();
                MainMidlet.resetSession();
                thread = null;
                return;
            }
            if (loginResult == 1) {
                // For example, from the 10th attempt (MAX_RETRY) onward "Please restart." is
                // appended, yet the retries continue.
                StatusPanel.setStatus(Strings.lookup("Network error.") + (retryCount < MAX_RETRY ? "" : " " + Strings.lookup("Please restart.")));
                // once a login: a page that Retry loaded stays in front
                if (retryCount == 1 && NetworkErrorScreen.showIfConfigured()) {
                    StatusPanel.refresh();
                }
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (Exception e) {
                }
            }
        }
        if (!running) {
            StatusPanel.clear();
            thread = null;
            return;
        }
        ByteArrayOutputStream nameStream = new ByteArrayOutputStream();
        try {
            IoUtil.writeString(nameStream, StringUtil.toBytes(MainMidlet.settings.clientName));
        } catch (Exception e) {
        }
        // The first frame queued after login is type 29, carrying the client name.
        sendPacket(new Packet(29, new Payload(nameStream.toByteArray())));
        // IsRunning is read once per session object and then set to "1". The type 19 request is
        // sent only if it was already "1".
        if (autoStart == -1) {
            autoStart = (byte) ("1".equals(ConfigStore.getValue("IsRunning")) ? 1 : 0);
            ConfigStore.putAndSave("IsRunning", "1");
        }
        if (autoStart == 1) {
            autoStart = 0;
            sendRequest(null, 18, 0, new MessageBuilder().build((byte) 19, null), null);
        }
        // Each pass is one connected period: queue the setup frames, send until the link stops,
        // then reconnect.
        while (running) {
            sendRequest(null, 18, 0, new MessageBuilder().build((byte) 11, null), null);
            if (MainMidlet.proxy != null) {
                settingsMsg = new Vector();
                settingsMsg.addElement(new Integer(MainMidlet.proxy.getPort()));
                sendRequest(null, 18, 0, new MessageBuilder().build((byte) 12, settingsMsg), null);
            }
            settingsMsg = new Vector();
            settingsMsg.addElement("");
            sendRequest(null, 18, 0, new MessageBuilder().build((byte) 17, settingsMsg), null);
            MainMidlet.settings.setState((byte) 1, MainMidlet.getSessionInfo());
            listener.onConnected();
            ready = true;
            // Blocks until sending stops.
            processOutgoing();
            resetConnection();
            // Reset to 1 because the loop increments it before the first attempt.
            retryCount = 1;
            while (running) {
                MainMidlet.log("C.RL: " + retryCount);
                retryCount++;
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (Exception e) {
                }
                if (!running) {
                    break;
                }
                // Status is shown only on every third attempt. For example, the first pass makes
                // the count 2 and shows nothing, and the second makes it 3 and shows
                // "Connecting...".
                if (retryCount % 3 == 0) {
                    StatusPanel.setStatus(Strings.lookup("Connecting") + "...");
                }
                // Success leaves this loop, and the outer loop queues the setup frames again for
                // the new connection.
                if ((loginResult = reconnectOnce()) == 0) {
                    StatusPanel.clear();
                    break;
                }
                closeConnection();
                if (loginResult == 2) {
                    StatusPanel.setStatus(Strings.lookup("Disconnected by server."));
                    listener.onLoginFailed();
                    MainMidlet.resetSession();
                    thread = null;
                    return;
                }
                if (loginResult == 3) {
                    StatusPanel.setStatus(Strings.lookup("Permission error.") + " " + Strings.lookup("Please restart."));
                    listener.onLoginFailed();
                    MainMidlet.resetSession();
                    thread = null;
                    return;
                }
                if (loginResult == 1) {
                    StatusPanel.setStatus(Strings.lookup("Network error.") + (retryCount < MAX_RETRY ? "" : " " + Strings.lookup("Please restart.")));
                }
            }
        }
        // Reached when running has been cleared.
        thread = null;
    }

    private void writePacket(byte[] data) throws IOException {
        synchronized (writeLock) {
            if (writer == null) {
                // The writer is opened lazily on the first write of each connection.
                writer = new PacketWriter(((StreamConnection) connection).openOutputStream(), connection);
            }
            MainMidlet.log("<<- " + data.length);
            writer.write(data);
            MainMidlet.log("<<o " + data.length);
        }
    }

    public final void sendLeavePacket() {
        if (state == STATE_CONNECTED) {
            // Flags 0, so the frame is never stored offline.
            handlePacket(LEAVE_PACKET, PRIORITY_NORMAL);
        }
    }

    public final void setCredentials(String user, String pass) {
        // Lowercased because the name keys the PASSWORDMD5_ entries and the user's stores.
        username = user.toLowerCase();
        password = pass;
    }

    /**
     * Tries the addresses in order. The first that connects returns its login result, even a
     * non-zero one. Other exceptions close that address's connection and move on to the next
     * address, while a SecurityException propagates. If none connects, fallback is returned.
     * serverAddresses must have been loaded first.
     */
    private byte connectAndLogin(String user, String pass, byte fallback) {
        // Returned only if every address throws a non-security exception.
        byte result = fallback;
        serverMessage = null;
        // A local copy, so that reloading serverAddresses mid-loop does not change this pass.
        String[] addresses = serverAddresses;
        for (int i = 0; i < addresses.length; i++) {
            try {
                openConnection(addresses[i]);
                return tryLogin(user, pass);
            } catch (Exception e) {
                if (e instanceof SecurityException) {
                    throw e;
                }
                closeConnection();
                continue;
            }
        }
        return result;
    }

    /**
     * Maps the login result for run: 0 means logged in, 1 means retry, 2 means give up on the
     * credentials, and 3 means a permission failure.
     */
    private byte loginOnce() {
        try {
            state = STATE_CONNECTING;
            byte result = connectAndLogin(username, password, (byte) 4);
            String verMsg = lastMessage;
            lastMessage = null;
            if (!StringUtil.isEmpty(verMsg)) {
                BaseScreen.player.currentScreen.showMessage(verMsg, 1);
            }
            switch (result) {
                case 1:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.L.R2");
                    return 1;
                case 2:
                    // On rejection the saved token, default user and saved password are cleared
                    // along with the in-memory credentials, so start() refuses until new ones are
                    // set.
                    MainMidlet.settings.token = "";
                    ConfigStore.putAndSave("DEFAULT_USER", "");
                    ConfigStore.putAndSave("PASSWORDMD5_" + username, "");
                    username = null;
                    password = null;
                    MainMidlet.settings.username = null;
                    MainMidlet.settings.password = null;
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.L.R1");
                    return 2;
                case 3:
                case 5:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.L.R4");
                    return 1;
                case 4:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.L.R3");
                    return 1;
                case 6:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.L.R6");
                    return 2;
                default:
                    break;
            }
        } catch (SecurityException e) {
            state = STATE_DISCONNECTED;
            MainMidlet.logError("C.L1: " + e);
            return 3;
        } catch (Exception e) {
            // Any other failure resets the session and is treated as a retryable network error.
            MainMidlet.logError("C.L2: " + e);
            MainMidlet.resetSession();
            return 1;
        }
        listener.username = username;
        // the user's own stores (FLS_, GCSL_) are kept under the login name
        listener.userId = listener.accountKey = username;
        listener.password = password;
        String pwdKey;
        String pwdVal;
        // With hidePassword set, the saved entry is blanked; otherwise it holds password.
        if (MainMidlet.settings.hidePassword) {
            pwdKey = "PASSWORDMD5_" + username;
            pwdVal = "";
        } else {
            pwdKey = "PASSWORDMD5_" + username;
            pwdVal = password;
        }
        ConfigStore.putAndSave(pwdKey, pwdVal);
        ConfigStore.getValue("VERIFIED_MOBILE_" + username);
        if (!MainMidlet.settings.atHome) {
            MainMenu.getInstance().showHome();
        }
        try {
            // Runs after doLogin has set STATE_CONNECTED, so the replayed frames are queued rather
            // than stored again.
            replayStoredPackets();
        } catch (Exception e) {
            MainMidlet.log("C.L.SPD: " + e);
        }
        listener.onLoggedIn();
        return 0;
    }

    /**
     * Same mapping as loginOnce, but a rejection keeps the in-memory credentials, a general
     * failure does not reset the session, and success only replays stored frames, without updating
     * the listener or calling onLoggedIn.
     */
    private byte reconnectOnce() {
        try {
            state = STATE_CONNECTING;
            byte result = connectAndLogin(username, password, (byte) 4);
            String verMsg = lastMessage;
            lastMessage = null;
            if (!StringUtil.isEmpty(verMsg)) {
                BaseScreen.player.currentScreen.showMessage(verMsg, 1);
            }
            switch (result) {
                case 0:
                    MainMidlet.log("C.RL.R6");
                    break;
                case 1:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.RL.R2");
                    return 1;
                case 2:
                    MainMidlet.settings.token = "";
                    ConfigStore.putAndSave("DEFAULT_USER", "");
                    ConfigStore.putAndSave("PASSWORDMD5_" + username, "");
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.RL.R1");
                    return 2;
                case 3:
                case 5:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.RL.R4");
                    return 1;
                case 4:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.RL.R3");
                    return 1;
                case 6:
                    state = STATE_DISCONNECTED;
                    MainMidlet.log("C.RL.R5");
                    return 2;
                default:
                    break;
            }
        } catch (SecurityException e) {
            state = STATE_DISCONNECTED;
            MainMidlet.logError("C.RL1: " + e);
            return 3;
        } catch (Exception e) {
            MainMidlet.logError("C.RL2: " + e);
            return 1;
        }
        try {
            replayStoredPackets();
        } catch (Exception e) {
            MainMidlet.log("C.RL.SPD: " + e);
        }
        return 0;
    }

    // Lets a checked exception pass through a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the cast is unchecked and the
        // original throwable leaves as it is. The return type only lets callers write throw
        // rethrow(t).
        throw (T) thrown;
    }

    public static final int STATE_DISCONNECTED = 0;

    public static final int STATE_CONNECTED = 1;

    public static final int STATE_CONNECTING = 2;

    /**
     * Two minutes of polling for a login reply.
     */
    public static final int LOGIN_TIMEOUT_MS = 120000;

    /**
     * Ten seconds between login attempts.
     */
    public static final int RECONNECT_DELAY_MS = 10000;

    /**
     * Only changes the status text; retrying does not stop at this count.
     */
    public static final int MAX_RETRY = 10;

    /**
     * Used as the flags argument of handlePacket, which neither stores nor triggers a reconnect
     * while offline.
     */
    public static final int PRIORITY_NORMAL = 0;

    /**
     * Upper bound on the header length accepted by readPacket.
     */
    public static final int MAX_PACKET_SIZE = 1000000;

    /**
     * RMS store holding the frames sent while offline with flag 1 or 2.
     */
    public static final String OFFLINE_STORE = "OFFLINEPACKETS";

    /**
     * Bits for setStopFlags; stop sets both and halt sets only STOP_FLAG_READY.
     */
    public static final int STOP_FLAG_RUNNING = 0x02;

    public static final int STOP_FLAG_READY = 0x01;

}
