package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;

/**
 * Screen history. BaseScreen.navigator keeps the screens shown in the one Canvas (homeScreen);
 * MainMenu's own navigator drives the home pages: it owns their HttpRequest and root screen.
 */
public final class Navigator
{
    /** The Canvas every screen is drawn in. */
    public Displayable homeScreen;
    /** The screen shown last, and the one before it. */
    public BaseScreen lastScreen;
    public BaseScreen previous;

    private final Vector history = new Vector();

    /** Page loading (MainMenu). */
    public HttpRequest request;
    public DocumentScreen rootScreen;
    private DataHandler listener;
    private String url;

    public Navigator()
    {
    }

    /********************************************************************/
    /*                         Screen history                           */
    /********************************************************************/

    /**
     * Shows s. A screen already in the history is returned to (the screens after it are dropped);
     * any other screen is pushed.
     */
    public final synchronized void show(BaseScreen s, int mode)
    {
        if (s == null)
        {
            return;
        }
        int i = history.indexOf(s);
        if (i >= 0)
        {
            history.setSize(i + 1);
        }
        else
        {
            history.addElement(s);
        }
        previous = lastScreen == s ? previous : lastScreen;
        BaseScreen.player.show(s, mode);
        lastScreen = s;
    }

    public final synchronized boolean canGoBack(BaseScreen s)
    {
        int i = history.indexOf(s);
        return i > 0 || (i < 0 && !history.isEmpty());
    }

    /** Closes s and shows the screen under it. */
    public final synchronized void back(BaseScreen s)
    {
        int i = history.indexOf(s);
        if (i < 0)
        {
            return;
        }
        history.setSize(i);
        if (!history.isEmpty())
        {
            show((BaseScreen) history.lastElement(), 1);
        }
    }

    /** Shows a screen as the only one in the history (of the screens shown, BaseScreen.navigator). */
    public final synchronized void show(DocumentScreen s)
    {
        if (this != BaseScreen.navigator)
        {
            BaseScreen.navigator.show(s);
            return;
        }
        history.removeAllElements();
        show((BaseScreen) s, 2);
    }

    /********************************************************************/
    /*                          Home pages                              */
    /********************************************************************/

    private HttpRequest request()
    {
        if (request == null)
        {
            request = new HttpRequest();
            rootScreen = new DocumentScreen(request);
            request.setDocument(rootScreen);
        }
        return request;
    }

    /** Receives the parsed home documents. */
    public final void setListener(DataHandler l)
    {
        listener = l;
        request();
        request.setListener(l);
    }

    /** Menu commands of the root screen; commands go to host first. */
    public final void setMenu(Vector items, MenuHost host, boolean embedded)
    {
        request();
        rootScreen.setItems(items, null, embedded);
        rootScreen.setMenuHost(host);
    }

    public final void setUrl(String u)
    {
        url = u;
        request();
        rootScreen.setUrl(u);
    }

    /** The screen of the current page, else the root screen. */
    public final DocumentScreen getCurrentScreen()
    {
        request();
        PageSwitcher ps = rootScreen.getPageSwitcher();
        if (ps != null && ps.getCurrentPage() != null)
        {
            return ps.getCurrentPage().request.document;
        }
        return rootScreen;
    }

    public final void load(String u, Object formData, DocumentScreen old, Object state, boolean force, boolean background)
    {
        request().load(u, formData, rootScreen, state, force, background);
    }

    public final void open(String target, String u, int mode, String extra)
    {
        request().open(target, u, mode, extra);
    }

    /** Shows page index of the root screen's page switcher, or the root screen. */
    public final void showPage(byte index)
    {
        request();
        PageSwitcher ps = rootScreen.getPageSwitcher();
        if (ps != null)
        {
            ps.setCurrentIndex(index);
        }
        show(rootScreen);
    }

    /** Drops the loaded content of the root screen. */
    public final void clear()
    {
        request();
        rootScreen.reset();
    }

    /** Drops the content and the screen history. */
    public final synchronized void clearAll()
    {
        clear();
        history.removeAllElements();
    }

    /** Runs the SendSMS command of an outgoing message; its follow-up URL loads in a page of its own. */
    public static void open(OutMessage m)
    {
        HttpRequest r = new HttpRequest();
        r.setDocument(new DocumentScreen(r));
        new SmsSender(r).parseParams(m.url);
    }
}
