package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * One tab of a PageSwitcher: its own request and document, and three icons (normal, selected,
 * pending). Record fields: 1 page URL, 2/3/4 icon URLs urlA/urlB/urlC.
 */
public final class Page implements PacketListener {
    public String urlA;
    public String urlB;
    public String urlC;
    /**
     * The icons of urlA, urlB and urlC, set as they load.
     */
    public Image[] images = new Image[3];
    public HttpRequest request;
    /**
     * The page's document screen.
     */
    public Object owner;
    private String url;
    private boolean linked;

    public Page(PageSwitcher switcher) {
        request = new HttpRequest();
        request.pageSwitcher = switcher;
        owner = request.document;
    }

    public Page(PageSwitcher switcher, InputStream in) {
        this(switcher);
        IoUtil.readInto(in, this);
    }

    public final void applyField(byte field, byte[] data) {
        switch (field) {
            case 1:
                url = StringUtil.fromBytes(data);
                break;
            case 2:
                urlA = StringUtil.fromBytes(data);
                break;
            case 3:
                urlB = StringUtil.fromBytes(data);
                break;
            case 4:
                urlC = StringUtil.fromBytes(data);
                break;
        }
    }

    public static DocumentScreen getOwner(Object owner) {
        return owner instanceof DocumentScreen ? (DocumentScreen) owner : null;
    }

    public final void setLinked(boolean linked) {
        this.linked = linked;
    }

    /**
     * The selected icon falls back to the normal one, and that to the placeholder.
     */
    public final Image getImage(boolean selected) {
        Image image = selected && images[1] != null ? images[1] : images[0];
        return image != null ? image : Theme.placeholderIcon;
    }

    /**
     * Shows this page: mode 1 or 2 when switching to it (forward, back), 0 when it is shown
     * again. An empty page is loaded first.
     */
    public final void setMode(byte mode) {
        DocumentScreen document = request.document;
        request.setActive(true);
        // a tab of the home screen keeps the home menu (Refresh, Settings, Logout, Exit)
        BaseScreen home = request.pageSwitcher.container;
        if (home != null && home.rootItems != null && document.rootItems == null) {
            document.rootItems = home.rootItems;
            document.setMenuHost(MainMenu.getInstance());
        }
        if (document.items.isEmpty() && !request.isBusy() && !StringUtil.isEmpty(url)) {
            document.setUrl(url);
            request.load(url, null, document, null, false, false);
        }
        // through the navigator, so that Back from a page opened here returns to this tab's page
        if (BaseScreen.player.currentScreen != document) {
            BaseScreen.navigator.show(document, mode);
        }
    }
}
