package unnamed;

import java.io.InputStream;

/**
 * One record of a ProtocolMessage section: a name, a value and a data block. A failed read
 * leaves the rest null.
 */
public final class PacketRecord {
    public String name;

    public String value;

    public byte[] data;

    public PacketRecord(InputStream in) {
        try {
            name = StringUtil.fromBytes(IoUtil.readText(in));
            value = StringUtil.fromBytes(IoUtil.readText(in));
            data = IoUtil.readData(in);
        } catch (Exception e) {
        }
    }
}
