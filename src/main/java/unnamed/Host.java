package unnamed;

/**
 * Receiver of a type 5 reply (photo data fetched by HttpRequest.send).
 */
public interface Host {
    public void loadData(String url, byte[] data);

    public boolean isBusy();
}
