package unnamed;

/**
 * Receives each step of a ValueAnimator: the current value and the animator that produced it.
 */
public interface ActionListener {
    void onValue(int value, ValueAnimator source);
}
