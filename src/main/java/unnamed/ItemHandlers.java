package unnamed;

import java.util.Hashtable;

/**
 * The script handlers of one item event: item name to handler pc (an Integer; "" means any
 * item), and the VM that runs them.
 */
public final class ItemHandlers {
    public Hashtable handlers = new Hashtable();
    public ScriptVm handler;
}
