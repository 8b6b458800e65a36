package unnamed;

import javax.microedition.lcdui.Image;

/**
 * A dialog button: a MenuCommand that may show an icon next to its label.
 */
public class ItemCommand extends MenuCommand
{
    public Image iconImage;

    public ItemCommand(String label, int commandType, int priority)
    {
        super(label, commandType, priority);
    }

    public ItemCommand(int code, String label, int commandType, int priority, Object target)
    {
        super(code, label, commandType, priority, target);
    }

    public final Image icon()
    {
        return iconImage;
    }

    public final ItemCommand withId(String id)
    {
        this.text = id;
        return this;
    }
}
