package unnamed;

import dzebb.MainMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * File transfers over the FTSI service: pending holds the senders by transfer id, active the
 * running transfers (senders by peer id, receivers by transfer id).
 *
 * Requests (TypedRecordCodec.writeTo): 1 offer, 2 answer, 3 chunk push, 4 chunk pull. A request
 * with a callback is sent under a fresh key, and the reply with that key goes to the callback:
 * 3 [Byte code] sets the sender's resultCode, 4 [Byte state, Int offset, Int size, bytes] sets
 * the receiver's state and pendingData; both wake the waiting worker. What the server sends on
 * its own (TypedRecordCodec.readFrom):
 *   51 offer [Int sender, Str transfer id, Str file name, Str sender name, Int size, icon]: a new
 *      incoming transfer, resumed when a partial file of it is kept (RMS FTR_id);
 *   52 answer [Int receiver, Str transfer id, Str peer id, Byte code, Str reason]: the sender's
 *      handleCode;
 *   53 resume [Int receiver, Str transfer id, Str file name, Str peer id, Int offset]: the
 *      receiver continues at offset; the sender starts from there, or shows Resume;
 *   54 unfinished [Int sender, Str transfer id, Str file name, Str sender name, Int size]: an
 *      incoming transfer cut off before, shown with Resume;
 *   55 dropped [Str id]: the other side of the transfer went away.
 */
public final class TransferRegistry implements MessageDecoder {
    private static TransferRegistry instance;
    public Hashtable active = new Hashtable();
    public Hashtable pending = new Hashtable();

    private TransferRegistry() {
        PacketReader.register(TypedRecordCodec.CODE_BASE, this);
    }

    public static synchronized TransferRegistry getInstance() {
        if (instance == null) {
            instance = new TransferRegistry();
        }
        return instance;
    }

    /**
     * Starts sending a file to a friend: the file service lets the user pick any file, and the
     * picked file goes to the sender (its picked-file slot, onFilePicked).
     */
    public static void begin(ChatSession session) {
        NetworkCallback2 files = CacheSession.getClient(true);
        if (files != null) {
            files.onList(new FileSender(session), null, 1);
        }
    }

    /** Sends one relay message (1 offer, 2 answer, 3 chunk push, 4 chunk pull); cb gets the reply. */
    public static void send(byte code, Vector args, NetworkCallback cb) {
        String key = cb == null ? null : "FT" + IoUtil.nextRequestId();
        MainMidlet.session.sendRequest(key, TypedRecordCodec.CODE_BASE, 0, new TypedRecordCodec().encode(code, args), cb);
    }

    /** Forgets the transfer with this id. */
    public static void cancel(String id) {
        getInstance().active.remove(StringUtil.nonNull(id));
        getInstance().pending.remove(StringUtil.nonNull(id));
    }

    /** The connection dropped: every running transfer stops and says so. */
    public static void connectionDropped() {
        Enumeration e = getInstance().active.elements();
        while (e.hasMoreElements()) {
            dropped(e.nextElement());
        }
    }

    private static void dropped(Object transfer) {
        if (transfer instanceof FileSender) {
            ((FileSender) transfer).onConnectionDropped();
        } else if (transfer instanceof IncomingFileTransfer) {
            ((IncomingFileTransfer) transfer).onDisconnect();
        }
    }

    public final Packet decode(int channel, InputStream stream) throws IOException {
        return new TypedRecordCodec().decode(stream);
    }

    public final void handle(String key, Packet packet, int target) {
        try {
            Vector v = packet.values;
            switch (packet.kind) {
            case 3: {
                FileSender sender = (FileSender) MainMidlet.session.takePendingObject(key);
                if (sender != null) {
                    synchronized (sender.lock) {
                        sender.resultCode = ((Byte) v.elementAt(0)).byteValue();
                        sender.lock.notifyAll();
                    }
                }
                break;
            }
            case 4: {
                IncomingFileTransfer receiver = (IncomingFileTransfer) MainMidlet.session.takePendingObject(key);
                if (receiver != null) {
                    synchronized (receiver.lock) {
                        receiver.state = ((Byte) v.elementAt(0)).byteValue();
                        receiver.pendingData = (byte[]) v.elementAt(3);
                        receiver.lock.notifyAll();
                    }
                }
                break;
            }
            case 51:
            case 54: {
                ChatSession peer = FriendList.getInstance().getSession(((Integer) v.elementAt(0)).intValue());
                String id = (String) v.elementAt(1);
                if (peer != null) {
                    boolean resumed = packet.kind == 54 || PersistentStore.readStore(new BotResponse().encode("FTR_" + id)) != null;
                    new IncomingFileTransfer(peer, id, (String) v.elementAt(2), ((Integer) v.elementAt(4)).intValue(),
                            packet.kind == 51 ? (byte[]) v.elementAt(5) : null, resumed);
                }
                break;
            }
            case 52: {
                FileSender sender = (FileSender) this.pending.get(v.elementAt(1));
                if (sender != null) {
                    sender.handleCode(((Byte) v.elementAt(3)).byteValue(), (String) v.elementAt(4), (String) v.elementAt(2));
                }
                break;
            }
            case 53: {
                String id = (String) v.elementAt(1);
                int offset = ((Integer) v.elementAt(4)).intValue();
                FileSender sender = (FileSender) this.pending.get(id);
                if (sender != null) {
                    sender.acceptAndStart(id, (String) v.elementAt(3), offset);
                } else {
                    ChatSession peer = FriendList.getInstance().getSession(((Integer) v.elementAt(0)).intValue());
                    if (peer != null) {
                        sender = new FileSender(peer);
                        this.pending.put(id, sender);
                        sender.restoreUnfinished(id, (String) v.elementAt(3), offset);
                    }
                }
                break;
            }
            case 55:
                dropped(this.active.get(v.elementAt(0)));
                break;
            default:
                break;
            }
        } catch (Exception e) {
            MainMidlet.log("TR.H: " + e);
        }
    }
}
