package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One friend (chat peer) record. The same record format is used for the roster packets
 * (PacketMessage 7/102/105/106, SessionRecordCodec 43/45/48) and for the "FLS_" store:
 * a count byte, then count x (tag byte, unsigned short length, value). Unknown tags are skipped.
 * Tags: 1 id (int), 2 user name, 3 display name, 4 flags (int), 5 kind (byte),
 * 6 last seen / member id (long), 7 presence (byte), 8 avatar image data, 9 details JSON,
 * 10 user id (int, defaults to the id). Texts are UTF-8.
 *
 * vars slots: object 1 = chat view (Cell), object 2 = browser, int 1 = presence,
 * bool 1 = filter flag, bool 3 = temporary (not a friend: opened by StartChat or a group member).
 */
public class ChatSession {
    public VarStore vars = new VarStore(this);
    public State state = new State();

    private int id;
    private int userId = -1;
    private String userName;
    private String name;
    private int flags;
    private byte kind;
    private long lastSeen;
    private byte[] avatarData;
    private Image avatar;
    private String details;
    private boolean closed;

    /**
     * Boolean flags kept in vars, set by the codecs (SessionRecordCodec marks group members
     * temporary with apply(3, true)).
     */
    public final class State {
        public final void apply(byte flag, boolean on) {
            ChatSession.this.vars.setBool(flag, on);
        }
    }

    /**
     * For subclasses that fill their own fields.
     */
    protected ChatSession() {
    }

    public ChatSession(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int count = in.read();
        for (int i = 0; i < count; ++i) {
            int tag = in.read();
            byte[] value = new byte[in.readUnsignedShort()];
            in.readFully(value);
            this.applyField(tag, value);
        }
    }

