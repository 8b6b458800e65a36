package unnamed;

/**
 * A widget that carries a timestamp tag (feed post items).
 */
public interface Sized {
    public void setTag(long tag);
}
