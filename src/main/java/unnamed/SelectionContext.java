package unnamed;

/**
 * The list an element was selected in, and whether the selection came from the fire key.
 */
public final class SelectionContext {
    public ListScreen screen;
    public boolean fire;

    public SelectionContext(ListScreen screen, boolean fire) {
        this.screen = screen;
        this.fire = fire;
    }
}
