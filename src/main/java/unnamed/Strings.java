/*
 * Holds the app's texts: name, version and website from settings, plus a translation table loaded
 * from language resources. setLanguage clears the table, loads the base file and then the
 * extension file, fills the day and month names, and substitutes placeholders in
 * NetworkErrorPrompt. lookup returns the stored text or the key itself. When the configured name
 * or website differs from the default, it also rewrites matching values and stores them back.
 */
package unnamed;

import dzebb.MainMidlet;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

final public class Strings {
    final public static String defaultDomain = StringUtil.orDefault(MainMidlet.core.settings.getAppProperty("DefaultDomain"), "@acmeware.example");
    public static String appName = MainMidlet.core.settings.getAppProperty("MIDlet-Name");
    public static String version = String.valueOf(6) + "." + String.valueOf(3) + "." + String.valueOf(3);
    public static String fullVersion;
    public static String subVersion;
    public static String website = MainMidlet.core.settings.getProperty("Website", "www.acmeware.example");
    public static String build;
    public static String clientVersion;
    // trailing blanks stripped from a remembered user name
    public static String separator = " ";

    private static boolean needsNameFix;
    private static boolean needsWebsiteFix;
    
    private static Hashtable strings;

    static {
        subVersion = MainMidlet.core.settings.getProperty("SubV", "");
        fullVersion = version + (subVersion.equals("") ? "" : "." + subVersion);
        build = clientVersion = fullVersion;
        // Each rewrite runs only when the configured value differs from the default.
        needsNameFix = !"Acmeware".equals(appName);
        needsWebsiteFix = !"www.acmeware.example".equals(website);
        strings = new Hashtable();
    }

    final public static void setLanguage(String language) {
        StringUtil.language = StringUtil.clientLanguage = language;

        strings.clear();
        // The extension file loads second, so its keys replace those of the base file; a missing
        // file is skipped.
        loadFile("/lang_" + language + ".txt", strings, null);
        loadFile("/langext_" + language + ".txt", strings, null);
	    loadDateNames();
    }

    /**
     * Parses key=value lines. '#' starts a comment only at the start of a line, and the first '='
     * splits key from value. \n, \\ and \= are escapes, and any other escape drops both
     * characters. '\r' is ignored. A last line without '\n' is not stored. Keys are appended to
     * keys when it is not null.
     */
    final private static void loadFile(String name, Hashtable table, Vector keys) {
        InputStream in;
        if ((in = MainMidlet.core.settings.getClass().getResourceAsStream(name)) == null) {
		return;
	}
        InputStreamReader reader;

        try {
            // Tries UTF-8 and falls back to the platform encoding if it is unsupported.
            reader = new InputStreamReader(in, "UTF-8");
        } catch (Exception e) {
            reader = new InputStreamReader(in);
        }
        try {
            char next, ch;
            String key = null;

            StringBuffer value = new StringBuffer();
            while ((ch = (char) reader.read()) != '\uffff') {
                if (ch == '#' && key == null && value.length() == 0) {
                    while (ch != '\n' && ch != '\uffff') {
                        ch = (char) reader.read();
                    }
                } else if (ch == '=' && key == null) {
                    key = value.toString();
                    value.delete(0, value.length());
                } else if (ch == '\\') {
                    if ((next = (char) reader.read()) == 'n') {
                        value.append('\n');
                    } else if (next == '\\') {
                        value.append('\\');
                    } else if (next == '=') {
                        value.append('=');
                    }
                } else if (ch == '\n') {
                    // A line whose key is empty is discarded.
                    if (!StringUtil.isEmpty(key)) {
                        table.put(key, value.toString());
                        if (keys != null)
                            keys.addElement(key);
                    }
                    value.delete(0, value.length());
                    key = null;
                } else if (ch == '\r') {} else {
                    value.append(ch);
                }
            }
        } catch (Exception e) {
        }
        try {
            reader.close();
        } catch (Exception e) {
        }
    }

    final public static String lookup(String key) {
        return translate(strings, key);
    }

    // other names callers use for lookup
    public static String translate(String key) { return lookup(key); }
    public static String get(String key) { return lookup(key); }
    public static String localize(String key) { return lookup(key); }
    
    public static String[] dayNames;
    public static String[] monthNames;

    final private static String translate(Hashtable table, String key) {
        // A missing key returns the key itself, so untranslated keys still display.
        String value = StringUtil.orDefault((String)table.get(key), key);
        // Applies only to keys naming the default app and values not already holding the
        // configured name. Either the default name or a second fixed spelling is replaced, and the
        // result is cached, so later lookups skip the rewrite.
        if (needsNameFix && key.indexOf("Acmeware") >= 0 && value.indexOf(appName) < 0) {
            String oldName = null;
            if (value.indexOf("Acmeware") >= 0) {
                oldName = "Acmeware";
            } else if (value.indexOf("\u84dd\u679c") >= 0) {
                oldName = "\u84dd\u679c";
            }
            if (!StringUtil.isEmpty(oldName)) {
                value = StringUtil.replace(value, oldName, appName);
                table.put(key, value);
            }
        }
        
        // The same replace-and-cache step for the website, with its own two known spellings.
        if (needsWebsiteFix && key.indexOf("www.acmeware.example") >= 0 && value.indexOf(website) < 0) {
            String oldWebsite = null;
            if (value.indexOf("www.acmeware.example") >= 0) {
                oldWebsite = "www.acmeware.example";
            } else if (value.indexOf("www.acmeware-cn.example") >= 0) {
                oldWebsite = "www.acmeware-cn.example";
            }
            
            value = StringUtil.replace(value, oldWebsite, website);
            table.put(key, value);
        }
        
        return value;
    }

    /**
     * Runs after the table is loaded, so the names come from the current language; dayNames starts
     * at Sunday, monthNames at January.
     */
    final private static void loadDateNames() {
        dayNames = new String[] {
            lookup("Sun"), lookup("Mon"), lookup("Tue"),
            lookup("Wed"), lookup("Thu"), lookup("Fri"),
            lookup("Sat")
        };

        monthNames = new String[] {
            lookup("Jan"), lookup("Feb"), lookup("Mar"),
            lookup("Apr"), lookup("May"), lookup("Jun"),
            lookup("Jul"), lookup("Aug"), lookup("Sep"),
            lookup("Oct"), lookup("Nov"), lookup("Dec")
        };
        
        // Fills {OP} and {APN} from the Operator and APNName properties, empty when unset. Storing
        // the result back means the placeholders are replaced once per language load.
        strings.put("NetworkErrorPrompt",
            StringUtil.replace(StringUtil.replace(lookup("NetworkErrorPrompt"), "{OP}", MainMidlet.core.settings.getProperty("Operator", "")), "{APN}", MainMidlet.core.settings.getProperty("APNName", "")));
    }
    
}
