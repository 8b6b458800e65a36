// Stand-in for the JSR-211 (Content Handler API) class javax.microedition.content.Invocation,
// which the emulator does not provide. Only the members the app calls.
package javax.microedition.content;

public class Invocation {
    private String url;
    private String action;

    public Invocation(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
