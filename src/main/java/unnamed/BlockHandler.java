package unnamed;

/**
 * Receiver for a skipped field block; null skips the block without looking at it.
 */
public class BlockHandler implements PacketListener {
    public void applyField(byte fieldType, byte[] data) {
    }
}
