package unnamed;

/**
 * Marks widgets that only carry data (hidden values, scripts): they never show or take focus.
 */
public interface Attributed {
}
