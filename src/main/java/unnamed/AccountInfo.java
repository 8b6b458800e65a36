package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One row of the contact and account lists: an IM account, a friend (session = its ChatSession),
 * a chat room (session = its PeerInfo) or an album. Values are kept by byte key in three tables:
 * byte 0 = account type, byte 1 = presence/status; int 0 = flags, int 1 = id; string 0 = account
 * name, string 1 = display name, string 2 = description. Flag 1 marks a system entry (a room).
 * view is the open chat Cell, set by the Cell that is built for this row.
 */
public class AccountInfo {
    // by the state values of AccountEntry, which keeps them in byte 1 (2 is online, see isOnline)
    private static final String[] STATUS_NAMES = new String[] {"Offline", "Login in progress", "Online", "Login failed"};
    private Hashtable bytes = new Hashtable();
    private Hashtable ints = new Hashtable();
    private Hashtable strings = new Hashtable();
    private Hashtable flags = new Hashtable();
    private Hashtable items = new Hashtable();
    private Hashtable selected = new Hashtable();
    public Object session;
    public Cell view;
    public AccountInfo cover;
    public Image icon;
    public Image customIcon;
    public Image photo;
    public Image thumbnail;
    public int iconId;

    public AccountInfo() {
    }

    /**
     * Reads what write wrote: the version byte, then the byte, int and string tables, each a count
     * followed by key/value pairs. A read error keeps the values read so far.
     */
    public AccountInfo(InputStream stream) {
        try {
            DataInputStream in = new DataInputStream(stream);
            in.readByte();
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; ++i) {
                byte key = in.readByte();
                this.setByte(key, in.readByte());
            }
            n = in.readUnsignedByte();
            for (int i = 0; i < n; ++i) {
                byte key = in.readByte();
                this.setInt(key, in.readInt());
            }
            n = in.readUnsignedByte();
            for (int i = 0; i < n; ++i) {
                byte key = in.readByte();
                this.setField(key, in.readUTF());
            }
        } catch (IOException e) {
            dzebb.MainMidlet.log("AI.R: " + e);
        }
    }

    public final void write(OutputStream stream, int version) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeByte(version);
        out.writeByte(this.bytes.size());
        for (Enumeration e = this.bytes.keys(); e.hasMoreElements();) {
            Byte key = (Byte) e.nextElement();
            out.writeByte(key.byteValue());
            out.writeByte(((Byte) this.bytes.get(key)).byteValue());
        }
        out.writeByte(this.ints.size());
        for (Enumeration e = this.ints.keys(); e.hasMoreElements();) {
            Byte key = (Byte) e.nextElement();
            out.writeByte(key.byteValue());
            out.writeInt(((Integer) this.ints.get(key)).intValue());
        }
        out.writeByte(this.strings.size());
        for (Enumeration e = this.strings.keys(); e.hasMoreElements();) {
            Byte key = (Byte) e.nextElement();
            out.writeByte(key.byteValue());
            out.writeUTF((String) this.strings.get(key));
        }
        out.flush();
    }

    /**
     * The status text of presence 0 to 3, translated when localized is true. Other values give "".
     */
    public static String describeStatus(byte status, boolean localized) {
        if (status < 0 || status >= STATUS_NAMES.length) {
            return "";
        }
        return localized ? Strings.lookup(STATUS_NAMES[status]) : STATUS_NAMES[status];
    }

    public final byte getByte(byte key) {
        Byte value = (Byte) this.bytes.get(new Byte(key));
        return value == null ? 0 : value.byteValue();
    }

    public final void setByte(byte key, byte value) {
        this.bytes.put(new Byte(key), new Byte(value));
    }

    public final int getInt(byte key) {
        Integer value = (Integer) this.ints.get(new Byte(key));
        return value == null ? 0 : value.intValue();
    }

    public final void setInt(byte key, int value) {
        this.ints.put(new Byte(key), new Integer(value));
    }

    public final String getString(byte key) {
        return (String) this.strings.get(new Byte(key));
    }

    public final void setField(byte key, String value) {
        if (value == null) {
            this.strings.remove(new Byte(key));
        } else {
            this.strings.put(new Byte(key), value);
        }
    }

    public final void setFlag(byte key, byte value) {
        this.flags.put(new Byte(key), new Byte(value));
    }

    private boolean hasFlag(byte key) {
        Byte value = (Byte) this.flags.get(new Byte(key));
        return value != null && value.byteValue() != 0;
    }

    public final void setSelected(byte key, boolean selected) {
        if (selected) {
            this.selected.put(new Byte(key), this);
        } else {
            this.selected.remove(new Byte(key));
        }
    }

    public final Object getItem(byte key) {
        return this.items.get(new Byte(key));
    }

    public final void setItem(byte key, Object item) {
        this.items.put(new Byte(key), item);
    }

    public final void setPeer(PeerInfo peer) {
        this.session = peer;
    }

    /**
     * The ChatSession, PeerInfo or null behind this row.
     */
    public final Object getSession() {
        return this.session;
    }

    public final Object getOwner() {
        return this.session;
    }

    public final Cell getCell() {
        return this.view;
    }

    public final AccountInfo getCover() {
        return this.cover;
    }

    /**
     * String 1, else the session's display name, else string 0.
     */
    public String getDisplayName() {
        String name = this.getString((byte) 1);
        if (!StringUtil.isEmpty(name)) {
            return name;
        }
        if (this.session instanceof ChatSession) {
            return ((ChatSession) this.session).getDisplayName();
        }
        if (this.session instanceof PeerInfo && ((PeerInfo) this.session).title != null) {
            return ((PeerInfo) this.session).title;
        }
        return StringUtil.nonNull(this.getString((byte) 0));
    }

    public final String getTitle() {
        return this.getDisplayName();
    }

    public final String getDescription() {
        return StringUtil.nonNull(this.getString((byte) 2));
    }

    public final int getId() {
        return this.getInt((byte) 1);
    }

    public final String getUserId() {
        return String.valueOf(this.getId());
    }

    public final int getIconId() {
        return this.iconId;
    }

    public final Image getCustomIcon() {
        return this.customIcon;
    }

    public final Image getIcon() {
        return this.customIcon != null ? this.customIcon : this.icon;
    }

    public final Image getCachedIcon() {
        return this.customIcon;
    }

    /**
     * A friend's avatar, else the photo kept here.
     */
    public final Image getPhoto() {
        if (this.session instanceof ChatSession) {
            Image avatar = ((ChatSession) this.session).getAvatar();
            if (avatar != null) {
                return avatar;
            }
        }
        return this.photo;
    }

    public final Image getImage() {
        return this.getPhoto();
    }

    public final Image getThumbnail() {
        return this.thumbnail;
    }

    /**
     * A friend is online unless its presence (var int 1) is 0; other rows use status byte 1, where
     * 2 is online as in AccountEntry.
     */
    public final boolean isOnline() {
        if (this.session instanceof ChatSession) {
            return ((ChatSession) this.session).vars.getInt((byte) 1) != 0;
        }
        if (this.session instanceof PeerInfo) {
            return true;
        }
        return this.getByte((byte) 1) == 2;
    }

    public final boolean isSystem() {
        return this.hasFlag((byte) 1);
    }
}
