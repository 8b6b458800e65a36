package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * One row of a ListScreen (or of the Dispatcher's account list): label 0 is the row text, the
 * icon its image. Values are kept by byte key. Subclasses order rows through compareWith and
 * tell whether two rows stand for the same thing through matches(ListElement).
 */
public abstract class ListElement implements Orderable {
    public Object owner;
    private Hashtable strings = new Hashtable();
    private Hashtable bytes = new Hashtable();

    public ListElement(Object owner) {
        this.owner = owner;
    }

    public abstract String getLabel(int index);

    public abstract Image getIcon();

    public abstract boolean matches(ListElement other);

    public final String getString(byte key) {
        return (String) this.strings.get(new Byte(key));
    }

    public final void setString(byte key, String value) {
        if (value == null) {
            this.strings.remove(new Byte(key));
        } else {
            this.strings.put(new Byte(key), value);
        }
    }

    public final byte getByte(byte key) {
        Byte value = (Byte) this.bytes.get(new Byte(key));
        return value == null ? 0 : value.byteValue();
    }

    public final void setByte(byte key, byte value) {
        this.bytes.put(new Byte(key), new Byte(value));
    }

    /**
     * Redraws the row when it is shown in a ListScreen.
     */
    public void invalidateLayout() {
        if (this.owner instanceof ListScreen) {
            ((ListScreen) this.owner).refreshElement(this);
        }
    }

    /**
     * A String filter value keeps rows whose label 0 contains it, ignoring case.
     */
    public boolean matches(Filter filter) {
        if (Filter.matchesAll(filter) || !(filter.value instanceof String)) {
            return true;
        }
        String label = StringUtil.nonNull(this.getLabel(0)).toLowerCase();
        return label.indexOf(((String) filter.value).toLowerCase()) >= 0;
    }

    public boolean onSelect(SelectionContext context) {
        return this.onSelect(context, false);
    }

    /**
     * With notify, the list the row was selected in is told; the selection is always handled.
     */
    public boolean onSelect(SelectionContext context, boolean notify) {
        if (notify && context != null && context.screen != null) {
            context.screen.onItemSelected(this);
        }
        return true;
    }
}
