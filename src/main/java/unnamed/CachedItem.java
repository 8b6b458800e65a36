package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import dzebb.MainMidlet;

/**
 * One IM account type (key = the type byte): its name and its large and small icons. A type is
 * known when the JAD names it ("IMType<key>"); its icons are "/imtype<key>.png" and
 * "/imtype<key>s.png". Loaded types are cached.
 */
public final class CachedItem {
    private static final Hashtable cache = new Hashtable();
    public byte key;
    public String name;
    public Image icon;
    public Image smallIcon;

    private CachedItem(byte key, String name) {
        this.key = key;
        this.name = name;
        this.icon = Theme.image("/imtype" + key + ".png");
        this.smallIcon = Theme.image("/imtype" + key + "s.png");
    }

    /**
     * Returns null for a type the JAD does not name.
     */
    public static CachedItem getOrLoad(byte type) {
        synchronized (cache) {
            Byte k = new Byte(type);
            CachedItem item = (CachedItem) cache.get(k);
            if (item == null) {
                String name = MainMidlet.instance.getAppProperty("IMType" + type);
                if (StringUtil.isEmpty(name)) {
                    return null;
                }
                item = new CachedItem(type, name);
                cache.put(k, item);
            }
            return item;
        }
    }
}
