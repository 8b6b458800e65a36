package unnamed;

import java.util.Hashtable;

public final class ConfigEntry {
    public String title;
    public String subtitle;
    public Hashtable headers;
    public Object payload;
    public Hashtable options;
    public boolean enabled = false;
    public String key;

    public ConfigEntry(boolean enabled, HttpRequest sess, String url, DocumentScreen from, String title,
                       String subtitle, Hashtable headers, Object payload, Hashtable options) {
        this.enabled = enabled;
        this.title = title;
        this.subtitle = subtitle;
        this.headers = headers;
        this.payload = payload;
        this.options = options;
        this.key = url;
    }
}
