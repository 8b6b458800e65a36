// Stand-in for the JSR-75 PIM class javax.microedition.pim.PIMException (see PIM.java).
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
