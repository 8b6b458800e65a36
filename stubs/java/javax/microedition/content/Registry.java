// Stand-in for the JSR-211 (Content Handler API) class javax.microedition.content.Registry,
// which the emulator does not provide. Only the members the app calls; invoke hands the URL to
// the platform through MIDlet.platformRequest.
package javax.microedition.content;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public class Registry {
    private final String classname;

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        return new Registry(classname);
    }

    /**
     * Returns true when the calling MIDlet must exit before the content can be handled.
     */
    public boolean invoke(Invocation invocation) throws java.io.IOException {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || invocation.getURL() == null) {
            throw new java.io.IOException("no handler for " + invocation.getURL());
        }
        return midlet.platformRequest(invocation.getURL());
    }
}
