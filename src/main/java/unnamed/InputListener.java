package unnamed;

/**
 * A Displayable that forwards its paint, key, pointer and show events to a PlayerState.
 */
public interface InputListener
{
    void onEvent(PlayerState p);
}
