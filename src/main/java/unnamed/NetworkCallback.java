package unnamed;

/**
 * Hooks a network layer uses to fetch data, submit requests and report outcomes.
 */
public interface NetworkCallback {
   byte[] fetchBytes(int id, int part, Object context, int[] status);

   byte submitRequest(String url, String name, String type, int offset, int length, byte[] data, Object context);

   void notifyStatus(String title, String message, byte status);

   void onSuccess(FileEntry entry);

   void onFilePicked(FileEntry entry);

   boolean isReady();
}
