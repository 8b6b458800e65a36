package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;

/**
 * A list screen of ItemBase rows (albums, profiles). Its item commands are shared by all lists.
 */
public class Screen extends BaseScreen
{
    private static Command viewCommand;
    private static Command backCommand;
    private static Command browseCommand;
    private static Command refreshCommand;
    private static Command copyCommand;
    private static Command openUrlCommand;
    private static Command loadCommand;

    /** The entry whose commands are shown, or null. */
    public ProfileEntry activeEntry;

    /** Display order of the rows (indexes into items). */
    private final Vector order = new Vector();
    private final Object lock = new Object();

    public Screen(String title)
    {
        super(title, null, false);
    }

    public static synchronized Command getViewCommand()
    {
        if (viewCommand == null)
        {
            viewCommand = new MenuCommand(LocalizedText.get("View"), Command.SCREEN, 1);
        }
        return viewCommand;
    }

    public static synchronized Command getBackCommand()
    {
        if (backCommand == null)
        {
            backCommand = new MenuCommand(LocalizedText.get("Back"), Command.BACK, 100);
        }
        return backCommand;
    }

    public static synchronized Command getBrowseCommand()
    {
        if (browseCommand == null)
        {
            browseCommand = new MenuCommand(LocalizedText.get("Browse"), Command.SCREEN, 2);
        }
        return browseCommand;
    }

    public static synchronized Command getRefreshCommand()
    {
        if (refreshCommand == null)
        {
            refreshCommand = new MenuCommand(LocalizedText.get("Refresh"), Command.SCREEN, 3);
        }
        return refreshCommand;
    }

    public static synchronized Command getCopyCommand()
    {
        if (copyCommand == null)
        {
            copyCommand = new MenuCommand(LocalizedText.get("Copy"), Command.SCREEN, 4);
        }
        return copyCommand;
    }

    public static synchronized Command getOpenUrlCommand()
    {
        if (openUrlCommand == null)
        {
            openUrlCommand = new MenuCommand(LocalizedText.get("Open URL"), Command.SCREEN, 5);
        }
        return openUrlCommand;
    }

    public static synchronized Command getLoadCommand()
    {
        if (loadCommand == null)
        {
            loadCommand = new MenuCommand(LocalizedText.get("Load"), Command.SCREEN, 6);
        }
        return loadCommand;
    }

    public static Object lockOf(Screen s)
    {
        return s.lock;
    }

    public static Vector itemsOf(Screen s)
    {
        return s.items;
    }

    public static Vector widgetsOf(Screen s)
    {
        return s.items;
    }

    public static Vector orderOf(Screen s)
    {
        synchronized (s.lock)
        {
            s.order.removeAllElements();
            for (int i = 0; i < s.items.size(); i++)
            {
                s.order.addElement(new Integer(i));
            }
            return s.order;
        }
    }

    /** Focuses w and shows its commands. */
    public void selectWidget(Widget w)
    {
        setFocus(w);
    }

    /** Opens name (a profile or URL) from this list. */
    public void navigate(String name, Object data)
    {
        if (!StringUtil.isEmpty(name))
        {
            openUrl(resolveUrl(name));
        }
    }
}
