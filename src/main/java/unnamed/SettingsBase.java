/*
 * Base for settings objects that keep string, int and boolean values by byte key in a VarStore
 * bound to this object. It also reports image attributes that are all 0. Alignment, scale, opacity
 * and layer can be overridden; quality and rotation are final and stay 0.
 */
package unnamed;

public abstract class SettingsBase implements ImageAttributes
{
    public VarStore store = new VarStore(this);

    public byte getAlignment()
    {
        return 0;
    }

    public byte getScale()
    {
        return 0;
    }

    public final byte getQuality()
    {
        return 0;
    }

    public final byte getRotation()
    {
        return 0;
    }

    public byte getOpacity()
    {
        return 0;
    }

    public byte getLayer()
    {
        return 0;
    }

    /**
     * Accessors pass the same byte key straight to the store.
     */
    public final String getString(byte key)
    {
        return this.store.getString(key);
    }

    public final void setString(byte key, String value)
    {
        this.store.setString(key, value);
    }

    public final int getInt(byte key)
    {
        return this.store.getInt(key);
    }

    public final void setInt(byte key, int value)
    {
        this.store.setInt(key, value);
    }

    public final void setBoolean(byte key, boolean value)
    {
        this.store.setBool(key, value);
    }

}
