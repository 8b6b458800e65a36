package unnamed;

/**
 * A chat room reached over the CRSI service. id is the room id on the server, connection the
 * service id its requests go to (0 means CRSI itself), browser the open details page and handle
 * the Cell that MoimUrlHandler.register made for the room.
 */
public class PeerInfo {
    public int id;
    public String title;
    public String info;
    public Object browser;
    public int connection;
    public Object handle;
}
