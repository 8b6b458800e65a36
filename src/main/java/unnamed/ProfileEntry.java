/*
 * Holds one contact or group profile: names, status, flags, sort index and note, plus its owning
 * Cell. The stream constructor passes itself to IoUtil.readFields. applyField decodes one tagged
 * field by key, and its keys 1 to 9 are the same ones writeTo writes, so reading and writing must
 * keep this numbering. setStatus tells the owner's listener about the change.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Image;

public final class ProfileEntry implements PacketListener
{
    public AccountInfo author;
    public byte kind;
    public String statusText;
    public String displayName;
    public String userName;
    public long lastSeen;
    public byte status;
    public byte flags;
    /**
     * Mask for hasFlag and setFlag; it is always 1, so only the lowest bit of flags is used.
     */
    private byte flagBit = 1;
    public Cell owner;
    public int sortIndex = -1;
    public String note;

    public ProfileEntry(Cell owner, AccountInfo author, String displayName, String statusText, byte kind, long lastSeen, int sortIndex, String note)
    {
        this.owner = owner;
        this.author = author;
        this.displayName = displayName;
        this.statusText = statusText;
        this.kind = kind;
        this.lastSeen = lastSeen;
        this.sortIndex = sortIndex;
        this.note = note;
    }

    public final void deleteUserStore()
    {
        String store;
        if (!StringUtil.isEmpty(store = this.userName))
        {
            PersistentStore.deleteStore(store);
        }
    }

    public final boolean hasUserName()
    {
        if (!StringUtil.isEmpty(this.userName))
        {
            return true;
        }
        return false;
    }

    /**
     * Kind 2 marks a group.
     */
    public final boolean isGroup()
    {
        if (this.kind == 2)
        {
            return true;
        }
        return false;
    }

    /**
     * The listener is notified after the field is set, so it sees the new status; with no owner
     * only the field changes.
     */
    public final void setStatus(byte status)
    {
        this.status = status;
        if (this.owner != null)
        {
            this.owner.listener.notifyChanged(this);
        }
    }

    public ProfileEntry(InputStream input)
    {
        IoUtil.readFields(input, this);
    }

    public final boolean hasFlag()
    {
        if ((this.flags & this.flagBit) != 0)
        {
            return true;
        }
        return false;
    }

    public final void setFlag()
    {
        this.flags = (byte)(this.flags | this.flagBit);
    }

    /**
     * Status 0 and status 5 both count as online.
     */
    public final boolean isOnline()
    {
        if (status == 0 || status == 5)
        {
            return true;
        }
        return false;
    }

    /**
     * Kind 0 has no icon. Each listed status code has its own IconSet image, and any other code
     * gives null.
     */
    public final Image getIcon()
    {
        if (this.kind == 0)
        {
            return null;
        }
        switch (status)
        {
            case 0:
                return IconSet.get(IconSet.ICON_0);
            case 1:
                return IconSet.get(IconSet.ICON_1);
            case 2:
                return IconSet.get(IconSet.ICON_2);
            case 3:
                return IconSet.get(IconSet.ICON_3);
            case 4:
                return IconSet.get(IconSet.ICON_4);
            case 5:
                return IconSet.get(IconSet.ICON_5);
            case 100:
                return IconSet.get(IconSet.ICON_100);
            case 101:
                return IconSet.get(IconSet.ICON_101);
        }
        return null;
    }

    /**
     * One-byte fields take value[0], strings go through StringUtil.bytesToString, and lastSeen and
     * sortIndex are read with IoUtil.readLong and IoUtil.readInt. Keys outside 1 to 9 are ignored.
     */
    public final void applyField(byte key, byte[] value)
    {
        switch (key)
        {
            case 1:
                kind = value[0];
                return;
            case 2:
                statusText = StringUtil.bytesToString(value);
                return;
            case 3:
                displayName = StringUtil.bytesToString(value);
                return;
            case 4:
                lastSeen = IoUtil.readLong(value);
                return;
            case 5:
                status = value[0];
                return;
            case 6:
                userName = StringUtil.bytesToString(value);
                return;
            case 7:
                flags = value[0];
                return;
            case 8:
                sortIndex = IoUtil.readInt(value);
                return;
            case 9:
                note = StringUtil.bytesToString(value);
                return;
        }
    }

    public final void writeTo(OutputStream out) throws IOException
    {
        // The leading 9 equals the number of key-value fields that follow. Fixed-size values get
        // an explicit length byte before them (1, 8 or 4), while strings are written by
        // IoUtil.writeBytes after StringUtil.normalize.
        out.write(9);
        out.write(1);
        IoUtil.writeByte(out, 1);
        out.write(kind);
        out.write(2);
        IoUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize(this.statusText)));
        out.write(3);
        IoUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize(this.displayName)));
        out.write(4);
        IoUtil.writeByte(out, 8);
        IoUtil.writeLong(out, lastSeen);
        out.write(5);
        IoUtil.writeByte(out, 1);
        out.write(status);
        out.write(6);
        IoUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize(userName)));
        out.write(7);
        IoUtil.writeByte(out, 1);
        out.write(flags);
        out.write(8);
        IoUtil.writeByte(out, 4);
        IoUtil.writeInt(out, sortIndex);
        out.write(9);
        IoUtil.writeBytes(out, StringUtil.toBytes(StringUtil.normalize(this.note)));
    }
}
