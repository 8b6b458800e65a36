package unnamed;

import java.util.Vector;

/**
 * Told about the contacts held by EventDispatcher when it registers and after every change.
 */
public interface ItemsListener {
    void onItemsChanged(Vector contacts);
}
