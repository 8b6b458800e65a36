/*
 * Receives typed binary fields; implementations decode data by field code.
 */
package unnamed;

import java.io.IOException;

public interface PacketListener {
	public void applyField(byte fieldType, byte[] data) throws IOException;
}
