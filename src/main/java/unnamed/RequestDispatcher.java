package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import dzebb.MainMidlet;

/**
 * The chat room service (CRSI, PacketCodec). It sends room requests and, as the service's
 * decoder, fills the participant list (11) of the room the PeerListScreen shows.
 */
public final class RequestDispatcher implements MessageDecoder {
    private static RequestDispatcher instance;
    private Vector peers = new Vector();

    private RequestDispatcher() {
        instance = this;
        PacketReader.register(PacketCodec.tagBase, this);
    }

    public static synchronized RequestDispatcher getInstance() {
        if (instance == null) {
            new RequestDispatcher();
        }
        return instance;
    }

    /**
     * service 0 means the chat room service itself. data comes back with the reply.
     */
    public static void sendRequest(int service, byte type, Vector args, int requestId, int flags, PeerInfo data) {
        PacketCodec codec = new PacketCodec();
        MainMidlet.session.sendRequest(String.valueOf(requestId), service == 0 ? PacketCodec.tagBase : service, flags, codec.encode(type, args), data);
    }

    /**
     * Sends a message to a room (type 12: room id, own name, message type, 0, data).
     */
    public final void sendPayload(Object target, byte type, byte[] data) {
        PeerInfo peer = (PeerInfo) target;
        Vector args = new Vector();
        args.addElement(new Integer(peer.id));
        args.addElement(MainMidlet.instance.getUserName());
        args.addElement(new Byte(type));
        args.addElement(new Byte((byte) 0));
        args.addElement(data);
        sendRequest(peer.connection, (byte) 12, args, IoUtil.nextRequestId(), 2, peer);
    }

    /**
     * Shows the room's participants.
     */
    public static void openPeer(PeerInfo peer) {
        getInstance().addPeer(peer);
        PeerListScreen screen = PeerListScreen.getInstance();
        screen.show(peer);
        screen.show();
    }

    private void addPeer(PeerInfo peer) {
        synchronized (this.peers) {
            if (!this.peers.contains(peer)) {
                this.peers.addElement(peer);
            }
        }
    }

    /**
     * Leaves the room (type 10) and forgets it.
     */
    public final void removePeer(PeerInfo peer) {
        synchronized (this.peers) {
            this.peers.removeElement(peer);
        }
        Vector args = new Vector();
        args.addElement(new Integer(peer.id));
        sendRequest(peer.connection, (byte) 10, args, IoUtil.nextRequestId(), 0, peer);
    }

    public final Packet decode(int channel, InputStream stream) throws IOException {
        return new PacketCodec().decode(stream);
    }

    /**
     * A participant list is shown only while the screen still shows the room it was asked for.
     */
    public final void handle(String key, Packet packet, int target) {
        if (!IoUtil.isForConnection(packet, MainMidlet.current.connection)) {
            return;
        }
        Object data = MainMidlet.session.takePendingObject(key);
        if (packet.kind == 11) {
            PeerListScreen screen = PeerListScreen.getInstance();
            if (data != null && data == screen.peer) {
                screen.setItems(packet.payload);
            }
        }
    }
}
