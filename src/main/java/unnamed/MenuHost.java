package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Receives the menu commands of the screens it hosts; true when handled.
 */
public interface MenuHost
{
    boolean commandAction(Command c, Displayable d);
}
