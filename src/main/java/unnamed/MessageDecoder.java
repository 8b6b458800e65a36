/*
 * A two-step contract for packet handlers: decode reads one Packet from the stream of a channel,
 * then handle acts on a decoded Packet given its request key and target.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public interface MessageDecoder {
	Packet decode(int channel, InputStream stream) throws IOException;

	void handle(String key, Packet packet, int target);
}
