package unnamed;

/**
 * Has an enabled state and a label.
 */
public interface Toggleable {
    boolean isEnabled();

    String getLabel();
}
