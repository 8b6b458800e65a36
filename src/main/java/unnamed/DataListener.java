/*
 * Callback interface that delivers a block of received bytes through onData.
 */
package unnamed;

public interface DataListener {
	void onData(byte[] data);
}
