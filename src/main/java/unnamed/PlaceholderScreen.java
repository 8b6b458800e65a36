/*
 * Adds nothing to BaseScreen; it is a plain screen.
 */
package unnamed;

public final class PlaceholderScreen extends BaseScreen {
}
