package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import dzebb.MainMidlet;

/**
 * The screen base class. Screens are not Displayables: the one Canvas (CanvasInputBridge) hands
 * its paint, key and pointer events to PlayerState, which passes them to the screen shown.
 * A screen holds either widgets (items) or plain text lines (lines), a title, a status line,
 * menu commands behind the left soft key, and an optional dialog drawn over it.
 */
public class BaseScreen extends ScreenConfig
{
    /********************************************************************/
    /*                         Shared state                             */
    /********************************************************************/

    /** The frame that shows the screens, and the screen history. */
    public static PlayerState player = new PlayerState();
    public static Navigator navigator = new Navigator();
    /** The screen shown now. */
    public static BaseScreen active;
    /** The Canvas that shows every screen. */
    public static Canvas canvas;

    /** Priority anchors: page commands sort relative to these. */
    public static Command anchorCommand = new MenuCommand("Home", Command.SCREEN, 10000);
    public static Command mainCommand = new MenuCommand("Menu", Command.SCREEN, 5000);
    public static Command okCommand = new MenuCommand(1, "OK", Command.OK, 0, null);

    /** URL scheme -> handler. */
    private static final Hashtable handlers = new Hashtable();

    /** Every screen built, for refreshAll(). */
    private static final Vector screens = new Vector();

    /********************************************************************/
    /*                            Fields                                */
    /********************************************************************/

    public String title;
    public Font font = Theme.font;
    public Command baseCommand = new MenuCommand("Back", Command.BACK, 1000);

    public Vector items = new Vector();
    public Vector lines = new Vector();
    public Vector commands = new Vector();
    public Vector rootItems;
    public Vector deferred = new Vector();
    public Hashtable namedWidgets = new Hashtable();

    public Widget activeWidget;
    public Widget scrollWidget;
    public int scrollOffset;
    public int scrollY;
    public int focusIndex = -1;
    public int topHeight;
    public int flags;
    public int defaultFontColor = -1;
    public int defaultSelectedColor = -1;
    public int defaultStyle = -1;

    public String url;
    public String defaultUrl;
    public String pendingUrl;
    public Object formData;
    public Object pendingState;
    public String extra;
    public Object content;
    public Object parent;
    public Object showAnimation;
    public BaseScreen linkedScreen;
    public MainMidlet homeScreen = MainMidlet.instance;
    public HttpRequest request;
    public ScriptVm scriptVm;
    public FormDialog dialog;

    public boolean embedded;
    public boolean loading;
    public boolean modal;
    public boolean stopRequested;

    private String baseUrl;
    private String statusText;
    private CommandListener commandListener;
    private MenuHost menuHost;
    private Hashtable pageValues = new Hashtable();
    private Hashtable eventHandlers = new Hashtable();
    private Hashtable itemHandlers = new Hashtable();
    private boolean shown;
    private boolean enabled = true;
    private boolean readOnly;
    private boolean needsLayout = true;
    private int contentHeight;
    private final Dispatch dispatch = new Dispatch(this);

    /** Passes dialog and menu answers back to the screen. */
    private static final class Dispatch implements CommandListener
    {
        private final BaseScreen screen;
        private MenuHost host;

        Dispatch(BaseScreen screen)
        {
            this.screen = screen;
        }

        public final void commandAction(Command c, Displayable d)
        {
            MenuHost h = host;
            host = null;
            if (h != null)
            {
                h.commandAction(c, d);
            }
            else
            {
                screen.dispatchCommand(c);
            }
        }
    }

    public BaseScreen()
    {
        this(null, null, false);
    }

    /**
     * title may be null. The second argument is not used; embedded screens add no page commands.
     */
    public BaseScreen(String title, Object unused, boolean embedded)
    {
        this.title = title;
        this.embedded = embedded;
        synchronized (screens)
        {
            screens.addElement(this);
        }
    }

    /********************************************************************/
    /*                        Screen metrics                            */
    /********************************************************************/

    /** Scales a size given for a 240 px wide screen. */
    public static short scale(int v)
    {
        return (short) (v * screenWidth / 240);
    }

    public static int getWidth()
    {
        return screenWidth;
    }

    public static int getHeight()
    {
        return screenHeight;
    }

    public static int getPixelWidth()
    {
        return screenWidth;
    }

    public static int getPixelHeight()
    {
        return screenHeight;
    }

    public static int scrollbarWidth()
    {
        return 4;
    }

    public static int getViewWidth()
    {
        return screenWidth - scrollbarWidth() - (sidePanel.isVisible() ? sidePanel.width : 0);
    }

    public static int contentWidth()
    {
        return getViewWidth();
    }

    public static int getDefaultImageWidth()
    {
        return getViewWidth() - 8;
    }

    public static int lineHeight()
    {
        return Theme.lineHeight;
    }

