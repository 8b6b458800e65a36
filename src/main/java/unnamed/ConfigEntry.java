/*
 * Holds the settings of one request: url, method, headers, payload, options, an enabled flag and a
 * key taken from the tag argument. The constructor ignores its session and screen arguments.
 */
package unnamed;

import java.util.Hashtable;

public final class ConfigEntry {
    public String url;
    public String method;
    public Hashtable headers;
    public Object payload;
    public Hashtable options;
    public boolean enabled = false;
    public String key;

    public ConfigEntry(boolean enabled, HttpRequest sess, String tag, DocumentScreen from, String url,
                       String method, Hashtable headers, Object payload, Hashtable options) {
        this.enabled = enabled;
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.payload = payload;
        this.options = options;
        this.key = tag;
    }
}
