package unnamed;

/**
 * Hooks a network layer uses to fetch data, submit requests and report outcomes.
 */
public interface NetworkCallback {
   byte[] fetchBytes(int offset, int length, Object lock, int[] total);

   byte submitRequest(String url, String name, String type, int offset, int length, byte[] data, Object lock);

   void notifyStatus(String url, String path, byte code);

   void onSuccess(FileEntry entry);

   void onFilePicked(FileEntry entry);

   boolean isReady();
}
