/*
 * Pairs a listener with an object; matches tests both against given values through IoUtil.equal.
 */
package unnamed;

public final class PairKey
{
    public EventListener first;
    public Object second;

    public PairKey(EventListener listener, Object obj)
    {
        this.first = listener;
        this.second = obj;
    }

    public final boolean matches(EventListener listener, Object obj)
    {
        if (IoUtil.equal(first, listener) && IoUtil.equal(second, obj))
        {
            return true;
        }
        return false;
    }
}
