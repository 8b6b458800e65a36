package unnamed;

/**
 * A navigation step for HttpRequest.navigate: the url to open and how (TransferInfo.kind).
 */
public final class NavigationAction {
    public String url;
    public byte kind = 1;
}
