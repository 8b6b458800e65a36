package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

/**
 * The 1:1 chat service (MCSI, PacketMessage) and the own account. send writes a request to the
 * service; as its decoder it keeps the friend list in step with the roster (102 full list, 7/105/
 * 106 one friend, 103 removed ids) and delivers incoming messages (64) to the friend's chat,
 * answering each with a 66 receipt. A received 66 marks the message it names as delivered.
 */
public final class AppState implements MessageDecoder {
    private static AppState instance;
    public AccountInfo account = new AccountInfo();

    private AppState() {
        instance = this;
        PacketReader.register(PacketMessage.tagBase, this);
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            new AppState();
        }
        return instance;
    }

    /**
     * After a login: the chat services' decoders are registered (MCSI here, GCSI, CRSI), the URL
     * handlers made, the group chats and unanswered notices restored, the group list synced, and
     * the friends and friend requests fetched. The roster itself is pushed by the server.
     */
    public static void loggedIn() {
        // the decoders are there before the server's first pushes (they follow the client's
        // status report); the rest runs off the session's thread, which goes on to report the
        // client and start sending
        getInstance().account.setField((byte) 1, MainMidlet.instance.getUserName());
        // the own account's row (Dispatcher) shows it online (AccountEntry's state 2)
        getInstance().account.setByte((byte) 1, AccountEntry.STATE_ONLINE.byteValue());
        MessageSyncManager.getInstance();
        // the friends kept on the phone, read back here so that the roster replaces them
        FriendList.getInstance().restoreSessions();
        new Thread() {
            public void run() {
                try {
                    FriendList.getInstance();
                    MoimUrlHandler.getInstance();
                    Dispatcher.getInstance().load();
                    SmsSender2.getInstance();
                    RequestDispatcher.getInstance();
                    TransferRegistry.getInstance();
                    ScreenManager.listen();
                    MessageSyncManager sync = MessageSyncManager.getInstance();
                    if (sync.entryCount() == 0) {
                        sync.loadEntries();
                        AckWaiter.loadWaiters();
                    }
                    sync.resendAll();
                    FriendList.getInstance().refresh();
                } catch (Exception e) {
                    // a session ended (logout) while it was logging in has nothing to send on
                    MainMidlet.log("AS.LI2: " + e);
                }
            }
        }.start();
    }

    public static void send(byte type, Vector args, String key, int flags, Object data) {
        PacketMessage message = new PacketMessage();
        MainMidlet.session.sendRequest(key, PacketMessage.tagBase, flags, message.encode(type, args), data);
    }

    public final Packet decode(int channel, InputStream stream) throws IOException {
        return new PacketMessage().decode(stream);
    }

    public final void handle(String key, Packet packet, int target) {
        if (!IoUtil.isForConnection(packet, MainMidlet.current.connection)) {
            return;
        }
        try {
            Vector fields = packet.received;
            FriendList friends = FriendList.getInstance();
            switch (packet.type) {
            case 102:
                for (int i = 0; i < fields.size(); ++i) {
                    addFriend((ChatSession) fields.elementAt(i));
                }
                friends.removeMissing(fields);
                break;
            case 7:
            case 106:
                addFriend((ChatSession) fields.elementAt(0));
                break;
            case 105:
                addFriend((ChatSession) fields.elementAt(1));
                break;
            case 103:
                for (int i = 0; i < fields.size(); ++i) {
                    ChatSession session;
                    if ((session = friends.getSession(((Integer) fields.elementAt(i)).intValue())) != null) {
                        friends.detachSession(session);
                    }
                }
                break;
            case 64:
                this.receiveMessage(fields);
                break;
            case 65:
                FriendList.sendIdNotice((Integer) fields.elementAt(0), (String) fields.elementAt(1), ((Byte) fields.elementAt(2)).byteValue());
                break;
            case 66:
                AckWaiter.cancelByKey((String) fields.elementAt(1));
                break;
            default:
                break;
            }
        } catch (Exception e) {
            MainMidlet.log("AS.H: " + e);
        }
    }

    private static void addFriend(ChatSession session) {
        ChatSession known;
        if ((known = FriendList.getInstance().getSession(session.getId())) == null) {
            FriendList.getInstance().addSession(session);
        } else {
            // a changed record (presence, name) of a friend already listed
            known.update(session);
            Client.getInstance().refresh();
        }
    }

    /**
     * fields: sender id, message key, type, body. Text, image and alert messages are
     * acknowledged; a message already in the chat is not added again.
     */
    private void receiveMessage(Vector fields) {
        Integer from = (Integer) fields.elementAt(0);
        String key = (String) fields.elementAt(1);
        byte type = ((Byte) fields.elementAt(2)).byteValue();
        ByteKeyedTable body = (ByteKeyedTable) fields.elementAt(3);
        ChatSession session;
        if ((session = FriendList.getInstance().getSession(from.intValue())) == null) {
            return;
        }
        if (type == 0 || type == 2 || type == 5) {
            FriendList.sendIdNotice(from, key, (byte) 0);
        }
        Cell cell;
        if ((cell = session.getConversation()) == null) {
            return;
        }
        AccountInfo client = Client.getInstance().findAccount(session);
        byte[] data = body.get(0);
        if (type == 0) {
            String text = StringUtil.fromBytes(data);
            long timestamp = 1000L * IoUtil.toLong(body.get(1));
            byte[] flagBytes;
            byte flag = (flagBytes = body.get(3)) == null ? (byte) 0 : flagBytes[0];
            if (!cell.hasMessage(key, text)) {
                cell.setStatus((byte) 2);
                cell.addMessage(session.getUserId(), text, client == null ? session.getName() : client.getDisplayName(), client, timestamp, key, flag, -1, session.getKind());
            }
        } else if (type == 2) {
            if (!cell.hasMessage(key, null)) {
                Image image = ImageLoader.createImage(data, 0, data.length);
                cell.addImage(image, data, key, session.getUserId(), session.getKind(), client, (byte) 0);
            }
        } else if (type == 5) {
            if (!cell.hasMessage(key, null) && data != null && data.length > 0 && data[0] == 1) {
                cell.addNotice(key, session.getUserId(), client, session.getKind());
            }
        }
    }
}