    /**
     * Builds a session from the "mochat:StartChat?" parameters (tab separated): id or userId,
     * userName, name, flags, kind.
     */
    public ChatSession(String query) {
        Hashtable params = new Hashtable();
        StringUtil.parseParams(query, params, "\t");
        String value = (String)params.get("id");
        if (value == null) {
            value = (String)params.get("userId");
        }
        this.id = parseInt(value);
        if ((value = (String)params.get("userId")) != null) {
            this.userId = parseInt(value);
        }
        this.userName = (String)params.get("userName");
        this.name = (String)params.get("name");
        this.flags = parseInt((String)params.get("flags"));
        this.kind = (byte)parseInt((String)params.get("kind"));
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void applyField(int tag, byte[] value) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(value));
        switch (tag) {
        case 1:
            this.id = in.readInt();
            break;
        case 2:
            this.userName = new String(value, "UTF-8");
            break;
        case 3:
            this.name = new String(value, "UTF-8");
            break;
        case 4:
            this.flags = in.readInt();
            break;
        case 5:
            this.kind = in.readByte();
            break;
        case 6:
            this.lastSeen = in.readLong();
            break;
        case 7:
            this.vars.setInt((byte)1, in.readByte());
            break;
        case 8:
            this.avatarData = value;
            this.avatar = null;
            break;
        case 9:
            this.details = new String(value, "UTF-8");
            break;
        case 10:
            this.userId = in.readInt();
            break;
        }
    }

    private static void writeField(DataOutputStream out, int tag, byte[] value) throws IOException {
        out.write(tag);
        out.writeShort(value.length);
        out.write(value);
    }

    private static void writeText(DataOutputStream out, int tag, String value) throws IOException {
        writeField(out, tag, StringUtil.nonNull(value).getBytes("UTF-8"));
    }

    public void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.write(this.avatarData != null ? 10 : 9);
        writeField(out, 1, new byte[]{(byte)(this.id >> 24), (byte)(this.id >> 16), (byte)(this.id >> 8), (byte)this.id});
        writeText(out, 2, this.userName);
        writeText(out, 3, this.name);
        writeField(out, 4, new byte[]{(byte)(this.flags >> 24), (byte)(this.flags >> 16), (byte)(this.flags >> 8), (byte)this.flags});
        writeField(out, 5, new byte[]{this.kind});
        out.write(6);
        out.writeShort(8);
        out.writeLong(this.lastSeen);
        writeField(out, 7, new byte[]{(byte)this.vars.getInt((byte)1)});
        writeText(out, 9, this.details);
        int uid = this.getUserId();
        writeField(out, 10, new byte[]{(byte)(uid >> 24), (byte)(uid >> 16), (byte)(uid >> 8), (byte)uid});
        if (this.avatarData != null) {
            writeField(out, 8, this.avatarData);
        }
        out.flush();
    }

    /**
     * Takes the server's newer record of the same friend: names, flags, kind and presence.
     */
    public void update(ChatSession other) {
        this.userName = other.userName;
        this.name = other.name;
        this.flags = other.flags;
        this.kind = other.kind;
        this.lastSeen = other.lastSeen;
        this.vars.setInt((byte)1, other.vars.getInt((byte)1));
    }

    public int getId() {
        return this.id;
    }

    public int getUserId() {
        return this.userId == -1 ? this.id : this.userId;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getName() {
        return this.name;
    }

    /**
     * The display name, or the user name when no display name is set.
     */
    public String getDisplayName() {
        return StringUtil.isEmpty(this.name) ? StringUtil.nonNull(this.userName) : this.name;
    }

    public String getTitle() {
        return this.getDisplayName();
    }

    public String getContact() {
        return this.getDisplayName();
    }

    public byte getKind() {
        return this.kind;
    }

    public long getLastSeen() {
        return this.lastSeen;
    }

    public boolean hasFlags(int mask) {
        return (this.flags & mask) == mask;
    }

    public boolean isTemporary() {
        return this.vars.getBool((byte)3);
    }

    public boolean isClosed() {
        return this.closed;
    }

    /**
     * The open chat view (vars slot 1), or null.
     */
    public Cell getChatView() {
        return (Cell)this.vars.getObject((byte)1);
    }

    /**
     * The chat view, created (not shown) when the chat is not open yet.
     */
    public Cell getConversation() {
        if (this.getChatView() == null) {
            FriendList.getInstance().openChat(this.id, false, false);
        }
        return this.getChatView();
    }

    public Cell getAccount() {
        return this.getConversation();
    }

    /**
     * Decoded on first use; null when there is no avatar or it does not decode.
     */
    public Image getAvatar() {
        if (this.avatar == null && this.avatarData != null) {
            try {
                this.avatar = ImageLoader.createImage(this.avatarData, 0, this.avatarData.length);
            } catch (Exception e) {
                this.avatarData = null;
            }
        }
        return this.avatar;
    }

    /**
     * The server's details JSON, or the toJson summary when none was sent.
     */
    public JsonObject getDetails() {
        if (StringUtil.isEmpty(this.details)) {
            return this.toJson();
        }
        return new JsonObject(this.details);
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.put("id", new Integer(this.id));
        json.put("userId", new Integer(this.getUserId()));
        json.put("userName", StringUtil.nonNull(this.userName));
        json.put("name", this.getDisplayName());
        json.put("flags", new Integer(this.flags));
        json.put("kind", new Integer(this.kind));
        json.put("status", new Integer(this.vars.getInt((byte)1)));
        return json;
    }

    /**
     * A session read back from the store is not closed and has no open view yet.
     */
    public void onRestored() {
        this.closed = false;
        this.vars.setObject((byte)1, (Object)null);
    }

    /**
     * Drops the chat view and closes the browser kept for this session.
     */
    public void dispose() {
        this.closed = true;
        this.vars.setObject((byte)1, (Object)null);
        Object browser;
        if ((browser = this.vars.getObject((byte)2)) != null) {
            WebUrlHandler.getInstance();
            WebUrlHandler.closeBrowser(browser);
            this.vars.setObject((byte)2, (Object)null);
        }
    }
}