    /** Height of the soft-key bar. */
    private static int barHeight()
    {
        return KeyMapper.getSoftKeyHeight();
    }

    private int viewTop()
    {
        topHeight = StringUtil.isEmpty(getTitle()) ? 0 : Theme.font.getHeight() + 4;
        return topHeight;
    }

    private int viewHeight()
    {
        int h = screenHeight - viewTop() - barHeight();
        if (statusText != null)
        {
            h -= Theme.font.getHeight();
        }
        return h - getOverlayHeight();
    }

    /********************************************************************/
    /*                     Global refresh helpers                       */
    /********************************************************************/

    public static void repaintAll()
    {
        ScreenConfig.repaint();
    }

    public static void requestRepaint()
    {
        ScreenConfig.repaint();
    }

    public static void flushLog()
    {
        ScreenConfig.repaint();
    }

    /** Lays out every screen again, e.g. after a font change. */
    public static void refreshAll()
    {
        synchronized (screens)
        {
            for (int i = 0; i < screens.size(); i++)
            {
                ((BaseScreen) screens.elementAt(i)).invalidateLayout();
            }
        }
        ScreenConfig.repaint();
    }

    public static void invalidateAll()
    {
        refreshAll();
    }

    public static void requestRelayout()
    {
        if (active != null)
        {
            active.relayout();
        }
    }

    /********************************************************************/
    /*                        URL handlers                              */
    /********************************************************************/

    public static void registerHandler(String scheme, Identifiable handler)
    {
        handlers.put(scheme, handler);
    }

    public static void registerUrlHandler(String scheme, Identifiable handler)
    {
        handlers.put(scheme, handler);
    }

    /** The handler registered for the scheme of url (the part before ':'), or null. */
    public static Identifiable getHandler(String url)
    {
        if (url == null)
        {
            return null;
        }
        int i = url.indexOf(':');
        return (Identifiable) handlers.get(i < 0 ? url : url.substring(0, i));
    }

    /** Passes url to the handler of its scheme; unknown schemes go to the platform. */
    public static void openUrl(String url)
    {
        Identifiable h = getHandler(url);
        if (h == null || !h.handleUrl(url))
        {
            MainMidlet.openUrl(url);
        }
    }

    /** "http://a.b/c/d.x?q#h" gives "http://a.b". */
    public static String getUrlRoot(String url)
    {
        if (url == null)
        {
            return "";
        }
        int s = url.indexOf("://");
        int p = url.indexOf('/', s < 0 ? 0 : s + 3);
        return p < 0 ? url : url.substring(0, p);
    }

    /** "http://a.b/c/d.x?q#h" gives "http://a.b/c/". */
    public static String getUrlPath(String url)
    {
        if (url == null)
        {
            return "";
        }
        String u = stripHash(url);
        int q = u.indexOf('?');
        if (q >= 0)
        {
            u = u.substring(0, q);
        }
        int p = u.lastIndexOf('/');
        int s = u.indexOf("://");
        if (p < 0 || (s >= 0 && p < s + 3))
        {
            return u + "/";
        }
        return u.substring(0, p + 1);
    }

    /** The part after '#', or "". */
    public static String getUrlHash(String url)
    {
        int h = url == null ? -1 : url.indexOf('#');
        return h < 0 ? "" : url.substring(h + 1);
    }

    private static String stripHash(String url)
    {
        int h = url.indexOf('#');
        return h < 0 ? url : url.substring(0, h);
    }

    /** Joins a base and a relative path with exactly one '/'. */
    public static String joinPath(String base, Object path)
    {
        String p = path == null ? "" : path.toString();
        if (StringUtil.isEmpty(base))
        {
            return p;
        }
        if (base.endsWith("/") && p.startsWith("/"))
        {
            return base + p.substring(1);
        }
        if (!base.endsWith("/") && !p.startsWith("/") && p.length() > 0)
        {
            return base + "/" + p;
        }
        return base + p;
    }

    /** Resolves u against the base URL; absolute URLs (with a scheme) are kept. */
    public String resolveUrl(String u)
    {
        if (u == null)
        {
            return null;
        }
        if (u.indexOf(':') > 0 && u.indexOf(':') < Math.max(u.indexOf('/'), u.length()))
        {
            if (u.indexOf('/') < 0 || u.indexOf(':') < u.indexOf('/'))
            {
                return u;
            }
        }
        String base = getBaseUrl();
        if (StringUtil.isEmpty(base))
        {
            return u;
        }
        if (u.startsWith("#"))
        {
            return stripHash(base) + u;
        }
        if (u.startsWith("/"))
        {
            return getUrlRoot(base) + u;
        }
        return getUrlPath(base) + u;
    }

    public String getBaseUrl()
    {
        return baseUrl != null ? baseUrl : url;
    }

