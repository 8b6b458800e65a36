package unnamed;

import dzebb.MainMidlet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * File transfers over the FTSI service: pending holds offers not yet answered, active the running
 * transfers, both by transfer id.
 */
public final class TransferRegistry {
    private static TransferRegistry instance;
    public Hashtable active = new Hashtable();
    public Hashtable pending = new Hashtable();

    public static synchronized TransferRegistry getInstance() {
        if (instance == null) {
            instance = new TransferRegistry();
        }
        return instance;
    }

    /**
     * Starts sending a file to a friend: the sender waits under the friend's id until a file is
     * chosen for it.
     */
    public static void begin(ChatSession session) {
        getInstance().pending.put(String.valueOf(session.getId()), new FileSender(session));
    }

    /** Sends one relay message (1 offer, 2 answer, 3 chunk push, 4 chunk pull); cb gets the reply. */
    public static void send(byte code, Vector args, NetworkCallback cb) {
        Packet p = new Packet();
        p.encode(code, args);
        MainMidlet.session.sendRequest(null, TypedRecordCodec.CODE_BASE, 2, p, cb);
    }

    /** Forgets the transfer with this id. */
    public static void cancel(String id) {
        getInstance().active.remove(StringUtil.nonNull(id));
        getInstance().pending.remove(StringUtil.nonNull(id));
    }
}