    public void setBase(String base)
    {
        baseUrl = base;
    }

    public void setUrl(String u)
    {
        url = u;
    }

    public boolean isCached()
    {
        return url != null && RecordCache.contains(url);
    }

    /********************************************************************/
    /*                        Title and status                          */
    /********************************************************************/

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String t)
    {
        title = t;
        repaint();
    }

    public void setCaption(String t)
    {
        setTitle(t);
    }

    public void showStatus(String text)
    {
        statusText = text;
        repaint();
    }

    public void setStatus(String text)
    {
        showStatus(text);
    }

    public void hideStatus()
    {
        statusText = null;
        repaint();
    }

    public void clearStatus()
    {
        hideStatus();
    }

    /********************************************************************/
    /*                             Items                                */
    /********************************************************************/

    public void addItem(Widget w)
    {
        insertItem(w, items.size());
    }

    public Widget add(Widget w)
    {
        addItem(w);
        return w;
    }

    public ActionItem add(ActionItem w)
    {
        addItem(w);
        return w;
    }

    public void append(Widget w)
    {
        addItem(w);
    }

    public void insertItem(Widget w, int index)
    {
        if (w == null)
        {
            return;
        }
        synchronized (items)
        {
            index = Math.max(0, Math.min(index, items.size()));
            items.insertElementAt(w, index);
        }
        w.setContainer(this);
        if (focusIndex >= index)
        {
            focusIndex++;
        }
        invalidateLayout();
    }

    public void removeItem(Widget w)
    {
        int i;
        synchronized (items)
        {
            i = items.indexOf(w);
            if (i < 0)
            {
                return;
            }
            items.removeElementAt(i);
        }
        if (!StringUtil.isEmpty(w.name))
        {
            namedWidgets.remove(w.name);
        }
        if (focusIndex > i || focusIndex >= items.size())
        {
            focusIndex--;
        }
        invalidateLayout();
    }

    public void clearItems()
    {
        synchronized (items)
        {
            items.removeAllElements();
        }
        namedWidgets.clear();
        focusIndex = -1;
        scrollY = 0;
        invalidateLayout();
    }

    /** A text line in the label font. */
    public void addLabel(String text)
    {
        addItem(new TextItem2(this, text));
    }

    /** Text shown above the items. */
    public void setText(String text)
    {
        addItem(new TextItem2(this, text));
    }

    public void addSeparator()
    {
        if (lines.isEmpty() && !items.isEmpty())
        {
            addItem(new ColorBar(this, 4));
        }
        else
        {
            addLine("----------");
        }
    }

    public Widget findItem(String name)
    {
        if (name == null)
        {
            return null;
        }
        Widget w = (Widget) namedWidgets.get(name);
        if (w != null)
        {
            return w;
        }
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Widget c = (Widget) items.elementAt(i);
                if (name.equals(c.name))
                {
                    return c;
                }
            }
        }
        return null;
    }

    public Widget findWidget(String name)
    {
        return findItem(name);
    }

    public Widget findElement(String name)
    {
        return findItem(name);
    }

    public Widget findItemAt(int index)
    {
        synchronized (items)
        {
            return index >= 0 && index < items.size() ? (Widget) items.elementAt(index) : null;
        }
    }

    public Widget getFocusedItem()
    {
        return findItemAt(focusIndex);
    }

    public int getSelectedItem()
    {
        return focusIndex;
    }

    public void setSelectedItem(int index)
    {
        Widget old = getFocusedItem();
        focusIndex = index;
        if (old != getFocusedItem())
        {
            fireItem(4, old);
            fireItem(3, getFocusedItem());
        }
        repaint();
    }

    public void setFocusIndex(int index)
    {
        setSelectedItem(index);
    }

    public void setFocus(Widget w)
    {
        setSelectedItem(items.indexOf(w));
        scrollToItem(w);
    }

    public void focusItem(Widget w)
    {
        setFocus(w);
    }

    /** The first item when it is a PageSwitcher, else null. */
    public PageSwitcher getPageSwitcher()
    {
        Widget w = findItemAt(0);
        return w instanceof PageSwitcher ? (PageSwitcher) w : null;
    }

    public boolean hasSidePanel()
    {
        return sidePanel.isVisible();
    }

    /** True while the index is laid out inside the visible part. */
    public boolean isItemVisible(int index)
    {
        Widget w = findItemAt(index);
        if (w == null)
        {
            return false;
        }
        return w.startY + w.getVisibleWidth() > scrollY && w.startY < scrollY + viewHeight();
    }

    public void scrollTo(int y)
    {
        int max = Math.max(0, contentHeight - viewHeight());
        scrollY = Math.max(0, Math.min(y, max));
        scrollOffset = scrollY;
        repaint();
    }

    private void scrollToItem(Widget w)
    {
        if (w == null || !w.laidOut)
        {
            return;
        }
        if (w.startY < scrollY)
        {
            scrollTo(w.startY);
        }
        else if (w.startY + w.getVisibleWidth() > scrollY + viewHeight())
        {
            scrollTo(w.startY + w.getVisibleWidth() - viewHeight());
        }
    }

    public void scrollToAnchor(String anchor)
    {
        Widget w = findItem(anchor);
        if (w != null)
        {
            scrollTo(w.startY);
        }
    }

    public boolean shouldPreserveOrder()
    {
        return false;
    }

    /********************************************************************/
    /*                             Lines                                */
    /********************************************************************/

    public void addLine(String line)
    {
        synchronized (lines)
        {
            lines.addElement(line == null ? "" : line);
        }
        syncLines();
        repaint();
    }

    public void clearLines()
    {
        synchronized (lines)
        {
            lines.removeAllElements();
        }
        scrollY = 0;
        repaint();
    }

    /** Keeps the last line in view. */
    public void syncLines()
    {
        int lh = Theme.lineHeight;
        contentHeight = lines.size() * lh;
        scrollY = Math.max(0, contentHeight - viewHeight());
    }

    /********************************************************************/
    /*                            Layout                                */
    /********************************************************************/

    public void invalidateLayout()
    {
        needsLayout = true;
    }

    public void clearLayout()
    {
        invalidateLayout();
    }

    public void layout()
    {
        int w = getViewWidth();
        // Flow layout: each widget continues from where the one before ended (x, line top) and
        // wraps to the line bottom; placeContent's order is (x, top, left margin, line bottom, width).
        int x = 0;
        int y = 0;
        int bottom = 0;
        int[] dims = new int[3];
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Widget c = (Widget) items.elementAt(i);
                c.invalidateLayout(); // measured anew (a font change)
                c.layout(x, y, 0, bottom, w, dims);
                x = dims[0];
                bottom = Math.max(bottom, dims[2]);
                // back at the left margin: the next line starts below the whole line
                y = x == 0 ? bottom : dims[1];
            }
        }
        contentHeight = bottom;
        needsLayout = false;
    }

    public void relayout()
    {
        invalidateLayout();
        repaint();
    }

    public void updateLayout()
    {
        relayout();
    }

    public void refreshLayout()
    {
        relayout();
    }

    public void refreshView()
    {
        relayout();
    }

    public void refreshScreen(boolean layout, boolean scrollTop)
    {
        if (scrollTop)
        {
            scrollY = 0;
        }
        if (layout)
        {
            invalidateLayout();
        }
        repaint();
    }

    public void refresh()
    {
        relayout();
    }

    public void refresh(Widget w)
    {
        relayout();
        fireItem(10, w);
    }

    public void refreshItem(Widget w)
    {
        repaint();
        fireItem(5, w);
    }

    public void touchItem(Widget w)
    {
        w.invalidateLayout();
        relayout();
    }

    public void onItemChanged(Widget w)
    {
        repaint();
        fireItem(5, w);
    }

    public void redraw()
    {
        repaint();
    }

    /** Off while a batch of changes is made; on repaints. */
    public void setPainting(boolean on)
    {
        if (on)
        {
            repaint();
        }
    }

    public void setRepaintEnabled(boolean on)
    {
        setPainting(on);
    }

    public void setActive(boolean on)
    {
        setPainting(on);
    }

    public void setLoading(boolean on)
    {
        loading = on;
        repaint();
    }

    public void setBusy(boolean on)
    {
        setLoading(on);
    }

    public void setEnabled(boolean on)
    {
        enabled = on;
    }

    public boolean isReadOnly()
    {
        return readOnly || !enabled;
    }

    public void setVisible(boolean on)
    {
        if (on)
        {
            show();
        }
        else if (player.currentScreen == this)
        {
            dismiss();
        }
    }

    /********************************************************************/
    /*                           Painting                               */
    /********************************************************************/

    /** Paints the whole screen: title, content, status, overlay, soft keys and dialog. */
    public void paint(Graphics g)
    {
        int w = screenWidth;
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, screenHeight);
        // the page script's onPaint draws on the background, under the title and the items
        ScriptVm vm = handler(6);
        if (vm != null)
        {
            vm.paint(g);
        }
        int top = viewTop();
        String t = getTitle();
        if (top > 0)
        {
            g.setColor(Colors.focusEnd);
            g.fillRect(0, 0, w, top);
            g.setColor(0xffffff);
            g.setFont(Theme.font);
            g.drawString(t, 2, 2, Graphics.TOP | Graphics.LEFT);
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int vh = viewHeight();
        g.setClip(0, top, w, vh);
        g.translate(0, top);
        paintContent(g);
        g.translate(0, -top);
        g.setClip(cx, cy, cw, ch);
        paintStatus(g);
        if (hasOverlay())
        {
            paintOverlay(g);
        }
        paintSoftKeys(g);
        paintPanel(g);
    }

    /** Paints the items or the lines, scrolled by scrollY, at (0, 0). */
    public void paintContent(Graphics g)
    {
        if (!lines.isEmpty())
        {
            g.setFont(Theme.font);
            g.setColor(Colors.foreground);
            int lh = Theme.lineHeight;
            synchronized (lines)
            {
                for (int i = 0; i < lines.size(); i++)
                {
                    int y = i * lh - scrollY;
                    if (y + lh >= 0 && y < screenHeight)
                    {
                        g.drawString((String) lines.elementAt(i), 0, y, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            return;
        }
        if (needsLayout)
        {
            layout();
        }
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Widget c = (Widget) items.elementAt(i);
                if (!c.isEffectivelyVisible())
                {
                    continue; // hidden: not laid out again, so its last place is stale
                }
                c.paintClipped(g, 0, -scrollY, viewHeight(), c.startY, i == focusIndex);
            }
        }
        if (contentHeight > viewHeight())
        {
            int vh = viewHeight();
            int bar = Math.max(8, vh * vh / contentHeight);
            int pos = (vh - bar) * scrollY / Math.max(1, contentHeight - vh);
            g.setColor(Colors.borderColor);
            g.fillRect(screenWidth - scrollbarWidth(), pos, scrollbarWidth(), bar);
        }
    }

    /** Paints the status line above the soft keys. */
    public void paintStatus(Graphics g)
    {
        String s = statusText;
        if (s == null)
        {
            return;
        }
        int h = Theme.font.getHeight();
        int y = screenHeight - barHeight() - h;
        g.setColor(Colors.menuBackground);
        g.fillRect(0, y, screenWidth, h);
        g.setColor(Colors.menuText);
        g.setFont(Theme.font);
        g.drawString(s, 2, y, Graphics.TOP | Graphics.LEFT);
    }

    private void paintSoftKeys(Graphics g)
    {
        int h = barHeight();
        int y = screenHeight - h;
        g.setColor(Colors.menuBackground);
        g.fillRect(0, y, screenWidth, h);
        g.setColor(Colors.menuText);
        g.setFont(Theme.font);
        String left = getLeftSoftLabel();
        if (left == null && hasMenu())
        {
            left = Strings.translate("Menu");
        }
        if (left != null)
        {
            g.drawString(left, 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        String right = getExitLabel();
        if (right != null)
        {
            g.drawString(right, screenWidth - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public boolean hasOverlay()
    {
        return false;
    }

    public int getOverlayHeight()
    {
        return 0;
    }

    public void paintOverlay(Graphics g)
    {
    }

    /********************************************************************/
    /*                           Soft keys                              */
    /********************************************************************/

    /** Label of the left soft key; null shows "Menu" when there are commands. */
    public String getLeftSoftLabel()
    {
        return null;
    }

    /** Left soft key; false opens the menu. */
    public boolean handleFireKey()
    {
        return false;
    }

    /** Label of the right soft key. */
    public String getExitLabel()
    {
        return navigator.canGoBack(this) || menuHost instanceof BaseScreen ? Strings.translate("Back") : null;
    }

    /** Right soft key: back to the previous screen; a hosted screen (home) asks its host. */
    public boolean exit()
    {
        if (menuHost instanceof BaseScreen)
        {
            ((BaseScreen) menuHost).onBack();
            return true;
        }
        if (!navigator.canGoBack(this))
        {
            return false;
        }
        dismiss();
        return true;
    }

    /********************************************************************/
    /*                       Commands and menus                         */
    /********************************************************************/

    /** Adds c to v unless it is already there. */
    public void addCommand(Vector v, Command c)
    {
        if (c != null && !v.contains(c))
        {
            v.addElement(c);
        }
    }

    public void addCommands(Vector v, Command c)
    {
        addCommand(v, c);
    }

    public void addMenuCommand(Vector v, Command c)
    {
        addCommand(v, c);
    }

    public void addMenuItem(Vector v, Command c)
    {
        addCommand(v, c);
    }

    /** Adds the command of an ActionList to this screen's menu. */
    public void addMenuItem(ActionList list, int priority)
    {
        addCommand(commands, new MenuCommand(2, list.getCaption(), Command.SCREEN, priority, list));
    }

    /** Removes the menu commands labelled label. */
    public void removeMenuItem(String label)
    {
        for (int i = commands.size() - 1; i >= 0; i--)
        {
            if (((Command) commands.elementAt(i)).getLabel().equals(label))
            {
                commands.removeElementAt(i);
            }
        }
    }

    /** Screen-specific menu commands. */
    public void addCommands(Vector v)
    {
        attachCommands(v);
    }

    public void attachCommands(Vector v)
    {
    }

    /** All menu commands, by priority. */
    public Vector getMenu()
    {
        Vector v = new Vector();
        for (int i = 0; i < commands.size(); i++)
        {
            addCommand(v, (Command) commands.elementAt(i));
        }
        addCommands(v);
        if (rootItems != null)
        {
            for (int i = 0; i < rootItems.size(); i++)
            {
                addCommand(v, (Command) rootItems.elementAt(i));
            }
        }
        return v;
    }

    private boolean hasMenu()
    {
        return !commands.isEmpty() || (rootItems != null && !rootItems.isEmpty());
    }

    public void setCommandListener(CommandListener l)
    {
        commandListener = l;
    }

    public void setListener(CommandListener l)
    {
        setCommandListener(l);
    }

    /** Commands not taken by the command listener go to host, then to commandAction. */
    public void setMenuHost(MenuHost host)
    {
        menuHost = host;
    }

    /** Handles a screen command; false when not handled. */
    public boolean commandAction(Command c, Displayable d)
    {
        return false;
    }

    public void dispatchCommand(Command c)
    {
        Displayable d = player.displayable;
        if (commandListener != null)
        {
            commandListener.commandAction(c, d);
        }
        else if (menuHost == null || !menuHost.commandAction(c, d))
        {
            commandAction(c, d);
        }
    }

    public void showMainMenu()
    {
        ScriptVm vm = handler(7);
        if (vm != null)
        {
            vm.fireShowMenu();
        }
        Vector menu = getMenu();
        if (menu.isEmpty())
        {
            return;
        }
        openDialog(null, 1, 2, null, dispatch, menu);
    }

    /********************************************************************/
    /*                            Dialogs                               */
    /********************************************************************/

    private void openDialog(String text, int keep, int buttons, Object context, CommandListener l, Vector extra)
    {
        // A new box each time: a button's answer may open the next box (a menu entry its confirm)
        // before the old box closes, and closing leaves another box's panel alone.
        dialog = new FormDialog(this);
        dialog.show(text, keep, buttons, context, l, extra);
    }

    private CommandListener listenerOf(Object o)
    {
        return o instanceof CommandListener ? (CommandListener) o : dispatch;
    }

    /** kind 0 closes by itself after a while; other kinds wait for OK. */
    public void showMessage(String text, int kind)
    {
        openDialog(text, 0, kind == 0 ? 0 : 1, null, dispatch, null);
    }

    /** Buttons: FormDialog bits (1 OK, 2 Cancel, 4 Yes, 8 No). The answer's source is context. */
    public void confirm(String text, int buttons, Command context, MenuHost host)
    {
        dispatch.host = host;
        openDialog(text, 1, buttons, context, dispatch, null);
    }

    public void showChoice(String text, Object context, Vector choices, int buttons)
    {
        openDialog(text, 1, buttons, context, listenerOf(context), choices);
    }

    public void showMenu(String text, Object listener, Vector choices, int buttons)
    {
        openDialog(text, 1, buttons, null, listenerOf(listener), choices);
    }

    public void showMessageBox(String text, ScriptVm listener, Vector choices, int buttons)
    {
        openDialog(text, 1, buttons, null, listenerOf(listener), choices);
    }

    public void beginMessageBox()
    {
        hideMessageBox();
    }

    public void hideMessageBox()
    {
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    public void showProgress(String text)
    {
        openDialog(text, 1, 0, null, dispatch, null);
    }

    /** A progress box with Cancel (code 4). */
    public void showProgressDialog(String text)
    {
        openDialog(text, 1, 2, null, dispatch, null);
    }

    public boolean showErrors()
    {
        return MainMidlet.instance.verboseLog;
    }

    /** Locked while a dialog is open. */
    public boolean isLocked()
    {
        return activePanel != null;
    }

    public void clearPanel()
    {
        super.clearPanel();
        repaint();
    }

    /********************************************************************/
    /*                   Showing and navigation                         */
    /********************************************************************/

    public void show()
    {
        navigator.show(this, 0);
    }

    public void onEnter()
    {
        navigator.show(this, 0);
    }

    public void onBack()
    {
        navigator.show(this, 1);
    }

    /** Closes this screen and shows the one before. */
    public void dismiss()
    {
        endScript();
        navigator.back(this);
    }

    public void onShow()
    {
        shown = true;
        if (parent == null && navigator.previous != this)
        {
            parent = navigator.previous;
        }
    }

    public void onHide()
    {
        shown = false;
    }

    public void onStart()
    {
    }

    public boolean isRunning()
    {
        return shown;
    }

    /** Clears the items and the page values. */
    public void reset()
    {
        endScript();
        scriptVm = null;
        eventHandlers.clear();
        itemHandlers.clear();
        clearItems();
        pageValues.clear();
        hideMessageBox();
    }

    public void prepare()
    {
        clearItems();
    }

    /** Runs a screen instruction: a URL is opened. */
    public void executeInstruction(String instruction)
    {
        if (!StringUtil.isEmpty(instruction))
        {
            openUrl(resolveUrl(instruction));
        }
    }

    /**
     * One field of a page header (IoUtil.readInto). The tag numbers are not fixed by any present
     * writer; these follow the order of the header state DocumentScreen reads. Unknown tags are
     * ignored.
     */
    public void applyField(byte tag, byte[] data)
    {
        switch (tag)
        {
            case 1: title = StringUtil.fromBytes(data); break;
            case 2: url = StringUtil.fromBytes(data); break;
            case 3: flags = toInt(data); break;
            case 4: defaultFontColor = toInt(data); break;
            case 5: defaultSelectedColor = toInt(data); break;
            case 6: extra = StringUtil.fromBytes(data); break;
            case 7: pendingUrl = StringUtil.fromBytes(data); break;
            case 8: formData = StringUtil.fromBytes(data); break;
            case 9: defaultUrl = StringUtil.fromBytes(data); break;
            default: break;
        }
    }

    /** Big-endian, 1 to 4 bytes. */
    private static int toInt(byte[] data)
    {
        int v = 0;
        for (int i = 0; data != null && i < data.length && i < 4; i++)
        {
            v = (v << 8) | (data[i] & 0xff);
        }
        return v;
    }

    public void setContent(Sized c, boolean layout)
    {
        content = c;
        // a feed post (PostForm) joins the page's posts
        if (c instanceof ActionItem)
        {
            ScreenManager.place(this, (ActionItem) c);
        }
        if (layout)
        {
            relayout();
        }
    }

    /********************************************************************/
    /*                      Widgets and actions                         */
    /********************************************************************/

    /** Follows the URL of w. */
    public void addLink(Widget w)
    {
        String u = w.getUrl();
        if (!StringUtil.isEmpty(u))
        {
            openUrl(resolveUrl(u));
        }
    }

    /** Makes w the widget that owns the fire key, e.g. an edit field. */
    public void activate(Widget w)
    {
        activeWidget = w;
        setFocus(w);
    }

    public void closeWidget(Widget w)
    {
        if (activeWidget == w)
        {
            activeWidget = null;
        }
        repaint();
    }

    public boolean handleLocally(Widget w)
    {
        return false;
    }

    /** Follows the link of w (DocumentScreen.handleRequest: a page link, its confirm answered). */
    public boolean handleWidget(Widget w)
    {
        if (w == null)
        {
            return false;
        }
        addLink(w);
        return true;
    }

    /** A widget was clicked. */
    public boolean onCommand(Widget w)
    {
        if (w == null)
        {
            return false;
        }
        if (!fireItem(2, w))
        {
            w.notifyChanged();
        }
        return true;
    }

    public void setHandler(byte event, Object handler)
    {
        Object key = new Integer(event);
        if (handler == null)
        {
            eventHandlers.remove(key);
        }
        else
        {
            eventHandlers.put(key, handler);
        }
    }

    public Object getEventHandler(byte event)
    {
        return eventHandlers.get(new Integer(event));
    }

    /** The script VM that set a handler for event (the view.on* codes), or null. */
    private ScriptVm handler(int event)
    {
        Object h = eventHandlers.get(new Integer(event));
        return h instanceof ScriptVm ? (ScriptVm) h : null;
    }

    /** Runs the script handler of item event (the view.onItem* codes) for w, or the one for any item; true if it handled it. */
    private boolean fireItem(int event, Widget w)
    {
        Object vm = w == null ? null : itemHandlers.get(event + ":" + StringUtil.normalize(w.name));
        vm = vm != null || w == null ? vm : itemHandlers.get(event + ":");
        return vm != null && ((ScriptVm) vm).fireItem(event, w);
    }

    /** The page is left: its script's onLeave handler runs, then the script stops. */
    private void endScript()
    {
        ScriptVm vm = handler(8);
        if (vm != null)
        {
            vm.fireLeave();
        }
        if (scriptVm != null)
        {
            scriptVm.stop();
        }
    }

    private boolean touched(int x, int y, int type)
    {
        ScriptVm vm = handler(13);
        return vm != null && vm.dispatchTouch(x, y, type, 0, 0);
    }

    public void setItemHandler(byte event, ScriptVm handler, String itemId)
    {
        String key = event + ":" + itemId;
        if (handler == null)
        {
            itemHandlers.remove(key);
        }
        else
        {
            itemHandlers.put(key, handler);
        }
    }

    public void setPageStr(String key, String value)
    {
        pageValues.put(key, value == null ? "" : value);
    }

    public String getPageStr(String key)
    {
        Object v = pageValues.get(key);
        return v == null ? "" : v.toString();
    }

    public void setPageInt(String key, int value)
    {
        pageValues.put(key, String.valueOf(value));
    }

    public int getPageInt(String key)
    {
        try
        {
            return Integer.parseInt(getPageStr(key));
        }
        catch (Exception e)
        {
            return 0;
        }
    }

    /********************************************************************/
    /*                          Key input                               */
    /********************************************************************/

    public int toGameAction(int keyCode)
    {
        return KeyMapper.toGameAction(canvas, keyCode);
    }

    /** A key from the canvas: dialog first, then soft keys, then onKey and handleKey. */
    public void keyPressed(int keyCode)
    {
        FormDialog d = activePanel;
        if (d != null)
        {
            d.keyPressed(keyCode);
            return;
        }
        if (KeyMapper.isLeftSoftKey(keyCode))
        {
            if (!handleFireKey())
            {
                showMainMenu();
            }
            return;
        }
        if (KeyMapper.isRightSoftKey(keyCode))
        {
            exit();
            return;
        }
        ScriptVm vm = handler(1);
        if (vm != null && vm.dispatchKey(keyCode, toGameAction(keyCode), keyCode > 0 ? String.valueOf((char) keyCode) : ""))
        {
            return;
        }
        if (!onKey(keyCode))
        {
            handleKey((byte) toGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode)
    {
    }

    /** Up/down move the focus (or scroll), fire clicks the focused widget. */
    public boolean onKey(int keyCode)
    {
        int action = toGameAction(keyCode);
        if (action == Canvas.UP || action == Canvas.DOWN)
        {
            moveFocus(action == Canvas.UP ? -1 : 1);
            return true;
        }
        if (action == Canvas.FIRE)
        {
            Widget w = getFocusedItem();
            if (w != null)
            {
                return onCommand(w);
            }
            if (linkedScreen != null)
            {
                linkedScreen.onEnter();
                return true;
            }
        }
        return false;
    }

    /** Unhandled key, as a game action. */
    public void handleKey(byte action)
    {
    }

    private void moveFocus(int dir)
    {
        if (!lines.isEmpty())
        {
            scrollTo(scrollY + dir * Theme.lineHeight * 3);
            return;
        }
        int i = focusIndex;
        int n = items.size();
        for (int k = 0; k < n; k++)
        {
            i += dir;
            if (i < 0 || i >= n)
            {
                break;
            }
            Widget w = (Widget) items.elementAt(i);
            if (w.isFocusable())
            {
                if (isItemVisible(i) || Math.abs(i - focusIndex) <= 1)
                {
                    setSelectedItem(i);
                    scrollToItem(w);
                    repaint();
                    return;
                }
                break;
            }
        }
        scrollTo(scrollY + dir * Theme.lineHeight * 2);
    }

    /********************************************************************/
    /*                         Pointer input                            */
    /********************************************************************/

    private final KineticScroller scroller = new KineticScroller();
    private int pressX;
    private int pressY;

    public void onPointerPressed(int x, int y)
    {
        FormDialog d = activePanel;
        if (d != null)
        {
            d.pointerPressed(x, y);
            return;
        }
        pressX = x;
        pressY = y;
        if (y >= screenHeight - barHeight() || touched(x, y, 0))
        {
            return;
        }
        scroller.attach(this);
        scroller.onDragStart(x, y);
    }

    public void onPointerDragged(int x, int y)
    {
        if (activePanel != null || pressY >= screenHeight - barHeight() || touched(x, y, 1))
        {
            return;
        }
        scroller.onDragMove(x, y);
    }

    public void onPointerReleased(int x, int y)
    {
        FormDialog d = activePanel;
        if (d != null)
        {
            d.pointerReleased(x, y);
            return;
        }
        if (pressY >= screenHeight - barHeight())
        {
            if (y >= screenHeight - barHeight())
            {
                keyPressed(x < screenWidth / 2 ? KeyMapper.leftSoftKey : KeyMapper.rightSoftKey);
            }
            return;
        }
        if (!touched(x, y, 2))
        {
            scroller.onDragRelease(x, y);
        }
    }

    /** From the scroller: type 1 long press, type 3 tap. */
    public void handlePointer(int x, int y, int type)
    {
        int cy = y - viewTop() + scrollY;
        synchronized (items)
        {
            for (int i = 0; i < items.size(); i++)
            {
                Widget w = (Widget) items.elementAt(i);
                if (w.isFocusedAt(x, cy, y))
                {
                    setSelectedItem(i);
                    repaint();
                    if (type == 3)
                    {
                        onCommand(w);
                    }
                    else if (type == 1)
                    {
                        showMainMenu();
                    }
                    return;
                }
            }
        }
    }
}
